/*
 * A local log server is started once for the class. It serves three text logs, numbered 240140 to
 * 240142, from a class-level temporary folder, and its base URL is published as the logreport.url
 * system property. Before each test the log code is pointed at a new, empty working folder and the
 * date index cache is cleared, so every download starts fresh. The tests cover downloading reports
 * by index, reading their derived values, filtering, saving and applying rules, searching by date,
 * and exporting and importing archives. One test drives the analyzer window through its download
 * dialog, its filter list and its working-folder menu.
 */
package com.t4l.debug.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.t4l.swing.pm.PowerMenuOpenPanelTest.find;

import com.t4l.debug.logs.ui.LogAppFrame;
import com.t4l.debug.logs.ui.LogFilterListPanel;
import com.t4l.debug.logs.ui.LogFilterPanel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import example.vendor.bugs.LogServer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log analyzer's jobs against the log server stand-in on 127.0.0.1, serving three logs of
 * 10 to 12 May 2015 (Frames, Pixie, Frames); the window test runs under a display.
 */
public class LogAnalyzerTest {
	/**
	 * The class-level folder outlives each test, so the server's files stay in place. The per-test
	 * folder gives each test its own working and output folders.
	 */
	@ClassRule
	public static TemporaryFolder serverFolder = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static LogServer server;

	/**
	 * The second Language line starts with a tab rather than a bracket, and the downloaded report
	 * is expected to join both locales. The last two lines are where the Throwable and Stack-trace
	 * values are expected to come from.
	 */
	static final String BODY = "[2015-05-10 10:00:01:001 -0500 0x1a2b] Language: English (en_US)\n"
			+ "\tLanguage: French (fr_FR)\n" + "[2015-05-10 10:00:02:002 -0500 0x1a2b] java.lang.NullPointerException: null\n"
			+ "[2015-05-10 10:00:02:002 -0500 0x1a2b] \tat com.t4l.frames.FRController.save(FRController.java:100)";

	@BeforeClass
	public static void startServer() throws IOException {
		// Each log is a file named after its index, holding header lines, a blank line and then
		// the body.
		writeLog(240140, "Frames", 10, BODY);
		writeLog(240141, "Pixie", 11, "[2015-05-11 10:00:00:000 -0500 0x1a2c] AH: joined a team project\n"
				+ "[2015-05-11 10:00:01:000 -0500 0x1a2c] Session started");
		writeLog(240142, "Frames", 12, "[2015-05-12 10:00:00:000 -0500 0x1a2d] Session started");
		server = new LogServer(serverFolder.getRoot(), 0);
		server.start();
		System.setProperty("logreport.url", server.getBaseURL());
		// Only set when no earlier code has made one, and backed by an empty Properties object.
		if (PreferenceManager.roaming == null)
			PreferenceManager.roaming = new PreferenceManager("LogAnalyzerTest", new Properties());
	}

