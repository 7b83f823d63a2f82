/*
 * Preferences page for movie document sizes. It holds an editable standard and widescreen default
 * dimension, plus a radio choice of which preset new documents use, all kept in roaming
 * preferences under three keys. load copies the stored values into the fields and buttons. save
 * checks each width and height pair against MIN_SIZE..MAX_SIZE, writes both pairs, then writes the
 * chosen preset's name. The static getters read the same keys with fallbacks, so other code can
 * ask for defaults without building the panel.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MoviePreference extends Preference {
	/**
	 * Group under which this page is registered.
	 */
	public static PreferenceGroup	MOVIE_PREF	= new PreferenceGroup(Strings.getDefaultStrings(),
	                                                "MoviePreference.MovieOptionsGroup");

	public static String					STANDARD_PREF_KEY		= "Frames.standardFrameDimension";

	public static String					WIDESCREEN_PREF_KEY	= "Frames.widescreenFrameDimension";

	public static String					NEW_DOC_SIZE_PREF_KEY	= "Frames.newDocumentSize";

	/**
	 * Width and height must both lie in 16..1280 inclusive; the IntegerPanel fields and
	 * saveForSize use these bounds.
	 */
	public static final int				MIN_SIZE				= 16;

	public static final int				MAX_SIZE				= 1280;

	JPanel																				panel;

	/**
	 * The preset name is stored with toString and read back with valueOf. If a constant is
	 * renamed, stored values with the old name fall back to WIDESCREEN.
	 */
	public static enum DocumentSize {
		STANDARD(new Dimension(800, 600)), WIDESCREEN(new Dimension(1280, 720));

		Dimension	d;

		DocumentSize(Dimension d) {
			this.d = d;
		}

		public Dimension getDimensions() {
			return d;
		}

		/**
		 * Needs an exact width and height match. For example, 1280x720 gives WIDESCREEN, and
		 * 1024x768 gives null.
		 */
		public static DocumentSize get(Dimension d) {
			DocumentSize[] s = DocumentSize.values();

			for (DocumentSize t : s) {
				if (t.getDimensions().equals(d))
					return t;
			}

			return null;
		}
	}

	JLabel			customStandardSizeLabel		= new JLabel(
	                                              Strings.Get("MoviePreference.DefaultStandardSizeLabel"));

	JLabel			widthStandardLabel				= new JLabel(Strings.Get("MoviePreference.WidthLabel"));

	JLabel			heightStandardLabel				= new JLabel(Strings.Get("MoviePreference.HeightLabel"));

	JLabel			customWidescreenSizeLabel		= new JLabel(
	                                              Strings.Get("MoviePreference.DefaultWidescreenSizeLabel"));

	JLabel			widthWidescreenLabel			= new JLabel(Strings.Get("MoviePreference.WidthLabel"));

	JLabel			heightWidescreenLabel			= new JLabel(Strings.Get("MoviePreference.HeightLabel"));

	IntegerPanel	widthStandardField				= new IntegerPanel(MIN_SIZE, MAX_SIZE);

	IntegerPanel	heightStandardField				= new IntegerPanel(MIN_SIZE, MAX_SIZE);

	IntegerPanel	widthWidescreenField			= new IntegerPanel(MIN_SIZE, MAX_SIZE);

	IntegerPanel	heightWidescreenField			= new IntegerPanel(MIN_SIZE, MAX_SIZE);

	JRadioButton	standardButton;

	JRadioButton	widescreenButton;

	public MoviePreference() {
		super(Strings.Get("MoviePreference.MovieSettingsLabel"), MOVIE_PREF);

		// The standard fields take columns 0 to 1, the widescreen fields columns 2 to 3, and a
		// filler panel sits in column 4.
		JPanel sizePanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the heading spans the rest of its
		// row.
		c.gridwidth = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		sizePanel.add(customStandardSizeLabel, c);

		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		sizePanel.add(widthStandardLabel, c);

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		// With weightx 7 against the label's 1, the field gets seven times the label's share of
		// spare width.
		c.weightx = 7;
		sizePanel.add(widthStandardField, c);

		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		sizePanel.add(heightStandardLabel, c);

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;
		sizePanel.add(heightStandardField, c);

		// The widescreen column starts again at row 0, beside the standard column.
		c.gridx = 2;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		sizePanel.add(customWidescreenSizeLabel, c);

		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		sizePanel.add(widthWidescreenLabel, c);

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;
		sizePanel.add(widthWidescreenField, c);

		c.gridy++;
		c.gridx = 2;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		sizePanel.add(heightWidescreenLabel, c);

		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;
		sizePanel.add(heightWidescreenField, c);

		// gridy goes from 2 to 4. The filler's weighty of 1 takes all spare height, so the field
		// rows stay at the top.
		c.gridx = 4;
		c.gridwidth = 0;
		c.gridy++;
		c.weightx = 1;
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		sizePanel.add(new JPanel(), c);

		JPanel newDocDefaultPanel = new JPanel(new GridBagLayout());

		JLabel newDocDefaultLabel = new JLabel(Strings.Get("MoviePreference.NewDocumentDefault"));
		standardButton = new JRadioButton(Strings.Get("MoviePreference.Standard"));
		widescreenButton = new JRadioButton(Strings.Get("MoviePreference.Widescreen"));

		ButtonGroup newDocGroup = new ButtonGroup();
		newDocGroup.add(standardButton);
		newDocGroup.add(widescreenButton);

		// Widescreen is preselected before load runs, matching the fallback in
		// getDefaultDocumentSize.
		widescreenButton.setSelected(true);

		newDocDefaultPanel.add(newDocDefaultLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		newDocDefaultPanel
		    .add(standardButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
		        GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		newDocDefaultPanel.add(widescreenButton, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

		panel = new JPanel(new GridBagLayout());

		panel.add(sizePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		panel.add(newDocDefaultPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
		    GridBagConstraints.BOTH, new Insets(3, 3, 0, 0), 0, 0));

		// Horizontal glue with weightx 1 in column 1 takes spare width, so both panels stay to the
		// left.
		panel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 0, 0, 1, 0, GridBagConstraints.WEST,
		    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void updatePreferenceLocale(Locale l) {
		// Nothing
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Returns the preset's built-in dimension (800x600 or 1280x720), not the width and height
	 * stored under the size keys.
	 */
	public static Dimension getDefaultDocumentDimension() {
		DocumentSize newDocDefaultSize = getDefaultDocumentSize();
		return newDocDefaultSize.getDimensions();
	}

	@Override
	public void load() throws Exception {
		Dimension standardDefaultDimension = getStandardDocumentSize();
		widthStandardField.setInt(standardDefaultDimension.width);
		heightStandardField.setInt(standardDefaultDimension.height);

		Dimension widescreenDefaultDimension = getWidescreenDocumentSize();
		widthWidescreenField.setInt(widescreenDefaultDimension.width);
		heightWidescreenField.setInt(widescreenDefaultDimension.height);

		DocumentSize newDocDefaultSize = getDefaultDocumentSize();

		// Any value other than STANDARD selects widescreen.
		if (newDocDefaultSize == DocumentSize.STANDARD) {
			standardButton.setSelected(true);
		}
		else {
			widescreenButton.setSelected(true);
		}
	}

	public static DocumentSize getDefaultDocumentSize() {
		// The stored name is upper-cased, so differences in case still match the enum names. A
		// missing key reads as WIDESCREEN.
		String preferenceValue = PreferenceManager.roaming.getString(NEW_DOC_SIZE_PREF_KEY, DocumentSize.WIDESCREEN.toString())
		    .toUpperCase();

		try {
			DocumentSize docSize = DocumentSize.valueOf(preferenceValue);
			return docSize;
		}

		catch (Throwable t) {
			// An unknown name makes valueOf throw; the error is printed and WIDESCREEN is used.
			t.printStackTrace();
			return DocumentSize.WIDESCREEN;
		}
	}

	public static Dimension getStandardDocumentSize() {
		Dimension standardDefaultDimension = PreferenceManager.roaming.getDimension(STANDARD_PREF_KEY, new Dimension(800, 600));
		return standardDefaultDimension;
	}

	public static Dimension getWidescreenDocumentSize() {
		Dimension widescreenDefaultDimension = PreferenceManager.roaming.getDimension(WIDESCREEN_PREF_KEY,
		    new Dimension(1280, 720));
		return widescreenDefaultDimension;
	}

	public boolean isDirty() {
		return false;
	}

	public boolean save() throws Exception {
		// saveForSize always returns false, so the || never short-circuits and save always returns
		// false. If the standard pair is invalid, its exception stops save before the widescreen
		// pair or the preset choice is written.
		boolean returnValue = false;
		returnValue = returnValue || saveForSize(STANDARD_PREF_KEY);
		returnValue = returnValue || saveForSize(WIDESCREEN_PREF_KEY);

		DocumentSize newDocPref = standardButton.isSelected() ? DocumentSize.STANDARD : DocumentSize.WIDESCREEN;
		PreferenceManager.roaming.setString(NEW_DOC_SIZE_PREF_KEY, newDocPref.toString());
		return returnValue;
	}

	private boolean saveForSize(String prefKey) {
		int w = -1, h = -1;
		// Any key other than STANDARD_PREF_KEY is treated as the widescreen pair.
		if (prefKey.equals(STANDARD_PREF_KEY)) {
			w = widthStandardField.getInt();
			h = heightStandardField.getInt();
		}
		else {
			w = widthWidescreenField.getInt();
			h = heightWidescreenField.getInt();
		}

		// Messages are joined, so both faults are reported at once. For example, width 10 and
		// height 2000 yield both the width and the height message.
		String errors = "";

		if (w < MIN_SIZE || w > MAX_SIZE) {
			errors += Strings.Get("MoviePreference.WidthError");
		}

		if (h < MIN_SIZE || h > MAX_SIZE) {
			errors += Strings.Get("MoviePreference.HeightError");
		}

		if (errors.length() > 0) {
			throw new IllegalArgumentException(errors);
		}

		Dimension d = null;

		if (w > -1 && h > -1) {
			d = new Dimension(w, h);
		}

		PreferenceManager.roaming.setDimension(prefKey, d);
		return false;
	}
}
