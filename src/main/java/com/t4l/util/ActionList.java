package com.t4l.util;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Class to interpret which items in a set of actions should be included in an application's toolbar or menus and/or
 * a contextual menu.  This class also provides several convienience methods to make things like menuItems, toolbarButtons, 
 * and popups out of the defined actions.
 */
public abstract class ActionList {

	// in headless mode the control key mask is used
	public static int shortcutKeyMask = (GraphicsEnvironment.isHeadless() ? 2 :
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	/**
	 * The key used to store which localization key an action is attached to in the string file.
	 */
	public static final String LOCALIZATION_KEY = "localizationKey";

	/**
	 * An optional String passed along with the localization key to Strings.Get.
	 */
	public static final String LOCALIZATION_KEY_ARG = "localizationKeyArg";

	/**
	 * Guards the builder methods; updateMenuIcons locks menuItemTable instead.
	 */
	protected final Object synchronizationLock = new Object();

	/**
	 * A string that appears after menu items that show a dialog in traditional style UIs.
	 */
	public final String openDialogSuffix = Strings.Get("openDialogSuffix");


	// the default is to use menu icons in undetermined situations
	boolean useMenuIcons = true;

	/**
	 * This is an ordered collection because the menu items and toolbar buttons (see below) should fall in the order they are shown.
	 */
	private final Vector<AbstractAction> registeredActions = new Vector<AbstractAction>();

	/**
	 * The <code>ActionListener</code> that these actions should report to (if not <code>null</code>).
	 */
	final ActionListener actionListener;

	/**
	 * @param actionListener the listener that each of the actions made by this list will report to.
	 */
	public ActionList(ActionListener actionListener) {
		this.actionListener = actionListener;
		// point every registered action at this listener
		for (int i=0; i< registeredActions.size(); i++){
			((DefaultAction)registeredActions.get(i)).setActionListener(actionListener);
		}
		// updateMenuIcons is named here as a string, so renaming that method needs this string
		// changed as well.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<>(this, "updateMenuIcons"));
	}

	public AbstractAction makeAction(String localizationKey, String iconLocation) {
		synchronized (synchronizationLock) {
			LocalizedImageIcon image = null;
			DefaultAction actionToReturn = null;
			if (iconLocation != null) {
				if (image==null)
					try {
						// A NullPointerException from the lookup counts as a missing icon. A
						// missing icon is reported on stderr and replaced by an EmptyIcon, so the
						// action still has an icon.
						image = Tech4Learning.getIcon(iconLocation);
					} catch (NullPointerException e) {
					}
				if (image==null) {
					System.err.println("The icon path \"" + iconLocation + "\" didn't link to a valid URL.");
					image = new EmptyIcon(32, 2);
				}
			}
			// Only actions with an icon get a description; a null iconLocation leaves the action
			// without one.
			if (image != null) {
				image.setDescription(new LocalizedString.Basic(localizationKey));
			}
			actionToReturn = new DefaultAction(localizationKey, image);
			actionToReturn.setActionListener(actionListener);
			registeredActions.add(actionToReturn);
			// Later builders read this key and throw when it is absent.
			actionToReturn.putValue(LOCALIZATION_KEY, localizationKey);
			return actionToReturn;
		}
	}

	public String getShortDescription(String localizationKey) {
		return Strings.Get(localizationKey);
	}

	/**
	 * @param using whether to use menu icons in undetermined situations.
	 * If true, then this means to use them other than in determined situations.
	 * If false, then this means to not use them other than in determined situations.
	 */
	public void setUsingMenuIcons(boolean using) {
		// Applied at once to every item already recorded in menuItemTable.
		useMenuIcons = using;
		updateMenuIcons();
	}

	private Hashtable<JMenuItem,ImageIcon> menuItemTable = new Hashtable<JMenuItem,ImageIcon>();

	protected void updateMenuIcons() {
		// Locks the table so the Hashtable is not changed while its keys are walked.
		synchronized (menuItemTable) {
			Enumeration<JMenuItem> e = menuItemTable.keys();
			while (e.hasMoreElements()) {
				JMenuItem item = e.nextElement();
				updateMenuIcon(item);
			}
		}
	}
	private void updateMenuIcon(JMenuItem item) {
		// Items never recorded in menuItemTable get a null icon here. The table keeps the original
		// icon, so turning menu icons back on restores it.
		ImageIcon icon = menuItemTable.get(item);
		if (UIPreference.isSmallScreen()||!useMenuIcons)
			icon = null;
		item.setIcon(icon);
	}




	/**
	 * With default parameters, creates a <code>ToolbarButton</code>, attaches the action to this button, and gives it a popup menu
	 * that includes the <code>AbstractActions</code> provided.
	 * The order of the actions in the popup menu is equal to the order of the <code>items</code> <code>AbstractAction[]</code>.
	 * @param button the action to create a button for and attach the popupMenu to.
	 * @param items the list of actions to be in this popupMenu.
	 * @param opensDialog for each item, whether it opens a dialog.
	 * @param small whether or not the button is supposed to be small.
	 * @return the button with the popup menu attached
	 */
	public final ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] items, boolean[] opensDialog,
		boolean small) {
		return makeToolbarPopup(button, items, opensDialog, small, false, false, false, false);
	}

	/**
	 * One key shared by makeToolbarPopup, which stores the menu, and setMenuItemVisible, which
	 * reads it.
	 */
	private static final String POPUP_MENU_KEY = ActionList.class.getName();

	/**
	 * Finds the popup stored under POPUP_MENU_KEY by makeToolbarPopup and matches items by
	 * identity of their action; only the first match changes. Returns false when the button has no
	 * popup or no item for the action.
	 */
	public static boolean setMenuItemVisible(AbstractButton parentButton, AbstractAction action, boolean isVisible) {
		JPopupMenu menu = (JPopupMenu)parentButton.getClientProperty(POPUP_MENU_KEY);
		for (int i=0; menu!=null&&i<menu.getComponentCount(); i++) {
			Component c = menu.getComponent(i);
			if (c instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem)c;
				if (menuItem.getAction() == action) {
					menuItem.setVisible(isVisible);
					return true;
				}
			}
		} return false;
	}

	/**
	 * Like {@link #makeToolbarPopup(AbstractAction,AbstractAction[],boolean[],boolean)}.
	 * @param small whether or not these buttons are supposed to be small.
	 * @param isToggle whether this is a <code>ToggleButton</code> or not.
	 * @param isPressup whether or not this button has a pressup menu attached to it.
	 * @param pressupHasDefault whether or not the pressup menu has a default selection.
	 * @param minimizeInSmallScreenMode see {@link ToolbarButton#ToolbarButton(Action,int,boolean,boolean,boolean)}
	 */
	public ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] actions, boolean[] opensDialog,
		boolean small, boolean isToggle, boolean isPressup, boolean pressupHasDefault, boolean minimizeInSmallScreenMode) {
		return makeToolbarPopup(null, button, actions, opensDialog, small, isToggle, isPressup, pressupHasDefault, minimizeInSmallScreenMode);
	}

	/**
	 * Like {@link #makeToolbarPopup(AbstractAction,AbstractAction[],boolean[],boolean)}, but an existing button may be given.
	 * @param button the button to attach the popup to, or <code>null</code> to make a new one.
	 * @param small whether or not these buttons are supposed to be small.
	 * @param isToggle whether this is a <code>ToggleButton</code> or not.
	 * @param isPressup whether or not this button has a pressup menu attached to it.
	 * @param pressupHasDefault whether or not the pressup menu has a default selection.
	 * @param minimizeInSmallScreenMode see {@link ToolbarButton#ToolbarButton(Action,int,boolean,boolean,boolean)}
	 */
	public ToolbarButton makeToolbarPopup(ToolbarButton button, AbstractAction actionToAttachToToolbarButton, AbstractAction[] actions, boolean[] opensDialog,
		boolean small, boolean isToggle, boolean isPressup, boolean pressupHasDefault, boolean minimizeInSmallScreenMode) {
		synchronized (synchronizationLock) {
			// A null button means a new one is made from the action.
			ToolbarButton button2 = button==null?makeToolbarButton(actionToAttachToToolbarButton, small, isToggle, minimizeInSmallScreenMode):button;
			// Passed to makeMenuItem as the icon size, so popup icons are scaled to 32 by 32.
			int fontSize = 32;
			JPopupMenu toReturn;
			// PressupMenu is used whenever isPressup is set or the Java version is 1.5 or later;
			// FixedPopupMenu only otherwise.
			if (isPressup || SystemConfiguration.getJavaVersion()>=1.5) {
				toReturn = new PressupMenu(button2.getName(), button2, pressupHasDefault);
			} else {
				toReturn = new FixedPopupMenu(button2.getName());
			}
			// Stored even when there are no actions, so setMenuItemVisible can find the menu
			// though it is never attached below.
			button2.putClientProperty(POPUP_MENU_KEY, toReturn);
			JMenuItem[] menuItems = new JMenuItem[actions.length];
			for (int i=0; i<menuItems.length; i++) {
				// find out the best way to display the menu item:
				// did the action contain a static key?
				String localizationKey = (String)actions[i].getValue(LOCALIZATION_KEY);
				menuItems[i] = makeMenuItem(actions[i], opensDialog[i], fontSize, LocalizedMenuItem.class);
				if (OSTricks.usingWindows) {
					// On Windows the text is painted without antialiasing or fractional metrics,
					// and the font comes from the look and feel's "Menu.font".
					menuItems[i].setUI(new BasicMenuItemUI() {
						protected void paintText(Graphics g, JMenuItem menuItem,
							Rectangle textRect, String text) {
							((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
							((Graphics2D)g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
							super.paintText(g, menuItem, textRect, text);
							return;
						}
					});
					menuItems[i].setFont(UIManager.getFont("Menu.font"));
				}
				if (localizationKey!=null) {
					String alternativePopupString = Strings.Get(localizationKey + "Popup");
					if (alternativePopupString!=null) {
						menuItems[i].setText(alternativePopupString);
					}
				}
				// The tooltip falls back to the plain key string; if neither exists the tooltip is
				// cleared.
				String tipString = Strings.Get(localizationKey + "Tip");
				if (tipString==null) {
					tipString = Strings.Get(localizationKey);
				}
				menuItems[i].setToolTipText(tipString);
				// updateJMenuItem may already have added the suffix; the check keeps it from
				// doubling, while text replaced by a "Popup" string above gets it added here.
				if (opensDialog[i]) {
					String text = menuItems[i].getText();
					if (!text.endsWith(openDialogSuffix)) {
						text += openDialogSuffix;
					}
					menuItems[i].setText(text);
				}
				toReturn.add(menuItems[i]);
			}
			// The popup is attached only when there is at least one item.
			if (menuItems.length>0) {
				button2.setPopupMenu(toReturn);
			}
			return button2;
		}
	}

	/**
	 * Like {@link #makeToolbarButton(AbstractAction,boolean,boolean,boolean)}, minimized in small screen mode.
	 * @param small whether or not these buttons are supposed to be small.
	 */
	public final ToolbarButton makeToolbarButton(AbstractAction button, boolean small, boolean isToggle) {
		return makeToolbarButton(button, small, isToggle, true);
	}

	/**
	 * Like {@link #makeToolbarButton(AbstractAction,boolean,boolean)}.
	 * @param small whether or not these buttons are supposed to be small.
	 * @param isToggle whether this is a <code>ToggleButton</code> or not.
	 * @param minimizeInSmallScreenMode see {@link ToolbarButton#ToolbarButton(Action,int,boolean,boolean,boolean)}
	 */
	public ToolbarButton makeToolbarButton(AbstractAction button, boolean small, boolean isToggle, boolean minimizeInSmallScreenMode) {
		// Passed on as the gap: 5 normally, 2 for a small button.
		int fontSize = 5;
		if (small) {
			fontSize = 2;
		}

		return makeToolbarButton(button, isToggle, fontSize, minimizeInSmallScreenMode);
	}

	public ToolbarButton makeToolbarButton(AbstractAction button, boolean isToggle, int gap, boolean minimizeInSmallScreenMode) {
		synchronized (synchronizationLock) {
			ToolbarButton toReturn = new ToolbarButton(button, gap, false, isToggle, minimizeInSmallScreenMode);
			// The action must carry LOCALIZATION_KEY, as makeAction sets it, or this throws
			// IllegalArgumentException.
			if (button.getValue(LOCALIZATION_KEY)==null)
				throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: "+
					"there was no localization key provided.");
			return toReturn;
		}
	}

	public ToolbarWidget makeToolbarWidgetPopup(AbstractAction button, AbstractAction[] actions, boolean[] opensDialog) {
		synchronized (synchronizationLock) {
			ToolbarWidget button2 = makeToolbarWidgetButton(button, false);
			// Unlike makeToolbarPopup, the menu is attached even when there are no actions.
			// opensDialog must be at least as long as actions.
			JPopupMenu toReturn = new FixedPopupMenu(button2.getName());
			JMenuItem[] menuItems = new JMenuItem[actions.length];
			for (int i=0; i<menuItems.length; i++) {
				// find out the best way to display the menu item:
				// did the action contain a static key?
				menuItems[i] = new JMenuItem(actions[i]);
				String localizationKey = (String)actions[i].getValue(LOCALIZATION_KEY);
				if (localizationKey!=null) {
					String alternativePopupString = Strings.Get(localizationKey + "Popup");
					if (alternativePopupString!=null)
						menuItems[i].setText(alternativePopupString);
				}
				if (opensDialog[i]) {
					String text = menuItems[i].getText();
					text += openDialogSuffix;
					menuItems[i].setText(text);
				} toReturn.add(menuItems[i]);
			} button2.setPopupMenu(toReturn);
			return button2;
		}
	}

	public ToolbarWidget makeToolbarWidgetButton(AbstractAction button, boolean small) {
		synchronized (synchronizationLock) {

			// find out the best way to display the toolbar button:
			String localizationKey = (String)button.getValue(LOCALIZATION_KEY);
			ToolbarWidget toReturn = new ToolbarWidget(button, 15, 15);
			// A missing LOCALIZATION_KEY throws IllegalArgumentException.
			if (localizationKey==null)
				throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: "+
					"there was no resource key available.");
			// Text falls back from the "Button" string to the "Menu" string to the plain key
			// string.
			String buttonString = Strings.Get(localizationKey + "Button");
			if (buttonString==null)
				buttonString = Strings.Get(localizationKey + "Menu");
			if (buttonString==null)
				buttonString = Strings.Get(localizationKey);
			toReturn.setText(buttonString);
			String tipString = Strings.Get(localizationKey + "Tip");
			if (tipString==null)
				tipString = Strings.Get(localizationKey);
			// Unlike makeToolbarPopup, an existing tooltip is left unchanged when no string is
			// found.
			if (tipString!=null)
				toReturn.setToolTipText(tipString);
			return toReturn;
		}
	}

	/**
	 * Returns the text a contextual menu item for this action would show: the "Contextual" string if there is one,
	 * otherwise the plain localized string, followed by the open dialog suffix if <code>dialogItem</code> is true.
	 */
	public String getContextualMenuItemName(Action action, boolean dialogItem) {
		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
		// Prefers the "Contextual" string and falls back to the plain key string.
		String string = Strings.Get(localizationKey + "Contextual");
		if (string==null)
			string = Strings.Get(localizationKey);
		if (dialogItem) {
			string += openDialogSuffix;
		}
		return string;
	}

	public JMenuItem makeContextualMenuItem(Action action, boolean dialogItem) {
		synchronized (synchronizationLock) {
			return makeContextualMenuItem(action, dialogItem, openDialogSuffix);
		}
	}

	/**
	 * Makes a menu item for the purpose of being put in a contextual menu.
	 *
	 * @param action The <code>Action</code> to make contextualMenuItem out of.  Note that the
	 * tooltip and icon are removed.
	 * @return a <code>LocalizedMenuItem</code> that shares the action of the <code>Action</code> provided, for
	 * the purpose of being put in a contextual menu.
	 */
	public static JMenuItem makeContextualMenuItem(Action action, boolean dialogItem, String openDialogSuffix) {
		// Static, so callers can pass their own suffix. The tooltip and icon are removed, and a
		// "Contextual" string replaces the text when there is one.
		JMenuItem toReturn = new LocalizedMenuItem(action, (String)action.getValue(LOCALIZATION_KEY));
		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
		if (toReturn.getText()==null)
			toReturn.setText("Untitled");
		if (toReturn.getName()==null)
			toReturn.setName("Untitled");
		toReturn.setToolTipText(null);
		toReturn.setIcon(null);
		String string = Strings.Get(localizationKey + "Contextual");
		if (string!=null)
			toReturn.setText(string);
		if (dialogItem) {
			String text = toReturn.getText();
			text += openDialogSuffix;
			toReturn.setText(text);
		} return toReturn;
	}

	/**
	 * For convenience, the icon is not resized and the action stays attached.
	 * @return a <code>LocalizedMenuItem</code> that shares the action of the <code>Action</code> provided.
	 */
	public LocalizedMenuItem makeMenuItem(Action action, boolean dialogItem) {
		// -1 leaves the icon at its own size.
		return makeMenuItem(action, dialogItem, -1, LocalizedMenuItem.class, true);
	}

	/**
	 * @return a <code>MenuItem</code> that shares the action of the <code>Action</code> provided.
	 * @param dialogItem whether the <code>MenuItem</code> opens a dialog.
	 * @param fontSize the size to shrink the icon to, or -1 to leave it as is.
	 */
	public <T> T makeMenuItem(Action action, boolean dialogItem, int fontSize, Class<T> menuItemClass) {
		return makeMenuItem(action, dialogItem, fontSize, menuItemClass, true);
	}

	/**
	 * @return a <code>MenuItem</code> that shares the action of the <code>Action</code> provided.
	 * @param dialogItem whether the <code>MenuItem</code> opens a dialog.
	 * @param fontSize the size to shrink the icon to, or -1 to leave it as is.
	 * @param triggerActionListener if false, the action is detached from the item and only its state is mirrored.
	 */
	public <T> T makeMenuItem(Action action, boolean dialogItem, int fontSize, Class<T> menuItemClass, boolean triggerActionListener) {
		synchronized (synchronizationLock) {
			JMenuItem toReturn;
			try {
				if (menuItemClass==null)
					throw new NullPointerException();
				// menuItemClass needs a public (Action, String) constructor; any failure here,
				// including a null class, is rethrown as an Error whose cause is the original
				// exception.
				Constructor<?> constructor = menuItemClass.getConstructor(new Class<?>[] { Action.class, String.class });
				toReturn = (JMenuItem)constructor.newInstance(new Object[] {action, (String)action.getValue(LOCALIZATION_KEY) });
			} catch (Exception e) {
				Error newError = new Error();
				newError.initCause(e);
				throw newError;
			}
			// Set before updateJMenuItem so that its first pass already sees the flag and appends
			// openDialogSuffix.
			toReturn.putClientProperty("opensDialog", new Boolean(dialogItem));

			updateJMenuItem(toReturn, action);
			if (toReturn.getIcon()!=null) {
				if (fontSize!=-1) {
					ImageIcon icon = (ImageIcon)toReturn.getIcon();
					// Scaling needs an ImageIcon backed by a BufferedImage, otherwise these casts
					// throw. With fontSize 32 the icon becomes 32 by 32.
					BufferedImage image = (BufferedImage)icon.getImage();
					BufferedImage resized = ImageUtilities.createScaledImage(image, fontSize, fontSize, false, false);
					ImageIcon smallIcon = new ImageIcon(resized);
					toReturn.setIcon(smallIcon);
				}
			}
			// Detached so that choosing the item does not fire the action; enabled state, text,
			// icon and mnemonic still follow it.
			if (!triggerActionListener) {
				// detach the action so it won't fire, but keep the item in sync with it
				toReturn.setAction(null);
				bind(toReturn, action);
			}
			return (T)toReturn;
		}
	}

	private void bind(JMenuItem menuItem, Action action) {
		class Binder {

			JMenuItem menuItem;
			Action action;

			Binder(JMenuItem menuItem, Action action) {
				super();
				this.action = action;
				this.menuItem = menuItem;
				// This listener is never removed, so the action keeps the item and the Binder
				// reachable while it lives.
				action.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						refreshItem();
					}
				});
				refreshItem();
			}

			void refreshItem() {
				menuItem.setEnabled(action.isEnabled());
				String localizationArg = (String)action.getValue(LOCALIZATION_KEY_ARG);
				String localizedString;
				if (localizationArg==null) {
					localizedString = Strings.Get((String)action.getValue(LOCALIZATION_KEY));
				} else {
					localizedString = Strings.Get((String)action.getValue(LOCALIZATION_KEY), localizationArg);
				}
				menuItem.setText(localizedString);
				// The raw SMALL_ICON is set first; updateJMenuItem then hides it on a small screen
				// or when menu icons are off.
				menuItem.setIcon((Icon)action.getValue(Action.SMALL_ICON));
				if (action.getValue(Action.MNEMONIC_KEY) instanceof Integer)
					menuItem.setMnemonic(((Integer) action.getValue(Action.MNEMONIC_KEY)).intValue());
				else if (action.getValue(Action.MNEMONIC_KEY)!=null)
					menuItem.setMnemonic(((Character) action.getValue(Action.MNEMONIC_KEY)).charValue());
				else
					menuItem.setMnemonic(0);
				updateJMenuItem(menuItem, action);
				// Cleared after updateJMenuItem, which sets the shortcut through
				// updateMenuShortcut, so a detached item never shows an accelerator.
				menuItem.setAccelerator(null);
			}
		}
		new Binder(menuItem, action);
	}

	public void updateJMenuItem(JMenuItem item, Action action) {
		item.setToolTipText(null);

		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);

		if (item.getText()==null)
			item.setText("Untitled");
		if (item.getName()==null)
			item.setName("Untitled");
		// Only items whose action has a SMALL_ICON are recorded, and that icon must be an
		// ImageIcon. Entries are never removed, so the table keeps every such item reachable.
		if (action.getValue(Action.SMALL_ICON)!=null)
			menuItemTable.put(item, (ImageIcon)action.getValue(Action.SMALL_ICON));
		updateMenuIcon(item);

		LocalizedMenuItem.updateMenuShortcut(item,localizationKey);

		// Prefers the "<key>Menu" string; otherwise the default strings are used, with the
		// argument when the action has one.
		String string = Strings.Get(localizationKey + "Menu");
		if (string==null) {
			String localizationKeyArg = null;
			// A LOCALIZATION_KEY_ARG that is not a String throws on the cast; it is caught and
			// treated as having no argument.
			try {
				localizationKeyArg = (String)action.getValue(LOCALIZATION_KEY_ARG);
			} catch (Throwable t) {
			}

			if (localizationKeyArg==null) {
				string = Strings.getDefaultStrings().get(localizationKey);
			} else {
				string = Strings.getDefaultStrings().get(localizationKey, localizationKeyArg);
			}
		}
		if (string!=null)
			item.setText(string);
		// The suffix is added at most once, because this runs again on every refresh of a bound
		// item and after makeMenuItem; a text already ending in openDialogSuffix is left as it is.
		if (item.getClientProperty("opensDialog") !=null && (Boolean)item.getClientProperty("opensDialog")) {
			String text = item.getText();
			if (!text.endsWith(openDialogSuffix)) {
				text += openDialogSuffix;
				item.setText(text);
			}
		}
	}
}
