/*
 * The constructor decodes every frame up front, reading the logical screen size, each frame's
 * offset, delay and disposal, and any looping extension from the reader's native metadata trees.
 * Frames are kept in order and never change afterwards, so any frame's full picture can be rebuilt
 * from them. Composition is cumulative: a frame's picture depends on the picture before it and on
 * how the earlier frame asked to be disposed of. renderFrame and base work this out together,
 * recursing backwards when no earlier picture is supplied.
 */
package com.t4l.gif;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * A (possibly animated) GIF read with javax.imageio: its size, its frames with their delays,
 * places and disposal methods, and its loop count. {@link #renderFrame} composes the full
 * picture a viewer shows at each frame.
 */
public class Gif {
	/** One frame: an image placed on the GIF's area, shown for a delay. */
	public static class Frame {
		final BufferedImage image;
		final Rectangle bounds;
		final int delay;
		final String disposal;

		Frame(BufferedImage image, Rectangle bounds, int delay, String disposal) {
			this.image = image;
			this.bounds = bounds;
			this.delay = delay;
			this.disposal = disposal;
		}

		/** The delay after this frame, in hundredths of a second. */
		public int getDelay() {
			return delay;
		}

		/** The frame's own pixels (the part of the picture it covers). */
		public BufferedImage getImage() {
			return image;
		}

		/** Where the frame lies in the GIF's area. */
		public Rectangle getBounds() {
			// Returns a copy, so callers cannot move the stored frame.
			return new Rectangle(bounds);
		}
	}

	private final List<Frame> frames = new ArrayList<Frame>();
	private final Dimension size = new Dimension();
	/**
	 * Stays -1 unless a NETSCAPE or ANIMEXTS looping block is read.
	 */
	private int loopCount = -1;

	/** Reads the whole GIF; the stream is left open. */
	public Gif(InputStream in) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		// Fails at once if ImageIO cannot wrap the stream or has no GIF reader.
		if (iis == null || !readers.hasNext())
			throw new IOException("GIF files cannot be read here.");
		ImageReader reader = readers.next();
		try {
			// seekForwardOnly is false, so frames and their metadata can be read by index.
			reader.setInput(iis, false);
			Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
					"LogicalScreenDescriptor");
			if (screen != null)
				size.setSize(attr(screen, "logicalScreenWidth", 0), attr(screen, "logicalScreenHeight", 0));
			// When the screen descriptor is missing or gives zero, the size is grown to cover
			// every frame instead; e.g. frames at (0,0) 10x10 and at (5,5) 10x10 give 15x15.
			boolean noScreenSize = size.width <= 0 || size.height <= 0;
			// Passing true lets the reader scan the whole stream to count the frames.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				BufferedImage image = reader.read(i);
				IIOMetadata meta = reader.getImageMetadata(i);
				Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
				Node desc = child(root, "ImageDescriptor");
				Node gce = child(root, "GraphicControlExtension");
				// A missing image descriptor places the frame at (0,0).
				Rectangle r = new Rectangle(attr(desc, "imageLeftPosition", 0), attr(desc, "imageTopPosition", 0),
						image.getWidth(), image.getHeight());
				if (noScreenSize)
					size.setSize(Math.max(size.width, r.x + r.width), Math.max(size.height, r.y + r.height));
				// Without a graphic control extension, the frame gets no delay and no disposal.
				String disposal = gce == null ? "none" : gce.getAttributes().getNamedItem("disposalMethod").getNodeValue();
				frames.add(new Frame(image, r, gce == null ? 0 : attr(gce, "delayTime", 0), disposal));
				Node apps = child(root, "ApplicationExtensions");
				for (Node n = apps == null ? null : apps.getFirstChild(); n != null; n = n.getNextSibling()) {
					Object data = n instanceof javax.imageio.metadata.IIOMetadataNode
							? ((javax.imageio.metadata.IIOMetadataNode) n).getUserObject() : null;
					String id = n.getAttributes().getNamedItem("applicationID").getNodeValue();
					// Only sub-block 1 carries a loop count, stored as two little-endian bytes;
					// e.g. {1, 0x2C, 0x01} gives 300. A later block overrides an earlier one.
					if (("NETSCAPE".equals(id) || "ANIMEXTS".equals(id)) && data instanceof byte[]
							&& ((byte[]) data).length >= 3 && ((byte[]) data)[0] == 1) {
						byte[] b = (byte[]) data;
						loopCount = (b[1] & 0xff) | ((b[2] & 0xff) << 8);
					}
				}
			}
		} finally {
			// The reader is released even when a frame fails to decode.
			reader.dispose();
		}
		// A stream that decodes to no frames is rejected, so frame 0 always exists for getFrameAt
		// and renderFrame.
		if (frames.isEmpty())
			throw new IOException("The GIF holds no image.");
	}

	/**
	 * Returns the first child with the name, or null when the node or the child is missing, so
	 * lookups on optional metadata can be chained.
	 */
	private static Node child(Node node, String name) {
		for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(name))
				return n;
		}
		return null;
	}

	/**
	 * Falls back to the default when the node or the attribute is absent; a non-numeric value
	 * makes parseInt throw.
	 */
	private static int attr(Node node, String name, int defaultValue) {
		Node a = node == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? defaultValue : Integer.parseInt(a.getNodeValue());
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Frame getFrameAt(int i) {
		return frames.get(i);
	}

	/** The number of times to play the GIF again (0 for ever), or -1 if it says nothing: play once. */
	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * The full picture shown at a frame: the previous picture, with the previous frame disposed
	 * of as it asks, and this frame drawn over it.
	 *
	 * @param previous the picture of frame i-1 (as returned for it), or null to compose from the
	 *        first frame
	 * @param inPlace true to draw into <code>previous</code>, false to leave it unchanged
	 */
	public BufferedImage renderFrame(int i, BufferedImage previous, boolean inPlace) {
		BufferedImage bi;
		// Frame 0 starts from a blank transparent canvas of the GIF's size. A later frame with no
		// previous picture first renders frame i-1 from scratch, which recurses back to frame 0,
		// so sequential playback should pass each result back in.
		if (i == 0 || previous == null && i > 0) {
			bi = i == 0 ? new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB)
					: renderFrame(i - 1, null, false);
		} else if (inPlace) {
			bi = previous;
		} else {
			bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			bi.getGraphics().drawImage(previous, 0, 0, null);
		}
		Graphics2D g = bi.createGraphics();
		// The disposal applied is that of the frame before this one; it decides what lies under
		// this frame.
		if (i > 0) {
			Frame last = frames.get(i - 1);
			// The Clear composite makes the last frame's area fully transparent.
			if ("restoreToBackgroundColor".equals(last.disposal)) {
				g.setComposite(AlphaComposite.Clear);
				g.fill(last.bounds);
			} else if ("restoreToPrevious".equals(last.disposal)) {
				// Src replaces the pixels, transparency included, inside the last frame's area
				// with the picture from before that frame was drawn.
				g.setComposite(AlphaComposite.Src);
				g.setClip(last.bounds);
				g.drawImage(base(i - 1), 0, 0, null);
				g.setClip(null);
			}
			// Frames are drawn over what remains, so their transparent pixels let the earlier
			// picture show through.
			g.setComposite(AlphaComposite.SrcOver);
		}
		Frame f = frames.get(i);
		g.drawImage(f.image, f.bounds.x, f.bounds.y, null);
		g.dispose();
		return bi;
	}

	/** The picture just before frame k is drawn: frame k-1's picture after its disposal. */
	private BufferedImage base(int k) {
		if (k == 0)
			return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Frame last = frames.get(k - 1);
		// A run of restoreToPrevious frames is skipped back to the last frame that left its
		// pixels; e.g. with frame 0 "none" and frame 1 "restoreToPrevious", base(2) is base(1),
		// which is frame 0's picture.
		if ("restoreToPrevious".equals(last.disposal))
			return base(k - 1);
		// This renders without a previous picture, so it recurses through renderFrame for every
		// earlier frame.
		BufferedImage bi = renderFrame(k - 1, null, false);
		if ("restoreToBackgroundColor".equals(last.disposal)) {
			Graphics2D g = bi.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fill(last.bounds);
			g.dispose();
		}
		return bi;
	}
}
