/*
 * Represents one importable page: either a canvas inside a parsed document, or a whole
 * non-document file. It also turns a sorted list of such pages into the document nodes to insert.
 * PageImporter builds the pages while listing files and shows their names and thumbnails.
 * getNodesToImport then walks the list, grouping adjacent pages of the same animation, so the list
 * must be sorted with compareTo before it is passed in. readMember is shared with PageImporter for
 * reading a whole file as one member.
 */
package com.t4l.importFiles;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A page that can be imported: a canvas of a document, or a whole file (a picture ...) as one
 * page. Pages sort by the place of their file in the import, then by their place in it.
 */
public class DocumentPage implements Comparable<DocumentPage> {
	private final File file;
	/**
	 * fileIndex is the file's position in the array given to listPages, and pageIndex is the
	 * canvas's position among that document's canvases; together they give the sort order.
	 */
	private final int fileIndex;
	private final DocumentNode document;
	private final VisualCanvas canvas;
	private final int pageIndex;

	/**
	 * @param document the document read from the file, or null for a file that is one page.
	 * @param canvas the page's canvas of the document, or null.
	 */
	public DocumentPage(File file, int fileIndex, DocumentNode document, VisualCanvas canvas, int pageIndex) {
		this.file = file;
		this.fileIndex = fileIndex;
		this.document = document;
		this.canvas = canvas;
		this.pageIndex = pageIndex;
	}

	public File getFile() {
		return file;
	}

	/** The canvas of the page, or null for a file that is one page. */
	public VisualCanvas getCanvas() {
		return canvas;
	}

	public String getName() {
		// A canvas with no name falls back to the file name without its suffix, which is also what
		// a whole-file page always shows.
		return canvas != null && canvas.getName() != null ? canvas.getName() : MiscIO.getFileNameWithoutSuffix(file);
	}

	/** A picture of the page fitted in the size, or null. */
	public BufferedImage getThumbnail(Dimension size) {
		if (canvas != null) {
			// The canvas draws its own thumbnail into an empty transparent image of exactly the
			// requested size.
			BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			canvas.getThumbnail(bi);
			return bi;
		}
		// Non-image files, and images that cannot be read, yield null, so the list shows such a
		// page without an icon.
		BufferedImage image = ImageUtilities.accepts(file) ? ImageUtilities.createBufferedImage(file) : null;
		return image == null ? null : ImageUtilities.createScaledImage(image, size.width, size.height, true, true);
	}

	public int compareTo(DocumentPage o) {
		// Orders by file position first, then by page position, so file 0 page 3 sorts before file
		// 1 page 0.
		return fileIndex != o.fileIndex ? (fileIndex < o.fileIndex ? -1 : 1) : (pageIndex < o.pageIndex ? -1 : pageIndex == o.pageIndex ? 0 : 1);
	}

	/**
	 * Collects the nodes that sorted pages bring in: for an animation, the animation itself when
	 * all its canvases are chosen, else a new animation of copies of the chosen ones; copies of
	 * the chosen canvases of other documents; and for a file that is one page, what is read from
	 * it (a group when that is several members).
	 */
	public static void getNodesToImport(List<DocumentPage> pages, List<DocumentNode> nodes, TaskDescription td) throws Exception {
		for (int i = 0; i < pages.size(); i++) {
			if (td != null)
				td.checkCancellation();
			DocumentPage page = pages.get(i);
			if (page.canvas == null) {
				nodes.add(readMember(page.file, td));
			} else if (page.document instanceof VisualTreeAnimation) {
				List<VisualCanvas> chosen = new ArrayList<VisualCanvas>();
				// Consumes the whole run of adjacent pages from the same animation. The loop
				// leaves i one past the run, and the decrement undoes the outer loop's increment
				// so that no page is skipped.
				for (; i < pages.size() && pages.get(i).document == page.document; i++)
					chosen.add(pages.get(i).canvas);
				i--;
				VisualTreeAnimation animation = (VisualTreeAnimation) page.document;
				// Example: choosing 3 of an animation's 5 canvases builds a new animation of 3
				// clones, while choosing all 5 imports the parsed animation itself.
				if (chosen.size() < animation.getVisualCanvasGroup().getAllCanvases().length) {
					animation = new VisualTreeAnimation(0);
					for (VisualCanvas c : chosen)
						animation.getVisualCanvasGroup().add(c.cloneNode());
				}
				nodes.add(animation);
			} else {
				// Canvases of non-animation documents are added as individual clones and are never
				// grouped.
				nodes.add(page.canvas.cloneNode());
			}
		}
	}

	/** The members read from a file, as one member (a group when several) named as the file. */
	static VisualMember readMember(File file, TaskDescription td) throws Exception {
		VisualMember[] members = VisualMemberFactory.get().create(file, td);
		// A single member is used as it is, while several are wrapped in a group, so the caller
		// always gets one node to name.
		VisualMember m = members.length == 1 ? members[0] : VisualGroup.factory.createGroup(members);
		m.setName(MiscIO.getFileNameWithoutSuffix(file));
		return m;
	}
}
