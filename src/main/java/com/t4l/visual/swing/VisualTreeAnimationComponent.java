/*
 * Holds the state that a pluggable UI uses to draw an animation along time: the animation, its
 * selection model and the playhead time, plus a duration and audio track models derived from the
 * animation. Setters fire property changes, which tell the UI and other views to redraw. There is
 * no default UI, so setUI must be called before anything UI-specific is painted.
 */
package com.t4l.visual.swing;

import com.t4l.audio.AudioTrack;
import com.t4l.doc.SelectionModel;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.Scrollable;

/**
 * Shows an animation along time: a track of its canvases and scenes, its audio tracks under it,
 * and a playhead at the selected time. Its {@link VisualTreeAnimationComponentUI} (a storyboard
 * or a timeline) decides how time maps to x. Changing the selected time fires the property
 * "treeAnimation.selectedTime"; changing the animation fires "treeAnimation".
 */
public class VisualTreeAnimationComponent extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	private VisualTreeAnimation animation;
	private SelectionModel selectionModel = new SelectionModel();
	/**
	 * Volatile because playback moves the playhead from its own thread while the UI reads it on
	 * the event thread.
	 */
	private volatile double selectedTime = 0;

	/** Shows an animation, whose selection lies in a model. */
	public void setVisualTreeAnimation(VisualTreeAnimation animation, SelectionModel selectionModel) {
		VisualTreeAnimation old = this.animation;
		this.animation = animation;
		this.selectionModel = selectionModel;
		// A new animation puts the playhead back at 0, and only the treeAnimation event is fired,
		// not a selectedTime one.
		selectedTime = 0;
		firePropertyChange("treeAnimation", old, animation);
		revalidate();
		repaint();
	}

	/** The animation shown, or null. */
	public VisualTreeAnimation getVisualTreeAnimation() {
		return animation;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/** The time (seconds) of the playhead. */
	public double getSelectedTime() {
		return selectedTime;
	}

	/** Moves the playhead; this may be called from any thread (playback calls it on its own). */
	public void setSelectedTime(double time) {
		double old = selectedTime;
		// An unchanged time fires nothing, so setting the same time again and again sends no
		// events.
		if (old == time)
			return;
		selectedTime = time;
		firePropertyChange("treeAnimation.selectedTime", Double.valueOf(old), Double.valueOf(time));
	}

	/** The length of the animation's visual track in seconds (0 without an animation). */
	public double getDuration() {
		return animation == null ? 0 : animation.getVisualCanvasGroup().getDuration();
	}

	/** The audio tracks, each a list of its audio entries. */
	public ListModel[] getAudioTracks() {
		int n = animation == null ? 0 : animation.getAudioTrackCount();
		ListModel[] tracks = new ListModel[n];
		for (int i = 0; i < n; i++) {
			final AudioTrack track = animation.getAudioTrack(i);
			// Each model reads its track on every call, so sizes and entries follow the track as
			// it is now. Every call makes a new array of models.
			tracks[i] = new AbstractListModel() {
				private static final long serialVersionUID = 1L;

				public int getSize() {
					return track.getAudioEntryCount();
				}

				public Object getElementAt(int index) {
					return track.getAudioEntry(index);
				}
			};
		}
		return tracks;
	}

	public VisualTreeAnimationComponentUI getUI() {
		return (VisualTreeAnimationComponentUI) ui;
	}

	public void setUI(VisualTreeAnimationComponentUI ui) {
		super.setUI(ui);
	}

	/** The UI is given by the window that shows this component; there is no default one. */
	public void updateUI() {
		// Reinstalls the current UI on a look-and-feel change. If no UI is set, none is made.
		if (ui != null)
			setUI(getUI());
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 20;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A block is the visible width less 40, but never under 20. With 500 pixels visible it
		// scrolls 460; with 50 visible it scrolls 20.
		return Math.max(20, visibleRect.width - 40);
	}

	/** Narrower than its view, the component fills it. */
	public boolean getScrollableTracksViewportWidth() {
		// True when the parent is wider than the preferred width, so the component stretches to
		// fill it; otherwise it scrolls.
		return getParent() != null && getParent().getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getParent() != null && getParent().getHeight() > getPreferredSize().height;
	}
}