	static void writeLog(int index, String application, int day, String body) throws IOException {
		// Closing the writer is what flushes the text to the file.
		PrintWriter w = new PrintWriter(new File(serverFolder.getRoot(), index + ".txt"), "UTF-8");
		w.print("Date: 2015-05-" + day + " 10:00:00\nType: java.lang.NullPointerException: null\nMessage: null\n"
				+ "Application: " + application + "\n\n" + body + "\n");
		w.close();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void useNewLogFolder() throws IOException {
		// Each test downloads into its own empty folder, so no report is already on disk.
		LogReport.setWorkingDirectory(tmp.newFolder());
		// Clears the static cache, so a date search cannot reuse indexes found by an earlier test.
		DateSearch.dateToLogIndexMap.clear();
	}

	static LogReport[] downloadAll() throws IOException {
		// The order matters to later tests: r[0] and r[2] are Frames logs and r[1] is the Pixie
		// log.
		return new LogReport[] { LogReport.get(240140, true), LogReport.get(240141, true), LogReport.get(240142, true) };
	}

	@Test
	public void downloadsLogsByIndex() throws Exception {
		LogReport r = LogReport.get(240140, true);
		// A downloaded report is stored as Log_ followed by its index and .zip, in the working
		// folder.
		assertTrue(new File(LogReport.logDirectory, "Log_240140.zip").exists());
		assertEquals("Frames", r.getValue("Application"));
		assertEquals(BODY, r.getBody());
		// the second "Language:" line starts at column 1
		assertEquals("en_US fr_FR", r.getValue("Locale"));
		assertEquals("java.lang.NullPointerException", r.getValue("Throwable"));
		assertEquals("com.t4l.frames.FRController.save(FRController.java:100)", r.getValue("Stack-trace"));
		// An index past the newest log gives null and leaves no file behind.
		assertNull(LogReport.get(240150, true));
		assertFalse(new File(LogReport.logDirectory, "Log_240150.zip").exists());
	}

	@Test
	public void downloadedLogIsCollaborationAndARefusedNameDoesNotStay() throws Exception {
		LogReport r = LogReport.get(240141, true);
		// its "AH:" line arrived with the "\n" of its <br>
		assertEquals("true", r.getValue("Collaboration"));
		try {
			r.setValue("bad key", "x");
			fail();
		} catch (LogReport.InvalidKeyException e) {
			// a name with a space is refused
		}
		r.setValue("Bug", "crash on save");
		// Reading the file back with a new LogReport shows that setValue reached the archive on
		// disk.
		assertEquals("crash on save", new LogReport(r.file, null).getValue("Bug"));
	}

	/** Waits up to 15 seconds for a result other than null and false. */
	static <T> T waitFor(String what, Callable<T> c) throws Exception {
		// The result is called again on every pass. Any non-null object, or a Boolean true, ends
		// the wait and is returned.
		T t;
		for (long end = System.currentTimeMillis() + 15000; (t = c.call()) == null || Boolean.FALSE.equals(t); Thread.sleep(50))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		return t;
	}

	@Test
	public void downloadDialogFetchesUpToTheNewestAndTheListShowsThem() throws Exception {
		// a default run: no working folder was chosen
		PreferenceManager.roaming.setString("working directory", null);
		// The one-element array lets the Runnable pass the frame, built on the event thread, back
		// to the test.
		final LogAppFrame[] frame = new LogAppFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new LogAppFrame();
				frame[0].pack();
				frame[0].setVisible(true);
			}
		});
		// The dialog opens by itself once the frame shows, and is found among the showing windows
		// by its title.
		final JDialog d = waitFor("the download dialog", new Callable<JDialog>() {
			public JDialog call() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && "Log Download Manager".equals(((JDialog) w).getTitle()))
						return (JDialog) w;
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the list is to show every log that names its application
				find(find(frame[0], LogFilterPanel.class).get(0), JTextField.class).get(0).setText(".*");
			}
		});
		// the phrase reaches the filter in a posted task, which starts the refill of the (empty) list
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Joins the filter thread by its name, so the refill is done before the downloads begin.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("Filter Logs".equals(t.getName()))
				t.join();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// "Download logs whose" index "is less than or equal to" 240142, the newest
				List<JComboBox> boxes = find(d, JComboBox.class);
				// The combo boxes are found in layout order: index 0 picks the field and index 2
				// the comparison.
				boxes.get(0).setSelectedItem("index");
				boxes.get(2).setSelectedItem("is less than or equal to");
				find(d, JTextField.class).get(0).setText("240142");
			}
		});
		// A count of three means that every log up to 240142 has been downloaded.
		waitFor("240140 to 240142", new Callable<Boolean>() {
			public Boolean call() {
				return LogReport.getLogReportCount() == 3;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Sends the same event the close box would, so the dialog's own closing code runs.
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
		// The list must hold the indexes in ascending order.
		waitFor("the list of the three logs", new Callable<Boolean>() {
			public Boolean call() {
				// changes to the list hold its lock
				return Arrays.asList(240140L, 240141L, 240142L).equals(Arrays.asList(frame[0].filteredLogs.toArray()));
			}
		});
		// File > Change Working Directory... to a folder of no logs
		final File other = tmp.newFolder();
		// invokeLater rather than invokeAndWait: the click opens a modal chooser, and the task
		// does not return until it closes, so waiting on it here would block the test.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (JMenuItem i : find(frame[0].getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class))
					if ("Change Working Directory...".equals(i.getText()))
						i.doClick();
			}
		});
		// The chooser is found inside whichever showing dialog contains one.
		final JFileChooser fc = waitFor("the chooser", new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && !find((JDialog) w, JFileChooser.class).isEmpty())
						return find((JDialog) w, JFileChooser.class).get(0);
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFile(other);
				// Acts as if the user had pressed the approve button.
				fc.approveSelection();
			}
		});
		waitFor("the other folder and its empty list", new Callable<Boolean>() {
			public Boolean call() {
				// The new folder holds no logs, so the list must empty.
				return other.equals(LogReport.logDirectory) && frame[0].filteredLogs.isEmpty();
			}
		});
		// "+" adds a filter, whose row is laid out at once
		final JFrame filters = new JFrame();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A standalone list with one filter, so its panel has exactly one row.
				filters.add(new LogFilterListPanel(new LogFilterList(new LogFilter())));
				filters.setSize(400, 300);
				filters.setVisible(true);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clicks the add button of that first row.
				find(filters, LogFilterPanel.class).get(0).getAddButton().doClick();
			}
		});
		waitFor("the new row", new Callable<Boolean>() {
			public Boolean call() {
				List<LogFilterPanel> rows = find(filters, LogFilterPanel.class);
				// A height above zero shows that the new row has been laid out, not just added.
				return rows.size() == 2 && rows.get(1).getHeight() > 0;
			}
		});
		// Disposed so that these windows do not linger into later tests.
		filters.dispose();
		frame[0].dispose();
	}

	@Test
	public void dateSearchFindsFirstLogNotBeforeTheDate() throws Exception {
		// This search runs before anything is downloaded, with true. The second log is the first
		// one not before its own day, so it gives 240141.
		assertEquals(240141, DateSearch.getLogIndex(LogFilter.parseDate("5/11/2015"), true, null));
		downloadAll();
		// After downloadAll the searches pass false; the third log's day gives 240142.
		assertEquals(240142, DateSearch.getLogIndex(LogFilter.parseDate("5/12/2015"), false, null));
		// a date after the newest log gives the index past it, so every log is before it
		assertEquals(240143, DateSearch.getLogIndex(LogFilter.parseDate("6/1/2015"), false, null));
	}

	@Test
	public void filtersByPhraseAndDate() throws Exception {
		LogReport[] r = downloadAll();
		LogFilter application = new LogFilter();
		application.setType("Application");
		application.setPhrase("Fra.*");
		assertTrue(application.accept(r[0]) && !application.accept(r[1]) && application.accept(r[2]));
		// The clone must keep the type and phrase of the original.
		assertTrue(application.cloneFilter().accept(r[0]));
		LogFilter date = new LogFilter();
		date.setType("Date");
		// With the second log's day as the limit, 240141 and 240142 pass and 240140 does not.
		date.setDateComparator("is not before");
		date.setPhrase("5/11/2015");
		assertTrue(!date.accept(r[0]) && date.accept(r[1]) && date.accept(r[2]));
		try {
			// The phrase is treated as a regular expression, and "([" is not a valid one.
			application.setPhrase("([");
			fail();
		} catch (PatternSyntaxException e) {
			// an invalid phrase is refused
		}
	}

	@Test
	public void rulesAreSavedReadBackAndApplied() throws Exception {
		LogReport[] r = downloadAll();
		LogFilter frames = new LogFilter();
		frames.setType("Application");
		frames.setPhrase("Frames");
		// The rules file is placed in this test's own working folder, so rules saved by other
		// tests are not read.
		LogRule.file = new File(LogReport.logDirectory, "Sorting Rules.rules");
		// The non-ASCII letter checks that the text survives saving and reading back unchanged.
		LogRule.save(new LogRule[] { new LogRule("Bug", "cr\u00e4sh on save", true, frames) });
		LogRule[] rules = LogRule.getRules();
		assertEquals(1, rules.length);
		for (LogReport report : r)
			rules[0].applyRule(report);
		// Re-reading from disk shows that the rule wrote Bug only into the archives of the Frames
		// reports.
		assertEquals("cr\u00e4sh on save", new LogReport(r[0].file, null).getValue("Bug"));
		assertNull(new LogReport(r[1].file, null).getValue("Bug"));
		assertEquals("cr\u00e4sh on save", new LogReport(r[2].file, null).getValue("Bug"));
		// a read filter that is edited judges again
		LogFilter read = rules[0].logList.list.get(0);
		read.setPhrase("Paint");
		assertFalse(read.accept(r[0]));
	}

	@Test
	public void exportsAndImportsLogs() throws Exception {
		// The comment is added before exporting, so the full archive must carry it.
		downloadAll()[0].addComments(new LogComment("seen twice", "Ann"));
		File all = tmp.newFile("all.zip"), metadata = tmp.newFile("metadata.zip");
		TaskDescription task = new TaskDescription();
		// Exports every log with its body. The second export passes true and one index, and the
		// checks below find that its archive lacks the log entry.
		new Export(all, false, null).run(task);
		assertTrue(task.isFinished());
		new Export(metadata, true, Arrays.asList(240141L)).run(new TaskDescription());
		// an export that fails part way (a second entry of the same name) leaves no archive and
		// keeps its failure to tell the user
		File failed = tmp.newFile("failed.zip");
		Export export = new Export(failed, false, Arrays.asList(240140L, 240140L));
		export.run(new TaskDescription());
		assertFalse(failed.exists());
		assertTrue(export.failure instanceof ZipException);

		// A fresh working folder, so that the import starts from no reports.
		LogReport.setWorkingDirectory(tmp.newFolder());
		// One entry is expected for each of the three logs.
		assertEquals(3, unzip(all, LogReport.logDirectory));
		LogReport imported = LogReport.get(240140, false);
		assertEquals(BODY, imported.getBody());
		assertEquals("seen twice", imported.getComments()[0].getContent());

		File folder = tmp.newFolder();
		assertEquals(1, unzip(metadata, folder));
		ZipFile zip = new ZipFile(new File(folder, "Log_240141.zip"));
		// The metadata-only archive has no log entry.
		assertNull(zip.getEntry(LogReport.LOG_ENTRY_NAME));
		zip.close();
		LogReport onlyMetadata = new LogReport(new File(folder, "Log_240141.zip"), null);
		// Without the log entry, Application is missing while Throwable is still read, so
		// Throwable is kept outside that entry.
		assertNull(onlyMetadata.getValue("Application"));
		assertEquals("java.lang.NullPointerException", onlyMetadata.getValue("Throwable"));
	}

	/** Unpacks a zip archive into a folder and returns the number of its entries. */
	static int unzip(File zip, File folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		int count = 0;
		// The count is raised only after an entry has been copied.
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry(), count++) {
			OutputStream out = new FileOutputStream(new File(folder, e.getName()));
			byte[] b = new byte[4096];
			// read returns -1 at the end of the current entry, so this loop copies exactly one
			// entry.
			for (int k = in.read(b); k != -1; k = in.read(b))
				out.write(b, 0, k);
			out.close();
		}
		// Closing the zip stream also closes the file stream under it.
		in.close();
		return count;
	}
}
