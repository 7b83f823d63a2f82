/*
 * Builds a window with an address field and a JavaFX web view, using reflection so that the class
 * loads and runs without JavaFX. The constructor tries createBrowser, which makes a JFXPanel and
 * posts the scene set-up to the JavaFX thread. That set-up stores the engine and loads the address
 * field's text. Until the engine is set, load only updates the field; afterwards it posts the
 * engine's load call to the JavaFX thread. If JavaFX is missing or creation fails, a label takes
 * the browser's place.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A window holding a web browser made with JavaFX's <code>WebView</code>, with an address field
 * at the top. JavaFX is optional, so it is reached by reflection: when it is not installed
 * ({@link #isJavaFXAvailable()} is false) the window only says so.
 */
public class JFXBrowser extends JFrame {
	private static final long serialVersionUID = 1L;

	/** The page the browser opens first. */
	public static final String HOME_PAGE = "about:blank";

	/**
	 * @return true if the JavaFX classes that embed a web view in Swing can be loaded.
	 */
	public static boolean isJavaFXAvailable() {
		try {
			Class.forName("javafx.embed.swing.JFXPanel");
			Class.forName("javafx.scene.web.WebView");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private final JTextField addressField = new JTextField(HOME_PAGE, 40);
	/** The WebView's WebEngine, once it exists; used on the JavaFX thread only. */
	private volatile Object engine;

	public JFXBrowser() {
		super(Strings.Get("JFXBrowser.Title"));
		// Hidden rather than disposed on close, so the window can be shown again with its page.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		JComponent browser = null;
		if (isJavaFXAvailable()) {
			try {
				browser = createBrowser();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if (browser == null) {
			JLabel label = new JLabel(Strings.Get("JFXBrowser.Unavailable"), SwingConstants.CENTER);
			label.setPreferredSize(new Dimension(400, 100));
			getContentPane().add(label, BorderLayout.CENTER);
		} else {
			browser.setPreferredSize(new Dimension(800, 600));
			getContentPane().add(addressField, BorderLayout.NORTH);
			getContentPane().add(browser, BorderLayout.CENTER);
			addressField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					load(addressField.getText());
				}
			});
		}
	}

	/**
	 * Creates a JFXPanel and, on the JavaFX thread, a WebView scene inside it.
	 */
	private JComponent createBrowser() throws Exception {
		final Class<?> panelClass = Class.forName("javafx.embed.swing.JFXPanel");
		// creating the first JFXPanel starts the JavaFX toolkit
		final JComponent panel = (JComponent) panelClass.newInstance();
		// The WebView is created through runLater, so the panel is returned before the scene
		// exists.
		runLater(new Runnable() {
			public void run() {
				try {
					Class<?> sceneClass = Class.forName("javafx.scene.Scene");
					Object webView = Class.forName("javafx.scene.web.WebView").newInstance();
					Object scene = sceneClass.getConstructor(Class.forName("javafx.scene.Parent")).newInstance(webView);
					panelClass.getMethod("setScene", sceneClass).invoke(panel, scene);
					engine = webView.getClass().getMethod("getEngine").invoke(webView);
					// Loads whatever the field holds by then, so an address passed to load before
					// the engine existed is still shown.
					engine.getClass().getMethod("load", String.class).invoke(engine, addressField.getText());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return panel;
	}

	/**
	 * Shows a page.
	 *
	 * @param url the address of the page.
	 */
	public void load(final String url) {
		addressField.setText(url);
		// Before the engine exists, the text set above is what the set-up in createBrowser loads.
		if (engine == null)
			return;
		try {
			runLater(new Runnable() {
				public void run() {
					try {
						engine.getClass().getMethod("load", String.class).invoke(engine, url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void runLater(Runnable r) throws Exception {
		// Looked up by reflection on each call; if JavaFX is absent this throws, and load reports
		// the failure.
		Method m = Class.forName("javafx.application.Platform").getMethod("runLater", Runnable.class);
		m.invoke(null, r);
	}
}
