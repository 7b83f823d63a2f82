/*
 * Exports canvases as JPEG or PNG images. showDialog asks for a location and then calls save,
 * which gathers the canvases (one or all) and splits them into pages of columns × rows cells by
 * the chosen Format. save names each page and writes it through ImageIO, and paintPage draws it.
 * The setters must be called before save, because save and paintPage read the format, suffix,
 * naming and transparency from the fields. LayoutIcon draws each format's grid as a 20×20 icon.
 */
package com.t4l.export;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorDialog;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Saves the canvases of a document as JPG or PNG images in a folder, one image per canvas or, in
 * the other layouts, several canvases arranged on each page image.
 */
public class ImageSaveLocationPane extends T4LSaveLocationPane {
	private static final long serialVersionUID = 1L;

	/** Option keys: the {@link Format}, the image suffix ("JPG" or "PNG") and a Boolean. */
	public static final String KEY_FORMAT = "imageExport.format", KEY_IMAGE_SUFFIX = "imageExport.suffix",
			KEY_TRANSPARENT_BACKGROUND = "imageExport.transparentBackground";

	/** How the canvases are arranged in the images. */
	public static enum Format {
		/** One image per canvas, at the canvas's size. */
		NORMAL(1, 1),
		/** Two canvases side by side per page, to fold into a booklet. */
		BOOKLET(2, 1),
		/** Two canvases one above the other per page, to cut into postcards. */
		POSTCARD(1, 2),
		/** Six canvases per page, two across and three down, like a comic book. */
		COMICBOOK6(2, 3),
		/** Two canvases per page, the upper one upside down, to fold into a table tent. */
		TABLETENT(1, 2),
		/** Nine canvases per page, three by three, to cut into trading cards. */
		TRADINGCARDS(3, 3);

		/**
		 * These give the page grid; paintPage puts the canvas with index i at column i % columns
		 * and row i / columns.
		 */
		final int columns, rows;
		public final Icon icon;
		public final LocalizedString name, tooltip;

		Format(int columns, int rows) {
			this.columns = columns;
			this.rows = rows;
			// Here name() is the enum constant's name, not the field, so the keys look like
			// "ImageSaveLocationPane.BOOKLET" and "ImageSaveLocationPane.BOOKLETTip".
			name = new LocalizedString.Basic("ImageSaveLocationPane." + name());
			tooltip = new LocalizedString.Basic("ImageSaveLocationPane." + name() + "Tip");
			icon = new LayoutIcon(columns, rows);
		}
	}

	/** A small page showing the cells of a layout. */
	private static class LayoutIcon implements Icon {
		private final int columns, rows;

		LayoutIcon(int columns, int rows) {
			this.columns = columns;
			this.rows = rows;
		}

		public int getIconWidth() {
			return 20;
		}

