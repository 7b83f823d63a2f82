/*
 * Edits one animation table per selected member, stored under SEQUENCE_KEY. The compact row offers
 * the effect combo box and an edit button; the button refreshes and opens DetailedPanel, whose
 * timing controls write back through timingChanged. Every write goes through setValues, which
 * merges the change into the first selected member's table and applies the result to the whole
 * selection as one SetValueAction. updateComponents pushes the stored table into all controls
 * while the adjusting counter is raised, so the listeners those setters fire do not write it back.
 * paintPreview redraws the first member as the effect leaves it at the slider's time.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetValueAction;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the animation of the selected members: an effect (a fade, a fly-in, a zoom) played
 * over part of their canvas's time. The animation is a table kept on each member under
 * {@link #SEQUENCE_KEY}: "effect" (one of {@link #EFFECTS}), "relativeTime" (whether "delay" and
 * "duration" are fractions of the canvas's duration rather than seconds), "delay", "duration" and
 * "trigger" (whether the effect waits for a click, where triggers are allowed).
 */
public class BasicObjectAnimationSequenceEditor extends Editor {
	public static final String SEQUENCE_KEY = "animation sequence";
	public static final String[] EFFECTS = { "none", "fadeIn", "fadeOut", "flyInLeft", "flyInRight", "flyInTop",
			"flyInBottom", "zoomIn", "zoomOut" };

