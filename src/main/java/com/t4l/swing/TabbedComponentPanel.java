/*
 * Tab container that lays out its own children: every page component sits in the same main area
 * and only the selected one is visible. The tab row runs along the bottom, and a more button
 * appears when the row overflows. addTab, setSelectedIndex and doLayout share the parallel lists
 * of tabs and components. doLayout decides which tabs fit, and showMoreMenu then lists exactly the
 * tabs it hid. All painting of the frame, the row and the more button is handed to the
 * TabbedComponentPanelUI.
 */
package com.t4l.swing;

import com.t4l.swing.tabs.JTab;
import com.t4l.swing.tabs.TabbedComponentPanelUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Shows one of several components, chosen by a row of tabs below it. A TabbedComponentPanelUI gives
 * its look; tabs the row has no room for are listed by a "more" button at the row's end.
 */
public class TabbedComponentPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	private final TabbedComponentPanelUI tabUI;
	/**
	 * Parallel to components: the tab and the page at the same index belong together, and the
	 * index is fixed when the tab is added.
	 */
	private final List<JTab> tabs = new ArrayList<JTab>();
	private final List<JComponent> components = new ArrayList<JComponent>();
	private final JPopupMenu moreMenu = new JPopupMenu();
	private final JComponent moreButton = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			// The button draws itself pressed while the menu is open, which is why the popup
			// listener repaints it on show and hide.
			tabUI.paintMoreButton(g, TabbedComponentPanel.this, moreMenu.isVisible(), hasFocus(),
					new Rectangle(0, 0, getWidth(), getHeight()));
		}
	};
	/**
	 * Filled by doLayout and reused by paintComponent to draw the border and the row background.
	 */
	private final Rectangle mainBounds = new Rectangle(), rowBounds = new Rectangle();
	private int selectedIndex = -1;
	private boolean showsOnlyOneTab;

	public TabbedComponentPanel(TabbedComponentPanelUI ui) {
		tabUI = ui;
		moreButton.setFocusable(true);
		moreButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMoreMenu();
			}
		});
		moreMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				moreButton.repaint();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				moreButton.repaint();
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		add(moreButton);
	}

	public TabbedComponentPanelUI getTabUI() {
		return tabUI;
	}

	/** Adds a tab that shows the given component; the first tab added is selected. */
	public void addTab(String name, JComponent component) {
		// Capturing the index works because this class only ever appends tabs.
		final int index = tabs.size();
		final JTab tab = new JTab(this, name);
		tab.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				setSelectedIndex(index);
				tab.requestFocusInWindow();
			}
		});
		tabs.add(tab);
		components.add(component);
		// Hidden until selected; the first tab added is selected at once because selectedIndex
		// starts at -1.
		component.setVisible(false);
		add(tab);
		add(component);
		if (selectedIndex < 0)
			setSelectedIndex(0);
		revalidate();
		repaint();
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		// Any index outside the range, such as -1, hides every page and deselects every tab.
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == index);
			components.get(i).setVisible(i == index);
		}
		selectedIndex = index;
		revalidate();
		repaint();
	}

	/** @return whether the tab row shows when there is only one tab. */
	public boolean showsOnlyOneTab() {
		return showsOnlyOneTab;
	}

	private boolean isRowShowing() {
		return tabs.size() > 1 || (tabs.size() == 1 && showsOnlyOneTab);
	}

	private int getRowHeight() {
		int height = 0;
		for (JTab tab : tabs)
			height = Math.max(height, tab.getPreferredSize().height);
		Insets i = tabUI.getTabInsets(this);
		// Tab heights are measured even when the row is hidden, but a hidden row takes no height.
		return isRowShowing() ? height + i.top + i.bottom : 0;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = new Dimension();
		for (JComponent c : components) {
			d.width = Math.max(d.width, c.getPreferredSize().width);
			d.height = Math.max(d.height, c.getPreferredSize().height);
		}
		Insets i = tabUI.getMainPanelInsets(this);
		return new Dimension(d.width + i.left + i.right, d.height + i.top + i.bottom + getRowHeight());
	}

	@Override
	public void doLayout() {
		Insets mi = tabUI.getMainPanelInsets(this), ti = tabUI.getTabInsets(this);
		int rowHeight = getRowHeight();
		// Every page gets the same bounds, so switching tabs needs no new layout of the pages.
		mainBounds.setBounds(mi.left, mi.top, getWidth() - mi.left - mi.right,
				getHeight() - rowHeight - mi.top - mi.bottom);
		for (JComponent c : components)
			c.setBounds(mainBounds);
		rowBounds.setBounds(0, getHeight() - rowHeight, getWidth(), rowHeight);

		int x = mi.left + ti.left, right = getWidth() - mi.right - ti.right, total = 0;
		int y = rowBounds.y + ti.top, height = rowHeight - ti.top - ti.bottom;
		for (JTab tab : tabs)
			total += tab.getPreferredSize().width;
		// The button's width is reserved only when the tabs overflow. With three 80-pixel tabs and
		// 200 pixels from x to right, 240 is too wide and right shrinks by the button width. If
		// the button is 20 wide, the first two tabs end at 160 and stay, and the third, ending at
		// 240, is hidden.
		boolean more = isRowShowing() && x + total > right;
		if (more)
			right -= tabUI.getMoreButtonSize().width;
		for (JTab tab : tabs) {
			int w = tab.getPreferredSize().width;
			// Once a tab doesn't fit, later ones start further right and don't fit either.
			tab.setVisible(isRowShowing() && x + w <= right);
			tab.setBounds(x, y, w, height);
			x += w;
		}
		moreButton.setVisible(more);
		moreButton.setBounds(right, y, tabUI.getMoreButtonSize().width, height);
	}

	private void showMoreMenu() {
		moreMenu.removeAll();
		for (int i = 0; i < tabs.size(); i++) {
			// Hidden tabs are the ones doLayout could not place, so the menu lists only them.
			if (tabs.get(i).isVisible())
				continue;
			final int index = i;
			JMenuItem item = new JMenuItem(tabs.get(i).getText());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedIndex(index);
				}
			});
			moreMenu.add(item);
		}
		moreMenu.show(moreButton, 0, moreButton.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		tabUI.paintBackground(g, this);
		tabUI.paintMainBorder(g, mainBounds, this);
		// A zero row height means no row is showing, so nothing is drawn for it.
		if (rowBounds.height > 0) {
			Graphics rowGraphics = g.create(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
			tabUI.paintTabRowBackground(rowGraphics, this, rowBounds);
			rowGraphics.dispose();
		}
	}
}
