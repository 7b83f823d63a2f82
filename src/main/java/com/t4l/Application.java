/*
 * Holds the running application's identity and shared colours, runs start-up checks, and gates the
 * start behind a registration check. setApplication records the name and version that
 * getApplicationName, the version test and profileEnvironment read. checkRegistration must run
 * before initialize, because without a Registrar checkedRegistration never shows a prompt and
 * keeps returning false. initialize asks checkedRegistration, which on its first failure queues
 * the registration prompt on the event dispatch thread. The prompt's OK button sets the shared
 * volatile flag registered once Registrar.register accepts the code. After that, openWindow builds
 * the window through the subclass's makeFrame and opens each argument that is an existing file.
 */
package com.t4l;

import com.google.common.base.Predicate;
import com.t4l.debug.Debugger;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The running Tech4Learning application: its name and version, the colours its windows share,
 * the checks a start runs (system, memory, screen and registration), and the start itself, which
 * makes the application's window ({@link #makeFrame()}) and opens the documents it was given.
 * <p>
 * The registration check stays in force: {@link #initialize(String[], boolean)} opens nothing
 * until {@link #checkedRegistration()} has passed, which only a valid registration does.
 */
public abstract class Application {

	/**
	 * @return the name of the running application: the name given to
	 *         {@link #setApplication(String, String, String, float)}, else the name that
	 *         {@link FileManager#initialize(String)} was given (the name of the application's
	 *         own folder), or null before FileManager is initialized.
	 */
	public static String getApplicationName() {
		// The name given to setApplication wins, and the folder name is only a fallback, so the
		// result can change once setApplication runs.
		if (applicationName != null)
			return applicationName;
		File folder = FileManager.getApplicationFolder();
		return folder == null ? null : folder.getName();
	}

	/** A light blue for panels. */
	public static final Color LIGHT_BLUE = new Color(0xdde8f6);

	/** The background of light panels. */
	public static Color lightPanel = LIGHT_BLUE;

	/** The background of the inspector, or null for the look and feel's. */
	public static Color inspectorBackground;

	/** The background of the inspector's labels, or null for the look and feel's. */
	public static Color inspectorLabelBackground;

	/** The background around the document being edited. */
	public static Color workspaceBackground = Color.gray;

	/** Where the about dialog places its body text and its link, and how the text is aligned. */
	public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS, ABOUT_DIALOG_LINK_CONSTRAINTS;
	public static float ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0;

	/** The colour of the text on the splash screen. */
	public static Color SPLASH_SCREEN_TEXT_COLOR = Color.black;

	/** Whether the Pics4Learning image library may be used (a group policy can forbid it). */
	public static boolean isPics4LearningAllowed = true;

	/** The application started last, or null. */
	protected static Application runtimeInstance;

	/**
	 * Set only by setApplication; until then they are null and 0, which profileEnvironment prints
	 * as they are and the version test compares against.
	 */
	private static String applicationName, applicationCode;
	private static float applicationVersion;

	/**
	 * registrar is set by checkRegistration. registered is volatile because the prompt's OK
	 * listener sets it on the event dispatch thread without the class lock that
	 * checkedRegistration holds. promptShown keeps the prompt to a single showing.
	 */
	private static Registrar registrar;
	private static volatile boolean registered;
	private static boolean promptShown;

	/** The window this application made in {@link #makeFrame()}. */
	protected ApplicationFrame<?> frame;

	/**
	 * Names the running application.
	 *
	 * @param name its name, such as "Frames".
	 * @param code its short product code, such as "FR".
	 * @param creator the creator that the documents it writes name.
	 * @param version its version.
	 */
	protected static void setApplication(String name, String code, String creator, float version) {
		applicationName = name;
		applicationCode = code;
		applicationVersion = version;
		// The creator version passes through Float.toString, so a version of 3.0f is recorded as
		// "3.0".
		MetaInfo.setDefaultCreator(creator, Float.toString(version));
	}

	/**
	 * @return a test that accepts the documents this version can read: those of other
	 *         applications, and those this application wrote in this version or an earlier one.
	 */
	public static Predicate<MetaInfo> getCurrentVersionPredicate() {
		return new Predicate<MetaInfo>() {
			public boolean apply(MetaInfo info) {
				// Only documents whose creator equals the application name are limited; a missing
				// info or creator, or any other creator, is accepted.
				if (info == null || info.getCreator() == null || !info.getCreator().equals(applicationName))
					return true;
				try {
					// Example: with version 2.0, a creator version of "1.5" is accepted and "2.5"
					// is refused; a null or unparseable version throws and is accepted below.
					return Float.parseFloat(info.getCreatorVersion()) <= applicationVersion;
				} catch (RuntimeException e) {
					return true;
				}
			}
		};
	}

	/** @return the absolute paths of the files, as the arguments of a start. */
	protected static String[] createStringArguments(File[] files) {
		String[] args = new String[files.length];
		for (int i = 0; i < files.length; i++)
			args[i] = files[i].getAbsolutePath();
		return args;
	}

	/** Starts the debugging tools; the argument "-debug" turns debugging on. */
	protected static void initializeDebugger(String[] args) {
		// Without the flag, debugging that is already on is only reported on standard output.
		if (Arrays.asList(args).contains("-debug"))
			Debugger.setDebugging(true);
		else if (Debugger.isDebugging())
			System.out.println("Debugging is on.");
	}

	/** Opens the thread profiler window when the preference "profileThreads" asks for it. */
	protected static void checkProfiler() {
		// The roaming preferences may not exist yet; then no profiler is opened.
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("profileThreads", false))
			Debugger.Mask.CREATE_THREAD_PROFILER.setActive(true);
	}

	/** Uses the system's look and feel. */
	protected static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// A failure leaves the current look and feel in place and is only logged.
			ErrorManager.println(e);
		}
	}

	/**
	 * Checks that Java and the operating system are recent enough; if not, tells the user and
	 * quits.
	 */
	protected static void checkOSRequirements(float minJavaVersion, OSTricks.OperatingSystem mac,
			OSTricks.OperatingSystem windows, String appName) {
		// Each OperatingSystem value passes on the other family, so one call covers both; any
		// failure here is fatal.
		if (SystemConfiguration.getJavaVersion() < minJavaVersion || !mac.isSatisfied() || !windows.isSatisfied())
			requirementFailed(null, Strings.Get("Application.osRequirements", appName, minJavaVersion), true);
	}

	/**
	 * Checks the computer's memory and processor speed (where the system tells them).
	 *
	 * @param mac the megabytes of memory and processor megahertz needed on a Mac.
	 * @param other the same on other systems.
	 * @param fatal whether to quit when they are not met (else the user is warned).
	 * @return whether they are met.
	 */
	protected static boolean checkCPURequirements(int[] mac, int[] other, String appName, boolean fatal) {
		// need[0] is megabytes of memory and need[1] processor megahertz.
		int[] need = OSTricks.usingMac ? mac : other;
		long memory = getPhysicalMemory() / (1024 * 1024);
		long speed = -1;
		try {
			// This file gives the maximum speed in kilohertz, so dividing by 1000 gives megahertz;
			// where the file is missing or unreadable, speed stays -1.
			speed = Long.parseLong(MiscIO.read(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")).trim()) / 1000;
		} catch (Exception e) {
			// the speed is not known here
		}
		// A value that is unknown (zero or less) counts as met. Example: 4096 MB and 2400 MHz
		// against {2048, 1000} pass, while 1024 MB fails and reports both needs.
		if ((memory <= 0 || memory >= need[0]) && (speed <= 0 || speed >= need[1]))
			return true;
		requirementFailed(null, Strings.Get("Application.cpuRequirements", appName, need[0], need[1]), fatal);
		return false;
	}

	/**
	 * Checks that the main screen is at least the given size.
	 *
	 * @param fatal whether to quit when it is smaller.
	 * @param silent whether to keep quiet about a small screen (else the user is told).
	 * @param log whether to write the screen size to the log.
	 * @return true if the screen is smaller (false without a display).
	 */
	public static boolean checkScreenRequirements(Component parent, Dimension min, String appName, boolean fatal,
			boolean silent, boolean log) {
		if (GraphicsEnvironment.isHeadless())
			return false;
		// Only the default screen is measured, whatever other screens exist.
		Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		// Example: a 1280x720 screen against 1024x768 is small because 720 < 768, though its width
		// is enough.
		boolean small = r.width < min.width || r.height < min.height;
		if (log)
			System.out.println("Screen: " + r.width + "x" + r.height + ", needed: " + min.width + "x" + min.height);
		// silent only suppresses the message; the return value still reports the small screen.
		if (small && !silent)
			requirementFailed(parent, Strings.Get("Application.screenRequirements", appName, min.width, min.height, r.width, r.height), fatal);
		return small;
	}

	private static void requirementFailed(Component parent, String message, boolean fatal) {
		// The message always reaches standard error, so a start without a display still records
		// why it stopped.
		System.err.println(message);
		if (!GraphicsEnvironment.isHeadless()) {
			if (fatal)
				MessageDialog.showErrorDialog(parent, message);
			else
				MessageDialog.showWarningDialog(parent, message, false);
		}
		// The exit with status 1 follows the dialog call, so a fatal message is shown before the
		// process ends.
		if (fatal)
			System.exit(1);
	}

	/** @return the computer's memory in bytes, or -1 if unknown. */
	private static long getPhysicalMemory() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// Total physical memory is only available through this JDK extension interface; other
		// implementations give -1, which the checks treat as unknown.
		if (os instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize();
		return -1;
	}

	/** Writes a description of the system to the log: Java, system, memory, screens, language. */
	public static void profileEnvironment() {
		System.out.println("Application: " + applicationName + " (" + applicationCode + ") " + applicationVersion);
		System.out.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		System.out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")");
		System.out.println("Processors: " + Runtime.getRuntime().availableProcessors() + ", memory: "
				+ getPhysicalMemory() / (1024 * 1024) + " MB, Java heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
		if (!GraphicsEnvironment.isHeadless()) {
			// The current display mode of every screen is logged, not just the default screen's.
			for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
				System.out.println("Screen: " + d.getDisplayMode().getWidth() + "x" + d.getDisplayMode().getHeight());
		}
		System.out.println("Language: " + Locale.getDefault().getDisplayName(Locale.ENGLISH) + " (" + Locale.getDefault() + ")");
	}

	/**
	 * A product's registration: which names and codes are valid, and the registration the user
	 * entered, kept in the roaming preferences.
	 */
	public static abstract class Registrar {
		/** @return the product's name, as the registration prompt shows it. */
		public abstract String getProductName();

		/** @return the suffixes of the documents the product opens. */
		public abstract String[] getDocumentSuffixes();

		/** @return whether the code is a valid registration of the product for the name. */
		public abstract boolean isValid(String name, String code);

		/** @return whether the registration kept in the preferences is valid. */
		public boolean isRegistered() {
			PreferenceManager p = PreferenceManager.roaming;
			// Values are read with null as the default, so isValid may be handed null when nothing
			// is stored; with no roaming preferences the product counts as unregistered.
			return p != null && isValid(p.getString(getKey("name"), null), p.getString(getKey("code"), null));
		}

		/**
		 * Keeps the registration in the preferences if it is valid.
		 *
		 * @return whether it is valid.
		 */
		public boolean register(String name, String code) {
			// An invalid pair stores nothing, so an earlier valid registration in the preferences
			// is kept.
			if (!isValid(name, code))
				return false;
			PreferenceManager.roaming.setString(getKey("name"), name);
			PreferenceManager.roaming.setString(getKey("code"), code);
			return true;
		}

		private String getKey(String s) {
			// Example: a product name "P" gives the keys "P.registration.name" and
			// "P.registration.code", so each product keeps its own registration.
			return getProductName() + ".registration." + s;
		}
	}

	/**
	 * Starts the registration check of a product: a valid registration kept in the preferences
	 * passes it at once; else only a valid name and code entered in the registration prompt that
	 * {@link #checkedRegistration()} shows pass it.
	 */
	protected static synchronized void checkRegistration(Registrar r) {
		registrar = r;
		// A valid stored registration passes at once, and no prompt is ever shown.
		registered = r.isRegistered();
		System.out.println(r.getProductName() + (registered ? " is registered." : " is not registered."));
	}

	/**
	 * @return whether the registration check has passed. Until it has, the first call shows the
	 *         registration prompt and every call returns false.
	 */
	protected static synchronized boolean checkedRegistration() {
		if (registered)
			return true;
		// With no Registrar, no prompt can appear and the result stays false. promptShown is set
		// before queuing, so repeated calls queue the prompt at most once.
		if (registrar != null && !promptShown) {
			promptShown = true;
			final Registrar r = registrar;
			// The dialog is built later on the event dispatch thread, so this call returns false
			// at once, before the user can answer.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					showRegistrationPrompt(r);
				}
			});
		}
		return false;
	}

	/**
	 * Shows the dialog that asks for a name and registration code. OK passes the check only with a
	 * valid code, else the dialog says the code is not valid and stays; Quit or closing it quits.
	 */
	private static void showRegistrationPrompt(final Registrar r) {
		final JDialog dialog = new JDialog((Frame) null, Strings.Get("Application.registrationTitle", r.getProductName()));
		dialog.setName("registration");
		final JTextField name = new JTextField(24);
		final JTextField code = new JTextField(24);
		// A single space gives the label a line's height up front, so the dialog does not grow
		// when the error text appears.
		final JLabel message = new JLabel(" ");
		name.setName("name");
		code.setName("code");
		message.setName("message");
		message.setForeground(Color.red);
		JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
		fields.add(new JLabel(Strings.Get("Application.registrationMessage", r.getProductName())));
		fields.add(new JLabel(Strings.Get("Application.registrationName")));
		fields.add(name);
		fields.add(new JLabel(Strings.Get("Application.registrationCode")));
		fields.add(code);
		fields.add(message);
		JButton ok = new LocalizedButton("OK");
		JButton quit = new LocalizedButton("Application.registrationQuit");
		ok.setName("ok");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both fields are trimmed before checking and storing, so surrounding spaces never
				// make a code invalid.
				if (r.register(name.getText().trim(), code.getText().trim())) {
					// Setting the flag here is what lets a later checkedRegistration, and so
					// initialize, pass.
					registered = true;
					dialog.dispose();
				} else {
					message.setText(Strings.Get("Application.registrationInvalid"));
					Toolkit.getDefaultToolkit().beep();
					// Selecting the code lets the user type the next attempt straight over it.
					code.selectAll();
					code.requestFocusInWindow();
				}
			}
		});
		quit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		// Closing is handled by this listener alone; with DO_NOTHING_ON_CLOSE the dialog can only
		// be left with a valid code or by quitting.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(quit);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Pressing Enter in either field presses OK.
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();
	}

	/**
	 * Starts this application once the registration check has passed: see
	 * {@link #openWindow(String[], boolean)}.
	 *
	 * @param args the arguments of the start: the documents to open.
	 * @param visible whether to show the window.
	 * @throws IllegalStateException if the check has not passed; nothing is opened then.
	 */
	protected void initialize(String[] args, boolean visible) {
		// The first call while unregistered queues the prompt and still throws here; only a call
		// made after a valid code gets past.
		if (!checkedRegistration())
			throw new IllegalStateException("The registration check has not passed.");
		openWindow(args, visible);
	}

	/**
	 * What a start does behind the registration check: on the event dispatch thread, makes this
	 * application's window ({@link #makeFrame()}), shows it if asked, and opens in it each argument
	 * that names a file ({@link OpenDocumentManager.DocumentFrame#open(com.t4l.io.location.IOLocation)}). In a start
	 * only {@link #initialize(String[], boolean)} calls it; tests start here.
	 */
	protected void openWindow(final String[] args, final boolean visible) {
		// Set before the window exists, so runtimeInstance already names this application while
		// makeFrame runs.
		runtimeInstance = this;
		// invokeAndWait blocks the caller until the window is made and the documents are opened.
		MiscAWT.invokeAndWait(new Runnable() {
			public void run() {
				makeFrame();
				if (visible)
					frame.setVisible(true);
				// Arguments that are not existing files, such as "-debug" or a missing path, are
				// skipped.
				for (String arg : args) {
					File file = new File(arg);
					if (file.isFile())
						frame.open(new FileLocation(file));
				}
			}
		});
	}

	/** Makes this application's window and keeps it in {@link #frame}. */
	protected abstract void makeFrame();
}
