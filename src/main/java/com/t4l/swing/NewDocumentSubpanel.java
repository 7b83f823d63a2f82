/*
 * Builds a panel of new-document choices from what a subclass returns: a row of page buttons, an
 * optional extra component, and an optional row of width and height fields with a Create button,
 * stacked in a grid bag column. Every button feeds one relay listener. It passes a copy of the
 * press to the listeners registered with addActionListener and keeps the pressed button as source,
 * so they can tell which one it was. For the custom size they then read getDocumentWidth and
 * getDocumentHeight.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The page of a project menu that makes a new blank document: a button per page shape
 * ({@link #getPageButtons()}) and, if {@link #getShowCustomSize()}, a width and height with a
 * button to make a document of that size. Pressing any of them tells the action listeners, with
 * the button as the event's source.
 */
public abstract class NewDocumentSubpanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final int MAX_SIZE = 4096;

	protected JButton landscapeButton, portraitButton, widescreenButton, widescreenPortraitButton, createCustomButton;
	protected IntegerPanel widthField, heightField;
	/**
	 * Copy-on-write, so a listener may add another listener while a press is being relayed.
	 */
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

	public NewDocumentSubpanel() {
		super(new GridBagLayout());
		setOpaque(false);
		// The abstract getters and initializeComponents run here, inside the superclass
		// constructor and before a subclass's own field initializers have run, so their
		// implementations must not rely on those fields.
		initializeComponents();
		// A weight x of 1 with no fill and a west anchor keeps each row at its natural size
		// against the left edge; each further row takes the next gridy.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
		JPanel pages = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		pages.setOpaque(false);
		for (JComponent b : getPageButtons())
			pages.add(b);
		add(pages, c);
		if (getPagesComponent() != null) {
			c.gridy++;
			add(getPagesComponent(), c);
		}
		if (getShowCustomSize()) {
			JPanel custom = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			custom.setOpaque(false);
			custom.add(new LocalizedLabel("NewDocumentSubpanel.customSize"));
			custom.add(widthField);
			custom.add(new JLabel("\u00d7"));
			custom.add(heightField);
			custom.add(createCustomButton);
			c.gridy++;
			add(custom, c);
		}
	}

	/**
	 * Makes the buttons and size fields. Subclasses that add listeners to the buttons here, after
	 * this method, hear a press before this panel's listeners do.
	 */
	protected void initializeComponents() {
		ActionListener relay = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (ActionListener l : listeners)
					l.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
			}
		};
		int w = getStandardDocumentWidth(), h = getStandardDocumentHeight();
		landscapeButton = makeButton(getLandscapeButtonKey(), w, h, relay);
		// The portrait button gets the standard size turned: with a standard of 640 by 480, its
		// tooltip says 480 by 640.
		portraitButton = makeButton(getPortraitButtonKey(), h, w, relay);
		// Widescreen and Create pass -1, so makeButton gives them no size tooltip.
		widescreenButton = makeButton(getWidescreenButtonKey(), -1, -1, relay);
		widescreenPortraitButton = makeButton(getWidescreenPortraitButtonKey(), -1, -1, relay);
		createCustomButton = makeButton("NewDocumentSubpanel.create", -1, -1, relay);
		// Both fields are made with the bounds 1 and MAX_SIZE and start at the default document
		// size.
		widthField = new IntegerPanel(1, MAX_SIZE);
		heightField = new IntegerPanel(1, MAX_SIZE);
		widthField.setInt(getDefaultDocumentWidth());
		heightField.setInt(getDefaultDocumentHeight());
	}

	/** A button with its size (if known) as tooltip. */
	private static JButton makeButton(String key, int w, int h, ActionListener l) {
		JButton b = new LocalizedButton(key);
		// The sizeTip string is filled with the width, then the height.
		if (w > 0)
			b.setToolTipText(Strings.Get("NewDocumentSubpanel.sizeTip", String.valueOf(w), String.valueOf(h)));
		b.addActionListener(l);
		return b;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/** @return the width entered for a custom size. */
	public int getDocumentWidth() {
		return widthField.getInt();
	}

	/** @return the height entered for a custom size. */
	public int getDocumentHeight() {
		return heightField.getInt();
	}

	/** @return the page buttons to show, in order. */
	protected abstract JComponent[] getPageButtons();

	/** @return a component shown under the page buttons, or null. */
	protected abstract JComponent getPagesComponent();

	/** @return whether to show the custom size fields. */
	protected abstract boolean getShowCustomSize();

	/** The size a new document gets by default, which the custom size fields start with. */
	protected abstract int getDefaultDocumentWidth();

	protected abstract int getDefaultDocumentHeight();

	/** The size of a standard (landscape) page; a portrait page has it turned. */
	protected abstract int getStandardDocumentWidth();

	protected abstract int getStandardDocumentHeight();

	protected abstract String getLandscapeButtonKey();

	protected abstract String getPortraitButtonKey();

	protected abstract String getWidescreenButtonKey();

	protected abstract String getWidescreenPortraitButtonKey();
}
