/*
 * Builds modal dialogs from an optional icon, a content component and a DialogFooter, and turns a
 * finished dialog into an answer. Every static showDialog ends in the overload that takes a
 * footer: it makes the dialog, packs, sizes and places it, shows it (which blocks until it is
 * hidden), disposes it and reads the footer's last selected control. The other overloads build the
 * footer from button names or standard options and map that control back to an index or an option;
 * the string overload also builds the content with createContentPanel. Escape handling reads the
 * footer's escape button and settings when the key is pressed.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A modal dialog made of an optional icon, a content component and a {@link DialogFooter}.
 * The Enter key presses the footer's default button and the Escape key does what the footer's
 * {@link DialogFooter.EscapeKeyBehavior} says.
 * <p>
 * The static <code>showDialog</code> methods build such a dialog, show it, wait until it is
 * closed and tell which button was pressed.
 */
public class QDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** A message without an icon. */
	public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;
	/** An error message. */
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	/** An information message. */
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	/** A warning message. */
	public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
	/** A question. */
	public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

	/** The width in pixels that multiline messages wrap at. */
	private static final int WRAP_WIDTH = 380;

	/**
	 * Never null; the constructor rejects a null footer before anything is laid out.
	 */
	private final DialogFooter footer;
	private final boolean closeable;

	/**
	 * Creates a modal dialog; it is shown with <code>pack()</code> and
	 * <code>setVisible(true)</code>.
	 *
	 * @param owner the window this dialog belongs to, or <code>null</code>.
	 * @param title the title of the dialog.
	 * @param icon the icon beside the content, or <code>null</code>.
	 * @param content the body of the dialog.
	 * @param footer the buttons of the dialog.
	 * @param closeable whether the window's close box (and an Escape key without a button to
	 * press) closes the dialog.
	 */
	public QDialog(Window owner, String title, Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		// Application modal: while shown, it blocks input to every other window of the
		// application.
		super(owner, title, ModalityType.APPLICATION_MODAL);
		if (footer == null)
			throw new NullPointerException("footer");
		this.footer = footer;
		this.closeable = closeable;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		// The icon takes column 0, anchored at the top; without an icon, column 0 stays empty.
		if (icon != null) {
			c.insets = new Insets(0, 0, 0, 12);
			panel.add(new JLabel(icon), c);
		}
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = 1;
		// The content fills column 1 and takes all spare width and height when the dialog is
		// resized.
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		if (content != null)
			panel.add(content, c);
		c.gridx = 0;
		c.gridy = 1;
		// The footer spans both columns in row 1, 12 pixels below the content, stretched to full
		// width but given no spare height.
		c.gridwidth = 2;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(12, 0, 0, 0);
		panel.add(footer, c);
		setContentPane(panel);

		// With a default button set on the root pane, Enter presses it from anywhere in the
		// dialog.
		if (footer.getDefaultButton() != null)
			getRootPane().setDefaultButton(footer.getDefaultButton());

		// Bound in the root pane's focused-window map, so Escape works whichever child has the
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "QDialog.escape");
		getRootPane().getActionMap().put("QDialog.escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				escapePressed();
			}
		});

		// Hiding ends the blocking setVisible(true) in showAndWait; when the dialog is not
		// closeable, the close box does nothing.
		setDefaultCloseOperation(closeable ? HIDE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
	}

	void escapePressed() {
		JButton button = footer.getEscapeButton();
		if (button != null) {
			// A disabled escape button swallows the key: the dialog neither clicks it nor closes.
			if (button.isEnabled())
				button.doClick();
		} else if (closeable && footer.isEscapeClosing()) {
			setVisible(false);
		}
	}

	/** @return the footer of this dialog. */
	public DialogFooter getFooter() {
		return footer;
	}

	/** @return the footer control pressed last, or <code>null</code> if none was pressed. */
	public JComponent getSelectedButton() {
		return footer.getLastSelectedComponent();
	}

	/**
	 * @param type one of the <code>..._MESSAGE</code> constants.
	 * @return the look and feel's icon for that type of message; <code>null</code> for
	 * {@link #PLAIN_MESSAGE}.
	 */
	public static Icon getIcon(int type) {
		// UIManager gives null for a look and feel without that icon, so any type may still yield
		// null.
		switch (type) {
		case ERROR_MESSAGE:
			return UIManager.getIcon("OptionPane.errorIcon");
		case INFORMATION_MESSAGE:
			return UIManager.getIcon("OptionPane.informationIcon");
		case WARNING_MESSAGE:
			return UIManager.getIcon("OptionPane.warningIcon");
		case QUESTION_MESSAGE:
			return UIManager.getIcon("OptionPane.questionIcon");
		default:
			return null;
		}
	}

	/**
	 * Creates the body of a message: a bold headline, a plain text under it and an optional
	 * component under both. The plain text is shown in a read-only text area, so it can be
	 * selected and copied.
	 *
	 * @param boldMessage the headline, or <code>null</code>.
	 * @param plainMessage the text, or <code>null</code>.
	 * @param innerComponent a component shown below the text, or <code>null</code>.
	 * @param multiline whether the text is wrapped into several lines to fit a narrow dialog;
	 * otherwise it breaks only where it holds line breaks.
	 */
	public static JComponent createContentPanel(String boldMessage, String plainMessage, JComponent innerComponent,
			boolean multiline) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The look and feel's label font is used for both texts so the text area matches the
		// labels; when it is null, the components keep their own fonts.
		Font font = UIManager.getFont("Label.font");
		if (boldMessage != null) {
			JLabel label = new JLabel(boldMessage);
			if (font != null)
				label.setFont(font.deriveFont(Font.BOLD));
			c.insets = new Insets(0, 0, 6, 0);
			panel.add(label, c);
			// Each part that is present takes the next row, so omitted parts leave no gap.
			c.gridy++;
		}
		if (plainMessage != null) {
			JTextArea text = new JTextArea(plainMessage);
			text.setEditable(false);
			text.setOpaque(false);
			text.setBorder(null);
			if (font != null)
				text.setFont(font);
			if (multiline) {
				text.setLineWrap(true);
				text.setWrapStyleWord(true);
				// Laying the text out at the wrap width makes its preferred height that of the
				// wrapped lines.
				text.setSize(new Dimension(WRAP_WIDTH, Short.MAX_VALUE));
				Dimension d = text.getPreferredSize();
				// Fixing the preferred width at WRAP_WIDTH keeps the grid bag from widening the
				// text past it; without multiline, the text area asks for the width of its longest
				// line.
				text.setPreferredSize(new Dimension(WRAP_WIDTH, d.height));
			}
			c.insets = new Insets(0, 0, 6, 0);
			panel.add(text, c);
			c.gridy++;
		}
		if (innerComponent != null) {
			c.insets = new Insets(6, 0, 0, 0);
			// Only the inner component gets spare height; the text rows above keep their preferred
			// height.
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			panel.add(innerComponent, c);
		}
		return panel;
	}

	/**
	 * Shows a dialog and waits until it is closed.
	 *
	 * @param owner the window the dialog belongs to, or <code>null</code>.
	 * @param title the title of the dialog.
	 * @param icon the icon beside the content, or <code>null</code>.
	 * @param content the body of the dialog.
	 * @param footer the buttons of the dialog; read its last selected component afterwards.
	 * @param closeable whether the window's close box closes the dialog.
	 * @param relativeTo the component to center the dialog on, or <code>null</code> for the
	 * owner.
	 * @param minimumSize the smallest size of the dialog, or <code>null</code>.
	 * @return the footer control that was pressed, or <code>null</code> if the dialog was
	 * closed without one.
	 */
	public static JComponent showDialog(Window owner, String title, Icon icon, JComponent content, DialogFooter footer,
			boolean closeable, Component relativeTo, Dimension minimumSize) {
		QDialog dialog = new QDialog(owner, title, icon, content, footer, closeable);
		try {
			dialog.showAndWait(relativeTo, minimumSize);
		} finally {
			dialog.dispose();
		}
		return footer.getLastSelectedComponent();
	}

	/**
	 * Shows a dialog with buttons of the given names and waits until it is closed.
	 *
	 * @param type one of the <code>..._MESSAGE</code> constants, for the icon.
	 * @param leftControls controls shown at the left of the footer, or <code>null</code>.
	 * @param buttonNames the texts of the buttons, in the order shown.
	 * @param defaultIndex the index of the default button, or <code>-1</code>.
	 * @param escapeKeyBehavior what the Escape key does.
	 * @return the index of the button pressed, or <code>-1</code> if the dialog was closed
	 * without one.
	 * @see #showDialog(Window, String, Icon, JComponent, DialogFooter, boolean, Component, Dimension)
	 */
	public static int showDialog(Window owner, String title, int type, JComponent content, JComponent[] leftControls,
			String[] buttonNames, int defaultIndex, boolean closeable, Component relativeTo, Dimension minimumSize,
			DialogFooter.EscapeKeyBehavior escapeKeyBehavior) {
		JButton[] buttons = new JButton[buttonNames.length];
		for (int a = 0; a < buttons.length; a++) {
			buttons[a] = new JButton(buttonNames[a]);
		}
		// An index outside the array, such as -1, leaves the dialog without a default button.
		JButton defaultButton = defaultIndex >= 0 && defaultIndex < buttons.length ? buttons[defaultIndex] : null;
		DialogFooter footer = new DialogFooter(leftControls, buttons, true, defaultButton);
		footer.setEscapeKeyBehavior(escapeKeyBehavior);
		JComponent selected = showDialog(owner, title, getIcon(type), content, footer, closeable, relativeTo,
				minimumSize);
		// Matched by identity with the buttons made here: with the names Save, Discard, Cancel, a
		// press on Discard gives 1; a left control or the close box gives -1.
		for (int a = 0; a < buttons.length; a++) {
			if (buttons[a] == selected)
				return a;
		}
		return -1;
	}

	/**
	 * Shows a dialog with standard buttons and waits until it is closed.
	 *
	 * @param type one of the <code>..._MESSAGE</code> constants, for the icon.
	 * @param leftControls controls shown at the left of the footer, or <code>null</code>.
	 * @param options the buttons: {@link DialogFooter#OK_OPTION},
	 * {@link DialogFooter#CANCEL_OPTION} or {@link DialogFooter#OK_CANCEL_OPTION}.
	 * @param defaultOption the option of the default button.
	 * @param escapeKeyBehavior what the Escape key does.
	 * @return the option of the button pressed; closing the dialog without a button gives
	 * {@link DialogFooter#CANCEL_OPTION}.
	 * @see #showDialog(Window, String, Icon, JComponent, DialogFooter, boolean, Component, Dimension)
	 */
	public static int showDialog(Window owner, String title, int type, JComponent content, JComponent[] leftControls,
			int options, int defaultOption, Component relativeTo, Dimension minimumSize,
			DialogFooter.EscapeKeyBehavior escapeKeyBehavior) {
		DialogFooter footer = DialogFooter.createDialogFooter(leftControls, options, defaultOption, escapeKeyBehavior);
		// Always closeable, so the close box hides the dialog and is read as Cancel below.
		showDialog(owner, title, getIcon(type), content, footer, true, relativeTo, minimumSize);
		int option = footer.getLastSelectedOption();
		return option == -1 ? DialogFooter.CANCEL_OPTION : option;
	}

	/**
	 * Shows a message with standard buttons and waits until it is closed.
	 *
	 * @param boldMessage the headline, or <code>null</code>.
	 * @param plainMessage the text under it, or <code>null</code>.
	 * @param innerComponent a component shown below the text, or <code>null</code>.
	 * @see #createContentPanel(String, String, JComponent, boolean)
	 * @see #showDialog(Window, String, int, JComponent, JComponent[], int, int, Component, Dimension, DialogFooter.EscapeKeyBehavior)
	 */
	public static int showDialog(Window owner, String title, int type, String boldMessage, String plainMessage,
			JComponent innerComponent, JComponent[] leftControls, int options, int defaultOption, Component relativeTo,
			Dimension minimumSize, DialogFooter.EscapeKeyBehavior escapeKeyBehavior) {
		// Here the plain text is always wrapped at WRAP_WIDTH.
		JComponent content = createContentPanel(boldMessage, plainMessage, innerComponent, true);
		return showDialog(owner, title, type, content, leftControls, options, defaultOption, relativeTo, minimumSize,
				escapeKeyBehavior);
	}

	private void showAndWait(Component relativeTo, Dimension minimumSize) {
		// Packing first gives the natural size, which the minimum can only raise: packed at 300 by
		// 150 with a minimum of 400 by 100, the dialog becomes 400 by 150.
		pack();
		if (minimumSize != null) {
			setMinimumSize(minimumSize);
			setSize(Math.max(getWidth(), minimumSize.width), Math.max(getHeight(), minimumSize.height));
		}
		// A null owner together with a null relativeTo centers the dialog on the screen.
		setLocationRelativeTo(relativeTo != null ? relativeTo : getOwner());
		// Because the dialog is modal, this call returns only once the dialog is hidden again.
		setVisible(true);
	}
}
