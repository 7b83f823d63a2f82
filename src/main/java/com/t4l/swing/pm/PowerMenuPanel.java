/*
 * Shows the power menu as a see-through glass-pane layer over the application frame, with the
 * menu's panel placed directly under the trigger button and filling the rest of the window. The
 * glass pane takes the mouse events: a press outside the panel closes the menu, and a press on an
 * enabled button of the frame beneath queues that button to be clicked on release, unless it is
 * the trigger. Escape also closes the menu. CurrentProjectOptions lays a project editor's overview
 * and options side by side.
 */
package com.t4l.swing.pm;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProjectEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class PowerMenuPanel extends PowerMenu {
	JPanel glassPane = new JPanel();
	JPanel panel = new JPanel();
	MouseInputAdapter mouseListener = new MouseInputAdapter() {
		// Null until the first press, so a release with no press before it does nothing.
		Boolean clickedOutsidePanel = null;
		AbstractButton externalButtonToClick = null;
		public void mouseClicked(MouseEvent e) {
			process(e);
		}
		private void process(MouseEvent e) {
			// if clicked on button
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				Point p = e.getPoint();
				// Only presses decide whether the click landed inside the panel.
				p = SwingUtilities.convertPoint(e.getComponent(), p, panel); 
				clickedOutsidePanel = ! panel.contains(p); //  if clicked in pane, treat as if interior to pane

				if (clickedOutsidePanel) {
					// how about the underlying button
					Window w = SwingUtilities.getWindowAncestor(e.getComponent());
					Component contentPane = ((JFrame) w).getContentPane();
					p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), contentPane);
					Component t  = null;
					// Walks up from the deepest component under the point to its first
					// AbstractButton ancestor, if any.
					for (t = SwingUtilities.getDeepestComponentAt(contentPane, p.x, p.y); t != null; t = t.getParent())
						if (t instanceof AbstractButton)
							break;
					if (t instanceof AbstractButton) {
						AbstractButton button = (AbstractButton) t;
						if (button.isEnabled()) {
							// The trigger is not queued, so pressing it only closes the menu. The
							// press hides the menu at once and is not consumed; the queued click
							// happens on the release.
							if (button != triggerButton)
								externalButtonToClick = button;
							setVisible(false);
							return;
						}
					}
					
				}
			}
			// Every other event is consumed so it does not reach the frame below.
			e.consume();
			// The release after an outside press closes the menu, clears the state and clicks any
			// queued button.
			if (e.getID() == MouseEvent.MOUSE_RELEASED && clickedOutsidePanel != null && clickedOutsidePanel) {
				setVisible(false);
				clickedOutsidePanel = null;
				if (externalButtonToClick != null) {
					externalButtonToClick.doClick();
					externalButtonToClick = null;
				}
			}
		}
		public void mouseDragged(MouseEvent e) {
			process(e);
		}
		public void mouseEntered(MouseEvent e) {
			process(e);
		}
		public void mouseExited(MouseEvent e) {
			process(e);
		}
		public void mouseMoved(MouseEvent e) {
			process(e);
		}
		public void mousePressed(MouseEvent e) {
			process(e);
		}
		public void mouseReleased(MouseEvent e) {
			process(e);
		}
		public void mouseWheelMoved(MouseWheelEvent e) {
			process(e);
		}
	};

	protected final ApplicationFrame<?> appFrame;
	/**
	 * Used only by the glass pane. The panel's top is the trigger's bottom edge in glass-pane
	 * coordinates, and it spans the full width and the remaining height: a trigger at y 20 with
	 * height 30 in a 600-high pane gives a panel at y 50, 550 high.
	 */
	class MyLayoutManager implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {}
		public void layoutContainer(Container container) {
			if (container != glassPane)
				throw new IllegalArgumentException();
			Rectangle r = new Rectangle(0, 0, triggerButton.getWidth(), triggerButton.getHeight());
			r = SwingUtilities.convertRectangle(triggerButton, r, glassPane);
			int y = r.y + r.height;
			panel.setBounds(0, y, container.getWidth(), container.getHeight() - y);
			panel.validate();
		}
		public Dimension minimumLayoutSize(Container container) {
			return new Dimension(10, 10);
		}
		public Dimension preferredLayoutSize(Container container) {
			return new Dimension(100, 100);
		}
		public void removeLayoutComponent(Component container) {}
	}
	/**
	 * The glass pane starts hidden and transparent while the panel inside it is opaque, so only
	 * the area above the panel shows the frame through.
	 */
	protected PowerMenuPanel(ApplicationFrame<?> appFrame, final AbstractButton trigger) {
		super(trigger);
		this.appFrame = appFrame;
		glassPane.setVisible(false);
		glassPane.setOpaque(false);
		install(panel);
		panel.setOpaque(true);
		glassPane.addMouseListener(mouseListener);
		glassPane.addMouseMotionListener(mouseListener);
		glassPane.setLayout(new MyLayoutManager());
		glassPane.add(panel);

		// escape
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				if (PowerMenuPanel.this.isVisible())
					PowerMenuPanel.this.setVisible(false);
			}
		};
		// Bound on the root pane for the focused-ancestor condition, so Escape works wherever
		// focus is in the frame; it only hides a visible menu.
		appFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		appFrame.getRootPane().getActionMap().put("escape", escapeAction);

		// update
		header.setVisible(false);
	}

	public ApplicationFrame<?> getApplicationFrame() {
		return appFrame;
	}

	protected int getHorizontalPadding() {
		return 0;
	}
	
	public Component getComponent() { return glassPane; }
	
	/**
	 * Attached only while the menu is shown, keeping the glass pane matched to the window.
	 */
	private ComponentListener componentListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			resizeGlasspane();
		}
	};
	
	/**
	 * Showing resizes first and starts tracking resizes; hiding stops it. The card shown is the
	 * indicated button's "menu.subpanel.cardLayout.id" property, falling back to "empty" when it
	 * has none or is disabled.
	 */
	public void setVisible(boolean b) {
		if (b) {
			resizeGlasspane();
			appFrame.getContentPane().addComponentListener(componentListener);
		} else {
			appFrame.getContentPane().removeComponentListener(componentListener);
		}
		if (indicatedButton != null) {
			Object key = indicatedButton.getClientProperty("menu.subpanel.cardLayout.id");
			if (key == null || ! indicatedButton.isEnabled())
				key = "empty";
			cardLayout.show(cardPanel, key.toString());
		}

		glassPane.setVisible(b);
		appFrame.updateControls();
	}
	
	/**
	 * Fills the window inside its insets: an 800 by 600 window with a 22-pixel top inset gives an
	 * 800 by 578 glass pane.
	 */
	public void resizeGlasspane() {
		Window w = SwingUtilities.getWindowAncestor(triggerButton);
		Insets i = w.getInsets();
		glassPane.setBounds(new Rectangle(0, 0, w.getWidth() - i.left - i.right, w.getHeight() - i.top - i.bottom));
		glassPane.revalidate();
	}

	protected void updateControls() {
	}
	
	/**
	 * The overview goes in column 0, the options in column 1, and a transparent filler with all
	 * the horizontal weight takes the extra width. Both panels prefer 400 wide and 10 high, but
	 * the vertical weight of 1 stretches them to the full height. Each time the panel goes from
	 * hidden to showing, the editor refreshes its components.
	 */
	protected class CurrentProjectOptions extends JPanel {
		private static final long serialVersionUID = 1L;
		private ProjectEditor projectEditor;
		private JPanel overviewPanel;
		private JPanel optionsPanel;
		public CurrentProjectOptions(ProjectEditor projectEditor) {
			super(new GridBagLayout());
			this.projectEditor = projectEditor;
			overviewPanel = new JPanel(new GridBagLayout());
			optionsPanel = new JPanel(new GridBagLayout());
			final GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 0;
			add(overviewPanel, gbc);
			gbc.gridx++;
			add(optionsPanel, gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff, gbc);
			projectEditor.addOverviewToInspector(new InspectorGridBagLayout(overviewPanel));
			projectEditor.addOptionsToInspector(new InspectorGridBagLayout(optionsPanel));
			addHierarchyListener(new HierarchyListener() {
				boolean wasShowing = false;
				public void hierarchyChanged(HierarchyEvent e) {
					boolean isShowing = CurrentProjectOptions.this.isShowing();
					if (! wasShowing && isShowing)
						CurrentProjectOptions.this.projectEditor.updateComponents();
					wasShowing = CurrentProjectOptions.this.isShowing();
				}
			});
			optionsPanel.setPreferredSize(new Dimension(400, 10));
			overviewPanel.setPreferredSize(new Dimension(400, 10));
			optionsPanel.setOpaque(false);
			overviewPanel.setOpaque(false);
		}
	}
}
