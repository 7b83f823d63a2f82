/*
 * Startup window holding a picture and a status line, with one class-wide slot for the window
 * shown now. Creation fills that slot, setDisplayText posts text to whatever it holds, and dispose
 * empties it when the window disposed is the one held.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.awt.MiscAWT;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The window shown while an application starts: its picture, with a line of text under it saying
 * what is being done.
 */
public class SplashScreen extends JWindow {
	private static final long serialVersionUID = 1L;

	/** The splash screen showing now, or null. */
	protected static SplashScreen current;

	/**
	 * A single space keeps the line's height before any text arrives, and setDisplayText puts it
	 * back for null or empty text.
	 */
	private final JLabel text = new JLabel(" ");

	protected SplashScreen(Image image) {
		getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		getContentPane().add(text, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows a splash screen of the image (its text in {@link Application#SPLASH_SCREEN_TEXT_COLOR})
	 * and makes it the one showing now.
	 */
	public static SplashScreen createAndShowSplashScreen(final BufferedImage image) {
		// The window is built, shown and stored inside the Invocation handed to
		// MiscAWT.invokeAndWait, and that call's result is returned.
		return MiscAWT.invokeAndWait(new MiscAWT.Invocation<SplashScreen>() {
			public SplashScreen invoke() {
				SplashScreen splash = new SplashScreen(image);
				splash.text.setForeground(Application.SPLASH_SCREEN_TEXT_COLOR);
				splash.setVisible(true);
				current = splash;
				return splash;
			}
		});
	}

	/** Closes this splash screen; then no splash screen is showing. */
	public void dispose() {
		if (current == this)
			current = null;
		super.dispose();
	}

	/** Shows a line of text on the splash screen showing now; does nothing if none is. */
	public static void setDisplayText(final String s) {
		// Read once into a local, so the posted task updates the window that current held at call
		// time, even if it is disposed or replaced before the task runs.
		final SplashScreen splash = current;
		if (splash == null)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				splash.text.setText(s == null || s.length() == 0 ? " " : s);
			}
		});
	}
}
