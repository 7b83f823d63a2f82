/*
 * Runs a popup menu tied to a trigger button: a column of items on the left, each owning a card in
 * a CardLayout on the right, and a footer of controls below. Selecting an item by click or hover
 * highlights it, switches the card and re-evaluates the footer, where each control may be bound to
 * one page and to a condition. Every time the panel shows, the footer and controls are refreshed.
 * The menu hides when the active window stops being the trigger's window. Custom folders live as
 * bookmark strings in 50 numbered roaming-preference slots that sections can clear.
 */
package com.t4l.swing.pm;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * A menu of pages opened by a trigger button: a column of menu items on the left, the page of the
 * chosen item on the right and a footer of controls below. Subclasses decide where the menu shows
 * ({@link #getComponent()}, {@link #setVisible(boolean)}) and build it into a panel with
 * {@link #install(JPanel)}.
 * <p>
 * The open page keeps the folders the user added under the roaming preferences
 * "projectMenu.customDoc0" to "projectMenu.customDoc49", so they come back in later starts.
 */
public abstract class PowerMenu {
	/**
	 * Resource keys for titles and empty texts. Several empty texts share the same folder-empty
	 * key.
	 */
	public static final LocalizedString CURRENTLY_OPENED_DOCUMENTS = new LocalizedString.Basic("PowerMenu.openWindows"),
			CURRENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.openWindowsEmpty"),
			RECENTLY_OPENED_DOCUMENTS = new LocalizedString.Basic("PowerMenu.recent"),
			RECENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.recentEmpty"),
			MY_DOCUMENTS = new LocalizedString.Basic("PowerMenu.myDocuments"),
			MY_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.folderEmpty"),
			DESKTOP = new LocalizedString.Basic("PowerMenu.desktop"),
			DESKTOP_EMPTY = new LocalizedString.Basic("PowerMenu.folderEmpty"),
			GOOGLE_DRIVE = new LocalizedString.Basic("PowerMenu.googleDrive"),
			GOOGLE_DRIVE_EMPTY = new LocalizedString.Basic("PowerMenu.folderEmpty"),
			CUSTOM_DIR_EMPTY = new LocalizedString.Basic("PowerMenu.folderEmpty"),
			K12SHARE_EMPTY = new LocalizedString.Basic("PowerMenu.folderEmpty"),
			NEW_BLANK_DOCS = new LocalizedString.Basic("PowerMenu.newBlank"),
			TEMPLATES = new LocalizedString.Basic("PowerMenu.templates");

	/** Holds while K12Share is turned on. */
	public static final MiscAWT.Invocation<Boolean> K12SHARE_ENABLED_CONDITION = new MiscAWT.Invocation<Boolean>() {
		// The preference is read on every footer update, so a control with this condition follows
		// it whenever the menu shows or the page changes.
		public Boolean invoke() {
			return K12SharePreference.isEnabled();
		}
	};

	/**
	 * The slot keys are this prefix plus 0 to CUSTOM_DOC_SLOTS−1, for example
	 * "projectMenu.customDoc7". Each slot holds a bookmark string resolved by
	 * SecurityScopedBookmark.
	 */
	static final String CUSTOM_DOC_KEY = "projectMenu.customDoc";
	static final int CUSTOM_DOC_SLOTS = 50;
	/**
	 * The client property that holds the name of an item's card.
	 */
	private static final String CARD_KEY = "menu.subpanel.cardLayout.id";

	protected final AbstractButton triggerButton;
	/** The title of the menu, above the items. */
	protected final JLabel header;
	protected final CardLayout cardLayout = new CardLayout();
	/**
	 * Holds the "empty" card, shown for disabled items, plus one scroll pane per item.
	 */
	protected final JPanel cardPanel = new JPanel(cardLayout);
	/** The item whose page shows. */
	protected AbstractButton indicatedButton;
	/** Whether the menu hides when its window stops being the active one. */
	protected boolean setInvisibleOnLostFocus = true;
	/**
	 * When true, hovering over an enabled item selects it.
	 */
	private boolean rolloverTriggersSelection = true;
	/**
	 * items is the left column, laid out top to bottom by the constructor. The two footers hold
	 * left- and right-aligned controls.
	 */
	private final JPanel items = new JPanel(), leftFooter = new JPanel(new FlowLayout(FlowLayout.LEFT)),
			rightFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	/**
	 * Each entry is {control, page or null, condition or null}, in the positions updateFooter
	 * reads.
	 */
	private final List<Object[]> footerControls = new ArrayList<Object[]>();
	private JComponent defaultPanel;
	/**
	 * Starts at -1. This class only hands it out, and callers change it in place.
	 */
	private final MutableInt customDocIndex = new MutableInt(-1);
	/**
	 * Set by addK12ShareSection. It stays null until then, or keeps its old value if that call
	 * fails.
	 */
	private LocationSubpanel.LocationSection k12ShareOpenSection;

	/** Forgets the custom folder in one slot of the preferences, when its section is removed. */
	public class RemoveListener implements ActionListener {
		private final int slot;

		public RemoveListener(int slot) {
			this.slot = slot;
		}

		public void actionPerformed(ActionEvent e) {
			// A null value empties the slot, so the folder is not restored in later starts.
			PreferenceManager.roaming.setString(CUSTOM_DOC_KEY + slot, null);
		}
	}

	protected PowerMenu(AbstractButton trigger) {
		triggerButton = trigger;
		// The trigger's text is copied once; later changes to the trigger's text do not reach the
		// header.
		header = new JLabel(trigger.getText());
		items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
		// The "empty" card is added first, so card names start at "page1" for the first item.
		cardPanel.add(new JPanel(), "empty");
		final PropertyChangeListener focusListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// A change of the active window, including to null when the application loses
				// focus, hides the menu unless the new window is the trigger's own.
				if (setInvisibleOnLostFocus && isVisible() && e.getNewValue() != SwingUtilities.getWindowAncestor(triggerButton))
					setVisible(false);
			}
		};
		triggerButton.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// The listener is removed before it is added again, so it is registered at most
				// once. The global focus manager also drops it when the trigger stops being
				// displayable.
				if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0)
					return;
				KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				kfm.removePropertyChangeListener("activeWindow", focusListener);
				if (triggerButton.isDisplayable())
					kfm.addPropertyChangeListener("activeWindow", focusListener);
			}
		});
		// Covers a trigger that is already displayable, which gets no displayability event.
		if (triggerButton.isDisplayable())
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow", focusListener);
	}

	/** @return the component that shows the menu. */
	public abstract Component getComponent();

	public abstract void setVisible(boolean b);

	public boolean isVisible() {
		Component c = getComponent();
		// False while the subclass has no component.
		return c != null && c.isVisible();
	}

	/**
	 * Lays the menu out in a panel: header, items and pages, footer. The menu's component goes into
	 * the layered pane of the trigger's window as soon as the trigger is in one.
	 */
	protected void install(JPanel panel) {
		panel.setLayout(new BorderLayout());
		int pad = getHorizontalPadding();
		panel.setBorder(BorderFactory.createEmptyBorder(4, pad, 4, pad));
		panel.add(header, BorderLayout.NORTH);
		JPanel left = new JPanel(new BorderLayout());
		left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("Separator.foreground")));
		left.add(items, BorderLayout.NORTH);
		panel.add(left, BorderLayout.WEST);
		panel.add(cardPanel);
		JPanel footer = new JPanel(new BorderLayout());
		footer.add(leftFooter, BorderLayout.WEST);
		footer.add(rightFooter, BorderLayout.EAST);
		panel.add(footer, BorderLayout.SOUTH);
		panel.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// Each time the panel shows, footer visibility and page contents are refreshed.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getChanged().isShowing()) {
					updateFooter();
					updateControls();
				}
			}
		});
		HierarchyListener placer = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// The menu's component goes into the modal layer of the trigger's root pane only
				// once, when the trigger has a root pane and the component has no parent.
				JRootPane root = SwingUtilities.getRootPane(triggerButton);
				if (root != null && getComponent().getParent() == null)
					root.getLayeredPane().add(getComponent(), JLayeredPane.MODAL_LAYER);
			}
		};
		triggerButton.addHierarchyListener(placer);
		// Run once at once, for a trigger that is already in a window. The listener ignores its
		// event, so null is allowed.
		placer.hierarchyChanged(null);
	}

	/** @return the space left and right of the menu's contents. */
	protected int getHorizontalPadding() {
		// 8 pixels on each side; subclasses may override.
		return 8;
	}

	/** Brings the pages in line with the application; called each time the menu shows. */
	protected void updateControls() {
	}

	/** Whether pointing at an item shows its page (else it takes a click). */
	public void setRolloverTriggersSelection(boolean b) {
		rolloverTriggersSelection = b;
	}

	/** Sets the page that shows first: the page of the item added with it. */
	public void setDefaultPanel(JComponent c) {
		defaultPanel = c;
	}

	public void addMenuItem(JMenuItem item, JComponent subpanel) {
		addMenuItem(item, subpanel, true, false);
	}

	/**
	 * Adds an item that shows a page.
	 *
	 * @param fillWidth whether the page is as wide as the space (else it keeps its width and scrolls).
	 * @param fillHeight whether the page is as high as the space (else it keeps its height and scrolls).
	 */
	public void addMenuItem(final JMenuItem item, JComponent subpanel, boolean fillWidth, boolean fillHeight) {
		// Cards are only ever added, so the count gives each item a new name: with the "empty"
		// card alone, the first item gets "page1" and the next "page2".
		String id = "page" + cardPanel.getComponentCount();
		item.putClientProperty(CARD_KEY, id);
		item.setOpaque(true);
		item.setHorizontalAlignment(SwingConstants.LEFT);
		// An unbounded maximum width with the preferred height lets the column stretch items
		// across without making them taller.
		item.setMaximumSize(new Dimension(Integer.MAX_VALUE, item.getPreferredSize().height));
		JScrollPane scroll = new JScrollPane(new Page(subpanel, fillWidth, fillHeight));
		scroll.setBorder(null);
		cardPanel.add(scroll, id);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				select(item);
			}
		});
		item.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				if (rolloverTriggersSelection && item.isEnabled())
					select(item);
			}
		});
		items.add(item);
		// The first item is selected so that a page always shows, and the default page's item
		// takes over when added. setDefaultPanel must therefore run before that item is added.
		if (subpanel == defaultPanel || indicatedButton == null)
			select(item);
	}

	public void addMenuSeparator() {
		items.add(new JSeparator());
	}

	/** Shows the page of an item (an empty one if the item is disabled) and marks the item. */
	protected void select(AbstractButton item) {
		if (indicatedButton != null) {
			// Restores the previous item's normal menu colors before marking the new one.
			indicatedButton.setBackground(UIManager.getColor("MenuItem.background"));
			indicatedButton.setForeground(UIManager.getColor("MenuItem.foreground"));
		}
		indicatedButton = item;
		item.setBackground(UIManager.getColor("MenuItem.selectionBackground"));
		item.setForeground(UIManager.getColor("MenuItem.selectionForeground"));
		// A disabled item is still highlighted, but the blank card is shown in place of its page.
		cardLayout.show(cardPanel, item.isEnabled() ? (String) item.getClientProperty(CARD_KEY) : "empty");
		updateFooter();
	}

	public void addFooterControl(JComponent c, int alignment) {
		addFooterControl(c, alignment, null, null);
	}

	/** Adds a control that shows only with one page. */
	public void addFooterControl(JComponent c, int alignment, JComponent subpanel) {
		addFooterControl(c, alignment, subpanel, null);
	}

	/**
	 * Adds a control to the footer.
	 *
	 * @param alignment SwingConstants.LEFT or RIGHT.
	 * @param subpanel the page the control shows with, or null for all pages.
	 * @param condition what must hold for the control to show, or null.
	 */
	public void addFooterControl(JComponent c, int alignment, JComponent subpanel, MiscAWT.Invocation<Boolean> condition) {
		(alignment == SwingConstants.LEFT ? leftFooter : rightFooter).add(c);
		// The footer updates at once, so the new control's visibility matches the page shown now.
		footerControls.add(new Object[] { c, subpanel, condition });
		updateFooter();
	}

	@SuppressWarnings("unchecked")
	private void updateFooter() {
		Component page = null;
		// CardLayout keeps only the current card visible, so the loop finds the scroll pane now
		// shown, or null if none is.
		for (Component card : cardPanel.getComponents())
			if (card.isVisible())
				page = card;
		for (Object[] f : footerControls) {
			// A control shows when it is bound to no page, or its page lies inside the visible
			// card, and its condition is absent or true.
			boolean show = f[1] == null || (page != null && SwingUtilities.isDescendingFrom((Component) f[1], page));
			((Component) f[0]).setVisible(show && (f[2] == null || ((MiscAWT.Invocation<Boolean>) f[2]).invoke()));
		}
	}

	/** @return a filter of documents with these suffixes (not hidden ones), and folders if asked. */
	public static SuffixIOLocationFilter createFilter(String[] suffixes, boolean acceptDirectories) {
		return new SuffixIOLocationFilter(suffixes, acceptDirectories, false);
	}

	/** Forgets the custom folders that no longer exist. */
	public void cleanCustomDirectories() {
		// Checks all 50 slots and clears each bookmark that no longer resolves; empty slots are
		// skipped.
		for (int i = 0; i < CUSTOM_DOC_SLOTS; i++) {
			String bookmark = PreferenceManager.roaming.getString(CUSTOM_DOC_KEY + i, null);
			if (bookmark != null && SecurityScopedBookmark.resolveBookmarkString(bookmark) == null)
				PreferenceManager.roaming.setString(CUSTOM_DOC_KEY + i, null);
		}
	}

	/** @return the slot of the preferences the next custom folder goes in. */
	public MutableInt getCustomDocIndex() {
		// The same object is returned each time, so changes made through it are seen by every
		// caller.
		return customDocIndex;
	}

	/**
	 * Adds a section listing the projects of a K12Share account (signing in to it).
	 *
	 * @param index where the section goes, or -1 for the end.
	 */
	public void addK12ShareSection(ApplicationFrame<?> frame, LocationSubpanel subpanel, SuffixIOLocationFilter filter,
			K12ShareSidebarLocation account, IOLocationListListener listener, int index, Dimension size) {
		try {
			// The account's nickname is the title; the section can be folded but not removed.
			LocationSubpanel.Header h = new LocationSubpanel.Header(new LocalizedString.Basic(account.getNickname()), true, false, subpanel, null);
			// An index of -1 appends: with 3 sections the new one goes at index 3. If creating the
			// location throws, the error is logged and no section is added.
			k12ShareOpenSection = subpanel.insertSection(h, account.createIOLocation(null), size, K12SHARE_EMPTY, filter, listener,
					index < 0 ? subpanel.getSectionCount() : index);
		} catch (IOException e) {
			ErrorManager.println(e);
		}
	}

	/** @return the K12Share section of the open page, or null. */
	public LocationSubpanel.LocationSection getK12ShareOpenSection() {
		return k12ShareOpenSection;
	}

	/** A page in its scroll pane: it fills the space where asked and scrolls otherwise. */
	private static class Page extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;
		private final boolean fillWidth, fillHeight;

		Page(JComponent c, boolean fillWidth, boolean fillHeight) {
			super(new BorderLayout());
			this.fillWidth = fillWidth;
			this.fillHeight = fillHeight;
			// The page's component fills the panel's center.
			add(c);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
			// Each arrow or wheel step scrolls 20 pixels.
			return 20;
		}

		public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
			// A block step scrolls a whole visible height or width.
			return orientation == SwingConstants.VERTICAL ? r.height : r.width;
		}

		public boolean getScrollableTracksViewportWidth() {
			// The parent is the viewport. The page follows its width when asked to, or when the
			// viewport is wider than needed: with a 400-pixel page, a 500-pixel viewport stretches
			// it, while a 300-pixel one scrolls.
			return fillWidth || getParent().getWidth() > getPreferredSize().width;
		}

		public boolean getScrollableTracksViewportHeight() {
			// The same rule as for the width, applied to the height.
			return fillHeight || getParent().getHeight() > getPreferredSize().height;
		}
	}
}
