package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * A field for a number between a minimum and a maximum. What the user types is committed (and the
 * change listeners told) on Enter, when the field loses the focus, after a pause in typing if a
 * delay is set, or at once if the field is live; the up and down keys step the value.
 */
public class LocalizedFloatPanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;

	private final JTextField field;
	private final String toolTipKey;
	private final float min, max, increment;
	private final boolean live;
	private final EventListenerList changeListeners = new EventListenerList();
	private final Timer commitTimer;
	private NumberFormat format;
	private float value;
	private int adjusting = 0;

	/**
	 * @param live whether every edit commits at once.
	 * @param commitDelay the pause in typing (ms) after which the text commits; 0 for none.
	 */
	public LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, boolean live, long commitDelay) {
		this(toolTipKey, columns, min, max, 2, 0.1f, live, commitDelay);
	}

	/**
	 * @param fractionDigits the most digits shown after the decimal point.
	 * @param increment the step of the up and down keys.
	 */
	public LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, int fractionDigits, float increment,
			boolean live) {
		this(toolTipKey, columns, min, max, fractionDigits, increment, live, 0);
	}

	private LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, int fractionDigits, float increment,
			boolean live, long commitDelay) {
		super(new BorderLayout());
		this.toolTipKey = toolTipKey;
		this.min = min;
		this.max = max;
		this.increment = increment;
		this.live = live;
		field = new JTextField(columns);
		format = NumberFormat.getNumberInstance(Strings.GetLocale());
		format.setMaximumFractionDigits(fractionDigits);
		add(field, BorderLayout.CENTER);
		commitTimer = new Timer((int) Math.max(1, commitDelay), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		commitTimer.setRepeats(false);
		final boolean delayed = commitDelay > 0;
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				edited();
			}

			public void removeUpdate(DocumentEvent e) {
				edited();
			}

			public void changedUpdate(DocumentEvent e) {
			}

			private void edited() {
				if (adjusting > 0)
					return;
				// the text may not change while the document tells its listeners, so the live
				// commit runs just after
				if (LocalizedFloatPanel.this.live)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							commit();
						}
					});
				else if (delayed)
					commitTimer.restart();
			}
		});
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		field.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int k = e.getKeyCode();
				if (k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN) {
					setFloat(getFloat() + (k == KeyEvent.VK_UP ? LocalizedFloatPanel.this.increment
							: -LocalizedFloatPanel.this.increment));
					fireChange();
					e.consume();
				}
			}
		});
		updateLocale(null);
		setFloat(min);
	}

	public void setNumberFormat(NumberFormat format) {
		this.format = format;
		setFloat(value);
	}

	/** The value the text shows (clamped to the range), else the last value committed. */
	public float getFloat() {
		try {
			return clamp(format.parse(field.getText().trim()).floatValue());
		} catch (ParseException e) {
			return value;
		}
	}

	/** Shows a value without telling the listeners. */
	public void setFloat(float f) {
		value = clamp(f);
		adjusting++;
		try {
			field.setText(format.format(value));
		} finally {
			adjusting--;
		}
	}

	private float clamp(float f) {
		return Math.max(min, Math.min(max, f));
	}

	/** Takes in the typed text: the listeners are told if the value changed. */
	public void commit() {
		commitTimer.stop();
		float f = getFloat();
		boolean changed = f != value;
		setFloat(f);
		if (changed)
			fireChange();
	}

	private void fireChange() {
		value = getFloat();
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : changeListeners.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(ChangeListener.class, l);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
	}

	public void setOpaque(boolean b) {
		super.setOpaque(b);
		if (field != null)
			field.setOpaque(b);
	}

	public void updateLocale(Locale locale) {
		field.setToolTipText(Strings.Get(toolTipKey));
	}

	public void setLocale(Locale l) {
		super.setLocale(l);
		if (field != null)
			updateLocale(l);
	}
}
