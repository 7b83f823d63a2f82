/*
 * Builds flat toolbar buttons on LocalizedButton, either from an Action or from an icon and a
 * localization key; the Action constructor delegates to the icon constructor, so the shared
 * styling is set first. The content area is not filled, and paintComponent draws a rounded shade
 * under the normal icon and text. Once a popup menu is set, it replaces the button's action:
 * presses open the menu and action events are swallowed.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.general.UIPreference;
import com.t4l.util.ActionList;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A toolbar button: an icon with its text under it (or beside it), flat until the mouse is over
 * it or it is pressed or selected. It can be a toggle (it stays selected when clicked, until
 * clicked again), it can open a popup menu instead of acting, and it can leave out its action's
 * text in the small screen mode ({@link UIPreference#isSmallScreen()}).
 */
public class ToolbarButton extends LocalizedButton {
	private static final long serialVersionUID = 1L;

	/** A small arrow to draw over an icon, telling that its button opens a menu. */
	public static final Icon normalPopup = new Icon() {
		public int getIconWidth() {
			return 9;
		}

		public int getIconHeight() {
			return 6;
		}

		// Draws a filled triangle pointing down, 9 pixels wide along the top and meeting at x+4, 6
		// pixels lower; drawing on a copy of the Graphics keeps the antialiasing hint from leaking
		// to the caller.
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.darkGray);
			g2.fillPolygon(new int[] { x, x + 9, x + 4 }, new int[] { y, y, y + 6 }, 3);
			g2.dispose();
		}
	};

	private final boolean minimizeInSmallScreenMode;
	private JPopupMenu popupMenu;

	/**
	 * @param action the button's action: its name, icon, tooltip and enabled state.
	 * @param gap the space between the icon and the text.
	 * @param textBeside whether the text is beside the icon (else under it).
	 * @param isToggle whether the button stays selected when clicked, until clicked again.
	 * @param minimizeInSmallScreenMode whether the action's text is left out in the small screen
	 *        mode.
	 */
	public ToolbarButton(Action action, int gap, boolean textBeside, boolean isToggle, boolean minimizeInSmallScreenMode) {
		this((Icon) null, null, gap, isToggle, minimizeInSmallScreenMode);
		// Runs after the delegated constructor, so it overrides the under-the-icon text position
		// set there.
		if (textBeside) {
			setHorizontalTextPosition(TRAILING);
			setVerticalTextPosition(CENTER);
		}
		setAction(action);
		// The component name is the action's localization key, read back as a String.
		setName((String) action.getValue(ActionList.LOCALIZATION_KEY));
	}

	/**
	 * @param icon the button's icon.
	 * @param localizationKey the key of its text (and of its tooltip, the key + "Tip"), or null
	 *        for none.
	 * @param gap the space between the icon and the text.
	 * @param isToggle whether the button stays selected when clicked, until clicked again.
	 * @param minimizeInSmallScreenMode whether an action's text is left out in the small screen
	 *        mode.
	 */
	public ToolbarButton(Icon icon, String localizationKey, int gap, boolean isToggle, boolean minimizeInSmallScreenMode) {
		super(localizationKey == null ? null : new LocalizedString.Basic(localizationKey), icon);
		this.minimizeInSmallScreenMode = minimizeInSmallScreenMode;
		// A toggle model keeps the selected state between clicks, which paintComponent draws as
		// pressed.
		if (isToggle)
			setModel(new JToggleButton.ToggleButtonModel());
		if (localizationKey != null) {
			setName(localizationKey);
			if (Strings.Get(localizationKey + "Tip") != null)
				setToolTipText(new LocalizedString.Basic(localizationKey + "Tip"));
		}
		setIconTextGap(gap);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
		setMargin(new Insets(2, 4, 2, 4));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
		setOpaque(false);
		// Only buttons that minimize listen for UI preference changes; the listener refers to
		// updateSmallScreen by its name.
		if (minimizeInSmallScreenMode)
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<ToolbarButton>(this, "updateSmallScreen"));
		updateSmallScreen();
	}

	private void updateSmallScreen() {
		setHideActionText(minimizeInSmallScreenMode && UIPreference.isSmallScreen());
	}

	/**
	 * Gives this button a menu that opens when the button is pressed; the button's action then no
	 * longer fires. A {@link PressupMenu} opens itself; another menu opens here.
	 */
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}

	protected void processMouseEvent(MouseEvent e) {
		// A press shows the menu just below the button's lower edge. A PressupMenu is skipped
		// because it opens itself, and an already open menu is not shown again. The event still
		// goes on to super, so the button still draws as pressed.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && popupMenu != null && !(popupMenu instanceof PressupMenu) && isEnabled()
				&& !popupMenu.isVisible())
			popupMenu.show(this, 0, getHeight());
		super.processMouseEvent(e);
	}

	protected void fireActionPerformed(ActionEvent e) {
		// Any menu, a PressupMenu included, stops the action from firing.
		if (popupMenu == null)
			super.fireActionPerformed(e);
	}

	/** Shades the button while the mouse is over it, and darker while it is pressed or selected. */
	protected void paintComponent(Graphics g) {
		ButtonModel m = getModel();
		// A press counts only while the button is armed, so dragging off the button drops the dark
		// shade; selected covers a toggle that is switched on.
		boolean down = m.isSelected() || (m.isArmed() && m.isPressed());
		if (isEnabled() && (down || m.isRollover())) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(down ? new Color(0, 0, 0, 50) : new Color(255, 255, 255, 90));
			// The shade is inset one pixel with corners of arc 10, and it is drawn before super so
			// the icon and text lie on top.
			g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 10, 10);
			g2.dispose();
		}
		super.paintComponent(g);
	}
}
