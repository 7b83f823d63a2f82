/*
 * Shows either a raw log file or a LogReport as text in a searchable JTextPane, with an optional
 * table of editable report values above it. setReport is the central refresh: it rebuilds the
 * table, prints the remaining values, comments and body, and records the report in lastReport.
 * Every edit path (table fields, the Remove Value popup, Add Value, Add Comment and the Edit
 * Values toggle) changes lastReport and then calls setReport(lastReport) again to redraw. install
 * swaps the component shown in the scroll pane and notifies registered ChangeListeners.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.LogApp;
import com.t4l.debug.logs.LogComment;
import com.t4l.debug.logs.LogReport;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TextSearchBar;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

class ContentPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Grid of label/editor rows, one per editable key of lastReport, rebuilt from scratch by each
     * install call.
     */
    class TablePanel extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Client-property key that tags each editor with the report key it edits; both listeners
         * below read it back to know which value to change.
         */
        String KEY_VALUE = "LogApp.tablePanel.key";

        MouseAdapter textPopupListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                processPopup(e);
            }

            public void mousePressed(MouseEvent e) {
                processPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                processPopup(e);
            }

            // Called from clicked, pressed and released because platforms differ in which of these
            // events is the popup trigger.
            private void processPopup(MouseEvent e) {
                if (!e.isPopupTrigger())
                    return;
                final JMenuItem removeValueItem = new JMenuItem("Remove Value");
                final JPopupMenu popup = new JPopupMenu();

                final String keyName = (String)((JComponent)e.getComponent()).getClientProperty(KEY_VALUE);
                if (keyName != null) {
                    popup.add(removeValueItem);
                }

                removeValueItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            lastReport.removeKey(keyName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Rebuilds in finally so the rows match the report even when removeKey
                            // throws.
                            setReport(lastReport);
                        }
                    }
                });

                if (popup.getComponentCount() > 0) {
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };

        /**
         * One listener is shared by every editor: each insertion or removal writes the editor's
         * whole current text to lastReport under its key, so the report follows every keystroke.
         */
        DocumentListener fieldListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                // A DocumentEvent only carries the document, so the owning text component is found
                // by searching the whole ContentPanel tree.
                JTextComponent jtc = getTextComponent(ContentPanel.this, e.getDocument());
                String keyName = (String)jtc.getClientProperty(KEY_VALUE);

                try {
                    lastReport.setValue(keyName, jtc.getText());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        /**
         * Depth-first search that returns the first text component whose document is doc, or null
         * when none in the subtree has it.
         */
        private JTextComponent getTextComponent(JComponent jc, Document doc) {
            if (jc instanceof JTextComponent) {
                JTextComponent jtc = (JTextComponent) jc;
                if (jtc.getDocument() == doc) {
                    return jtc;
                }
            }
            for (int i = 0; i < jc.getComponentCount(); i++) {
                JComponent child = (JComponent) jc.getComponent(i);
                JTextComponent jtc = getTextComponent(child, doc);
                if (jtc != null) {
                    return jtc;
                }
            }
            return null;
        }

        public TablePanel() {
        }

        // returns the keys (and their values) that are not editable.
        public Map<String, String> install(LogReport report) {
            // Drops the rows of the previous report so repeated installs do not stack them.
            removeAll();

            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            // Row 0 holds a separator spanning both the label and the editor column; key rows
            // start at row 1.
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(new JSeparator(), c);

            c.gridwidth = 1;
            ++c.gridy;
            c.insets = new Insets(3, 3, 3, 3);
            c.weighty = 1;
            Map<String, String> map = report.getValues();
            Map<String, String> returnValue = new TreeMap<String, String>();

            // Copying the keys into a TreeSet puts the rows in sorted key order whatever order
            // getValues returns.
            TreeSet<String> sortedKeys = new TreeSet<String>(map.keySet());
            for (Iterator<String> keyIter = sortedKeys.iterator(); keyIter.hasNext();) {
                String key = keyIter.next();
                String value = map.get(key);

                // Uneditable keys get no row; they go into the returned map so the caller can
                // print them as plain text instead.
                if (LogApp.UNEDITABLE_KEYS.contains(key)) {
                    returnValue.put(key, value);
                    continue;
                }

                boolean useField = useField(value);

                c.fill = GridBagConstraints.NONE;
                c.gridx = 0;
                c.weightx = 0;
                if (useField) {
                    // A single-line field centres its label vertically; a multi-line area pins the
                    // label to its top edge so it lines up with the first line.
                    c.anchor = GridBagConstraints.EAST;
                } else {
                    c.anchor = GridBagConstraints.NORTHEAST;
                }
                add(new JLabel(key + ":"), c);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx++;
                c.weightx = 1.0;
                c.anchor = GridBagConstraints.WEST;

                if (useField(value)) {
                    JTextField textField = new JTextField(value);
                    textField.putClientProperty(KEY_VALUE, key);
                    textField.getDocument().addDocumentListener(fieldListener);
                    add(textField, c);
                    textField.addMouseListener(textPopupListener);
                } else {
                    JTextArea textArea = new JTextArea(value);
                    textArea.setWrapStyleWord(true);
                    textArea.setLineWrap(true);
                    textArea.putClientProperty(KEY_VALUE, key);
                    textArea.getDocument().addDocumentListener(fieldListener);

                    JScrollPane scrollPane = new JScrollPane(textArea);
                    // Without a minimum size GridBagLayout can collapse the scroll pane when space
                    // is short.
                    scrollPane.setMinimumSize(new Dimension(100, 100));
                    add(scrollPane, c);
                    textArea.addMouseListener(textPopupListener);
                }

                ++c.gridy;
            }

            // Equal sizes mean no row was added, which also holds for a report with no values at
            // all.
            if (map.size() == returnValue.size()) {
                c.gridx = 0;
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.weightx = 1;
                add(new JLabel("This log doesn't contain any editable fields."), c);
            }

            return returnValue;
        }

        /**
         * Chooses a one-line JTextField only for text without CR or LF and shorter than 60
         * characters: a 59-character value gets a field, a 60-character one or any value
         * containing a line break gets a wrapping text area.
         */
        boolean useField(String text) {
            if (text.contains("\n") || text.contains("\r")) {
                return false;
            }
            if (text.length() < 60) {
                return true;
            } else {
                return false;
            }
        }
    }

    TablePanel tablePanel = new TablePanel();

    JTextPane textPane = new JTextPane();

    /**
     * The search bar works on textPane, so install shows it only while textPane is the viewed
     * component.
     */
    TextSearchBar searchBar = TextSearchBar.createFirefoxStyleBar(textPane);

    JScrollPane scrollPane = new JScrollPane(textPane);

    JComponent logPane = new JPanel(new GridBagLayout());

    JPopupMenu popup = new JPopupMenu();

    JCheckBoxMenuItem editValuesItem = new JCheckBoxMenuItem("Edit Values");

    JMenuItem addValueItem = new JMenuItem("Add Value...");
    
    JMenuItem reformatLineBreaksItem = new JMenuItem("Reformat Line Breaks");

    JMenuItem addCommentItem = new JMenuItem("Add Comment...");

    /**
     * Shows the text pane's menu on whichever mouse event the platform treats as the popup
     * trigger.
     */
    MouseInputAdapter popupMouseListener = new MouseInputAdapter() {
        public void mouseClicked(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    };

    /**
     * Each menu item is told apart by its event source; the items that change the report redraw
     * through setReport.
     */
    ActionListener popupActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == editValuesItem) {
                // textActive decides whether setReport shows the table; without the refresh the
                // change would only appear on the next report.
                textActive = editValuesItem.isSelected();

                // If we're already being shown, make sure we are updated...
                if (textPane.isShowing() && lastReport != null) {
                    setReport(lastReport);
                }
            } else if (e.getSource() == addValueItem) {
                // The dialog returns true only when a value was added, so a cancelled dialog
                // leaves the display as it is.
                if (LogAppFrame.addValue(SwingUtilities.getWindowAncestor(ContentPanel.this), lastReport)) {
                    setReport(lastReport); // update UI
                }
            } else if (e.getSource() == addCommentItem) {
                if (LogAppFrame.addComment(SwingUtilities.getWindowAncestor(ContentPanel.this), lastReport)) {
                    setReport(lastReport); // update UI
                }
            } else if (e.getSource() == reformatLineBreaksItem) {
            	// Only the displayed text changes; lastReport is untouched, so the next setReport
            	// shows the original layout again.
            	String text = textPane.getText();
            	text = reformatLineBreaks(text);
            	textPane.setText(text);
            }
        }
    };

    /**
     * Mirrors the Edit Values check box; when true, setReport shows the editable table and leaves
     * the editable keys out of the text.
     */
    boolean textActive = false;

    List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /**
     * Report currently displayed and edited; the table listeners and popup actions all write to
     * it.
     */
    LogReport lastReport;

    /**
     * Builds three rows: search bar, value table and text scroll pane, with only the scroll pane
     * taking extra height (weighty 1).
     */
    ContentPanel() {
        super(new GridBagLayout());

        popup.add(addCommentItem);
        popup.add(editValuesItem);
        popup.add(addValueItem);
        popup.add(reformatLineBreaksItem);

        editValuesItem.addActionListener(popupActionListener);
        addValueItem.addActionListener(popupActionListener);
        addCommentItem.addActionListener(popupActionListener);
        reformatLineBreaksItem.addActionListener(popupActionListener);

        scrollPane.setPreferredSize(new Dimension(600, 600));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;

        add(searchBar, c);

        c.gridy++;
        add(tablePanel, c);

        c.weighty = 1;
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        add(scrollPane, c);

        textPane.addMouseListener(popupMouseListener);

        // Puts textPane in the viewport and sets the initial visibility of the search bar and
        // table.
        install(null);
    }

    /**
     * Listeners are notified each time install puts a new component in view.
     */
    public void addViewListener(ChangeListener l) {
        changeListeners.add(l);
    }

    // Function to format the text in order to adjust line breaks so that the log files are easier to read in an editor
    // Line breaks should *only* occur immediately before new date stamps. 
    protected String reformatLineBreaks(String text) {
    	StringBuffer sb = new StringBuffer();
    	// Matches one bracketed stamp of digit groups separated by dashes, colons and whitespace;
    	// the digit groups may be empty because they use \d*.
    	Pattern dateStampPattern = Pattern.compile ("\\[\\d*\\-\\d*\\-\\d*\\s*\\d*\\:\\d*\\:\\d*\\:\\d*\\s*\\-\\d*\\s*\\dx\\S\\S\\S\\S\\]");
    	Matcher matcher = dateStampPattern.matcher(text);
    	    	
    	// without any date stamp there is nothing to reformat
    	if (!matcher.find(0)) {
    		return text;
    	}
    	int pos = matcher.start();
    	// the text before the first date stamp is copied unchanged
    	sb.append(text.substring(0, pos));
    	
    	// find() continues after the first match, so each pass takes the segment from one stamp up
    	// to the next; for "a[S1]x\ny[S2]z\n" the result is "a" + "[S1]xy\n" + "[S2]z\n".
    	while (matcher.find()){
    		int i = matcher.start();
    		String line = text.substring(pos, i);

    		// first, remove all existing line breaks within this line... 
    		line = line.replaceAll("\r", "");
    		line = line.replaceAll("\n", "");

    		// now append the trimmed line back to the StringBuffer and add a newline
    		sb.append(line);
    		sb.append('\n');
    		pos = i;
    	}
    	
    	// The end of the buffer wasn't processed above, so append that...
    	sb.append(text.substring(pos)); 
    	
    	// And return the string representation of the StringBuffer...
    	return sb.toString();
    }
    
    /**
     * A null argument means textPane.
     */
    public void install(JComponent jc) {
        if (jc == null) {
            jc = textPane;
        }
        // Returns early when the component is already showing, so no change listeners fire in that
        // case.
        if (jc.isShowing()) {
            return;
        }

        scrollPane.getViewport().setView(jc);

        // The search bar is visible only while the viewed component is the one it searches.
        searchBar.setVisible(jc == searchBar.getTextComponent());

        // The table additionally needs Edit Values to be selected.
        tablePanel.setVisible(textActive && jc == searchBar.getTextComponent());

        fireChangeListeners();
    }

    protected void fireChangeListeners() {
        for (int i = 0; i < changeListeners.size(); ++i) {
            // A new ChangeEvent with this panel as source is created for each listener.
            changeListeners.get(i).stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Shows the raw file text without parsing it; lastReport is left as it was.
     */
    public synchronized void setFile(File f) {
        install(textPane); // is this necessary?
        // Raw files have no editable values, so the table stays hidden even when Edit Values is
        // on.
        tablePanel.setVisible(false);

        if (f == null) {
            textPane.setText("");
            return;
        }

        try {
            textPane.setText(MiscIO.read(f));
        } catch (IOException e) {
            // A read failure is shown in the text pane as its stack trace instead of being thrown.
            textPane.setText(ErrorManager.getStackTrace(e));
        }
    }

    /**
     * Synchronized on the panel like setFile, so the two never fill the text pane at the same
     * time.
     */
    public synchronized void setReport(LogReport report) {
        install(textPane);

        tablePanel.setVisible(textActive);

        // This return comes before the try, so a null report clears the text but does not replace
        // lastReport.
        if (report == null) {
            textPane.setText("");
            return;
        }

        // Without the table every value is printed; with it, only the uneditable keys the table
        // returns are printed, since the others already have editors.
        Map<String, String> keysToDisplay = report.getValues();

        if (tablePanel.isVisible()) {
            keysToDisplay = tablePanel.install(report);
            revalidate();
            invalidate();
            repaint();
        }

        try {
            String text = "";
            for (Iterator<String> keys = keysToDisplay.keySet().iterator(); keys.hasNext();) {
                String key = keys.next();
                String value = report.getValue(key);
                // Stack traces are cut to their first line: "java.io.IOException: x\n\tat ..."
                // becomes "java.io.IOException: x ...".
                if ("Stack-trace".equals(key) || key.startsWith("edt-stack-trace-")) {
                    int i = value == null ? -1 : value.indexOf('\n');

                    if (value != null && i != -1) {
                        value = value.substring(0, i) + " ...";
                    }
                }
                // Keys whose value is null are left out of the text.
                if (value != null) {
                    text += "\n" + key + "=" + value;
                }
            }
            text += "\n";

            LogComment[] comments = report.getComments();
            if (comments.length > 0) {
                // Comment dates use the default locale's date-only format, so times of day are not
                // shown.
                DateFormat format = DateFormat.getDateInstance();
                text += "\n--------- BEGIN COMMENTS ---------\n\n";
                for (int i = 0; i < comments.length; ++i) {
                    text += comments[i].getAuthor() + " (" + format.format(comments[i].getDate()) + "):\n"
                            + comments[i].getContent() + "\n\n";
                }
                text += "\n---------- END COMMENTS ----------";

            }

            text += report.getBody();
            // Turns the HTML non-breaking-space entity into a plain space before display.
            text = text.replace("&nbsp;", " ");
            textPane.setText(text);

            // Queued on the event thread so it runs after the work started by setText, leaving the
            // view scrolled to the top.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollPane.getViewport().setViewPosition(new Point(0, 0));
                }
            });
        } catch (IOException e) {
            // Read failures from the report are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            // Recorded in finally so edit actions target this report even if building the text
            // failed.
            lastReport = report;
        }
    }
}
