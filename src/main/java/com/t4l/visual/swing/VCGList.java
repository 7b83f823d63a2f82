/*
 * Buttons in list cells play and stop audio entries. They share one set of the buttons now
 * playing, so pressing one button first stops every other. Each button adds itself to the set
 * before starting its entry and removes itself before stopping it, and every use of the set holds
 * its lock.
 */
package com.t4l.visual.swing;

import com.t4l.audio.AudioEntry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;

/**
 * A list of the canvases of a VisualCanvasGroup, whose cells can hold buttons that play the
 * sound of an entry.
 */
public class VCGList extends JList {
	private static final long serialVersionUID = 1L;

	/** Plays an audio entry when pressed, and stops it when pressed again. */
	public static class AudioButton extends JButton {
		private static final long serialVersionUID = 1L;

		/** The buttons playing now. */
		private static final Set<AudioButton> playing = Collections.newSetFromMap(new WeakHashMap<AudioButton, Boolean>());

		private final AudioEntry entry;

		public AudioButton(AudioEntry entry, Icon icon) {
			super(icon);
			this.entry = entry;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isPlaying()) {
						stop();
					} else {
						// Stopping all others before playing keeps at most one button started by a
						// press playing at a time.
						stopAllPlayback();
						play();
					}
				}
			});
		}

		public boolean isPlaying() {
			synchronized (playing) {
				return playing.contains(this);
			}
		}

		/** Plays the entry from its start. */
		public void play() {
			synchronized (playing) {
				playing.add(this);
			}
			// The start time is in seconds: 2.5 becomes 2500, so the entry is given the current
			// clock time less 2500 ms.
			entry.play(System.currentTimeMillis() - Math.round(entry.getStartTime() * 1000));
		}

		public void stop() {
			synchronized (playing) {
				playing.remove(this);
			}
			entry.stop();
		}

		/** Stops every audio button that is playing. */
		public static void stopAllPlayback() {
			AudioButton[] buttons;
			synchronized (playing) {
				// The set is copied under the lock and the buttons are stopped outside it, because
				// stop() takes the same lock and removes from the set while the loop runs.
				buttons = playing.toArray(new AudioButton[playing.size()]);
			}
			for (AudioButton b : buttons)
				b.stop();
		}
	}
}
