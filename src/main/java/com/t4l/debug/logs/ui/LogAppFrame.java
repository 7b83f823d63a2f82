/*
 * Builds the main window of a log analysis tool: a sidebar listing the indices of logs that pass
 * the current filters, and a content panel that shows a selected log, a stack-trace tree or a
 * chart. Logs are files in LogReport's working directory. Menu actions import zip archives by
 * merging or replacing, change that directory, and regenerate metadata; several of them run a
 * worker thread behind a modal progress dialog and cancel the task if the dialog closes before the
 * work finishes. Filtering runs on a RefreshFilteredLogThread that fills the shared filteredLogs
 * list, and each new refresh cancels the one before it. When the filter list or a filter changes,
 * resetList rebuilds the sidebar columns and drops its row cache, then refreshFilteredLogs starts
 * a new pass.
 */
package com.t4l.debug.logs.ui;

import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.gui.OccurrenceTree;
import com.t4l.debug.logs.Export;
import com.t4l.debug.logs.LogApp;
import com.t4l.debug.logs.LogComment;
import com.t4l.debug.logs.LogFilter;
import com.t4l.debug.logs.LogFilterList;
import com.t4l.debug.logs.LogReport;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFilenameFilter;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The frame owns the filter list, the filtered results and both panels. The sidebar and its
 * renderer reach back into the frame's fields and methods, so the field initialisers below must
 * run before the constructor body uses sidebarPanel.
 */
public class LogAppFrame extends JFrame {
   private static final long serialVersionUID = 1l;

   public static final String IS_BEFORE = "is before";
   public static final String IS_NOT_BEFORE = "is not before";

   /**
    * Every log must pass all of these filters. Each refresh thread reads a snapshot through
    * getFilters when it starts, and the sidebar listens for list and filter changes so that it can
    * re-filter.
    */
   LogFilterList filterList = new LogFilterList();
   /**
    * Indices of logs that passed every filter, in the order the index iterator yields them. Worker
    * threads write it. It is also the lock that guards lastRefreshThread and the progress label
    * updates, and the JList reads it through its event-thread mirror.
    */
   public ObservableList<Long> filteredLogs = new ObservableList<Long>();

   ContentPanel contentPanel = new ContentPanel();

   SidebarPanel sidebarPanel = new SidebarPanel();

   JMenuBar menuBar = new JMenuBar();

   /**
    * The order of steps matters. The title listener comes first. The previous working directory is
    * reopened before the UI is built, then come the menus, and the first filter pass starts last,
    * once the sidebar and its listeners exist.
    */
   public LogAppFrame() {
      // This is posted rather than called, so the download dialog opens only after the constructor
      // has finished building the frame. Once the modal dialog closes, the list is refilled with
      // the logs it downloaded.
      SwingUtilities.invokeLater(new Runnable(){
         public void run() {
            // showDialog blocks here while the download dialog is modal. When it returns, the
            // columns are rebuilt and filtering starts again, so that any logs it fetched are
            // listed.
            LogDownloadManager.showDialog(LogAppFrame.this);
            sidebarPanel.resetList();
            refreshFilteredLogs();
         }
      });

      // Combines bursts of index change events into single title updates. The first event sets
      // pending and posts the runnable, and later events return early until that runnable has run.
      // For example, 500 changes in a row queue one update.
      LogReport.addIndexChangeListener(new ChangeListener(){

         // Guarded by the lock on updateRunnable. It is true from the moment an update is posted
         // until that update has finished.
         boolean pending = false;

         Runnable updateRunnable = new Runnable(){
            public void run() {
               // pending is cleared under the same lock after the title is set. A change that
               // arrives while the title is being set waits for the lock, then finds pending false
               // and posts one more update, so no change goes unreported.
               synchronized(updateRunnable) {
                  updateFrameTitle();
                  pending = false;
               }
            }
         };

         public void stateChanged(ChangeEvent e) {
            synchronized(updateRunnable) {
               if(pending) return;
               else pending = true;
            }
            SwingUtilities.invokeLater(updateRunnable);
         }
      });
      // Sets an initial title right away instead of waiting for the first index change.
      updateFrameTitle();

      // load the logs of the previous session...
      String workingDir = PreferenceManager.roaming.getString("working directory", null);
      // Only a directory that differs from the default is reopened, and it is imported with merge
      // false. For a directory, importLogs indexes each file in place rather than unzipping
      // anything.
      if(workingDir != null && !workingDir.equals(LogReport.DEFAULT_LOG_DIR.getAbsolutePath()))
         importLogs(new File(workingDir), false);
      // Shows whichever directory LogReport now uses, which after the import above is the reopened
      // one or the default.
      sidebarPanel.setWorkingDirectory(LogReport.logDirectory.getAbsolutePath());

      installUI();

      JMenu fileMenu = new JMenu("File");

      // The about text carries the build number and build date taken from BuildInfo.
      LocalizedString text = new LocalizedString.Basic("Log Analyzer Dev Tool\nVersion 1.0."+BuildInfo.buildNumber+" ("+BuildInfo.buildDate+")\n");

      // createAboutMenuItem can return null. The item is added only when it is not null, and the
      // exit action below is handled the same way.
      JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this, null, null, "About Log-Analyzer", "About Log-Analyzer", text);
      JMenuItem invalidateItem = new JMenuItem("Invalidate Metadata...");
      JMenuItem rulesItem = new JMenuItem("Edit Rules...");
      JMenuItem openItem = new JMenuItem("Open Text File...");
      JMenuItem importItem = new JMenuItem("Import Logs from Zip Archive...");
      JMenuItem exportItem = new JMenuItem("Export Logs to Zip Archive...");
      JMenuItem changeWorkingDirectoryItem = new JMenuItem("Change Working Directory...");
      {
         if(aboutItem != null) {
            fileMenu.add(aboutItem);
         }
         fileMenu.add(rulesItem);
         fileMenu.addSeparator();
         fileMenu.add(openItem);
         fileMenu.addSeparator();
         fileMenu.add(invalidateItem);
         fileMenu.addSeparator();
         fileMenu.add(importItem);
         fileMenu.add(exportItem);
         fileMenu.add(changeWorkingDirectoryItem);

         // The separator and the exit item appear only when ExitManager hands back an action.
         Action exitAction = ExitManager.addExitHandler();
         if(exitAction != null) {
            fileMenu.addSeparator();
            fileMenu.add(new JMenuItem(exitAction));
         }
      }
      menuBar.add(fileMenu);
      setJMenuBar(menuBar);

      invalidateItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            invalidateMetaData();
         }
      });

      rulesItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            showRulesDialog();
         }
      });

      importItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            // openFile throws UserCancelledException if the file dialog is dismissed, so the
            // merge-or-replace question is only asked once a file has been chosen.
            File source = openFile("zip");
            JButton mergeButton = new JButton("Merge");
            JButton replaceButton = new JButton("Replace");
            JButton buttons[] = { mergeButton, replaceButton };
            DialogFooter footer = new DialogFooter(null, buttons, true, null);

            // The footer records which button closed the dialog. Closing the dialog any other way
            // leaves merge null, and nothing is imported.
            QDialog.showDialog(LogAppFrame.this,
               "Import",
               QDialog.getIcon(QDialog.QUESTION_MESSAGE),
               QDialog.createContentPanel("How would you like to import these logs?",
                  "Would you like to replace or merge these logs with existing logs?", null, false),
               footer, true, null, null);
            Boolean merge = null;
            if(footer.getLastSelectedComponent() == mergeButton) {
               merge = Boolean.TRUE;
            } else if(footer.getLastSelectedComponent() == replaceButton) {
               merge = Boolean.FALSE;
            }
            if(merge != null) {
               importLogs(source, merge);
            }
         }
      });

      openItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            openTextFile();
         }
      });
      exportItem.setToolTipText("Export logs to a zip archive.");
      exportItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            Export.showDialog(LogAppFrame.this);
         }
      });

      changeWorkingDirectoryItem.setToolTipText("Change the working log directory.");
      changeWorkingDirectoryItem.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            // Accepts either a directory or a zip file. A directory becomes the working directory
            // directly. For a zip, the working directory is a sibling folder named after the file
            // without its suffix, e.g. /data/logs.zip gives /data/logs, and the archive is then
            // imported into it.
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Change Working Directory");
            fc.setFileFilter(new SuffixFilenameFilter("zip", 1));
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fc.showOpenDialog(LogAppFrame.this);
            File dest = fc.getSelectedFile();
            if(dest == null) {
               throw new UserCancelledException();
            } else {
               File logDirectory = null;
               if(dest.isDirectory()) {
                  logDirectory = dest;
               } else {
                  // The folder name comes from the zip's name and the folder sits next to the
                  // archive, so choosing the same archive again reuses the same folder.
                  String dir = MiscIO.getFileNameWithoutSuffix(dest);
                  logDirectory = new File(dest.getParent(), dir);
               }
               LogReport.setWorkingDirectory(logDirectory);
               sidebarPanel.setWorkingDirectory(logDirectory.getAbsolutePath());
               // Empties the visible results at once, so indices from the previous directory stop
               // showing before the new pass or import runs.
               filteredLogs.clear();
               if(dest.isDirectory()) {
                  // Only a directory that already exists has its cached indices checked. A zip's
                  // folder is filled by importLogs instead.
                  LogReport.validateCachedLogIndicesForNonSequentialness();
                  // The listener runs once filtering ends, on the refresh thread, and updates the
                  // columns and the count in the title for the new directory.
                  refreshFilteredLogs(new ActionListener(){
                        public void actionPerformed(ActionEvent e) {
                           sidebarPanel.resetList();
                           updateFrameTitle();
                        }
                     });
               } else {
                  // merge false: entries that already exist in the folder are skipped rather than
                  // merged.
                  importLogs(dest, false);
               }
            }
         }
      });

      // add a single, empty filter by default...
      filterList.add(new LogFilter());
      // Starts the first filtering pass on its own thread, so the constructor returns before the
      // list is filled.
      refreshFilteredLogs();
   }

   /**
    * Shows a chosen .txt file in the content panel. If the dialog is cancelled, openFile throws
    * before setFile is reached.
    */
   public void openTextFile() {
      File file = openFile("txt");
      if(file == null) return;
      contentPanel.setFile(file);
   }

   /**
    * Uses an AWT FileDialog limited to names ending in ext. Cancelling throws
    * UserCancelledException instead of returning null, so callers stop at that point.
    */
   protected File openFile(String ext) {
      FileDialog fd = new FileDialog(this, "Import");
      fd.setMode(FileDialog.LOAD);
      fd.setFilenameFilter(new SuffixFilenameFilter(ext));
      fd.pack();
      fd.setLocationRelativeTo(null);
      fd.setVisible(true);
      if(fd.getFile() == null) {
         throw new UserCancelledException();
      }

      // FileDialog returns the directory and the file name separately, and the two are joined here
      // to form the chosen file.
      return new File(fd.getDirectory() + fd.getFile());
   }

   /**
    * Has two modes. A directory has each of its files indexed where it is, and merge must be false
    * or UnsupportedOperationException is thrown. A zip is unpacked into LogReport.logDirectory,
    * where existing files are either merged or skipped. The work runs on a thread while the modal
    * dialog blocks this call.
    */
   protected void importLogs(final File file, final boolean merge) {
      if(file.isDirectory() && merge) {
         throw new UnsupportedOperationException();
      }

      // Shared with the worker. The worker reports its notes and progress through it and checks it
      // for cancellation, and this method cancels it if the dialog closes before finish is called.
      final TaskDescription taskDescription = new TaskDescription();
      final DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

      final QDialog d = new QDialog(this, "Importing Logs", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
      d.pack();
      d.setLocationRelativeTo(null);

      // The helper methods below belong to this thread and use the enclosing merge flag and task
      // description.
      Thread thread = new Thread("LogApp: import logs") {
         // Merges incoming into destination. The incoming report is built with the destination's
         // index, so both describe the same log. Comments are appended, and the incoming values
         // overwrite the destination's after a fixed set of keys has been cleared.
         private void merge(File destination, File incoming) throws IOException {
            LogReport destLog = new LogReport(destination, null);
            LogReport incomingLog = new LogReport(incoming, destLog.index);
            destLog.addComments(incomingLog.getComments());

            {
               // These keys are cleared first, so the merged log keeps them only if the incoming
               // log has them too. Other destination keys survive unless the incoming log
               // overwrites them.
               Map<String, String> values = destLog.getValues();

               values.remove("Collaboration");
               values.remove("Stack-trace");
               values.remove("Recursion");
               values.remove("Locale");
               values.remove("Language");
               values.remove("Process-ID");
               values.remove("Registration-Code");
               // ctr++ is a post-increment, so the loop removes edt-stack-trace-0, -1, -2 and so
               // on until the first one that is absent. With -0, -1 and -3 present, -3 stays,
               // because removing -2 returns null and ends the loop.
               int ctr = 0;
               while(values.remove("edt-stack-trace-"+(ctr++)) != null); // remove all

               // Incoming values win on every shared key.
               values.putAll(incomingLog.getValues());
               destLog.setValues(values);
            }
         }

         // An unzipped file without the LOG_ENTRY_NAME entry is treated as partial. It is renamed
         // to a unique name, the full report is fetched with get(id, true), the renamed copy is
         // merged into that report's file, and then the copy is deleted.
         private void validateLogData(long id, File zippedFile, TaskDescription td) throws IOException {
            Set<String> entries = getZipEntries(zippedFile);

            if(!entries.contains(LogReport.LOG_ENTRY_NAME)) {
               taskDescription.setNote("Downloading \""+zippedFile.getName()+"\"");

               File movedLoc = MiscIO.getUniqueFile(zippedFile);
               // The return value of renameTo is not checked. Instead, the file still existing
               // under its old name counts as a failed rename and stops the import.
               zippedFile.renameTo(movedLoc);
               if(zippedFile.exists()) {
                  throw new RuntimeException("failed to rename \""+zippedFile.getName()+"\" to \""+movedLoc.getName()+"\"");
               }
               LogReport fullReport = LogReport.get(id, true);
               merge(fullReport.file, movedLoc);

               // A leftover copy that cannot be deleted also stops the import, through the
               // RuntimeException that the outer catch in run prints.
               if(!movedLoc.delete()) {
                  throw new RuntimeException("failed to delete \""+movedLoc.getName()+"\"");
               }
            }
         }

         // Lists the names of the entries in a zip. An IOException is printed and whatever was
         // read so far is returned, possibly an empty set. An unreadable archive therefore looks
         // like one without the log entry and goes on to the partial-log path.
         private Set<String> getZipEntries(File zippedFile) {
            FileInputStream fileIn = null;
            ZipInputStream zipIn = null;
            Set<String> returnValue = new HashSet<String>();
            try {
               fileIn = new FileInputStream(zippedFile);
               zipIn = new ZipInputStream(fileIn);
               ZipEntry e = zipIn.getNextEntry();
               while(e != null) {
                  returnValue.add(e.getName());
                  e = zipIn.getNextEntry();
               }
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               if(zipIn != null) {
                  try { zipIn.close(); } catch (Exception e) { e.printStackTrace(); }
               }
               if(fileIn != null) {
                  try { fileIn.close(); } catch (Exception e) { e.printStackTrace(); }
               }
            }

            return returnValue;
         }

         // Any failure, including a malformed name or an entry outside the directory, lands in the
         // catch below, which prints it and ends the import. The finally block then refreshes the
         // list in every case.
         public void run() {
            FileInputStream fileIn = null;
            ZipInputStream zipIn = null;
            MeasuredInputStream measuredIn = null;

            try {
               // Directory mode copies nothing. Each file's id is built from every digit in its
               // name, joined together in order, e.g. "log_123_v2.zip" gives 1232. A name with no
               // digits makes parseLong fail and aborts the rest of the import.
               if(file.isDirectory()) {
                  for(File f : file.listFiles()) {
                     String fileName = f.getName();
                     StringBuffer digits = new StringBuffer();
                     for(int a=0; a<fileName.length(); a++) {
                        char ch = fileName.charAt(a);
                        if(Character.isDigit(ch)) {
                           digits.append(ch);
                        }
                     }
                     long id = Long.parseLong(digits.toString());
                     // A null report means the file could not be parsed, and that ends the import.
                     LogReport r = LogReport.get(id, false);
                     if(r == null) {
                        throw new RuntimeException("error parsing \""+fileName+"\"");
                     }
                  }
               } else {
                  fileIn = new FileInputStream(file);
                  // MeasuredInputStream counts the compressed bytes read from the file, which lets
                  // progress be measured against file.length().
                  measuredIn = new MeasuredInputStream(fileIn);
                  zipIn = new ZipInputStream(measuredIn);

                  long fileSize = file.length();

                  // Unzipped entries are written here, so the directory must exist before the
                  // first entry.
                  if(!LogReport.logDirectory.exists()) {
                     if(!LogReport.logDirectory.mkdirs()) {
                        throw new IOException("failed to create \""+LogReport.logDirectory.getAbsolutePath()+"\"");
                     }
                  }

                  ZipEntry e = zipIn.getNextEntry();
                  while(e != null) {
                     // Checked once per entry, so a cancel takes effect between entries.
                     taskDescription.checkCancellation();

                     taskDescription.setNote("Importing \""+e.getName()+"\"");
                     // Progress is in thousandths. For example, 250000 of 1000000 bytes read gives
                     // 250 of 1000.
                     taskDescription.setProgress((int)(measuredIn.getBytesRead()*1000/fileSize), 1000);

                     String fileName = e.getName();
                     File unzippedFile = new File(LogReport.logDirectory, fileName);
                     // Both paths are made canonical before comparing, so an entry name containing
                     // ".." or an absolute path that resolves outside logDirectory stops the
                     // import with an IOException before anything is written.
                     if(!unzippedFile.getCanonicalFile().toPath().startsWith(LogReport.logDirectory.getCanonicalFile().toPath())) {
                        throw new IOException("the entry \""+fileName+"\" is outside of \""+LogReport.logDirectory.getAbsolutePath()+"\"");
                     }
                     // For an existing file, merge copies the entry to a temp file and merges it
                     // in; replace skips it. In both cases the id is still parsed and the report
                     // loaded below.
                     if(unzippedFile.exists()) {
                        if(merge) {
                           File temp = FileManager.createTempFile();
                           temp.createNewFile();
                           MiscIO.write(zipIn, temp);
                           merge(unzippedFile, temp);
                           // fall through to the next bit of code...
                        } else {
                           System.err.println("skipping \""+fileName+"\"");
                        }
                     } else {
                        // A new entry is written straight into place under its zip name.
                        unzippedFile.createNewFile();
                        MiscIO.write(zipIn, unzippedFile);
                        // fall through to the next bit of code...
                     }

                     // Same rule as in directory mode: all digits of the entry name, joined
                     // together, form the log id.
                     StringBuffer digits = new StringBuffer();
                     for(int a=0; a<fileName.length(); a++) {
                        char ch = fileName.charAt(a);
                        if(Character.isDigit(ch)) {
                           digits.append(ch);
                        }
                     }
                     long id = Long.parseLong(digits.toString());

                     // Only merged imports check for partial logs, because only there can a new
                     // entry complete an existing log.
                     if(merge) {
                        validateLogData(id, unzippedFile, taskDescription);
                     }

                     LogReport r = LogReport.get(id, false);
                     if(r == null) {
                        throw new RuntimeException("error parsing \""+fileName+"\"");
                     }

                     e = zipIn.getNextEntry();
                  }
               }
               // Marks the task done, so closing the dialog afterwards does not count as a cancel.
               taskDescription.finish();
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               if(zipIn != null) {
                  try { zipIn.close(); } catch (IOException e) { e.printStackTrace(); }
               }
               if(fileIn != null) {
                  try { fileIn.close(); } catch (IOException e) { e.printStackTrace(); }
               }

               // Runs after success, failure or cancel alike. The dialog is hidden on the event
               // thread, and the columns, results and title are rebuilt so the list shows whatever
               // got imported.
               SwingUtilities.invokeLater(new Runnable(){
                  public void run() { d.setVisible(false); }
               });
               sidebarPanel.resetList();
               refreshFilteredLogs();
               updateFrameTitle();
            }
         }
      };
      thread.start();
      // The dialog is modal, so this call blocks until the worker hides it or the user closes it.
      d.setVisible(true);

      // The dialog closed before finish, so the user cancelled. The worker's next
      // checkCancellation sees this.
      if(!taskDescription.isFinished()) {
         taskDescription.cancel();
      }
   }

   /**
    * Shows the total number of logs LogReport reports, not the filtered count, e.g. "Log Analyzer
    * - 42 Logs". It is called from the event thread and from worker threads.
    */
   private void updateFrameTitle() {
      long span = LogReport.getLogReportCount();
      String title = "Log Analyzer";
      if(span > 0)
         title += " - "+span;
      setTitle("Log Analyzer - "+span+" Logs");
   }

   /**
    * Queued by a refresh thread when a log cannot be read. It asks whether to delete or ignore
    * that log, and only the Delete button deletes it.
    */
   class RestoreLogRunnable extends DialogManager.DialogRunnable {
      long logIndex;

      public RestoreLogRunnable(long logIndex) {
         this.logIndex = logIndex;
      }

      @Override
      public void run(Frame frame) {
         JComponent content = QDialog.createContentPanel("There was an error reading log "+logIndex+".", "What would you like to do?", null, false);

         JButton cancelButton = DialogFooter.createCancelButton(true);
         cancelButton.setText("Ignore");
         JButton deleteButton = new JButton("Delete");

         // cancelButton is passed as the default, and it is labelled Ignore, so Enter or closing
         // the dialog leaves the log alone.
         DialogFooter footer = new DialogFooter(null, new JComponent[] { deleteButton, cancelButton }, true, cancelButton);
         QDialog.showDialog(frame, "Error", QDialog.getIcon(QDialog.ERROR_MESSAGE), content, footer, true, null, null);

         try {
            // The report is looked up again by index because the failed read left no report object
            // at hand.
            if(footer.getLastSelectedComponent() == deleteButton) {
               LogReport r = LogReport.get(logIndex, false);
               r.delete();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Makes one pass over every log index, applies each filter, and adds the indices that pass to
    * filteredLogs. Cancellation is cooperative: a newer refresh sets the flag, and this pass
    * checks it once per log. A pass stops after 100000 results.
    */
   class RefreshFilteredLogThread extends Thread {
      /**
       * Set by refreshFilteredLogs when a newer pass starts, and read after each log.
       */
      boolean cancelled = false;
      /**
       * Share of logs visited, from 0 to 1. Written by this thread and read by
       * updateProgressFeedback on the event thread; 1.0 means the pass is done.
       */
      float currentFraction = 0.0f;

      /**
       * Called at the end of the pass on this thread, so it must not assume it runs on the event
       * thread.
       */
      private ActionListener finishedListener;

      Runnable updateProgressFeedback = new Runnable(){
         public void run() {
            // Holding the filteredLogs lock keeps lastRefreshThread stable while this runs, and
            // only the current pass may touch the label, so updates still queued from a cancelled
            // pass do nothing.
            synchronized(filteredLogs) {
               // this is called frequently while filtering, so keep it cheap
               if(RefreshFilteredLogThread.this == lastRefreshThread) {
                  String text = null;
                  if(currentFraction != 1.0f) {
                     // Tenths of a percent, shown as a whole number: 0.4567 gives 456, shown as
                     // "45%".
                     int percent = (int)(currentFraction*1000);
                     text = filteredLogs.size()+" Logs ("+((percent/10)+"%")+")"; // no decimal point, so the text stays short enough to fit on one line
                     if(!sidebarPanel.progressBar.isVisible()) {
                        sidebarPanel.progressBar.setVisible(true);
                     }
                  } else {
                     text = filteredLogs.size()+" Logs";
                     if(sidebarPanel.progressBar.isVisible()) {
                        sidebarPanel.progressBar.setVisible(false);
                     }
                  }
                  // The label is set only when its text actually changes, since this runs up to a
                  // few thousand times per pass.
                  if(!text.equals(sidebarPanel.logCountLabel.getText())) {
                     sidebarPanel.logCountLabel.setText(text);
                  }
               }
            }
         }
      };

      RefreshFilteredLogThread() {
         this(null);
      }
      /**
       * @param finishedListener can be null
       */
      RefreshFilteredLogThread(ActionListener finishedListener) {
         super("Filter Logs");
         this.finishedListener = finishedListener;
      }

      /**
       * Total log count, read at the start of the pass and used to turn the counter into a
       * fraction.
       */
      long span = 1l;

      public void run() {
         try {
            // Each pass rebuilds the results from scratch.
            filteredLogs.clear();
            // The filters are taken once, so the pass applies one set of filters from start to
            // end.
            LogFilter currentFilters[] = filterList.getFilters();
            float lastFraction = -1;

            span = LogReport.getLogReportCount();
            // Once this many logs have passed, the loop stops, so a broad filter cannot fill
            // memory with indices.
            final int MAX_RESULT_SIZE = 100000;
            long ctr = 0l;
            Iterator i = LogReport.getLogIndexIterator();
            while(i.hasNext()) {
               float f;
               // Progress is posted only when the fraction has grown by more than 0.0005. The
               // first log always posts, because lastFraction starts at -1. With 10000 logs, posts
               // come at counter values 0, 6, 12 and so on, about 2000 per pass.
               if(((float)(f=(ctr++)/(float)span) - lastFraction) > .0005) {
                  currentFraction = f;
                  SwingUtilities.invokeLater(updateProgressFeedback);
                  lastFraction = f;
               }

               // A null report counts as failing the filters.
               LogReport l = LogReport.get((Long)i.next(), false);
               boolean passed = l != null;
               // Filters run in order and stop at the first rejection.
               try {
                  for(int b=0; b<currentFilters.length && passed; b++) {
                     if(!currentFilters[b].accept(l)) {
                        passed = false;
                     }
                  }
               } catch (LogReport.ReadException e) {
                  // passed keeps the value it had when the read failed, so a log that fails to
                  // read before any filter rejects it is still listed. The user is also offered
                  // deletion through RestoreLogRunnable.
                  ErrorManager.println(e);
                  DialogManager.showLater(new RestoreLogRunnable(e.getIndex()));
               } catch (Exception e) {
                  e.printStackTrace();
                  passed = false;
               }

               // Checked before adding, so a pass that has been replaced adds no further indices.
               if(cancelled) {
                  return;
               }

               if(passed) {
                  filteredLogs.add(l.index);
               }

               // The cap is checked after each addition, so the results end at exactly
               // MAX_RESULT_SIZE entries.
               if(filteredLogs.size() == MAX_RESULT_SIZE) {
                  break;
               }
            }
            currentFraction = 1.0f; // displayed as "finished" even when the result limit cut the search short
            // The listener fires only when the pass ends normally, not after a cancel, which
            // returns above.
            if(finishedListener != null) {
               finishedListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "finished"));
            }
            SwingUtilities.invokeLater(updateProgressFeedback);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }

      void cancel() {
         this.cancelled = true;
      }
   }

   /**
    * The pass that most recently started. It is guarded by the filteredLogs lock and compared in
    * updateProgressFeedback to decide whose progress is shown.
    */
   RefreshFilteredLogThread lastRefreshThread;

   private void refreshFilteredLogs() {
      refreshFilteredLogs(null);
   }

   /**
    * Cancels the previous pass without waiting for it and starts a new one. Both happen under the
    * filteredLogs lock, so progress updates always see the matching current pass.
    */
   private void refreshFilteredLogs(ActionListener finishedListener) {
      synchronized(filteredLogs) {
         if(lastRefreshThread != null) {
            lastRefreshThread.cancel();
         }
         RefreshFilteredLogThread t = new RefreshFilteredLogThread(finishedListener);
         t.start();
         lastRefreshThread = t;
      }
   }

   /**
    * Opens the rule editor sized to its contents.
    */
   protected void showRulesDialog() {
      RuleDialog d = new RuleDialog(this);
      d.pack();
      d.setVisible(true);
   }

   /**
    * Regenerates metadata either for the filtered logs shown or for every log. Choice 0 means
    * filtered and 1 means all; closing the question dialog returns without doing anything.
    */
   protected void invalidateMetaData() {
      int i = QDialog.showDialog(this, "Invalidate Metadata", QDialog.QUESTION_MESSAGE,
         QDialog.createContentPanel("Which set of logs should be processed?", "You can invalidate only the filtered logs shown, or all logs.", null , true),
         null, new String[] { "Only Filtered", "All" }, 0, true, null, null, DialogFooter.EscapeKeyBehavior.DOES_NOTHING);
      final boolean changeFilteredLogs;
      if(i == 0) {
         changeFilteredLogs = true;
      } else if(i == 1) {
         changeFilteredLogs = false;
      } else {
         return;
      }

      // Same pattern as importLogs: a modal dialog over a worker, with a cancel if the dialog
      // closes before finish.
      final TaskDescription taskDescription = new TaskDescription();
      final DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

      final QDialog d = new QDialog(this, "Regenerating Metadata", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
      d.pack();
      d.setLocationRelativeTo(null);

      Thread thread = new Thread("regenerate metadata") {
         public void run() {
            try {
               if(changeFilteredLogs) {
                  // The size is read on every iteration, so a refresh running at the same time
                  // changes the bound while this loops.
                  for(int a=0; a<filteredLogs.size(); a++) {
                     long index = filteredLogs.get(a);
                     taskDescription.checkCancellation();
                     taskDescription.setNote("Processing "+index+"...");
                     // An IOException on one log is printed and the loop moves on to the next.
                     try {
                        LogReport r = LogReport.get(index, false);
                        if(r != null) {
                           r.regenerateMetadata();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                     // Integer progress in thousandths: entry 50 of 200 gives 250.
                     int t = a*1000 / filteredLogs.size();
                     taskDescription.setProgress(t, 1000);
                  }
               } else {
                  // Walks every index LogReport knows, not only the filtered ones.
                  Iterator<Long> i = LogReport.getLogIndexIterator();
                  final long span = LogReport.getLogReportCount();
                  long ctr = 0l;
                  while(i.hasNext()) {
                     long index = i.next();
                     taskDescription.checkCancellation();
                     taskDescription.setNote("Processing "+index+"...");

                     try {
                        LogReport r = LogReport.get(index, false);
                        if(r != null) {
                           r.regenerateMetadata();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }

                     // Done in double before the cast to int. The 3rd of 12 logs, ctr 3, gives
                     // 250.
                     int t = (int)((ctr++)/(double)span*1000);
                     taskDescription.setProgress(t, 1000);
                  }
               }
               taskDescription.finish();
            } finally {
               // The dialog is hidden even when the loop ends early through an exception.
               SwingUtilities.invokeLater(new Runnable(){
                  public void run() { d.setVisible(false); }
               });
            }
         }
      };
      thread.start();
      d.setVisible(true);

      // The dialog closed before finish, so the worker is told to stop.
      if(!taskDescription.isFinished()) {
         taskDescription.cancel();
      }
   }

   /**
    * Places the sidebar and content panel in a horizontal split pane.
    */
   protected void installUI() {
      this.getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.BOTH;

      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebarPanel, contentPanel);
      // The split pane sits in grid row 1 with weightx and weighty both 1, so it takes all the
      // space; row 0 is left empty.
      c.gridy++;
      c.weighty = 1;
      this.getContentPane().add(splitPane, c);
   }

   /**
    * A combo box of known header keys, sorted, that rebuilds itself whenever LogApp.allHeaderKeys
    * changes. Of the numbered stack-trace keys, only edt-stack-trace-0 is offered. Stack-trace,
    * Index and a trailing Body entry each appear only if their flag is set.
    */
   static class KeyComboBox extends JComboBox<String> {
      private static final long serialVersionUID = 1l;
      boolean includeBody, includeStackTrace, includeIndex;
      /**
       * Greater than zero while refreshComboBox rebuilds the items, so listeners can use
       * isAdjusting to ignore the events that removing and re-adding items fires. As a counter it
       * allows nested rebuilds.
       */
      int adjusting = 0;

      public KeyComboBox(boolean includeStackTrace, boolean includeBody, boolean includeIndex) {
         this.includeBody = includeBody;
         this.includeIndex = includeIndex;
         this.includeStackTrace = includeStackTrace;
         // The change listener does not refresh in place; it posts the refresh to the event
         // thread, since Swing components must only be changed there.
         LogApp.allHeaderKeys.addUnsynchronizedChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
               SwingUtilities.invokeLater(new Runnable(){
                  public void run() {
                     refreshComboBox();
                  }
               });
            }
         }, false);
         refreshComboBox();
      }

      private void refreshComboBox() {
         adjusting++;
         try {
            // The current choice is saved before the items are cleared and selected again after
            // the rebuild.
            String value = (String)getSelectedItem();
            removeAllItems();
            Object s[] = LogApp.allHeaderKeys.toArray();
            // Sorting keeps the order the same across rebuilds, even though the key set has no
            // fixed order.
            Arrays.sort(s); // keep the ordering constant

            for(int a=0; a<s.length; a++) {
               boolean include = true;

               // Keeps one entry per family of EDT traces: edt-stack-trace-0 is kept, while -1 and
               // -10 are dropped, because "-10" does not end with "-0".
               if(s[a].toString().startsWith("edt-stack-trace-")) {
                  include = s[a].toString().endsWith("-0");
               } else if("Stack-trace".equals(s[a].toString())) {
                  include = includeStackTrace;
               } else if("Index".equals(s[a].toString())) {
                  include = includeIndex;
               }

               if(include) {
                  addItem(s[a].toString());
               }
            }

            // Body is not a header key, so it is added after the sorted keys.
            if(includeBody)
               addItem("Body");

            if(value != null)
               setSelectedItem(value);
         } finally {
            adjusting--;
         }
      }

      public boolean isAdjusting() {
         return adjusting > 0;
      }
   }

   /**
    * A chart column for one date partition. id is the partition's position, and compareTo orders
    * by it. equals and hashCode are not overridden, so dataset keys match by identity, and each
    * partition must use the single instance held in DateRange.partitionNames.
    */
   static class DateClassification implements Comparable<DateClassification> {
      final String text;
      final boolean showText;
      final int id;

      DateClassification(int id, String text, boolean show) {
         this.id = id;
         this.text = text;
         this.showText = show;
      }

      /**
       * When showText is false the column has an empty label.
       */
      public String toString() {
         if(showText) {
            return text;
         } else {
            return "";
         }
      }

      @Override
      public int compareTo(DateClassification o) {
         if(id < o.id) {
            return -1;
         } else if(id > o.id) {
            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Holds the filter editor, the list of filtered logs with a column layout drawn by its own
    * renderer, and the tree and chart buttons. Its row cache depends on keysToRender and the list
    * contents, so changes to either must clear it.
    */
   class SidebarPanel extends JPanel {
      private static final long serialVersionUID = 1l;

      LogFilterListPanel filterListPanel = new LogFilterListPanel(filterList);

      JList<Long> logList;
      JScrollPane logScrollPane;
      /**
       * Header keys shown as columns after the index. resetList fills it with four defaults, minus
       * the key each filter uses.
       */
      List<String> keysToRender = new ArrayList<String>();
      JLabel logCountLabel = new JLabel();
      /**
       * Spins while a filtering pass reports progress below 1, and is hidden at other times.
       */
      JProgressBar progressBar = SpinningProgressBarUI.create();
      JLabel workingDirLabel = new JLabel("Working directory: "+LogReport.logDirectory.getAbsolutePath());
      JLabel headerLabel = new JLabel("Filter(s):");
      JButton createTreeButton = new JButton("Create Tree");
      JButton createChartButton = new JButton("Create Chart");
      JCheckBox fadeRepetitions = new JCheckBox("Fade Repetitions", true);

      /**
       * Shared by the two buttons, the checkbox and the tree popup items. The popup is built on
       * the first event, and its items register this same listener, so their clicks also arrive
       * here.
       */
      ActionListener buttonListener = new ActionListener(){
         JPopupMenu treePopup;
         JMenuItem errorsItem = new JMenuItem("Using Reported Errors");
         JMenuItem EDTItem = new JMenuItem("Using EDT Traces");
         public void actionPerformed(ActionEvent e) {
            if(treePopup == null) {
               treePopup = new JPopupMenu();
               treePopup.add(errorsItem);
               treePopup.add(EDTItem);
               errorsItem.addActionListener(this);
               EDTItem.addActionListener(this);
            }
            if(e.getSource() == createTreeButton) {
               // A negative y places the popup above the button.
               treePopup.show(createTreeButton, 0, 0-treePopup.getPreferredSize().height);
            } else if(e.getSource() == EDTItem) {
               createTree(true);
            } else if(e.getSource() == errorsItem) {
               createTree(false);
            } else if(e.getSource() == createChartButton) {
               createChart();
            } else if(e.getSource() == fadeRepetitions) {
               logScrollPane.repaint();
            }
         }
      };

      JMenuItem addCommentItem = new JMenuItem("Add Comment...");
      JMenuItem addValueItem = new JMenuItem("Add Value...");
      JMenuItem deleteLogItem = new JMenuItem("Delete Log(s)");

      /**
       * Each of the three mouse events is checked because platforms differ on which one is the
       * popup trigger.
       */
      MouseListener listMouseListener = new MouseAdapter(){
         public void mouseClicked(MouseEvent e) {
            if(e.isPopupTrigger()) {
               showPopup(e);
            }
         }
         public void mousePressed(MouseEvent e) {
            if(e.isPopupTrigger()) {
               showPopup(e);
            }
         }
         public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger()) {
               showPopup(e);
            }
         }

         private void showPopup(MouseEvent e) {
            // A right-click away from any row shows nothing. The selection is not changed, so the
            // menu acts on the rows already selected.
            int i = logList.getUI().locationToIndex(logList, e.getPoint());
            if(i != -1) {
               JPopupMenu popup = new JPopupMenu();
               popup.add(addCommentItem);
               popup.add(addValueItem);
               popup.add(deleteLogItem);
               popup.show(logList, e.getX(), e.getY());
            }
         }
      };

      /**
       * Column values for one row, keyed by header. It also holds an "index" entry that is the log
       * index, "missing" when no report exists, or "error" when loading failed.
       */
      class ListCellRendererData {
         Map<String, String> data = new HashMap<String, String>();
      }

      /**
       * Renderer rows keyed by list position. It is bounded at about 5000 entries in getData.
       */
      Map<Integer, ListCellRendererData> cachedRendererTable = new HashMap<Integer, ListCellRendererData>();

      public SidebarPanel() {
         super(new GridBagLayout());

         // The list reads filteredLogs through its event-thread mirror rather than directly,
         // because filteredLogs is written by worker threads.
         this.logList = new JList<>(LogAppFrame.this.filteredLogs.getListModelEDTMirror());
         this.logList.addMouseListener(listMouseListener);
         // The renderer caches rows by position, so the cache is emptied whenever the rows change.
         this.logList.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
               cachedRendererTable.clear();
            }

            public void intervalRemoved(ListDataEvent e) {
               cachedRendererTable.clear();
            }

            public void contentsChanged(ListDataEvent e) {
               cachedRendererTable.clear();
            }
         });

         this.logScrollPane = new JScrollPane(logList);

         // A final local copy so the renderer's code below can read the viewport width.
         final JScrollPane logScrollPane = this.logScrollPane;

         // Rows: the working directory label; the filter header with the count label taking the
         // spare width and the spinner; the filter editor across the full width; the log list,
         // which gets all the extra height; and the button row.
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.insets = new Insets(5, 5, 5, 5);
         c.anchor = GridBagConstraints.WEST;

         c.weightx = 0;
         c.gridwidth = 1;
         this.add(workingDirLabel, c);
         c.gridy++;
         this.add(headerLabel, c);

         c.weightx = 1;
         c.gridx++;
         c.anchor = GridBagConstraints.EAST;
         this.add(logCountLabel, c);

         c.gridx++;
         c.weightx = 0;
         this.add(progressBar, c);
         progressBar.setVisible(false);

         c.gridx = 0;
         c.gridy++;
         c.gridwidth = GridBagConstraints.REMAINDER;
         c.weightx = 1;
         c.weighty = 0;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 0, 0, 0);
         this.add(filterListPanel, c);

         c.gridy++;
         c.weighty = 1;
         c.fill = GridBagConstraints.BOTH;
         this.add(logScrollPane, c);

         c.gridy++;
         c.weighty = 0;
         c.fill = GridBagConstraints.BOTH;
         JPanel buttonRow = new JPanel(new FlowLayout());
         this.add(buttonRow, c);
         buttonRow.add(createTreeButton);
         buttonRow.add(createChartButton);
         buttonRow.add(fadeRepetitions);

         // Fixed cell sizes stop JList from asking the renderer for each row's size, which would
         // load reports for rows that are not visible.
         logList.setFixedCellHeight(14);
         logList.setFixedCellWidth(450);
         // A selection must be one contiguous range. The popup actions act on all of it, while the
         // content panel shows only the first selected log.
         logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
         logList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
               // getSelectedValue returns the lowest selected row, and null when nothing is
               // selected.
               Long logIndex = logList.getSelectedValue();
               if(logIndex == null) return;
               LogReport report = null;
               try {
                  report = LogReport.get(logIndex, false);
                  contentPanel.setReport(report);
               } catch (IOException e2) {
                  e2.printStackTrace();
               }
            }
         });

         createTreeButton.addActionListener(buttonListener);
         createChartButton.addActionListener(buttonListener);
         fadeRepetitions.addActionListener(buttonListener);

         // A change to any filter alters both the columns and the results, so both are rebuilt.
         ChangeListener resetListener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
               resetList();
               refreshFilteredLogs();
            }
         };

         // Listens both for filters being added or removed and for changes inside a filter.
         filterList.addListChangeListener(resetListener);
         filterList.addFilterChangeListener(resetListener);

         // The first column set is built before the renderer is installed and before any row is
         // drawn.
         resetList();

         // Background of every other column, starting with the first.
         final Color lightGray = new Color(0xf0f0f0);

         LabelCellRenderer renderer = new LabelCellRenderer(){
            Map<String, JLabel> otherLabels = new HashMap<String, JLabel>();

            // Renderer data is cached by row position, not by log index. It is valid only while
            // the list contents and column keys stay the same: resetList and any change of the
            // rows empty it.
            private ListCellRendererData getData(Long logIndex, int lineIndex) {
               // On a cache miss the report is loaded and only the values for keysToRender are
               // copied. Any exception leaves only the "error" marker.
               ListCellRendererData cachedData = cachedRendererTable.get(lineIndex);
               if(cachedData == null) {
                  cachedData = new ListCellRendererData();
                  try {
                     LogReport r = LogReport.get(logIndex, false);
                     if(r == null) {
                        cachedData.data.put("index", "missing");
                     } else {
                        cachedData.data.put("index", logIndex+"");

                        for(String key : keysToRender) {
                           String v = r.getValue(key);
                           if(v != null) {
                              cachedData.data.put(key, v);
                           }
                        }
                     }
                  } catch (Exception e) {
                     cachedData.data.put("index", "error");
                  }
                  // HashMap iteration order is not the order of insertion, so the entry dropped
                  // here is an arbitrary row, not the oldest. The cache stays at about 5001
                  // entries.
                  if(cachedRendererTable.size() > 5000) {
                     Iterator<Integer> keyIter = cachedRendererTable.keySet().iterator();
                     keyIter.next();
                     keyIter.remove();
                  }
                  cachedRendererTable.put(lineIndex, cachedData);
               }
               return cachedData;
            }

            // Counts rows upward from the row above until a row's value differs, max is reached or
            // row 0 is next. The differing row is counted too. Rows 5 to 8 with "A" and row 4 with
            // "B" give 4 for row 8. Row 0 is never read, so row 1 always gets 0.
            private int countRepetitions(JList list, ListCellRendererData data, String key, int listIndex, int max) {
               String value = data.data.get(key);
               if(value == null) value = "";
               String currentValue = value;

               int ix = listIndex;
               int repetitions = 0;

               ix--;
               while(ix > 0 && currentValue.equals(value) && repetitions < max) {
                  ListCellRendererData otherData = getData((Long)list.getModel().getElementAt(ix), ix);
                  currentValue = otherData.data.get(key);
                  if(currentValue == null) {
                     currentValue = "";
                  }
                  ix--;
                  repetitions++;
               }

               return repetitions;
            }

            // Draws the index with the base label, then lays out one extra label per column as
            // children of this same renderer, placed by absolute bounds.
            public Component getListCellRendererComponent(JList list, Object value, int lineIndex, boolean isSelected, boolean cellHasFocus) {
               Long logIndex = (Long)value;
               ListCellRendererData cachedData = getData(logIndex, lineIndex);

               // The leading space adds a little padding. The "index" entry can also be "missing"
               // or "error".
               Component returnValue = super.getListCellRendererComponent(list, " "+cachedData.data.get("index"), lineIndex, isSelected, cellHasFocus);

               Set<JLabel> labelsUsed = new HashSet<JLabel>();

               // Column labels start 60 pixels in, leaving that width for the index text.
               int x = 60;

               int ctr = 0;
               for(String key : keysToRender) {
                  // One label is kept per key and reused for every row.
                  JLabel label = otherLabels.get(key);
                  if(label == null) {
                     label = new JLabel();
                     label.setHorizontalAlignment(JLabel.LEFT);
                     label.setOpaque(true);
                     otherLabels.put(key, label);
                  }

                  // TODO: look at caching the repetition calculations...
                  if(isSelected) {
                     // Selected rows take the renderer's own selection colours, so the whole row
                     // looks selected.
                     label.setBackground(this.getBackground());
                     label.setForeground(this.getForeground());
                  } else {
                     label.setBackground(ctr%2==0?lightGray:Color.white);

                     if(fadeRepetitions.isSelected()) {
                        // At most 10 rows above are looked at, so the fade bottoms out after 10
                        // repeats.
                        int repetitions = countRepetitions(list, cachedData, key, lineIndex, 10);
                        // Alpha is 255 minus 20 per repetition: 4 repetitions give 175, and the
                        // maximum of 10 gives 55.
                        label.setForeground(new Color(20, 20, 20, 255-(repetitions*20)));
                     } else {
                        label.setForeground(Color.darkGray);
                     }
                  }
                  ctr++;

                  String text = cachedData.data.get(key);
                  if(text == null) {
                     text = "-";
                  }

                  label.setText(" "+text);

                  // 140 pixels by default and 60 for Application. Type takes the rest of the
                  // viewport. With a 450-pixel viewport and columns Application, Version,
                  // Platform, Type, x runs 60, 120, 260, 400, so Type gets 50.
                  int width = 140;
                  if("Application".equals(key)) {
                     width = 60;
                  } else if("Type".equals(key)) {
                     width = logScrollPane.getViewport().getWidth() - x;
                  }

                  // Each label is added only once, and its bounds are reset on every call.
                  if(label.getParent() != this) {
                     this.add(label);
                  }
                  Dimension size = label.getPreferredSize();
                  label.setBounds(x, 0, width, size.height);

                  x += width;

                  labelsUsed.add(label);
               }

               // Labels for keys that are no longer rendered, for instance after a filter took
               // that key, are detached so they do not draw.
               Iterator<JLabel> labels = otherLabels.values().iterator();
               while(labels.hasNext()) {
                  JLabel l = labels.next();
                  if(!labelsUsed.contains(l)) {
                     if(l.getParent() == this) {
                        this.remove(l);
                     }
                  }
               }

               return returnValue;
            }
         };
         this.logList.setCellRenderer(renderer);

         // Matches the fixed cell width set on the list.
         this.setPreferredSize(new Dimension(450, 300));

         ActionListener menuItemListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
               if(e.getSource() == addCommentItem) {
                  addComment();
               } else if(e.getSource() == deleteLogItem) {
                  deleteSelection();
               } else if(e.getSource() == addValueItem) {
                  addValue();
               }
            }
         };
         addValueItem.addActionListener(menuItemListener);
         addCommentItem.addActionListener(menuItemListener);
         deleteLogItem.addActionListener(menuItemListener);
      }

      protected void addComment() {
         LogReport[] reports = getSelectedLogs();
         LogAppFrame.addComment(LogAppFrame.this, reports);
      }

      protected void addValue() {
         LogReport[] reports = getSelectedLogs();
         LogAppFrame.addValue(LogAppFrame.this, reports);
      }

      /**
       * Deletes each selected log's file and takes its index out of the results, which empties the
       * row cache through the list data listener.
       */
      protected void deleteSelection() {
         LogReport[] reports = getSelectedLogs();
         for(LogReport r : reports) {
            r.file.delete();
            filteredLogs.remove(r.index);
         }
      }

      /**
       * Loads the report for each selected index. Any exception is printed and an empty array is
       * returned, so the actions then do nothing.
       */
      protected LogReport[] getSelectedLogs() {
         List<Long> selection = logList.getSelectedValuesList();
         try {
            LogReport reports[] = new LogReport[selection.size()];
            for(int a=0; a<selection.size(); a++) {
               reports[a] = LogReport.get(selection.get(a), false);
            }

            return reports;
         } catch (Exception e) {
            e.printStackTrace();
            return new LogReport[0];
         }
      }

      /**
       * Updates only the label; callers change LogReport's directory themselves.
       */
      public void setWorkingDirectory(String directoryPath) {
         this.workingDirLabel.setText("Working directory: "+directoryPath);
      }

      /**
       * Builds an OccurrenceTree from one stack trace per filtered log, either the first EDT trace
       * or the reported error trace. Lines are passed to the event thread in batches and the tree
       * is installed when the loop ends.
       */
      protected void createTree(boolean useEDT) {
         final TaskDescription taskDescription = new TaskDescription();
         final OccurrenceTree tree = new OccurrenceTree();

         JComponent content = QDialog.createContentPanel("Creating tree...", "Please wait while the stack traces are added to the tree.", new FeedbackPanel(taskDescription), false);
         final QDialog dialog = new QDialog(LogAppFrame.this, "Creating Tree", QDialog.getIcon(QDialog.PLAIN_MESSAGE), content, DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL), true);

         Thread work = new Thread("Create tree") {
            // A queue of split traces waiting to be added to the tree on the event thread.
            List<String[]> pendingLines = new LinkedList<String[]>(); // shared with the event dispatch thread, so access is synchronized

            public void run() {
               // Drains the whole queue at once under the lock, then adds the traces outside it so
               // the worker is not held up.
               Runnable processPendingLines = new Runnable(){
                  public void run() {
                     String[][] linesArray;
                     synchronized(pendingLines) {
                        linesArray = pendingLines.toArray(new String[pendingLines.size()][]);
                        pendingLines.clear();
                     }

                     for(int a=0; a<linesArray.length; a++) {
                        tree.add(linesArray[a]);
                     }
                  }
               };

               // A snapshot, so later refreshes of filteredLogs do not affect this tree.
               Long array[] = filteredLogs.toArray(new Long[filteredLogs.size()]);
               for(int a=0; a<array.length; a++) {
                  taskDescription.checkCancellation();
                  taskDescription.setProgress(a, array.length);
                  if(array[a] != null) {
                     LogReport log = null;
                     try {
                        log = LogReport.get(array[a], false);
                     } catch (IOException e) {
                        throw new RuntimeException(e);
                     }
                     // useEDT picks the first EDT trace; otherwise the "Stack-trace" value is
                     // used.
                     String stackTrace = log.getValue(useEDT ? "edt-stack-trace-0" : "Stack-trace");
                     if(stackTrace != null) {
                        // Lines are trimmed so that frames with different indentation count as the
                        // same.
                        String lines[] = stackTrace.split("\n");
                        for(int b=0; b<lines.length; b++) {
                           lines[b] = lines[b].trim();
                        }
                        synchronized(pendingLines) {
                           // A flush is posted only when the queue goes from empty to non-empty,
                           // so at most one flush waits at a time and it takes everything added
                           // since.
                           if(pendingLines.size() == 0) {
                              SwingUtilities.invokeLater(processPendingLines);
                           }
                           pendingLines.add(lines);
                        }
                     }
                  }
               }
               taskDescription.finish();
               // invokeLater runs runnables in order, so every flush queued earlier has added its
               // lines before the tree is installed.
               SwingUtilities.invokeLater(new Runnable(){
                  public void run() {
                     contentPanel.install(tree);

                     dialog.setVisible(false);
                  }
               });
            }
         };
         work.start();
         dialog.pack();
         dialog.setLocationRelativeTo(null);
         dialog.setVisible(true);

         // The dialog closed before finish, so the work is cancelled.
         if(!taskDescription.isFinished()) {
            taskDescription.cancel();
         }
      }

      /**
       * Chart settings kept between charts. The chart type decides which fields can be edited, and
       * refresh enforces this each time the type or the primary field changes.
       */
      class ChartOptions {
         /**
          * The flags exclude Stack-trace, Body and Index from the choices.
          */
         JComboBox<String> primaryComboBox = new KeyComboBox(false, false, false);
         JComboBox<String> secondaryComboBox = new KeyComboBox(false, false, false);
         JCheckBox secondaryCheckbox = new JCheckBox("Secondary Chart Field:");
         JComponent content = new JPanel(new GridBagLayout());
         JComboBox<String> typeOptions = new JComboBox<String>();

         ChartOptions() {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(4, 4, 4, 4);
            content.add(new JLabel("Chart Type:"), c);
            c.gridy++;
            content.add(new JLabel("Primary Chart Field:"), c);
            c.gridy++;
            content.add(secondaryCheckbox, c);

            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            content.add(typeOptions, c);
            c.gridy++;
            content.add(primaryComboBox, c);
            c.gridy++;
            content.add(secondaryComboBox, c);

            typeOptions.addItem("Bar");
            typeOptions.addItem("Line");
            typeOptions.addItem("Pie");

            ActionListener refreshListener = new ActionListener(){
               public void actionPerformed(ActionEvent e) {
                  refresh();
               }
            };
            typeOptions.addActionListener(refreshListener);

            primaryComboBox.addActionListener(refreshListener);
            // Picking a secondary field ticks its checkbox, since choosing one implies using it.
            secondaryComboBox.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent e) {
                  secondaryCheckbox.setSelected(true);
               }
            });

            refresh();
         }

         /**
          * Pie uses only the primary field. Line always charts by Date, so the primary field is
          * set to Date and locked. Bar allows both. Afterwards the window holding the panel, if
          * any, is packed again.
          */
         private void refresh() {
            if("Pie".equals(typeOptions.getSelectedItem())) {
               primaryComboBox.setEnabled(true);
               secondaryComboBox.setEnabled(false);
               secondaryCheckbox.setEnabled(false);
            } else if("Line".equals(typeOptions.getSelectedItem())) {
               if(!"Date".equals(primaryComboBox.getSelectedItem())) {
                  primaryComboBox.setSelectedItem("Date");
               }
               primaryComboBox.setEnabled(false);
               secondaryComboBox.setEnabled(true);
               secondaryCheckbox.setEnabled(true);
            } else { // default
               primaryComboBox.setEnabled(true);
               secondaryComboBox.setEnabled(true);
               secondaryCheckbox.setEnabled(true);
            }
            Window w = SwingUtilities.getWindowAncestor(content);
            if(w != null) {
               w.pack();
            }
         }
      }

      /**
       * Created once per sidebar, so the last choices are still set the next time the dialog
       * opens.
       */
      ChartOptions chartOptions = new ChartOptions();

      /**
       * Asks for chart options, then builds the chart on a worker behind a progress dialog and
       * installs it in the content panel. Dismissing the options throws UserCancelledException.
       */
      protected void createChart() {
         final TaskDescription taskDescription = new TaskDescription();

         int i = QDialog.showDialog(LogAppFrame.this, "Configure Chart", QDialog.PLAIN_MESSAGE, "Chart Options", "What data would you like this chart to represent?",
            chartOptions.content, null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

         if(i != DialogFooter.OK_OPTION) {
            throw new UserCancelledException();
         }

         final String primaryKey = chartOptions.primaryComboBox.getSelectedItem().toString();
         // The secondary key is used only when its checkbox is ticked; otherwise it is null and
         // the chart has one series.
         final String secondaryKey = chartOptions.secondaryCheckbox.isSelected() ? chartOptions.secondaryComboBox.getSelectedItem().toString() : null;

         JComponent content = QDialog.createContentPanel("Creating chart...", "Please wait while fields are added to the chart.", new FeedbackPanel(taskDescription), false);
         final QDialog dialog = new QDialog(LogAppFrame.this, "Creating Chart", QDialog.getIcon(QDialog.PLAIN_MESSAGE), content, DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL), true);
         final String chartType = chartOptions.typeOptions.getSelectedItem().toString();

         Thread work = new Thread("Create chart") {
            public void run() {
               // A snapshot, so the chart uses the results as they were when it started.
               Long array[] = filteredLogs.toArray(new Long[filteredLogs.size()]);

               final JFreeChart chart;

               if("Line".equals(chartType)) {
                  chart = createDateLineChart(array);
               } else if("Pie".equals(chartType)) {
                  chart = createPieChart(array);
               } else {
                  chart = createDefaultBarChart(array);
               }

               taskDescription.finish();

               SwingUtilities.invokeLater(new Runnable(){
                  public void run() {
                     ChartPanel chartPanel = new ChartPanel(chart, false);
                     contentPanel.install(chartPanel);

                     dialog.setVisible(false);
                  }
               });
            }

            // Counts logs per date partition, with one series per secondary value. Partitions are
            // hours, days or months depending on the span between the first and last log.
            private JFreeChart createDateLineChart(Long[] array) {
               DefaultCategoryDataset dataset = new DefaultCategoryDataset();
               JFreeChart lineChart = ChartFactory.createLineChart("", "Date", "Occurrences", dataset, PlotOrientation.VERTICAL,
                  true, false, false);
               // With no secondary key every log falls in the single "(missing)" series, so the
               // legend is hidden.
               lineChart.getLegend().setVisible(secondaryKey != null);

               // 1) determine which timeframe is appropriate:

               Arrays.sort(array);

               // array is sorted by index, and min and max are read from its first and last
               // entries. A log in between that is dated before the first one falls before every
               // boundary, and classify then throws.
               try {
                  Date min = LogReport.parseDate(LogReport.get(array[0], false).getValue("Date"));
                  Date max = LogReport.parseDate(LogReport.get(array[array.length - 1], false).getValue("Date"));

                  // Turns a time span into sorted boundary times with a label for each; a time
                  // belongs to the latest boundary at or before it.
                  class DateRange {
                     long minLong, maxLong;
                     long partitionLongs[];
                     DateClassification partitionNames[];

                     DateRange(Date min, Date max) {
                        minLong = min.getTime();
                        maxLong = max.getTime();

                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(min);

                        long diff = maxLong - minLong;
                        // A single log, or logs that all share one time, cannot be split into
                        // partitions, and the chart fails here.
                        if(diff == 0) { // no time elapsed at all
                           throw new RuntimeException("no time elapsed between logs");
                        }

                        // Whole days, rounded down: 36 hours gives 1.
                        long days = diff / 1000 / 60 / 60 / 24;

                        List<Long> list = new ArrayList<Long>();

                        DateFormat format;
                        // Under one day there are 24 hourly boundaries on min's calendar day.
                        if(days < 1) { // less than one day
                           format = DateFormat.getTimeInstance(DateFormat.SHORT);
                           // use hour precision:
                           for(int a=0; a<24; a++) {
                              // set the calendar to a particular time
                              calendar.set(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH), a, 0, 0);
                              list.add(calendar.getTime().getTime());
                           }
                        } else {
                           // Under 61 days, there is one boundary per calendar day, each at one
                           // minute past midnight. A range from Jan 3 10:00 to Jan 10 09:00 is 6
                           // days, giving boundaries on Jan 3 to Jan 10.
                           if(days < 61) { // two months
                              format = DateFormat.getDateInstance(DateFormat.SHORT);
                              // use day precision:
                              partitionLongs = new long[(int)days + 2]; // one entry for every day
                              long day = 1000l * 60 * 60 * 24;
                              for(int a=0; a<partitionLongs.length; a++) {
                                 calendar.setTimeInMillis(minLong+a*day);
                                 // set the calendar to midnight:
                                 calendar.set(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                                 if(calendar.getTime().getTime() + 60000 > maxLong) break;
                                 list.add(calendar.getTime().getTime() + 60000);
                              }
                           } else {
                              // assume months are the appropriate division:
                              format = DateFormat.getDateInstance(DateFormat.SHORT);

                              // use month precision:
                              partitionLongs = new long[(int)days];

                              // GregorianCalendar is lenient, so setting day 0 gives the last day
                              // of the previous month. Boundaries therefore fall on month ends.
                              // For 15 March to 20 June they are the last days of February, March,
                              // April, May and June, and the loop stops once a boundary passes
                              // max.
                              int year = calendar.get(GregorianCalendar.YEAR);
                              int month = calendar.get(GregorianCalendar.MONTH);
                              while(calendar.getTime().getTime() < maxLong) {
                                 // set the calendar to the appropriate month:
                                 calendar.set(year, month, 0, 0, 0, 0);
                                 list.add(calendar.getTime().getTime());
                                 month++;
                                 if(month > 11) {
                                    year++;
                                    month = 0;
                                 }
                              }
                           }
                        }

                        // The boundaries collected in list become the final array that classify
                        // searches.
                        partitionLongs = new long[list.size()];
                        for(int a=0; a<partitionLongs.length; a++) {
                           partitionLongs[a] = list.get(a);
                        }

                        // Each label is formatted with the format chosen for the span, and its id
                        // is its position, which compareTo uses.
                        partitionNames = new DateClassification[partitionLongs.length];
                        for(int a=0; a<partitionLongs.length; a++) {
                           partitionNames[a] = new DateClassification(a, format.format(new Date(partitionLongs[a])), true);
                        }
                     }

                     /**
                      * Searches from the latest boundary down and returns the first one at or
                      * before date. A date before every boundary prints all boundaries to stderr
                      * and throws.
                      */
                     protected DateClassification classify(long date) {
                        for(int a=partitionLongs.length-1; a>=0; a--) {
                           if(date >= partitionLongs[a]) {
                              return partitionNames[a];
                           }
                        }

                        for(int a=0; a<partitionLongs.length; a++) {
                           System.err.println("partitionLongs["+a+"]="+new Date(partitionLongs[a]));
                        }
                        System.err.println(new Date(date));
                        throw new IllegalArgumentException("this date appeared to fall outside the allowed range");
                     }
                  }

                  DateRange dateRange = new DateRange(min, max);

                  // Distinct series names seen so far, capped at 50.
                  Set<String> rowSet = new HashSet<String>();

                  for(int a=0; a<array.length; a++) {
                     taskDescription.checkCancellation();
                     taskDescription.setProgress(a, array.length);

                     if(array[a] != null) {
                        LogReport log = LogReport.get(array[a], false);

                        long dateLong;
                        {
                           String dateValue = log.getValue("Date");
                           Date date = LogReport.parseDate(dateValue);
                           dateLong = date.getTime();
                        }
                        DateClassification dateClassification = dateRange.classify(dateLong);
                        // Logs without the secondary value are counted under "(missing)".
                        String textValue2 = secondaryKey == null ? null : log.getValue(secondaryKey);
                        if(textValue2 == null) textValue2 = "(missing)";

                        // The first 50 distinct values get their own series, and every value after
                        // that is counted as "Other". For example, the 51st new value goes to
                        // "Other", while values already seen keep their own series.
                        if(rowSet.contains(textValue2) || rowSet.size() < 50) {
                           rowSet.add(textValue2);
                        } else {
                           textValue2 = "Other";
                        }

                        // DefaultCategoryDataset throws UnknownKeyException for a row or column it
                        // has not seen yet, which here means the count starts at 1.
                        Number k = null;
                        try {
                           k = dataset.getValue(textValue2, dateClassification);
                        } catch (UnknownKeyException e) {
                           // fall through...
                        }
                        if(k == null) {
                           k = new Integer(1);
                        } else {
                           k = new Integer(k.intValue() + 1);
                        }
                        dataset.setValue(k, textValue2, dateClassification);
                     }
                  }

                  // fill in all the blanks...
                  for(DateClassification dateClassification : dateRange.partitionNames) {
                     // Sets 0 for every partition and series pair with no logs, so each line runs
                     // through empty periods. "Other" is not in rowSet, so its gaps stay unfilled.
                     for(String textValue2 : rowSet) {
                        Number k = null;
                        try {
                           k = dataset.getValue(textValue2, dateClassification);
                        } catch (UnknownKeyException e) {
                           // fall through...
                        }
                        if(k == null) {
                           k = new Integer(0);
                           dataset.setValue(k, textValue2, dateClassification);
                        }
                     }
                  }

                  CategoryPlot plot = (CategoryPlot)lineChart.getPlot();
                  CategoryAxis xAxis = plot.getDomainAxis();
                  // Date labels are turned 45 degrees so that many columns fit.
                  xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
               } catch (RuntimeException e) {
                  throw e;
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }

               return lineChart;
            }

            // Bars are grouped by primary value, with one row key per secondary value, or the
            // single "(missing)" row when there is no secondary key. The plot is horizontal.
            private JFreeChart createDefaultBarChart(Long[] array) {
               DefaultCategoryDataset dataset = new DefaultCategoryDataset();

               JFreeChart barChart = ChartFactory.createBarChart("", "Value", "Occurrences", dataset, PlotOrientation.HORIZONTAL,
                  true, false, false);

               barChart.setTitle(primaryKey+" Distribution");
               // The legend shows only when there is more than one possible series.
               barChart.getLegend().setVisible(secondaryKey != null);

               Set<String> rowSet = new HashSet<String>();
               Set<String> columnSet = new HashSet<String>();

               for(int a=0; a<array.length; a++) {
                  taskDescription.checkCancellation();
                  taskDescription.setProgress(a, array.length);

                  if(array[a] != null) {
                     LogReport log = null;
                     try {
                        log = LogReport.get(array[a], false);
                     } catch (IOException e) {
                        throw new RuntimeException(e);
                     }

                     String textValue1 = log.getValue(primaryKey);
                     if(textValue1 == null) textValue1 = "(missing)";
                     // The first 50 distinct primary values get their own bar, and later new ones
                     // are counted as "Other". The secondary values have their own cap of 50
                     // below.
                     if(columnSet.contains(textValue1) || columnSet.size() < 50) {
                        columnSet.add(textValue1);
                     } else {
                        textValue1 = "Other";
                     }

                     String textValue2 = secondaryKey == null ? null : log.getValue(secondaryKey);
                     if(textValue2 == null) textValue2 = "(missing)";

                     if(rowSet.contains(textValue2) || rowSet.size() < 50) {
                        rowSet.add(textValue2);
                     } else {
                        textValue2 = "Other";
                     }

                     // A missing row or column key throws UnknownKeyException, which is treated as
                     // a count of zero.
                     Number k = null;
                     try {
                        k = dataset.getValue(textValue2, textValue1); // row key, column key
                     } catch (UnknownKeyException e) {
                        // fall through...
                     }
                     if(k == null) {
                        k = new Integer(1);
                     } else {
                        k = new Integer(k.intValue() + 1);
                     }
                     dataset.setValue(k, textValue2, textValue1); // value, row key, column key
                  }
               }

               return barChart;
            }

            // One slice per primary value, capped at 50 distinct values plus "Other". The final
            // counts are also printed to stdout, one line per slice.
            private JFreeChart createPieChart(Long[] array) {
               DefaultPieDataset dataset = new DefaultPieDataset();

               JFreeChart pieChart = ChartFactory.createPieChart(primaryKey+" Distribution", dataset, false, true, false);

               Set<String> columnSet = new HashSet<String>();

               for(int a=0; a<array.length; a++) {
                  taskDescription.checkCancellation();
                  taskDescription.setProgress(a, array.length);

                  if(array[a] != null) {
                     LogReport log = null;
                     try {
                        log = LogReport.get(array[a], false);
                     } catch (IOException e) {
                        throw new RuntimeException(e);
                     }

                     // A null report is counted under "(missing)" instead of failing.
                     String textValue1 = log == null ? null : log.getValue(primaryKey);
                     if(textValue1 == null) textValue1 = "(missing)";
                     if(columnSet.contains(textValue1) || columnSet.size() < 50) {
                        columnSet.add(textValue1);
                     } else {
                        textValue1 = "Other";
                     }

                     Number k = null;
                     try {
                        k = dataset.getValue(textValue1);
                     } catch (UnknownKeyException e) {
                        // fall through...
                     }
                     if(k == null) {
                        k = new Integer(1);
                     } else {
                        k = new Integer(k.intValue() + 1);
                     }
                     dataset.setValue(textValue1, k);
                  }
               }

               // Prints the title, then each slice key and its count separated by a tab.
               System.out.println("Pie chart \""+pieChart.getTitle().getText()+"\":");
               List<?> keys = dataset.getKeys();
               for(int a=0; a<keys.size(); a++) {
                  String key = keys.get(a).toString();
                  Number n = dataset.getValue(key);
                  System.out.println(key+"\t"+n);
               }

               return pieChart;
            }
         };
         work.start();
         dialog.pack();
         dialog.setLocationRelativeTo(null);
         dialog.setVisible(true);

         if(!taskDescription.isFinished()) {
            taskDescription.cancel();
         }
      }

      /**
       * Added to every filter on each resetList, so that changing a filter's properties rebuilds
       * the columns.
       */
      PropertyChangeListener refreshKeyListPropertyListener = new PropertyChangeListener(){
         public void propertyChange(PropertyChangeEvent evt) {
            resetList();
         }
      };

      /**
       * Sets the columns to Application, Version, Platform and Type, then removes each key a
       * filter uses. A filter on Platform, for example, hides that column. The row cache is then
       * cleared, because cached rows hold values for the old columns.
       */
      private void resetList() {
         this.keysToRender.clear();
         this.keysToRender.add("Application");
         this.keysToRender.add("Version");
         this.keysToRender.add("Platform");
         this.keysToRender.add("Type");

         LogFilter filters[] = filterList.getFilters();
         for(LogFilter f : filters) {
            f.addPropertyChangeListener(refreshKeyListPropertyListener);
            this.keysToRender.remove(f.getType());
         }
         this.cachedRendererTable.clear(); // empty the cache...
      }

      /**
       * One editor panel per filter, created on first request.
       */
      Map<LogFilter, LogFilterPanel> filterToUIMap = new Hashtable<LogFilter, LogFilterPanel>();

      /**
       * Returns the filter's panel, creating it if needed. Only on first creation is a listener
       * added that rebuilds the columns and re-filters when the filter changes.
       */
      private LogFilterPanel getFilterPanel(LogFilter f) {
         LogFilterPanel panel = filterToUIMap.get(f);
         if(panel == null) {
            panel = new LogFilterPanel(f);
            filterToUIMap.put(f, panel);
            f.addPropertyChangeListener(new PropertyChangeListener(){
               public void propertyChange(PropertyChangeEvent evt) {
                  sidebarPanel.resetList();
                  refreshFilteredLogs();
               }
            });
         }
         return panel;
      }
   }

   /**
    * Asks for a name and a value and stores that value in each of the given reports.
    */
   public static boolean addValue(Window window, LogReport... r) {
      // The value applies to every report passed in. With none passed, OK still returns true.
      JTextField nameField = new JTextField(15);
      JTextField valueField = new JTextField(30);
      JPanel content = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.insets = new Insets(3, 3, 3, 3);
      c.anchor = GridBagConstraints.EAST;
      content.add(new JLabel("Name:"), c);

      c.gridy++;
      content.add(new JLabel("Value:"), c);

      c.gridx++;
      c.weightx = 1;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      content.add(nameField, c);
      c.gridy++;
      content.add(valueField, c);

      c.gridy++;
      c.gridx = 0;
      c.gridwidth = 2;
      // When this is unticked, an existing value is kept and the new text is appended to it.
      JCheckBox replaceCheckBox = new JCheckBox("Replace Existing Value");
      content.add(replaceCheckBox, c);
      replaceCheckBox.setToolTipText("If unchecked: then this text is appended to the existing value.");

      // window is cast to Frame, so a Window that is not a Frame causes a ClassCastException here.
      int i = QDialog.showDialog((Frame)window,
         "Add Value",
         QDialog.PLAIN_MESSAGE,
         content,
         null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
      if(i == DialogFooter.OK_OPTION) {
         try {
            for(LogReport report : r) {
               // An empty name field is still used as the key.
               String existingValue = report.getValue(nameField.getText());
               // Existing "crash" plus "seen twice" with the box unticked gives "crash; seen
               // twice". With the box ticked, or with no existing value, the text replaces the
               // value.
               if(existingValue != null && !replaceCheckBox.isSelected()) {
                  report.setValue(nameField.getText(), existingValue+"; "+valueField.getText());
               } else {
                  report.setValue(nameField.getText(), valueField.getText());
               }
            }

            return true;
         } catch (Exception e) {
            // Reports handled before the failure keep their new values, and false is returned.
            e.printStackTrace();
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Asks for an author and a comment and adds that comment to each of the given reports.
    */
   public static boolean addComment(Window window, LogReport... r) {
      // Adds one LogComment with the entered content and author to each report. It returns true
      // only when OK was pressed and every report took the comment.
      JTextField authorField = new JTextField(15);
      JTextArea contentField = new JTextArea(2, 30);
      JPanel content = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.insets = new Insets(3, 3, 3, 3);
      c.anchor = GridBagConstraints.EAST;
      content.add(new JLabel("Author:"), c);

      c.gridy++;
      content.add(new JLabel("Content:"), c);

      c.gridx++;
      c.weightx = 1;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      content.add(authorField, c);
      c.gridy++;
      content.add(new JScrollPane(contentField), c);
      // The text area takes the text field's font so that both inputs look alike.
      contentField.setFont(authorField.getFont());

      // As in addValue, window must be a Frame.
      int i = QDialog.showDialog((Frame)window,
         "Add Comment",
         QDialog.PLAIN_MESSAGE,
         content,
         null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
      if(i == DialogFooter.OK_OPTION) {
         try {
            // A new comment object is made for each report, so no two reports share one.
            for(LogReport e : r) {
               e.addComments(new LogComment(contentField.getText(), authorField.getText()));
            }

            return true;
         } catch (Throwable t) {
            t.printStackTrace();
            return false;
         }
      } else {
         return false;
      }
   }
}
