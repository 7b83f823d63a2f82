/*
 * Feeds VisualMemberFactory files of several kinds and pasted text, then checks the members it
 * makes. With animation support on, GIFs and saved snippet documents come back as animated
 * members. The helpers write temporary inputs: plain files from a string, small solid images, and
 * a multi-frame GIF with per-frame delays.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.doc.swing.DocumentWriter;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.UnsupportedFileException;
import com.t4l.visual.animation.VisualAnimatedSnippetMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class VisualMemberFactoryTest {
	/**
	 * The suffix is what the tests vary; content is written as UTF-8 and is empty when the caller
	 * writes the file again itself.
	 */
	static File file(String suffix, String content) throws Exception {
		File f = File.createTempFile("vmf", "." + suffix);
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	static BufferedImage solid(Color c) {
		BufferedImage bi = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				bi.setRGB(x, y, c.getRGB());
		return bi;
	}

	/** Writes a GIF whose frames show for the given hundredths of a second, looping for ever. */
	static File gif(Color[] colors, int[] delays) throws Exception {
		File f = file("gif", "");
		// Uses the first GIF writer ImageIO offers and writes the frames one by one as a sequence.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < colors.length; i++) {
			BufferedImage bi = solid(colors[i]);
			// Each frame starts from the writer's default metadata in its native format, which is
			// edited as a node tree and written back with setFromTree.
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
			String format = meta.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
			IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
			gce.setAttribute("disposalMethod", "none");
			gce.setAttribute("userInputFlag", "FALSE");
			gce.setAttribute("transparentColorFlag", "FALSE");
			// delayTime is in hundredths of a second, so a delay of 20 shows for 200 ms.
			gce.setAttribute("delayTime", Integer.toString(delays[i]));
			gce.setAttribute("transparentColorIndex", "0");
			root.appendChild(gce);
			// Only the first frame carries the application extension that makes the sequence loop.
			if (i == 0) {
				IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
				IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
				app.setAttribute("applicationID", "NETSCAPE");
				app.setAttribute("authenticationCode", "2.0");
				app.setUserObject(new byte[] { 1, 0, 0 });
				apps.appendChild(app);
				root.appendChild(apps);
			}
			meta.setFromTree(format, root);
			writer.writeToSequence(new IIOImage(bi, null, meta), null);
		}
		writer.endWriteSequence();
		out.close();
		return f;
	}

	@Test
	public void testMakesMembersFromFilesAndPastedText() throws Exception {
		VisualMemberFactory factory = new VisualMemberFactory();
		File png = file("png", "");
		PngImageToolkit.exportPNG(solid(Color.green), png);
		VisualMember[] m = factory.create(png, null);
		assertTrue(m[0] instanceof VisualImage);
		assertEquals(8, m[0].getWidth());
		// The image member is as wide as the 8 by 6 picture and keeps the file it came from as its
		// transient source value.
		assertEquals(png, m[0].getTransientValue("source"));

		m = factory.create(file("txt", "Plain words"), null);
		assertEquals("Plain words", ((VisualTextBox) m[0]).getText().trim());

		// The RTF markup is dropped and only its text kept, reading "Bold words".
		m = factory.create(file("rtf", "{\\rtf1\\ansi {\\b Bold} words}"), null);
		assertEquals("Bold words", ((VisualTextBox) m[0]).getText().trim());

		// A string is accepted as well as a file and gives a text box.
		m = factory.create("Pasted words", null, null);
		assertEquals("Pasted words", ((VisualTextBox) m[0]).getText().trim());

		// A suffix the factory does not know must raise UnsupportedFileException instead of
		// returning members.
		try {
			factory.create(file("xyz", "nothing readable"), null);
			fail();
		} catch (UnsupportedFileException e) {
			// expected
		}
	}

	@Test
	public void testMakesAnimatedMembersFromGIFsAndSnippets() throws Exception {
		VisualMemberFactory factory = new VisualMemberFactory();
		factory.setAnimationSupport(true);
		// Delays 0, 20 and 5 hundredths give frame lengths 10, 200 and 50 at 1000 units a second:
		// the zero delay is reported as 10 ms, not 0.
		File gif = gif(new Color[] { Color.red, Color.blue, Color.white }, new int[] { 0, 20, 5 });
		VisualGIFAnimationMember g = (VisualGIFAnimationMember) factory.create(gif, null)[0];
		assertEquals(3, g.getFrameCount());
		assertEquals(10, g.getFrameLength(0, 1000));
		assertEquals(200, g.getFrameLength(1, 1000));
		assertEquals(50, g.getFrameLength(2, 1000));
		assertTrue(g.isLooping());
		assertEquals(8, g.getWidth());
		assertEquals(Color.red.getRGB(), g.getCurrentImage().getRGB(3, 3));
		// Frame 1 runs from 10 to 210 ms, so time 100 shows the blue frame.
		g.setTime(100);
		assertEquals(Color.blue.getRGB(), g.getCurrentImage().getRGB(3, 3));

		VisualCanvasGroup canvases = new VisualCanvasGroup(true);
		Color[] colors = { Color.red, Color.green, Color.blue };
		for (Color c : colors) {
			VisualCanvas canvas = new VisualCanvas(c, 40, 30);
			// Cadence 300 gives each canvas half a second, so every frame length is 500 at 1000
			// units a second.
			canvas.setCadence(300);
			canvases.add(canvas);
		}
		File snippet = file("snippet", "");
		// Saves the three canvases as a snippet document, read back as one animated member with
		// one frame per canvas.
		new DocumentWriter().write(snippet, null, new VisualTreeAnimation(canvases), false);
		VisualAnimatedSnippetMember s = (VisualAnimatedSnippetMember) factory.create(snippet, null)[0];
		assertEquals(3, s.getFrameCount());
		assertEquals(40, s.getWidth());
		assertEquals(30, s.getHeight());
		assertTrue(s.isLooping());
		for (int i = 0; i < 3; i++) {
			assertEquals(500, s.getFrameLength(i, 1000));
			// Time i * 500 + 10 falls 10 ms into frame i, so the pixel shows that canvas's color.
			s.setTime(i * 500 + 10);
			assertEquals(colors[i].getRGB(), s.getCurrentImage().getRGB(20, 15));
		}
	}
}
