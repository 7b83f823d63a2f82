/*
 * Swing panel of dialog buttons. The constructor lays left controls out on the left and right
 * controls on the right, gives the JButtons one width, and hooks buttonListener to every button.
 * The listener records the last pressed control and, when autoClose is set, hides the window for
 * presses of right controls. createDialogFooter builds OK and Cancel buttons that carry their
 * option in a client property. getButton, getLastSelectedOption and getEscapeButton find buttons
 * by that property and by escapeKeyBehavior. The owning dialog calls these after it closes.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The row of controls at the bottom of a dialog: optional controls on the left (such as a
 * check box) and the dialog's buttons on the right. The footer remembers which control was
 * pressed last, and a footer made to close automatically hides its dialog when one of its
 * buttons is pressed.
 * <p>
 * The standard buttons carry an option: {@link #OK_OPTION} or {@link #CANCEL_OPTION}. These
 * constants are also combined to describe a set of buttons ({@link #OK_CANCEL_OPTION}) for
 * {@link #createDialogFooter(int, EscapeKeyBehavior)}.
 */
public class DialogFooter extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The option of an OK button, and a footer with only an OK button. */
	public static final int OK_OPTION = 1;
	/** The option of a Cancel button, and a footer with only a Cancel button. */
	public static final int CANCEL_OPTION = 2;
	/** A footer with an OK and a Cancel button. */
	public static final int OK_CANCEL_OPTION = OK_OPTION | CANCEL_OPTION;

	/** What the Escape key does in a dialog with this footer. */
	public static enum EscapeKeyBehavior {
		/** Escape presses the Cancel button (or closes the dialog if there is none). */
		TRIGGERS_CANCEL,
		/** Escape presses the default button. */
		TRIGGERS_DEFAULT,
		/** Escape is ignored. */
		DOES_NOTHING
	}

	/** The client property of a button that holds its option (an <code>Integer</code>). */
	static final String OPTION_PROPERTY = DialogFooter.class.getName() + ".option";
	/** The client property of a button that the Escape key presses. */
	static final String ESCAPE_PROPERTY = DialogFooter.class.getName() + ".escapeTrigger";

	/**
	 * Copies of the caller's arrays, so changing those arrays later does not change which buttons
	 * close the dialog or are searched.
	 */
	private final JComponent[] leftControls, rightControls;
	private final boolean autoClose;
	private final JButton defaultButton;
	/**
	 * Null until setEscapeKeyBehavior is called; getEscapeButton then returns only a button marked
	 * with ESCAPE_PROPERTY.
	 */
	private EscapeKeyBehavior escapeKeyBehavior;
	/**
	 * The listener writes this on the event thread; volatile lets another thread that reads it
	 * after the dialog closes see the latest press.
	 */
	private volatile JComponent lastSelectedComponent;

	/**
	 * Records presses of left controls too, but only right controls close the dialog.
	 */
	private final ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JComponent source = (JComponent) e.getSource();
			lastSelectedComponent = source;
			if (autoClose && contains(rightControls, source)) {
				Window w = SwingUtilities.getWindowAncestor(DialogFooter.this);
				if (w != null)
					w.setVisible(false);
			}
		}
	};

	/**
	 * @param leftControls the controls on the left, or <code>null</code>.
	 * @param rightControls the buttons on the right, in the order shown.
	 * @param autoClose whether pressing one of the right buttons hides the dialog.
	 * @param defaultButton the button that the Enter key presses, or <code>null</code>.
	 */
	public DialogFooter(JComponent[] leftControls, JComponent[] rightControls, boolean autoClose, JButton defaultButton) {
		super(new GridBagLayout());
		this.leftControls = leftControls == null ? new JComponent[0] : leftControls.clone();
		this.rightControls = rightControls == null ? new JComponent[0] : rightControls.clone();
		this.autoClose = autoClose;
		this.defaultButton = defaultButton;
		setOpaque(false);

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		left.setOpaque(false);
		right.setOpaque(false);
		// Left controls are listened to as well, so a pressed left check box becomes the last
		// selected component.
		for (JComponent c : this.leftControls) {
			left.add(c);
			listenTo(c);
		}
		List<JButton> buttons = new ArrayList<JButton>();
		for (JComponent c : this.rightControls) {
			right.add(c);
			listenTo(c);
			// Only JButtons get one width; other right components keep their own size.
			if (c instanceof JButton)
				buttons.add((JButton) c);
		}
		normalizeButtons(buttons.toArray(new JButton[buttons.size()]));

		// The left panel takes all extra width and anchors west, and the right panel anchors east
		// with no extra weight, so the buttons stay at the right edge.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);
		add(left, c);
		c.gridx++;
		c.weightx = 0;
		c.anchor = GridBagConstraints.EAST;
		add(right, c);
	}

	private void listenTo(JComponent c) {
		// Components that are not buttons fire no actions and are not listened to.
		if (c instanceof AbstractButton)
			((AbstractButton) c).addActionListener(buttonListener);
	}

	private static boolean contains(JComponent[] array, Object obj) {
		// Compares by identity, so a different component that is equal by equals does not count.
		for (JComponent c : array) {
			if (c == obj)
				return true;
		}
		return false;
	}

	/**
	 * Creates a footer of standard buttons that closes its dialog when a button is pressed. The
	 * OK button (if any) is the default button.
	 *
	 * @param options {@link #OK_OPTION}, {@link #CANCEL_OPTION} or {@link #OK_CANCEL_OPTION}.
	 * @param escapeKeyBehavior what the Escape key does.
	 */
	public static DialogFooter createDialogFooter(int options, EscapeKeyBehavior escapeKeyBehavior) {
		// OK is the default button whenever the options include it.
		return createDialogFooter(null, options, OK_OPTION, escapeKeyBehavior);
	}

	/**
	 * Creates a footer of standard buttons that closes its dialog when a button is pressed.
	 *
	 * @param leftControls the controls on the left, or <code>null</code>.
	 * @param options {@link #OK_OPTION}, {@link #CANCEL_OPTION} or {@link #OK_CANCEL_OPTION}.
	 * @param defaultOption the option of the default button (ignored if there is no such button).
	 * @param escapeKeyBehavior what the Escape key does.
	 */
	static DialogFooter createDialogFooter(JComponent[] leftControls, int options, int defaultOption,
			EscapeKeyBehavior escapeKeyBehavior) {
		// Options are read as bits: 3 gives both buttons, 1 or 5 gives OK only, and 4 gives
		// neither, which throws.
		JButton ok = (options & OK_OPTION) != 0 ? createOKButton() : null;
		// Not an Escape trigger, so what Escape does comes from escapeKeyBehavior alone.
		JButton cancel = (options & CANCEL_OPTION) != 0 ? createCancelButton(false) : null;
		if (ok == null && cancel == null)
			throw new IllegalArgumentException("Unknown options: " + options);
		List<JComponent> buttons = new ArrayList<JComponent>();
		// The button that confirms sits at the far right on a Mac and on the left elsewhere.
		boolean mac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
		// On a Mac the order is [Cancel, OK]; elsewhere it is [OK, Cancel].
		if (mac) {
			if (cancel != null)
				buttons.add(cancel);
			if (ok != null)
				buttons.add(ok);
		} else {
			if (ok != null)
				buttons.add(ok);
			if (cancel != null)
				buttons.add(cancel);
		}
		JButton defaultButton = null;
		// A defaultOption other than OK_OPTION or CANCEL_OPTION, or one whose button is absent,
		// leaves no default button.
		if (defaultOption == OK_OPTION)
			defaultButton = ok;
		else if (defaultOption == CANCEL_OPTION)
			defaultButton = cancel;
		DialogFooter footer = new DialogFooter(leftControls, buttons.toArray(new JComponent[buttons.size()]), true,
				defaultButton);
		footer.setEscapeKeyBehavior(escapeKeyBehavior);
		return footer;
	}

	/** @return a new OK button carrying {@link #OK_OPTION}. */
	static JButton createOKButton() {
		JButton button = new LocalizedButton("OK");
		// getButton and getLastSelectedOption find this button by its option.
		button.putClientProperty(OPTION_PROPERTY, Integer.valueOf(OK_OPTION));
		return button;
	}

	/**
	 * @param escapeKeyIsTrigger whether the Escape key presses this button.
	 * @return a new Cancel button carrying {@link #CANCEL_OPTION}.
	 */
	public static JButton createCancelButton(boolean escapeKeyIsTrigger) {
		JButton button = new LocalizedButton("Cancel");
		button.putClientProperty(OPTION_PROPERTY, Integer.valueOf(CANCEL_OPTION));
		if (escapeKeyIsTrigger)
			button.putClientProperty(ESCAPE_PROPERTY, Boolean.TRUE);
		return button;
	}

	/**
	 * Gives buttons the same preferred width (that of the widest), so a row of them looks even.
	 *
	 * @param buttons the buttons to change.
	 */
	public static void normalizeButtons(JButton[] buttons) {
		int width = 0;
		for (JButton b : buttons) {
			// Clears any width set by an earlier call, so the measured width is the button's own;
			// for example, widths 60 and 80 both become 80 with heights kept. An empty array does
			// nothing.
			b.setPreferredSize(null);
			width = Math.max(width, b.getPreferredSize().width);
		}
		for (JButton b : buttons) {
			Dimension d = b.getPreferredSize();
			b.setPreferredSize(new Dimension(width, d.height));
		}
	}

	/** @param b what the Escape key does in a dialog with this footer. */
	public void setEscapeKeyBehavior(EscapeKeyBehavior b) {
		escapeKeyBehavior = b;
	}

	/**
	 * @return the button the Escape key presses, or <code>null</code> if it presses none.
	 */
	public JButton getEscapeButton() {
		// A button marked with ESCAPE_PROPERTY wins over escapeKeyBehavior.
		for (JComponent c : rightControls) {
			if (c instanceof JButton && Boolean.TRUE.equals(c.getClientProperty(ESCAPE_PROPERTY)))
				return (JButton) c;
		}
		if (escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_DEFAULT)
			return defaultButton;
		// TRIGGERS_CANCEL with no Cancel button gives null, and isEscapeClosing then tells the
		// dialog to close instead.
		if (escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_CANCEL)
			return getButton(CANCEL_OPTION);
		// DOES_NOTHING, or no behavior set, gives null.
		return null;
	}

	/** @return whether the Escape key should close a dialog that has no button for it. */
	boolean isEscapeClosing() {
		return escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_CANCEL;
	}

	/** @return the button carrying an option, or <code>null</code>. */
	public JButton getButton(int option) {
		// Searches only the right controls in order and returns the first match; left controls are
		// never found.
		for (JComponent c : rightControls) {
			Object o = c.getClientProperty(OPTION_PROPERTY);
			if (c instanceof JButton && o instanceof Integer && ((Integer) o).intValue() == option)
				return (JButton) c;
		}
		return null;
	}

	/** @return the button the Enter key presses, or <code>null</code>. */
	public JButton getDefaultButton() {
		return defaultButton;
	}

	/** @return the control pressed last, or <code>null</code> if none was pressed. */
	public JComponent getLastSelectedComponent() {
		return lastSelectedComponent;
	}

	/**
	 * @return the option of the button pressed last, or <code>-1</code> if no button carrying an
	 * option was pressed.
	 */
	public int getLastSelectedOption() {
		// Reads the volatile field once, so the null check and the property lookup see the same
		// component.
		JComponent c = lastSelectedComponent;
		Object o = c == null ? null : c.getClientProperty(OPTION_PROPERTY);
		// A press of a left control or of a button without an option gives -1.
		return o instanceof Integer ? ((Integer) o).intValue() : -1;
	}
}