	/**
	 * Shared by the effect and timing combo boxes: the items stay the raw keys (such as "fadeIn"
	 * or "relative"), and only the text shown is looked up in Strings under
	 * "BasicObjectAnimationSequenceEditor." plus the key.
	 */
	private static final DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, Strings.Get("BasicObjectAnimationSequenceEditor." + value), index,
					isSelected, cellHasFocus);
		}
	};

	/** The timing controls and the preview, shown by the edit button. */
	public class DetailedPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public final LocalizedLabel timingLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.timingLabel");
		/** Relative (fractions of the canvas) or absolute (seconds) timing. */
		public final JComboBox<String> timingComboBox = new JComboBox<String>(new String[] { "relative", "absolute" });
		public final LocalizedLabel delayLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.delayLabel");
		/**
		 * Delay starts at 0 and steps by 0.1; it reads as seconds or as a fraction of the canvas's
		 * duration, as the timing combo box says.
		 */
		public final JSpinner delayPanel = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 999.0, 0.1));
		public final LocalizedLabel durationLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.durationLabel");
		/**
		 * The minimum of 0.01 keeps a duration entered here above zero; paintPreview still treats
		 * a stored duration of zero or less as already finished.
		 */
		public final JSpinner durationPanel = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 999.0, 0.1));
		public final LocalizedCheckBox triggerCheckBox = new LocalizedCheckBox("BasicObjectAnimationSequenceEditor.trigger");
		/** Previews the effect at a point of its course. */
		public final JSlider previewSlider = new JSlider(0, 100, 100);
		/**
		 * Painted by the editor's paintPreview, which reads the current selection and this panel's
		 * slider on every repaint.
		 */
		private final JComponent preview = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				paintPreview((Graphics2D) g, getWidth(), getHeight());
			}
		};

		/**
		 * The parameter shadows the previewSlider field, hence this.previewSlider below; when it
		 * is false the preview and slider are still made but never added.
		 */
		DetailedPanel(boolean previewSlider) {
			timingComboBox.setRenderer(renderer);
			preview.setPreferredSize(new Dimension(160, 120));
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.addRow(timingLabel, timingComboBox, false);
			layout.addRow(delayLabel, delayPanel, false);
			layout.addRow(durationLabel, durationPanel, false);
			layout.addRow(null, triggerCheckBox, false);
			if (previewSlider) {
				layout.addRow(preview, 0, false);
				layout.addRow(this.previewSlider, 0, true);
			}
			// Combo box and check box changes write the timing with a null event key.
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					timingChanged(null);
				}
			};
			timingComboBox.addActionListener(l);
			triggerCheckBox.addActionListener(l);
			// The preview slider only repaints and never writes; spinner changes write with the
			// editor's eventKey, which setValues hands on to SetValueAction.
			ChangeListener c = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (e.getSource() == DetailedPanel.this.previewSlider)
						preview.repaint();
					else
						timingChanged(eventKey);
				}
			};
			delayPanel.addChangeListener(c);
			durationPanel.addChangeListener(c);
			this.previewSlider.addChangeListener(c);
			installEventKeyListeners(delayPanel);
			installEventKeyListeners(durationPanel);
		}
	}

	protected final DetailedPanel detailedPanel;
	private final LocalizedLabel label = new LocalizedLabel("BasicObjectAnimationSequenceEditor.label");
	private final JComboBox<String> effectComboBox = new JComboBox<String>(EFFECTS);
	private final LocalizedButton editButton = new LocalizedButton("BasicObjectAnimationSequenceEditor.editButton");
	/**
	 * A counter rather than a flag: raised while updateComponents sets controls, and every writing
	 * listener returns while it is above zero, so nested raises unwind correctly.
	 */
	private int adjusting = 0;

	/** @param previewSlider whether the timing panel previews the effect with a slider. */
	public BasicObjectAnimationSequenceEditor(ApplicationFrame<?> appFrame, boolean previewSlider) {
		super(appFrame);
		detailedPanel = new DetailedPanel(previewSlider);
		effectComboBox.setRenderer(renderer);
		// Writes only the effect, merged into the existing table, so the timing stays; choosing
		// "none" removes the whole table (see setValues).
		effectComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				Hashtable<String, Object> v = new Hashtable<String, Object>();
				v.put("effect", effectComboBox.getSelectedItem());
				setValues(v, false, null);
			}
		});
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshes first, so the panel shows the current selection's values rather than
				// those from when it was last open.
				updateComponents();
				showSubpanel(detailedPanel, "BasicObjectAnimationSequenceEditor.subpanel.label");
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, SEQUENCE_KEY);
	}

	/** The values a member without an animation starts from. */
	public Hashtable<String, Object> getDefaultValues() {
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		v.put("effect", EFFECTS[0]);
		// Timing defaults to absolute: a delay of 0 s and a duration of 1 s.
		v.put("relativeTime", Boolean.FALSE);
		v.put("delay", new Float(0));
		v.put("duration", new Float(1));
		v.put("trigger", Boolean.FALSE);
		return v;
	}

	/** Whether an effect may wait for a click. */
	protected boolean allowsActionTriggers() {
		return true;
	}

	/** The animation of the first selected member (the defaults where it has none). */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getValues() {
		// Defaults first, then the stored table over them, so a stored table missing a key still
		// yields every key; only the first selected member is read, and a stored value that is not
		// a Hashtable is ignored.
		Hashtable<String, Object> v = getDefaultValues();
		DocumentNode[] sel = getSelection();
		if (sel.length > 0 && sel[0].getValue(SEQUENCE_KEY) instanceof Hashtable)
			v.putAll((Hashtable<String, Object>) sel[0].getValue(SEQUENCE_KEY));
		return v;
	}

	/** The duration of the animation (a fraction of the canvas's duration if timing is relative). */
	public float getDuration() {
		return ((Number) getValues().get("duration")).floatValue();
	}

	/**
	 * Gives the selected members an animation; the effect "none" takes it away.
	 *
	 * @param replace whether the values replace the animation, rather than change part of it.
	 */
	public void setValues(Hashtable<String, Object> values, boolean replace, Object eventKey) {
		// With replace false the base is the first member's table, so changing only the delay also
		// copies that member's effect, duration and trigger onto every other selected member.
		Hashtable<String, Object> v = replace ? getDefaultValues() : getValues();
		v.putAll(values);
		ActionManager am = appFrame.getActionManager();
		DocumentNode[] sel = getSelection();
		if (am == null || sel.length == 0)
			return;
		try {
			// A merged effect of "none" stores null under the key, dropping the animation, so its
			// timing is not kept either.
			am.perform(new SetValueAction(am.newActionContext(), sel, SEQUENCE_KEY, EFFECTS[0].equals(v.get("effect")) ? null : v,
					eventKey));
		} catch (LockedException e) {
			// A LockedException is logged and the change is dropped; the controls are not reset
			// here.
			ErrorManager.println(e);
		}
	}

	/** Gives the selection the timing the controls show. */
	private void timingChanged(Object key) {
		if (adjusting > 0)
			return;
		DetailedPanel p = detailedPanel;
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		// All four timing values are sent together, read from the controls as they stand,
		// whichever control changed.
		v.put("relativeTime", Boolean.valueOf("relative".equals(p.timingComboBox.getSelectedItem())));
		v.put("delay", new Float(((Number) p.delayPanel.getValue()).floatValue()));
		v.put("duration", new Float(((Number) p.durationPanel.getValue()).floatValue()));
		v.put("trigger", Boolean.valueOf(p.triggerCheckBox.isSelected()));
		setValues(v, false, key);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, effectComboBox, editButton } };
	}

	public void updateComponents() {
		// Raised before any setter below, so the action and change listeners they fire return at
		// once; the finally keeps the count balanced if a cast fails.
		adjusting++;
		try {
			Hashtable<String, Object> v = getValues();
			DetailedPanel p = detailedPanel;
			effectComboBox.setSelectedItem(v.get("effect"));
			p.timingComboBox.setSelectedItem(Boolean.TRUE.equals(v.get("relativeTime")) ? "relative" : "absolute");
			// Stored values are Floats while the spinner models hold doubles, hence doubleValue.
			p.delayPanel.setValue(((Number) v.get("delay")).doubleValue());
			p.durationPanel.setValue(((Number) v.get("duration")).doubleValue());
			p.triggerCheckBox.setSelected(Boolean.TRUE.equals(v.get("trigger")));
			// Visibility follows allowsActionTriggers, but timingChanged still sends the check
			// box's state either way.
			p.triggerCheckBox.setVisible(allowsActionTriggers());
			p.preview.repaint();
		} finally {
			adjusting--;
		}
	}

	/**
	 * The time, in seconds from the start of the canvas, that a position of the preview slider
	 * stands for: by default the slider spans the animation, from its delay to its end.
	 */
	protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax) {
		// Delay plus the slider's fraction of the duration, then scaled: e.g. relative timing,
		// delay 0.1, duration 0.2, a 10 s canvas and the slider at 50 of 100 give (0.1 + 0.5 *
		// 0.2) * 10 = 2 s.
		Hashtable<String, Object> v = getValues();
		float scale = Boolean.TRUE.equals(v.get("relativeTime")) ? canvasDuration() : 1;
		return (((Number) v.get("delay")).floatValue() + sliderValue / sliderMax * getDuration()) * scale;
	}

	/**
	 * The duration of the first selected member's VisualCanvas ancestor; 1 when nothing is
	 * selected or there is no such ancestor, so relative values then act as seconds.
	 */
	private float canvasDuration() {
		DocumentNode[] sel = getSelection();
		VisualCanvas c = sel.length == 0 ? null : sel[0].getAncestor(VisualCanvas.class);
		return c == null ? 1 : c.getDuration();
	}

	/** Paints the first selected member, scaled into the preview, as the effect leaves it at the slider's time. */
	private void paintPreview(Graphics2D g, int w, int h) {
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		DocumentNode[] sel = getSelection();
		if (sel.length == 0 || !(sel[0] instanceof VisualMember))
			return;
		VisualMember m = (VisualMember) sel[0];
		Hashtable<String, Object> v = getValues();
		float scale = Boolean.TRUE.equals(v.get("relativeTime")) ? canvasDuration() : 1;
		// Start and length in seconds, scaled the same way as in
		// handleAnimationPreviewSliderChange.
		float start = ((Number) v.get("delay")).floatValue() * scale, length = getDuration() * scale;
		JSlider s = detailedPanel.previewSlider;
		float time = handleAnimationPreviewSliderChange(s.getValue(), s.getMaximum());
		// Progress runs from 0 to 1; clamping holds an overriding slider mapping that reaches
		// outside the animation at its ends. E.g. absolute delay 0.5, duration 2, slider at 50 of
		// 100: time 1.5, progress (1.5 - 0.5) / 2 = 0.5.
		float progress = Math.max(0, Math.min(1, length <= 0 ? 1 : (time - start) / length));
		Rectangle2D r = m.getBounds(true, true);
		// Fits the member's bounds into at most a third of the preview in each direction, leaving
		// room for fly-in offsets of up to 1.5 bounds widths or heights.
		double fit = Math.min(w / (3 * r.getWidth()), h / (3 * r.getHeight()));
		// A copy, so the transforms and composite set below do not leak out of this method; it is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(w / 2.0, h / 2.0);
		g2.scale(fit, fit);
		String effect = (String) v.get("effect");
		float out = 1 - progress;
		if (effect.startsWith("fly")) {
			double dx = effect.endsWith("Left") ? -1 : effect.endsWith("Right") ? 1 : 0;
			double dy = effect.endsWith("Top") ? -1 : effect.endsWith("Bottom") ? 1 : 0;
			// At progress 0 the member is shifted 1.5 times its size in the effect's direction,
			// which at the fitted scale can put its centre on the preview's edge; the shift
			// shrinks to 0 at progress 1.
			g2.translate(dx * out * r.getWidth() * 1.5, dy * out * r.getHeight() * 1.5);
		} else if (effect.startsWith("zoom")) {
			// The scale is kept at 0.01 or more, so it never reaches zero.
			double z = Math.max(0.01, effect.equals("zoomIn") ? progress : out);
			g2.scale(z, z);
		} else if (effect.startsWith("fade")) {
			// Alpha equals progress for fadeIn and 1 - progress for fadeOut; "none" paints the
			// member unchanged.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effect.equals("fadeIn") ? progress : out));
		}
		// Applied last, so the effect's shift and scale act around the member's centre, which the
		// first translate placed at the preview's centre.
		g2.translate(-r.getCenterX(), -r.getCenterY());
		m.paint(g2, true);
		g2.dispose();
	}
}
