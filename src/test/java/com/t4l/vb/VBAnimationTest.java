/*
 * Setup writes a sample VBD zip holding preferences.xml, main.xml, a PNG image entry and a
 * serialized main.dat. The main.dat stream carries an animation of one scene with two frames. The
 * first test reads the file back with `VBAnimation.open` and compares the loaded frames and
 * components. It then converts the result with `convertToVisualAnimation` and checks the visual
 * tree against a string built by `describe`. The second test writes a main.dat holding a URI and
 * expects the open to fail with `InvalidClassException`. The fields keep the built curve, oval and
 * text, so loaded components can be compared with them by `equals`.
 */
package com.t4l.vb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bric.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class VBAnimationTest {
	VBCurve curve;
	VBOval oval;
	VBText text;
	File file;

	/** Writes a VBD file: a scene of two frames (an image and a curve; an oval and a text). */
	@Before
	public void writeVBD() throws Exception {
		// Gives `roaming` an in-memory instance before any VB object is built.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		VBAnimation a = new VBAnimation("Sample", 640, 480);
		VBAnimation.currentInstance = a;
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// One red pixel at (5,5), read back later as 0xffff0000 because `TYPE_INT_RGB` reports
		// full alpha.
		img.setRGB(5, 5, 0xff0000);
		VBFrameImage image = new VBFrameImage(img, "Photo");
		// Names the zip entry that the PNG is written to below.
		image.zipKey = "image0.png";
		image.setBounds(new Rectangle(10, 10, 40, 30));
		curve = new VBCurve();
		curve.addPoint(100, 100);
		curve.addPoint(200, 100);
		curve.addPoint(150, 180);
		curve.setJoint(2, 30, 0, -30, 0);
		curve.setClosed(true);
		curve.fill = Color.blue;
		curve.setValue("NAME", "Curve");
		oval = new VBOval(300, 200, 80, 60);
		oval.setValue("NAME", "Oval");
		text = new VBText("Hello");
		text.setValue("NAME", "Greeting");
		VBFrame f1 = frame("Frame 1", image, curve);
		VBFrame f2 = frame("Frame 2", oval, text);
		VBFrameGroup scene = new VBFrameGroup(a.getFrameGroup());
		scene.setValue("NAME", "Scene");
		scene.add(f1);
		scene.add(f2);
		a.getFrameGroup().add(scene);

		file = File.createTempFile("sample", ".vbd");
		file.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("preferences.xml"));
		// The font size of 30 is later checked as the animation's default font size.
		zip.write("<prefs><entry key=\"text.fontSize\">30</entry></prefs>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("main.xml"));
		zip.write("<vbd><entry key=\"version\">2.0005</entry><entry key=\"file count\">4</entry></vbd>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("image0.png"));
		ImageIO.write(img, "png", zip);
		zip.putNextEntry(new ZipEntry("main.dat"));
		// An object stream is read in the order it was written, so these values keep their order
		// and types.
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeInt(2);
		out.writeObject(new Dimension(160, 120));
		out.writeObject("Sample");
		out.writeInt(640);
		out.writeInt(480);
		out.writeInt(640);
		out.writeInt(480);
		out.writeObject(VBAnimation.CUSTOM_FRAME_SIZE);
		out.writeObject(file);
		out.writeObject(new Vector<AudioTrack>(a.audioTracks));
		out.writeInt(1);
		out.writeObject(a.getFrameGroup());
		out.flush();
		// Closing the zip ends the open main.dat entry; `out` was flushed first so no buffered
		// bytes are lost.
		zip.close();
	}

	/**
	 * Elements are added in order, so `c1` becomes child 0 and `c2` child 1.
	 */
	private static VBFrame frame(String name, VBFrameComponent c1, VBFrameComponent c2) {
		VBFrame f = new VBFrame();
		f.setValue("NAME", name);
		f.setPaint(Color.white);
		f.elements.add(c1);
		f.elements.add(c2);
		return f;
	}

	/** Opens the file, then converts it to an animation as the editor does. */
	@Test
	public void testOpenAndConvert() throws Exception {
		TaskDescription td = new TaskDescription(0, 100, "Loading", "Loading");
		VBAnimation a = VBAnimation.open(file, td);
		// The name comes from the file name without ".vbd", not from the "Sample" in the stream.
		assertEquals(file.getName().replace(".vbd", ""), a.getName());
		assertEquals(30f, a.getDefaultFont().getSize2D(), 0);
		assertEquals(2, a.getFrameCount());
		assertEquals(2, a.getAudioTrackCount());
		assertEquals(0.2, a.getLength(), 1e-9);
		VBFrame f1 = a.getVBFrame(0);
		VBFrame f2 = a.getVBFrame(1);
		VBFrameImage image = (VBFrameImage) f1.getChildAt(0);
		assertEquals(new Rectangle(10, 10, 40, 30), image.getBounds());
		// The pixel survives the round trip through the PNG entry.
		assertEquals(0xffff0000, image.getImage().getRGB(5, 5));
		assertEquals(curve, f1.getChildAt(1));
		assertEquals(oval, f2.getChildAt(0));
		assertEquals(text, f2.getChildAt(1));
		assertEquals("Hello", ((VBText) f2.getChildAt(1)).getText());

		VisualTreeAnimation v = a.convertToVisualAnimation(td);
		assertEquals(2, v.getAudioTrackCount());
		assertEquals("VisualCanvasGroup Untitled Root Animation"
				+ "(VisualCanvasGroup Scene"
				+ "(VisualCanvas Frame 1(VisualImage Photo[10,10,40,30]; VisualShape Curve" + bounds(curve) + "); "
				+ "VisualCanvas Frame 2(VisualShape Oval" + bounds(oval) + "; VisualTextBox Greeting" + bounds(text) + ")))",
				describe(v.getVisualCanvasGroup()));
		DocumentNode canvas = v.getVisualCanvasGroup().getChildAt(0).getChildAt(0);
		assertEquals(0xffff0000, ((VisualImage) canvas.getChildAt(0)).getImage().getRGB(5, 5));
		VisualShape shape = (VisualShape) canvas.getChildAt(1);
		assertEquals(Color.blue, shape.getFill());
		// (150,130) lies inside the triangle (100,100), (200,100), (150,180), so the shape stays
		// closed and filled.
		assertTrue(shape.getShape().contains(150, 130));
		// Trimmed because only the words are compared.
		assertEquals("Hello", ((VisualTextBox) v.getVisualCanvasGroup().getChildAt(0).getChildAt(1).getChildAt(1)).getText().trim());
	}

	/** A file holding a class that documents are not made of is refused, not read. */
	@Test(expected = InvalidClassException.class)
	public void testRefusesOtherClasses() throws Exception {
		File other = File.createTempFile("other", ".vbd");
		other.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other));
		zip.putNextEntry(new ZipEntry("main.dat"));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeInt(2);
		// A serializable class that documents are not made of.
		out.writeObject(new URI("http://example.com/"));
		out.flush();
		zip.close();
		VBAnimation.open(other, new TaskDescription(0, 100, "Loading", "Loading"));
	}

	private static String bounds(VBFrameComponent c) {
		// Text is measured by its own bounds; any other component is cast to `VBCurve` and
		// measured by its shape's bounds.
		Rectangle r = c instanceof VBText ? c.getBounds() : ((VBCurve) c).getShape().getBounds();
		return "[" + r.x + "," + r.y + "," + r.width + "," + r.height + "]";
	}

	/** The types and names of a tree of nodes, with members' bounds. */
	private static String describe(DocumentNode n) {
		// Writes "Type Name[x,y,w,h]", with bounds only for visual members, then the children in
		// parentheses.
		StringBuffer s = new StringBuffer(n.getClass().getSimpleName() + " " + n.getName());
		if (n instanceof com.t4l.visual.VisualMember) {
			Rectangle r = ((com.t4l.visual.VisualMember) n).getBounds().getBounds();
			s.append("[" + r.x + "," + r.y + "," + r.width + "," + r.height + "]");
		}
		for (int i = 0; i < n.getChildCount(); i++) {
			// Two children A and B give "(A; B)", and a node with no children gets no parentheses.
			s.append(i == 0 ? "(" : "; ").append(describe(n.getChildAt(i)));
			if (i == n.getChildCount() - 1) {
				s.append(")");
			}
		}
		return s.toString();
	}
}
