/*
 * Tests exporting a document as a movie, an animated GIF and still images in every layout, and
 * sending a movie to a K12Share server and to an FTP server. Each test builds an animation with
 * createAnimation, opens a window on it, and calls the export executor or AnimationExportHandler
 * directly. It then reads the output back: movies by walking their atoms with atoms, GIFs through
 * Gif and images through ImageIO. closeDialogs runs after every test and disposes the dialogs the
 * exports leave open.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.audio.AudioEntry;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.gif.Gif;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.ftp.FTPLocationTest;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import example.vendor.k12share.K12ShareServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Make: movies, animated GIFs and images of a document (needs a display: xvfb-run). */
public class FRExportOptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Closes the publish-complete dialogs of the exports (each shows once the one before it has closed). */
	@After
	public void closeDialogs() throws Exception {
		// A one-element array lets the anonymous Runnable set the flag. The loop runs again until
		// a pass over all windows disposes nothing, because each dialog only shows once the one
		// before it has closed.
		final boolean[] closed = { true };
		while (closed[0]) {
			FRWindowFileKeysTest.sync();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					closed[0] = false;
					for (Window d : Window.getWindows())
						if (d instanceof JDialog && d.isShowing()) {
							d.dispose();
							closed[0] = true;
						}
				}
			});
		}
	}

	/** 64x48 canvases of 0.5, 1, 1.5... seconds, and 1.5 s of sound starting at 0.5 s. */
	private static VisualTreeAnimation createAnimation(int canvases) throws Exception {
		// Each animation starts from an empty set of roaming preferences.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		File wav = File.createTempFile("sound", ".wav");
		wav.deleteOnExit();
		// Writes 3 s of silence: 48000 zero bytes at 2 bytes per 16-bit mono frame make 24000
		// frames, which is 8000 × 3 at 8000 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000 * 3]),
				new AudioFormat(8000, 16, 1, true, false), 8000 * 3), AudioFileFormat.Type.WAVE, wav);
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		for (int i = 1; i <= canvases; i++) {
			VisualCanvas c = new VisualCanvas(new Color(30 * i, 0, 0), 64, 48);
			// Cadences of 300, 600 and 900 give the 0.5, 1 and 1.5 s the tests check: 500, 1000
			// and 1500 in the movie's stts, and 50, 100 and 150 GIF delays.
			c.setCadence(300 * i);
			anim.addCanvas(c);
		}
		// Only 1.5 s of the 3 s file is used, so the movie's sound track lasts 8000 × 1.5 = 12000
		// samples.
		anim.getAudioTrack(0).add(new AudioEntry(wav, 0.5, 1.5));
		return anim;
	}

	/**
	 * The file is created only to reserve a unique name, then deleted so that the export can
	 * create it, either as a file or, with an empty suffix, as a folder.
	 */
	private static File tempFile(String suffix) throws Exception {
		File f = File.createTempFile("export", suffix);
		f.delete();
		return f;
	}

	/** The payloads of the atoms of a type, in file order, looking into the containers of tracks. */
	private static List<ByteBuffer> atoms(ByteBuffer b, String type) {
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		while (b.remaining() >= 8) {
			// Each atom begins with a 4-byte big-endian size and a 4-byte type. A size of 1 means
			// a 64-bit size follows at offset 8, which makes the header 16 bytes.
			int pos = b.position(), header = b.getInt(pos) == 1 ? 16 : 8;
			long size = header == 16 ? b.getLong(pos + 8) : b.getInt(pos);
			String t = new String(new byte[] { b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7) });
			// Works on a duplicate so that b's position is left alone, and slices the body so that
			// its offsets start at 0, which the getInt offsets in the tests rely on.
			ByteBuffer body = ((ByteBuffer) b.duplicate().position(pos + header).limit((int) (pos + size))).slice();
			if (t.equals(type))
				list.add(body);
			else if ("moov trak mdia minf stbl".contains(t))
				list.addAll(atoms(body, type));
			// Jumps to the next sibling atom. Only the container types listed above are descended
			// into.
			b.position((int) (pos + size));
		}
		return list;
	}

	@Test
	public void testMovieAtPodcastSize() throws Exception {
		FRWindow window = new FRWindow(createAnimation(3), null);
		FRExportOptions export = new FRExportOptions(window);
		Map<String, Object> options = export.exportSubpanel.getOptions(ExportSubpanel.Type.MOVIE);
		options.put("size", new Dimension(320, 240));
		File mov = tempFile(".mov");
		((ExportSubpanel.AbstractExportExecutor) export.exportExecutor).exportMovie(new FileLocation(mov),
				export.exportSubpanel, options);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(mov.toPath()));
		// Atoms come in file order, so index 0 is the sound track and index 1 is the video track.
		List<ByteBuffer> tkhd = atoms(b.duplicate(), "tkhd"), mdhd = atoms(b.duplicate(), "mdhd");
		assertEquals(2, tkhd.size());
		// the sound track: 8000 Hz, 1.5 s
		assertEquals(8000, mdhd.get(0).getInt(12));
		assertEquals(12000, mdhd.get(0).getInt(16));
		// the video track, at the size asked for: every frame for its time in milliseconds
		assertEquals(320 << 16, tkhd.get(1).getInt(76));
		assertEquals(240 << 16, tkhd.get(1).getInt(80));
		// 500 + 1000 + 1500 ms = 3000.
		assertEquals(3000, mdhd.get(1).getInt(16));
		// An stsz body has version/flags, then the default sample size, then the sample count at
		// offset 8: one sample per canvas.
		assertEquals(3, atoms(b.duplicate(), "stsz").get(1).getInt(8));
		ByteBuffer stts = atoms(b.duplicate(), "stts").get(1);
		for (int i = 0; i < 3; i++)
			assertEquals(500 * (i + 1), stts.getInt(12 + 8 * i));
		mov.delete();
		window.dispose();
	}

	@Test
	public void testGifFramesAndDelays() throws Exception {
		VisualTreeAnimation anim = createAnimation(3);
		FRWindow window = new FRWindow(anim, null);
		File file = tempFile(".gif");
		new AnimationExportHandler(window, anim.new ExportableAnimation(), null, 10).export(new TaskDescription(),
				new FileLocation(file), "GIF", "", false, 64, 48);
		FileInputStream in = new FileInputStream(file);
		Gif gif = new Gif(in);
		in.close();
		assertEquals(3, gif.getFrameCount());
		assertEquals(64, gif.getSize().width);
		for (int i = 0; i < 3; i++) {
			// GIF delays are in hundredths of a second, so 0.5, 1 and 1.5 s become 50, 100 and
			// 150.
			assertEquals(50 * (i + 1), gif.getFrameAt(i).getDelay());
			// The red channel at (10, 10) matches the background 30 × (i + 1) that createAnimation
			// gave canvas i.
			assertEquals(30 * (i + 1), (gif.renderFrame(i, null, false).getRGB(10, 10) >> 16) & 0xff);
		}
		file.delete();
		window.dispose();
	}

	/** 7 canvases in each layout, as JPG and as PNG with a transparent background. */
	@Test
	public void testImagesInEveryLayout() throws Exception {
		FRWindow window = new FRWindow(createAnimation(7), null);
		FRExportOptions export = new FRExportOptions(window);
		// The number of files expected from 7 canvases, indexed by the ordinal of each Format
		// value.
		int[] pages = { 7, 4, 4, 2, 4, 1 };
		for (ImageSaveLocationPane.Format layout : ImageSaveLocationPane.Format.values()) {
			for (String suffix : new String[] { "JPG", "PNG" }) {
				Map<String, Object> options = export.exportSubpanel.getOptions(ExportSubpanel.Type.IMAGE);
				options.put(ImageSaveLocationPane.KEY_FORMAT, layout);
				options.put(ImageSaveLocationPane.KEY_IMAGE_SUFFIX, suffix);
				// Only PNG asks for a transparent background, since JPG has no alpha channel.
				options.put(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND, suffix.equals("PNG"));
				File dir = tempFile("");
				((ExportSubpanel.AbstractExportExecutor) export.exportExecutor).exportImage(new FileLocation(dir),
						export.exportSubpanel, options);
				File[] files = dir.listFiles();
				assertEquals(pages[layout.ordinal()], files.length);
				// The file extension is the lowercased suffix, for example "png".
				assertEquals(suffix.toLowerCase(), files[0].getName().replaceAll(".*\\.", ""));
				BufferedImage bi = ImageIO.read(files[0]);
				if (layout == ImageSaveLocationPane.Format.NORMAL)
					assertEquals(64, bi.getWidth());
				int rgb = bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2);
				// The alpha of the centre pixel: 0 on the transparent PNG background, 255 on the
				// opaque JPG.
				assertEquals(suffix.equals("PNG") ? 0 : 255, rgb >>> 24);
			}
		}
		window.dispose();
	}

	/** A movie made to a K12Share project and to a folder of an FTP server lands there. */
	@Test
	public void testMovieToK12ShareAndFTP() throws Exception {
		FRWindow window = new FRWindow(createAnimation(3), null);
		FRExportOptions export = new FRExportOptions(window);
		File k12 = tmp.newFolder("k12"), ftp = tmp.newFolder("ftp");
		// Port 0, so the real address is read back with getBaseURL after the server starts.
		K12ShareServer k12Server = new K12ShareServer(k12, 0, "teacher", "secret");
		k12Server.start();
		// This property directs the K12Share code to the local server.
		System.setProperty("k12share.url", k12Server.getBaseURL());
		DefaultFtpServer ftpServer = FTPLocationTest.startServer(ftp);
		try {
			IOLocation[] dests = { new K12ShareSidebarLocation("teacher", "secret").createIOLocation(null).getChild("Volcano.mov"),
					new FTPLocation(new FTPCommons("127.0.0.1", ftpServer.getListener("default").getPort(), "teacher", "secret", "/"))
							.getChild("Volcano.mov") };
			for (IOLocation dest : dests)
				((ExportSubpanel.AbstractExportExecutor) export.exportExecutor).exportMovie(dest, export.exportSubpanel,
						export.exportSubpanel.getOptions(ExportSubpanel.Type.MOVIE));
			// the sound and the video track of each movie
			for (File mov : new File[] { new File(k12, "Volcano/Volcano.frames.mov"), new File(ftp, "Volcano.mov") })
				assertEquals(2, atoms(ByteBuffer.wrap(Files.readAllBytes(mov.toPath())), "tkhd").size());
		} finally {
			// Stops both servers and clears the property, even on failure, so that later tests do
			// not reach the stopped server.
			k12Server.stop();
			ftpServer.stop();
			System.clearProperty("k12share.url");
			window.dispose();
		}
	}
}