		public int getIconHeight() {
			return 20;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.white);
			g.fillRect(x + 1, y + 1, 18, 18);
			g.setColor(Color.gray);
			g.drawRect(x + 1, y + 1, 18, 18);
			// The 16-pixel inside is split evenly. For trading cards 16/3 = 5, so each cell is a
			// 3×3 block placed 5 pixels apart, starting 3 pixels in.
			int w = 16 / columns, h = 16 / rows;
			for (int i = 0; i < columns; i++) {
				for (int j = 0; j < rows; j++)
					g.fillRect(x + 3 + i * w, y + 3 + j * h, w - 2, h - 2);
			}
		}
	}

	private final ApplicationFrame<?> appFrame;
	private final DocumentEditor editor;
	private final boolean currentCanvasOnly;
	private Format format = Format.NORMAL;
	/**
	 * Kept in lower case, because save compares it with "png" and uses it as the file extension.
	 */
	private String imageSuffix = "jpg";
	/**
	 * Pages are named by number unless told otherwise; transparency starts off.
	 */
	private boolean sequencePageNames = true, transparent;

	/**
	 * Saves into a folder (see {@link #setDirectory(boolean)}) named after the document.
	 *
	 * @param currentCanvasOnly true to save only the canvas being edited, false for all canvases.
	 */
	public ImageSaveLocationPane(ApplicationFrame<?> appFrame, DocumentEditor editor, boolean currentCanvasOnly) {
		super(appFrame, "");
		this.appFrame = appFrame;
		this.editor = editor;
		this.currentCanvasOnly = currentCanvasOnly;
		setDirectory(true);
		setSaveName(editor.getName());
	}

	public void setFormat(Format f) {
		format = f;
	}

	/** @param suffix "JPG" or "PNG" (any case). */
	public void setImageSuffix(String suffix) {
		imageSuffix = suffix.toLowerCase();
	}

	/**
	 * @param b true to name one-canvas images "Page 1", "Page 2"..., false to name them after
	 *        their canvases (unnamed canvases by page). Images of several canvases are always
	 *        named by page.
	 */
	public void setSequencePageNames(boolean b) {
		sequencePageNames = b;
	}

	/** @param b true to leave out the canvases' backgrounds (PNG images only). */
	public void setTransparent(boolean b) {
		transparent = b;
	}

	/**
	 * Asks where to save and saves the images there.
	 *
	 * @param prefKey the key the place used is remembered under.
	 * @return the chosen location, or null if the user cancelled.
	 */
	public IOLocation showDialog(String prefKey) {
		// Before the pane opens, the starting folder is set to the one remembered for this key.
		putClientProperty("defaultDirectory", MiscFileDialog.getDefaultDirectory(prefKey));
		IOLocation loc = showDialog(prefKey, frame, Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"));
		if (loc != null)
			save(loc, prefKey);
		return loc;
	}

	/**
	 * Writes the images: into the folder <code>dest</code> (created if needed) when saving a
	 * folder, else beside <code>dest</code>, named after it. Errors are shown to the user.
	 *
	 * @param prefKey the key the folder used is remembered under, for the next image export.
	 */
	public void save(IOLocation dest, String prefKey) {
		VisualCanvas[] canvases = currentCanvasOnly ? new VisualCanvas[] { editor.getCanvas() } : appFrame.getCanvases();
		// In folder mode the chosen location is the folder itself. In file mode the images go into
		// its parent, and the chosen name without its suffix becomes the base, so "trip.jpg" gives
		// "trip 1.jpg", "trip 2.jpg".
		IOLocation folder = isDirectory() ? dest : dest.getParent();
		String base = isDirectory() ? null : MiscIO.getFileNameWithoutSuffix(dest.getName());
		if (folder instanceof FileLocation) {
			File dir = ((FileLocation) folder).getFile();
			// Only file-system locations get their folder created and remembered. In folder mode
			// the parent of the chosen folder is remembered, so the next export opens where this
			// folder was picked.
			dir.mkdirs();
			MiscFileDialog.setDefaultDirectory(prefKey, isDirectory() ? dir.getParentFile() : dir);
		}
		// cw and ch start at 1 and grow to the widest and tallest canvas, so every cell of a
		// multi-canvas page has one size and is never zero.
		int perPage = format.columns * format.rows, cw = 1, ch = 1;
		for (VisualCanvas c : canvases) {
			cw = Math.max(cw, c.getWidth());
			ch = Math.max(ch, c.getHeight());
		}
		try {
			// Each page takes perPage canvases. For example, 7 canvases in COMICBOOK6 (6 per page)
			// give page 0 with canvases 0..5 and page 1 with canvas 6 alone, its other cells left
			// empty.
			for (int page = 0; page * perPage < canvases.length; page++) {
				VisualCanvas[] cells = Arrays.copyOfRange(canvases, page * perPage,
						Math.min(canvases.length, (page + 1) * perPage));
				// A file-mode base always wins. Otherwise the first canvas's name is kept only on
				// a one-canvas page with sequencing off and a non-empty name; every other page
				// gets a localized page name with its 1-based number.
				String name = cells[0].getName();
				if (base != null)
					name = base + " " + (page + 1);
				else if (sequencePageNames || perPage > 1 || name == null || name.length() == 0)
					name = Strings.Get("ImageSaveLocationPane.pageName", page + 1);
				IOLocation file = MiscIO.getUniqueFile(folder.getChild(name + "." + imageSuffix));
				OutputStream out = file.createOutputStream();
				try {
					// A one-cell page uses its own canvas's size, so a NORMAL image matches its
					// canvas exactly; multi-cell pages use the shared cw × ch.
					BufferedImage bi = perPage == 1 ? paintPage(cells, cells[0].getWidth(), cells[0].getHeight())
							: paintPage(cells, cw, ch);
					// ImageIO's writer for JPG is named "jpeg", and any suffix other than png is
					// written as JPEG.
					ImageIO.write(bi, imageSuffix.equals("png") ? "png" : "jpeg", out);
				} finally {
					// The stream is closed even when painting or writing throws. The IOException
					// then stops the remaining pages and is shown by the catch below.
					out.close();
				}
			}
		} catch (IOException e) {
			ErrorDialog.show(e, false, true);
		}
	}

	/** Paints canvases centered in the cells (cw x ch) of a page of the layout, row by row. */
	private BufferedImage paintPage(VisualCanvas[] cells, int cw, int ch) {
		// Only PNG gets an alpha image type, so transparency has effect only for PNG.
		boolean png = imageSuffix.equals("png"), clear = png && transparent;
		// Multi-canvas layouts get a border and gutters of a twentieth of the larger cell side.
		// For 800×600 cells the gap is 40, so a BOOKLET page is 2×840+40 = 1720 by 640+40 = 680.
		// NORMAL uses 0, so its images have no border.
		int gap = format == Format.NORMAL ? 0 : Math.max(cw, ch) / 20;
		BufferedImage bi = new BufferedImage(format.columns * (cw + gap) + gap, format.rows * (ch + gap) + gap,
				png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Unless the page is left clear, it is filled white first, so gutters and empty cells are
		// white rather than the new image's zero pixels.
		if (!clear) {
			g.setColor(Color.white);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		for (int i = 0; i < cells.length; i++) {
			VisualCanvas c = cells[i];
			int col = i % format.columns, row = i / format.columns;
			// Each canvas draws on its own copy of the graphics, so its translation, rotation and
			// clip don't carry over to the next one.
			Graphics2D g2 = (Graphics2D) g.create();
			// Centers the canvas in its cell: the cell's origin plus half the slack, so a 700-wide
			// canvas in an 800-wide cell moves 50 to the right.
			g2.translate(gap + col * (cw + gap) + (cw - c.getWidth()) / 2, gap + row * (ch + gap) + (ch - c.getHeight()) / 2);
			// For a table tent the top row is turned 180 degrees about the canvas's own center, so
			// it stays in its cell, upside down.
			if (format == Format.TABLETENT && row == 0)
				g2.rotate(Math.PI, c.getWidth() / 2.0, c.getHeight() / 2.0);
			// Clear pages paint only the canvas's VisualMember children, clipped to the canvas, so
			// the canvas's background is left out.
			if (clear) {
				g2.clipRect(0, 0, c.getWidth(), c.getHeight());
				for (DocumentNode child : c.getChildArray()) {
					if (child instanceof VisualMember)
						((VisualMember) child).paint(g2);
				}
			} else {
				c.paint(VisualComponent.DEFAULT_TICK, g2, true, true, true);
			}
			g2.dispose();
		}
		g.dispose();
		return bi;
	}
}
