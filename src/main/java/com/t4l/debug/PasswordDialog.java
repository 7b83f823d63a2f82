/*
 * A modal prompt with a label, a password field and a right-aligned Cancel and OK row, stacked in
 * one GridBag column. Every way out of the dialog is wired here. OK, and Enter in the field, copy
 * the typed characters into password before hiding. Cancel, Escape and the window's close box all
 * go through cancel().
 */
package com.t4l.debug;

import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A modal dialog that asks for a password. {@link #setVisible(boolean)} blocks until the user
 * presses OK or cancels; {@link #getPassword()} then returns what was typed.
 */
public class PasswordDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JPasswordField passwordField = new JPasswordField(20);
    private final JButton okButton = new JButton(Strings.Get("PasswordDialog.OK"));
    private final JButton cancelButton = new JButton(Strings.Get("PasswordDialog.Cancel"));
    /**
     * Starts empty, so getPassword() before any closing gives the empty string.
     */
    private String password = "";

    public PasswordDialog(Frame owner) {
        super(owner, Strings.Get("PasswordDialog.Title"), true);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        // One constraints object is reused for all three rows, so settings carry over. The field
        // row keeps the insets and WEST anchor, and the button row must reset fill to NONE, or the
        // panel would stretch instead of sitting at the EAST edge.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        content.add(new JLabel(Strings.Get("PasswordDialog.Prompt")), c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        content.add(passwordField, c);

        // Cancel is added first so that, with right alignment, OK ends up at the far right.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        content.add(buttons, c);
        setContentPane(content);

        // Shared by the button and the field, because a JTextField fires its action listeners on
        // Enter.
        ActionListener okListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                password = new String(passwordField.getPassword());
                setVisible(false);
            }
        };
        okButton.addActionListener(okListener);
        passwordField.addActionListener(okListener);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the dialog. The
        // "cancel" key links this entry to the action registered just below.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        content.getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        // Lets Enter confirm from other components that do not use Enter themselves.
        getRootPane().setDefaultButton(okButton);
        // Hiding keeps the dialog reusable, and the windowClosing listener below still runs, so
        // the close box counts as a cancel.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        // The dialog is packed first so that centering on the owner uses its final size.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The field is cleared too, so a later showing starts blank.
     */
    private void cancel() {
        password = "";
        passwordField.setText("");
        setVisible(false);
    }

    /**
     * @return the password typed, or an empty string if the dialog was cancelled or closed.
     */
    public String getPassword() {
        return password;
    }
}
