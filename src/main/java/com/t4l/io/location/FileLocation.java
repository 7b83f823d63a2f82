/*
 * Wraps a local file as an IOLocation and answers names, existence, size and streams straight from
 * java.io.File. Paths are made absolute at construction, so the path-based equality of IOLocation
 * matches the same file however it was named. Listing, recursive deletion and image thumbnails add
 * local behaviour on top of the defaults.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalIOLocationComparator;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * A local file or folder.
 */
public class FileLocation extends IOLocation {
	private final File file;

	public FileLocation(File file) {
		// Made absolute so getPath and equality do not depend on the working directory.
		this.file = file.getAbsoluteFile();
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		// A file system root such as "/" has an empty name, so its path is shown instead.
		return file.getName().length() == 0 ? file.getPath() : file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public IOLocation getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new FileLocation(parent);
	}

	public IOLocation getChild(String name) {
		return new FileLocation(new File(file, name));
	}

	/** Adds the files of this folder, hidden ones left out, in natural order of their names. */
	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) throws IOException {
		File[] files = file.listFiles();
		// listFiles gives null when this is not a folder or it can't be read.
		if (files == null)
			throw new IOException(file + " can't be listed.");
		IOLocation[] children = new IOLocation[files.length];
		for (int i = 0; i < files.length; i++)
			children[i] = new FileLocation(files[i]);
		// All entries are sorted before hidden ones are dropped and before cancelling is checked,
		// so what gets added is always the start of the sorted visible list.
		Arrays.sort(children, new NaturalIOLocationComparator());
		for (int i = 0; i < children.length && (cancellable == null || !cancellable.isCancelled()); i++) {
			if (!((FileLocation) children[i]).file.isHidden())
				dest.add(children[i]);
		}
	}

	public boolean exists() {
		return file.exists();
	}

	public long length() {
		return file.length();
	}

	public void delete() throws IOException {
		delete(file);
	}

	private static void delete(File f) throws IOException {
		// A symbolic link is removed itself, without going into the folder it points to.
		File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		// A file that is already gone is not an error.
		if (f.exists() && !f.delete())
			throw new IOException(f + " can't be deleted.");
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/** Also makes the folders the file goes in. */
	public OutputStream createOutputStream() throws IOException {
		// mkdirs reports failure only through its result; if the folder could not be made, the
		// FileOutputStream then throws.
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	/** An image file shows the image itself. */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		// Only non-folders whose suffix ImageIO has a reader for are decoded; anything else, or
		// data ImageIO cannot read, falls through to the icon.
		if (!file.isDirectory() && Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(MiscIO.getSuffix(file.getName(), true))) {
			try {
				BufferedImage image = ImageIO.read(file);
				if (image != null)
					return scale(image, size);
			} catch (IOException e) {
				// an unreadable image gets the file icon
			}
		}
		return super.getThumbnail(size, cancellable);
	}
}
