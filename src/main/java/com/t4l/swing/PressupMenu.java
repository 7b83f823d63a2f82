/*
 * Attaches one mouse adapter, as both mouse and motion listener, to a button, so pressing the
 * button opens this popup just below it. While the mouse is still down, drags and a release away
 * from the button are forwarded to the shared MenuSelectionManager, which highlights and chooses
 * the items under the pointer.
 */
package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * The menu of a button that opens when the button is pressed: the user may drag to an item and
 * release the mouse there to choose it, or release on the button and click an item. It may open
 * with its first item selected, so that Return chooses it.
 */
public class PressupMenu extends FixedPopupMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of this menu.
	 * @param button the button that opens it.
	 * @param hasDefault whether the first item is selected when it opens.
	 */
	public PressupMenu(String name, final AbstractButton button, final boolean hasDefault) {
		super(name);
		MouseAdapter l = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!button.isEnabled() || isVisible() || getComponentCount() == 0)
					return;
				show(button, 0, button.getHeight());
				if (hasDefault && getComponent(0) instanceof MenuElement)
					MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { PressupMenu.this, (MenuElement) getComponent(0) });
			}

			public void mouseDragged(MouseEvent e) {
				if (isVisible())
					MenuSelectionManager.defaultManager().processMouseEvent(e);
			}

			public void mouseReleased(MouseEvent e) {
				// Only a release away from the button is forwarded; a release over the button
				// leaves the menu open so an item can then be clicked.
				if (isVisible() && !button.contains(e.getPoint()))
					MenuSelectionManager.defaultManager().processMouseEvent(e);
			}
		};
		button.addMouseListener(l);
		button.addMouseMotionListener(l);
	}
}
