/*
 * Exporting paints each animation frame into its own image, attaches GIF metadata for its delay
 * and disposal, and appends it to one ImageIO write sequence in a temp file. Progress and
 * cancellation go through the task before every frame. On failure or cancellation the partly
 * written file is deleted, and the writer is disposed on every path. Reading is not offered: the
 * suffix list is empty and no frame importer is returned.
 */
package com.t4l.gif;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes animations as animated GIF files with javax.imageio: one GIF frame per frame of the
 * animation, shown for the frame's length (in hundredths of a second), looping for ever. GIFs
 * hold no sound. Frames of GIF files are read by {@link Gif}, not through this toolkit.
 */
public class GifMovieToolkit implements MovieToolkit {

	public String[] getReadableFileSuffixes() {
		return new String[0];
	}

	/** GIFs have no settings to choose. */
	public boolean showSettingsDialog(String fileSuffix, ExportType type, Frame host, Animation animation,
			PreferenceManager prefs) {
		return false;
	}

	public FrameImporter getFrameImporter(File file) {
		return null;
	}

	/**
	 * Writes the animation to a new temp GIF file.
	 *
	 * @throws UnsupportedOperationException if the suffix is not "gif".
	 * @throws UserCancelledException if the task is cancelled.
	 */
	public File exportMovie(Animation animation, TaskDescription task, String fileSuffix, ExportType type,
			PreferenceManager prefs, Component host) {
		// The suffix is compared without case, so "GIF" is accepted too.
		if (!"gif".equalsIgnoreCase(fileSuffix))
			throw new UnsupportedOperationException("GifMovieToolkit writes only GIF files, not \"" + fileSuffix + "\"");
		if (task == null)
			task = new TaskDescription();
		File file = null;
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try {
			file = FileManager.createTempFile(-1, null, "animation", "gif", true);
			ImageOutputStream out = ImageIO.createImageOutputStream(file);
			try {
				writer.setOutput(out);
				// The sequence must be prepared before any writeToSequence call and ended after
				// the last one.
				writer.prepareWriteSequence(null);
				int w = animation.getWidth(), h = animation.getHeight(), count = animation.getFrameCount();
				for (int i = 0; i < count; i++) {
					// Checked before each frame, so cancelling stops within one frame; the
					// exception thrown is caught below so the file can be deleted.
					task.checkCancellation();
					task.setProgress(i, count);
					task.setNote(Strings.Get("QTVideoExport.WritingFrame", i + 1, count));
					// Frames with transparency get an ARGB image so their clear pixels stay clear
					// in the GIF; other frames are opaque RGB.
					boolean alpha = animation.isFrameAlphaEnabled(i);
					BufferedImage bi = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB
							: BufferedImage.TYPE_INT_RGB);
					Graphics2D g = bi.createGraphics();
					animation.paint(g, i);
					g.dispose();
					// Default metadata for this image's type is edited through its native tree and
					// written back with setFromTree.
					IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
					String format = meta.getNativeMetadataFormatName();
					IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
					// child adds the extension node when the default tree lacks it, so its
					// attributes can always be set.
					IIOMetadataNode gce = child(root, "GraphicControlExtension");
					gce.setAttribute("delayTime", Integer.toString(animation.getFrameLength(i, 100)));
					// A transparent frame asks for its area to be cleared afterwards, so the next
					// frame does not show over its leftovers; opaque frames cover everything and
					// need no disposal.
					gce.setAttribute("disposalMethod", alpha ? "restoreToBackgroundColor" : "none");
					// The looping extension is written once, on the first frame; its bytes {1, 0,
					// 0} give a loop count of 0, which Gif reads as looping for ever.
					if (i == 0) {
						IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
						loop.setAttribute("applicationID", "NETSCAPE");
						loop.setAttribute("authenticationCode", "2.0");
						loop.setUserObject(new byte[] { 1, 0, 0 });
						child(root, "ApplicationExtensions").appendChild(loop);
					}
					meta.setFromTree(format, root);
					writer.writeToSequence(new IIOImage(bi, null, meta), null);
				}
				writer.endWriteSequence();
			} finally {
				// The stream is closed before the file is returned or deleted.
				out.close();
			}
			return file;
		} catch (IOException e) {
			if (file != null)
				file.delete();
			throw new RuntimeException("The animated GIF could not be written.", e);
		} catch (UserCancelledException e) {
			file.delete();
			throw e;
		} finally {
			// The writer is disposed on every path, including cancellation.
			writer.dispose();
		}
	}

	/** The child of a metadata node with the given name, added if it is missing. */
	private static IIOMetadataNode child(IIOMetadataNode node, String name) {
		// Unlike Gif's lookup, this one adds a missing child, because the tree here is being built
		// for writing.
		for (int i = 0; i < node.getLength(); i++) {
			if (node.item(i).getNodeName().equals(name))
				return (IIOMetadataNode) node.item(i);
		}
		IIOMetadataNode child = new IIOMetadataNode(name);
		node.appendChild(child);
		return child;
	}
}
