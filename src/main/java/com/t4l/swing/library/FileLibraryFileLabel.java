/*
 * Shows one library item as a label whose icon starts as a scaled system icon and is later
 * replaced by a preview that LibraryPanel requests through updateIcon. updateIcon first looks the
 * preview up in a static cache that all labels share, keyed by the item's object and its file's
 * modification time. Only on a miss does it call makePreview, which reads a server URL, an image
 * file or the preview entry of a zipped document. Every picture passes through getPreviewImage
 * before it is kept, and setPreview stores it and sets the icon.
 */
package com.t4l.swing.library;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.ResourceLabel;
import com.t4l.xml.XMLZipWriter;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * The label of a file or folder of the library. Its preview is the picture of an image file, the
 * stored preview of a document, or the system's icon of the file; previews are kept in memory.
 * A click on a sound file plays it.
 */
public class FileLibraryFileLabel extends ResourceLabel implements LibraryResourceLabel {
	private static final long serialVersionUID = 1L;

	/** The largest width and height of a preview. */
	public static final int PREVIEW_SIZE = 64;

	/**
	 * The map keeps insertion order, so storing a 501st preview drops the one stored earliest,
	 * however recently it was read. The synchronized wrapper lets the preview thread and the event
	 * dispatch thread share it.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, BufferedImage> cache = Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>() {
		protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
			return size() > 500;
		}
	});

	protected final FileLibraryObject object;
	private BufferedImage preview;

	public FileLibraryFileLabel(FileLibraryObject object) {
		this.object = object;
		setText(formatText(object.getName(), object.getFile().getName()));
		setPreview(getDefaultImage());
		// Folders start marked as updated, so LibraryPanel.updatePreview never queues a preview
		// for them and they keep the system folder icon.
		setUpdated(object.isResourceContainer());
	}

	/** The text to show for the item's name (def if it has none). */
	protected String formatText(String name, String def) {
		String s = name == null || name.length() == 0 ? def : name;
		// Names over 18 characters are cut to 16 plus an ellipsis, so a 24-character name shows as
		// 17 characters.
		return s.length() > 18 ? s.substring(0, 16) + "\u2026" : s;
	}

	/** The picture shown until the preview is made: the system's icon of the file or folder. */
	protected BufferedImage getDefaultImage() {
		Icon icon = UIManager.getIcon(object.isResourceContainer() ? "FileView.directoryIcon" : "FileView.fileIcon");
		// With no icon in the look and feel a 1 by 1 transparent image is used; the max of 1 also
		// keeps a zero-sized icon from reaching BufferedImage, which rejects it.
		BufferedImage bi = new BufferedImage(Math.max(1, icon == null ? 1 : icon.getIconWidth()), Math.max(1,
				icon == null ? 1 : icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		if (icon != null) {
			Graphics2D g = bi.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
		}
		return getPreviewImage(bi);
	}

	/** Reads the preview of the item (the default picture if it has none). */
	public BufferedImage makePreview() {
		BufferedImage image = null;
		Object o = object.getObject();
		try {
			if (o instanceof URL) {
				// Server items are read through MediaServer.open so the request carries the
				// registration header; ImageIO.read gives null for data it cannot decode, which
				// falls back to the default picture.
				InputStream in = MediaServer.open((URL) o);
				try {
					image = ImageIO.read(in);
				} finally {
					in.close();
				}
			} else if (o instanceof File && ImageUtilities.accepts((File) o)) {
				image = ImageUtilities.createBufferedImage((File) o);
			} else if (o instanceof File && ((File) o).isFile()) {
				image = readDocumentPreview((File) o);
			}
		} catch (Exception e) {
			ErrorManager.printOnce(e);
		}
		setUpdated(true);
		return image == null ? getDefaultImage() : getPreviewImage(image);
	}

	/** The preview stored in a document file, or null. */
	static BufferedImage readDocumentPreview(File file) {
		try {
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry e = zip.getEntry(XMLZipWriter.PREVIEW_ENTRY);
				return e == null ? null : ImageIO.read(zip.getInputStream(e));
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The image fitted in PREVIEW_SIZE (smaller images keep their size); a blank one for null. */
	protected BufferedImage getPreviewImage(BufferedImage image) {
		if (image == null)
			return new BufferedImage(PREVIEW_SIZE, PREVIEW_SIZE, BufferedImage.TYPE_INT_ARGB);
		// Only images larger than PREVIEW_SIZE on some side are scaled: 60 by 40 is returned as
		// is, while 200 by 40 goes to createScaledImage.
		if (image.getWidth() <= PREVIEW_SIZE && image.getHeight() <= PREVIEW_SIZE)
			return image;
		return ImageUtilities.createScaledImage(image, PREVIEW_SIZE, PREVIEW_SIZE, true, true);
	}

	private void setPreview(final BufferedImage image) {
		preview = image;
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				setIcon(new ImageIcon(image));
			}
		});
	}

	private String getCacheKey() {
		// The modification time makes an edited file miss the cache. A server item's file normally
		// does not exist locally, so File.lastModified gives 0 and its key is its URL plus 0.
		return object.getObject() + "|" + object.getFile().lastModified();
	}

	public boolean isCached() {
		return cache.containsKey(getCacheKey());
	}

	public boolean updateIcon() {
		String key = getCacheKey();
		BufferedImage image = cache.get(key);
		if (image == null) {
			image = makePreview();
			// Even the default picture is stored, so an item that fails to read is not read again
			// until its file's modification time changes or the entry is evicted.
			cache.put(key, image);
		}
		setUpdated(true);
		setPreview(image);
		return true;
	}

	public Object getObject() {
		return object.getObject();
	}

	protected boolean _isContainer() {
		return object.isResourceContainer();
	}

	public BufferedImage getPreview() {
		return preview;
	}

	public boolean isDraggable() {
		return !_isContainer();
	}

	/** A single click on a sound file plays it. */
	public void dispatchEvent(MouseEvent me) {
		File f = object.getFile();
		// Only a single click on an existing regular file counts; LibraryPanel.mouse passes here
		// the events that are neither a popup trigger nor a double click.
		if (me.getID() != MouseEvent.MOUSE_CLICKED || me.getClickCount() != 1 || !f.isFile())
			return;
		for (javax.sound.sampled.AudioFileFormat.Type t : AudioSystem.getAudioFileTypes())
			if (t.getExtension().equalsIgnoreCase(MiscIO.getSuffix(f.getName()))) {
				try {
					play(f);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
	}

	public ResourceObject getLibraryObject() {
		return object;
	}

	/** "Open" for a folder, "Add" for any other item. */
	public LocalizedMenuItem[] getContextualMenuItems() {
		final boolean folder = object.isResourceContainer();
		LocalizedMenuItem item = new LocalizedMenuItem(folder ? "LibraryPanel.open" : "LibraryPanel.add");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (folder)
					object.library.populateList(object);
				else
					object.library.addToDocument(object);
			}
		});
		return new LocalizedMenuItem[] { item };
	}
}
