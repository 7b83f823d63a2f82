/*
 * Exports log reports into a zip archive, one entry per report, either whole or with identifying
 * header values stripped. showDialog asks for the scope and content, then a save location, and
 * starts a worker thread that calls run while a modal progress dialog waits on the Swing thread.
 * run writes the entries, reports progress and checks for cancellation through a shared
 * TaskDescription, and records any failure in a field. The worker then hides the dialog on the
 * Swing thread and shows that failure.
 */
package com.t4l.debug.logs;

import com.t4l.UserCancelledException;
import com.t4l.debug.logs.ui.LogAppFrame;
import com.t4l.error.ErrorDialog;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;

import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Export
{
   /**
    * The item order in both combo boxes matters: showDialog reads selection index 1 as "only
    * listed" and as "only metadata".
    */
   static class Options extends JPanel
   {
      private static final long serialVersionUID = 1L;
      JComboBox<String> comboBox = new JComboBox<String>();
      JComboBox<String> includeComboBox = new JComboBox<String>();

      Options()
      {
         comboBox.addItem("all");
         comboBox.addItem("only listed");
         
         includeComboBox.addItem("everything.");
         includeComboBox.addItem("only metadata.");
         
         setLayout(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.insets = new Insets(5, 5, 5, 5);
         add(createRow(new JLabel("Export "), comboBox, new JLabel(" logs.")), c);
         c.gridy++;
         add(createRow(new JLabel("Include "), includeComboBox), c);
      }

      private JPanel createRow(JComponent... jc)
      {
         JPanel row = new JPanel(new FlowLayout());
         for (int a = 0; a < jc.length; a++)
            row.add(jc[a]);
         row.setOpaque(false);
         return row;
      }
   }

   /**
    * Numbers the worker thread names and is incremented each time an export starts.
    */
   static int idCtr = 0;
   boolean onlyMetadata;
   /**
    * Null means every log reached through LogReport's index iterator is exported.
    */
   Collection<Long> logIndices;
   File destFile;
   /** What made the export fail, or null if it finished or was cancelled. */
   Exception failure;

   public static boolean showDialog(LogAppFrame app)
   {
      Options options = new Options();
      int value = QDialog.showDialog(app, "Export", QDialog.PLAIN_MESSAGE, options, null,
            DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null,
            DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
      // Pressing Escape also gives CANCEL_OPTION, because the dialog is created with
      // TRIGGERS_CANCEL.
      if (value == DialogFooter.CANCEL_OPTION)
         return false;
      FileDialog fd = new FileDialog(app, "Export");
      fd.setMode(FileDialog.SAVE);
      fd.setFile("Tech4Learning Logs.zip");
      fd.pack();
      fd.setLocationRelativeTo(null);
      fd.setVisible(true);
      // A null file name means the save dialog was dismissed; that is thrown as
      // UserCancelledException instead of returning false.
      if (fd.getFile() == null)
         throw new UserCancelledException();
      File dest = new File(fd.getDirectory() + fd.getFile());
      final TaskDescription taskDescription = new TaskDescription();
      DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION,
            DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
      final QDialog progressDialog = new QDialog(app, "Exporting",
            QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer,
            true);
      progressDialog.pack();
      progressDialog.setLocationRelativeTo(null);
      final Export export;
      Collection<Long> logsToExport = null;
      if (options.comboBox.getSelectedIndex() == 1)
         logsToExport = app.filteredLogs;
      export = new Export(dest, options.includeComboBox.getSelectedIndex() == 1, logsToExport);
      Thread workerThread = new Thread("Export-" + idCtr++)
      {
         @Override
         public void run()
         {
            try
            {
               export.run(taskDescription);
            }
            finally
            {
               // Hiding the dialog is done on the Swing thread. Since it sits in finally, it
               // happens even when run throws.
               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     progressDialog.setVisible(false);
                     // told only now, as the progress dialog would hide a dialog over it
                     if (export.failure != null)
                        ErrorDialog.show(export.failure, "The logs could not be exported.", false);
                  }
               });
            }
         }
      };
      workerThread.start();
      // The dialog is modal, so this call returns only after the worker's finally block hides it.
      progressDialog.setVisible(true);
      return true;
   }

   public Export(File dest, boolean onlyMetadata, Collection<Long> logIndices)
   {
      this.onlyMetadata = onlyMetadata;
      this.logIndices = logIndices;
      this.destFile = dest;
   }

   public void run(TaskDescription td)
   {
      FileOutputStream fileOut = null;
      ZipOutputStream zipOut = null;
      try
      {
         fileOut = new FileOutputStream(destFile);
         zipOut = new ZipOutputStream(fileOut);
         if (logIndices != null) // use collected iterator
         {
            int ctr = 0;
            for (Long index : logIndices)
            {
               td.checkCancellation();
               td.setNote("Exporting " + index + "...");
               LogReport r = LogReport.get(index.longValue(), false);
               if (r != null && r.file != null)
               {
                  zipOut.putNextEntry(new ZipEntry(r.file.getName()));
                  write(r, zipOut);
                  zipOut.closeEntry();
               }
               // ctr is read before it is incremented, so the bar lags one log behind: with 4 logs
               // the values are 0, 250, 500 and 750, and finish() completes it.
               int t = (int) ((ctr++ / (double) logIndices.size()) * 1000);
               td.setProgress(t, 1000);
            }
         }
         else // use default iterator
         {
            Iterator<Long> logs = LogReport.getLogIndexIterator();
            long processed = 0;
            while (logs.hasNext())
            {
               long index = logs.next().longValue();
               td.checkCancellation();
               td.setNote("Exporting " + index + "...");
               LogReport r = LogReport.get(index, false);
               if (r != null && r.file != null)
               {
                  zipOut.putNextEntry(new ZipEntry(r.file.getName()));
                  write(r, zipOut);
                  zipOut.closeEntry();
               }
               processed++;
               // Multiplying by 1000 before dividing keeps integer precision: 3 of 8 processed
               // gives 3000/8 = 375.
               int t = (int) ((processed * 1000l) / LogReport.getLogReportCount());
               td.setProgress(t, 1000);
            }
         }
         td.finish();
      }
      catch (Exception e)
      {
         // Failures and cancellations end up here. The task is cancelled below because it never
         // reached finish().
         e.printStackTrace();
         // A cancellation leaves failure null, so no error dialog appears and the partly written
         // archive is kept.
         if (!(e instanceof UserCancelledException))
            failure = e;
      }
      finally
      {
         // The zip stream is closed before the file stream, because closing it writes the
         // archive's central directory into fileOut.
         if (zipOut != null)
         {
            try
            {
               zipOut.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         if (fileOut != null)
         {
            try
            {
               fileOut.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      if (!td.isFinished())
         td.cancel();
      // a failed export leaves no partly written archive
      if (failure != null && fileOut != null)
         destFile.delete();
   }

   private void write(LogReport r, ZipOutputStream zipOut) throws IOException
   {
      if (!onlyMetadata)
      {
         MiscIO.write(r.file, zipOut);
      }
      else
      {
         // A metadata-only entry is rebuilt in a temporary file, which the finally block deletes
         // whether or not saving succeeds.
         File temp = FileManager.createTempFile();
         try
         {
            Map<String, String> values = r.getValues();
            // The keys removed here match LogApp.UNEDITABLE_KEYS except Index and Type, which stay
            // in the exported metadata.
            values.remove("Application");
            values.remove("Date");
            values.remove("Domain");
            values.remove("IP");
            values.remove("JRE");
            values.remove("Message");
            values.remove("Platform");
            values.remove("Version");
            LogReport.saveValues(r.file, temp, values, LogReport.HEADER_ENTRY_NAME,
                  LogReport.LOG_ENTRY_NAME);
            MiscIO.write(temp, zipOut);
         }
         finally
         {
            temp.delete();
         }
      }
   }
}
