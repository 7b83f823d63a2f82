/*
 * Lets the user download logs by walking report indices up or down from a chosen index or date,
 * while a status label and spinner show progress. updateControls runs on the event thread whenever
 * a combo box or text field changes, and stores the criteria (index or date, plus forward) under
 * syncLock. A background thread reads these under the same lock, fetches at most one log per pass
 * through LogReport.get, and releases the lock before any slow work. The thread first rebuilds
 * LogReport.logMask from the zip files already on disk, and runs until the panel stops showing.
 * Label changes from the thread go through SwingUtilities.invokeLater.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.DateSearch;
import com.t4l.debug.logs.LogFilter;
import com.t4l.debug.logs.LogReport;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.swing.TextFieldPrompt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LogDownloadManager extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The dialog is modal, so this call blocks until it is closed; once the panel stops showing,
     * its hierarchy listener stops the download thread.
     */
    public static void showDialog(JFrame frame) {
        JDialog d = new JDialog(frame);
        d.setTitle("Log Download Manager");
        d.setModal(true);
        d.getContentPane().add(new LogDownloadManager());
        d.pack();
        d.setLocationRelativeTo(null);
        d.setVisible(true);
    }

    /**
     * Index 0 ("date") shows the date combo and field, index 1 ("index") shows the index pair; the
     * other pair is hidden.
     */
    JComboBox<String> attrComboBox = new JComboBox<String>();

    JComboBox<String> dateComboBox = new JComboBox<String>();

    JComboBox<String> indexComboBox = new JComboBox<String>();

    JTextField indexField = new JTextField(10);

    JTextField dateField = new JTextField(10);

    TextFieldPrompt datePrompt = new TextFieldPrompt(dateField, "5/15/2015");

    TextFieldPrompt indexPrompt = new TextFieldPrompt(indexField, "123456");

    /**
     * index, date and forward are written by updateControls and read by the worker thread, always
     * under syncLock; updateControls leaves at most one of index and date non-null.
     */
    Long index = null;

    Date date = null;

    /**
     * Stays null until updateControls first runs; the worker idles while it is null.
     */
    Boolean forward;

    Object syncLock = new Object();

    /**
     * Cleared by the hierarchy listener once the panel stops showing, which ends the worker loop.
     */
    boolean active = true;

    LogMaskPanel maskPanel = new LogMaskPanel(LogReport.logMask, 240140L, LogReport.theoreticalMax);

    JProgressBar spinner = SpinningProgressBarUI.create();

    JLabel label = new JLabel("");

    /**
     * Runs on the event thread; the spinner is visible only while the status text is non-empty.
     */
    class LabelUpdater implements Runnable {
        String text;

        LabelUpdater(String newText) {
            text = newText;
        }

        public void run() {
            label.setText(text);
            spinner.setVisible(text.length() > 0);
        }
    };

    LogDownloadManager() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();


        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);
        add(maskPanel, c);

        maskPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        c.insets = new Insets(3, 3, 3, 3);

        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 0;
        add(new JLabel("Download logs whose"), c);


        c.gridx++;
        add(attrComboBox, c);

        // Both combo boxes share one cell, and both fields share the next; updateControls keeps
        // only one of each visible.
        c.gridx++;
        add(dateComboBox, c);
        add(indexComboBox, c);

        c.gridx++;
        add(indexField, c);
        add(dateField, c);

        c.gridx++;
        c.weightx = 1;
        // Takes all spare width (weightx 1) so the status label and spinner sit at the right edge.
        JPanel fluff = new JPanel();
        add(fluff, c);
        fluff.setOpaque(false);

        c.gridx++;
        c.weightx = 0;
        add(label, c);

        c.gridx++;
        add(spinner, c);
        spinner.setVisible(false);

        attrComboBox.addItem("date");
        attrComboBox.addItem("index");

        dateComboBox.addItem("is on or after");
        dateComboBox.addItem("is before");

        indexComboBox.addItem("is greater than");
        indexComboBox.addItem("is less than or equal to");

        ActionListener updateActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateControls();
            }
        };

        DocumentListener updateDocListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                updateControls();
            }

            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        };

        attrComboBox.addActionListener(updateActionListener);
        dateComboBox.addActionListener(updateActionListener);
        indexComboBox.addActionListener(updateActionListener);

        dateField.getDocument().addDocumentListener(updateDocListener);
        indexField.getDocument().addDocumentListener(updateDocListener);

        // Worker that turns the current criteria into one log index per pass and downloads it.
        Thread thread = new Thread("LogDownloadManager") {
            public void run() {
                try {

                    LogReport.logMask.clear();
                    LogReport.logDirectory.mkdirs(); // on a first run the folder doesn't exist yet
                    File[] files = LogReport.logDirectory.listFiles();
                    for (File f : files) {
                        String name = f.getName();
                        if (name.startsWith("Log_") && name.endsWith(".zip")) {
                            // Strips the four-character "Log_" prefix and ".zip" suffix:
                            // "Log_123.zip" gives "123", parsed as index 123.
                            name = name.substring(4, name.length() - 4);
                            long index = Long.parseLong(name);
                            new LogReport(f, index); // registers the index and tells the listeners (the title)
                        }
                    }

                    // High and low maps remember, for each starting index, the last index fetched
                    // upward or downward, so returning to earlier criteria resumes the walk
                    // instead of restarting it; dateMap caches each date's resolved index.
                    Map<Long, Long> highIndexMap = new Hashtable<Long, Long>();
                    Map<Long, Long> lowIndexMap = new Hashtable<Long, Long>();
                    Map<Date, Long> dateMap = new Hashtable<Date, Long>();


                    while (active) {

                        Long logToFetch = null;
                        Date dateToMap = null;
                        synchronized (syncLock) {

                            if (forward != null) {
                                if (date != null || index != null) {


                                    Long startingIndex = null;

                                    if (date != null) {
                                        // Each date is mapped to an index only once. The lookup
                                        // runs after syncLock is released, so updateControls
                                        // does not wait for it.
                                        startingIndex = dateMap.get(date);
                                    } else {
                                        // up from N+1 for "is greater than N", down from N otherwise
                                        startingIndex = index + 1;
                                    }


                                    // An unresolved date is looked up after the lock is released;
                                    // the next pass then finds it in dateMap.
                                    if (startingIndex == null) {
                                        dateToMap = date;
                                    } else if (forward) {
                                        // Forward from start S fetches S, then S+1, S+2 and so on:
                                        // for "is greater than 10", S is 11, so 11, 12, 13.
                                        logToFetch = highIndexMap.get(startingIndex);
                                        if (logToFetch == null) {
                                            logToFetch = startingIndex;
                                        } else {
                                            logToFetch = new Long(logToFetch.longValue() + 1);
                                        }
                                        highIndexMap.put(startingIndex, logToFetch);
                                    } else {
                                        // Backward from S fetches S-1, S-2 and so on: for "is less
                                        // than or equal to 10", S is 11, so 10, 9, 8.
                                        logToFetch = lowIndexMap.get(startingIndex);
                                        if (logToFetch == null) {
                                            logToFetch = startingIndex - 1;
                                        } else {
                                            logToFetch = new Long(logToFetch.longValue() - 1);
                                        }
                                        lowIndexMap.put(startingIndex, logToFetch);
                                    }
                                }
                            }
                        } // synchronized (syncLock)

                        if (dateToMap != null) {
                            SwingUtilities.invokeLater(new LabelUpdater("Mapping Date..."));
                            // Runs outside syncLock, so the UI thread can keep changing the
                            // criteria during the lookup.
                            dateMap.put(dateToMap, DateSearch.getLogIndex(dateToMap, true, null));
                            continue;
                        }

                        if (logToFetch != null) {
                            // Leaving the range [theoreticalMin, theoreticalMax] ends the walk. With
                            // index and date cleared, the loop only idles until the user edits the
                            // criteria again.
                            if (logToFetch > LogReport.theoreticalMax || logToFetch < LogReport.theoreticalMin) {
                                idle();

                                // this is a sanity check - normally this shouldn't happen.
                                index = null;
                                date = null;

                            } else {
                                SwingUtilities.invokeLater(new LabelUpdater("Downloading " + logToFetch));
                                try {
                                    // Each failed download is printed and skipped; the loop goes
                                    // on to the next index.
                                    LogReport.get(logToFetch, true);
                                } catch (LogReport.InvalidKeyException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            idle();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    SwingUtilities.invokeLater(new LabelUpdater(""));
                }
            }

            // Clears the status and sleeps 50 ms so a pass with nothing to do does not spin; if
            // the sleep throws, the thread yields instead.
            private void idle() {
                SwingUtilities.invokeLater(new LabelUpdater(""));
                try {
                    sleep(50);
                } catch (Exception e) {
                    yield();
                }
            }
        };
        thread.start();

        addHierarchyListener(new HierarchyListener() {
            boolean wasShowing = false;

            public void hierarchyChanged(HierarchyEvent e) {
                boolean isShowing = isShowing();

                // Only a change from showing to not showing stops the worker; the panel never
                // showing at all leaves it running.
                if (!isShowing && wasShowing) {
                    synchronized (syncLock) {
                        active = false;
                    }
                }
                wasShowing = isShowing;
            }
        });

        setBorder(new EmptyBorder(10, 10, 10, 10));

        updateControls();
    }

    /**
     * Syncs the visible controls with the attribute choice, then rebuilds the criteria from
     * scratch on each call.
     */
    protected void updateControls() {
        dateComboBox.setVisible(attrComboBox.getSelectedIndex() == 0);
        indexComboBox.setVisible(attrComboBox.getSelectedIndex() == 1);

        dateField.setVisible(attrComboBox.getSelectedIndex() == 0);
        indexField.setVisible(attrComboBox.getSelectedIndex() == 1);

        synchronized (syncLock) {
            // Both are reset first, so an entry that fails to parse leaves no criterion and the
            // worker idles.
            this.index = null;
            this.date = null;
            if (attrComboBox.getSelectedIndex() == 0) {
                // Item 0 of either combo ("is on or after" or "is greater than") means walking
                // upward.
                this.forward = new Boolean(dateComboBox.getSelectedIndex() == 0);
                try {
                    date = LogFilter.parseDate(dateField.getText());
                    dateField.setForeground(Color.black);
                } catch (Exception ex) {
                    // A failed parse only turns the text red; date stays null.
                    dateField.setForeground(Color.red);
                }
            } else {
                this.forward = new Boolean(indexComboBox.getSelectedIndex() == 0);
                try {
                    // An empty or non-numeric entry throws here and turns the field red.
                    this.index = Long.parseLong(indexField.getText());
                    indexField.setForeground(Color.black);
                } catch (Exception ex) {
                    indexField.setForeground(Color.red);
                }
            }
        }
    }
}
