/*
 * Adds an object-menu item that exports the selected visual members to a file: one selected member
 * is exported directly, while several are cloned in document order and wrapped in one new group.
 * The static export method asks for a destination with a save dialog when none is given. It then
 * writes a clone of the member on a background thread named by EXPORT_THREAD_NAME, reporting
 * progress through a task description when the host is an ApplicationFrame. fixFile turns any
 * member into a group and, for button exports, clips text boxes and scroll panes to the combined
 * outline of the other children. main walks a chosen directory through fixFiles, re-exporting each
 * matching file over itself, then joins the export threads by name before exiting.
 */
package com.t4l.editor;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class ExportVisualMemberEditor extends Editor
{
  public ExportVisualMemberEditor(ApplicationFrame appFrame, String nameKey)
  {
    super(appFrame);
    // exportItem is built here, but updateComponents decides when it is enabled: only while the
    // selection holds at least one visual member.
    exportItem = new LocalizedMenuItem(nameKey);
    exportItem.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) {
        DocumentNode[] selection = selectionModel.getSelection();
        // The single-or-multiple decision below is made on this filtered array, not on the raw
        // selection.
        selection = DocumentNodeUtils.filterRootObjects(selection);

        /*
         * If the selection is a single visual member, go for it...
         */
        if (selection.length == 1 && selection[0] instanceof VisualMember) {
          /*
           * Export the single member directly
           */
          export((VisualMember)selection[0]);

        /*
         * However if the selection is multiple we need to group all of the visual members
         */
        } else if (selection.length == 1) {
          // A lone selected node that is not a visual member has no export path; the localized
          // message names its class.
          throw new RuntimeException(Strings.Get("ExportVisualMemberEditor.ExportTypeError", selection[0].getClass().getName()));
        } else {

          /*
           * Sort our selection
           */
          selection = DocumentNodeUtils.sort(selection);

          /*
           * Clone all objects
           */
          int count = 0;
          // Non-visual nodes are set to null rather than removed, so the array keeps its sorted
          // order; count records how many clones the second loop will collect. For example, a
          // sorted [shape, text box, non-visual node] becomes [clone, clone, null] with count 2.
          for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
              count++;
              // The group below is built from these clones, not from the selected nodes
              // themselves.
              selection[i] = (DocumentNode)((VisualMember)selection[i]).cloneNode();
            } else {
              selection[i] = null;
            }
          }

          /*
           * Add cloned objects
           */
          VisualMember[] members = new VisualMember[count];
          // count is reset and reused as the write index into members.
          count = 0;
          for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
              members[count++] = (VisualMember)selection[i];
            }
          }

          /*
           * Create multi-group
           */
          AbstractVisualGroup group =
            (AbstractVisualGroup)VisualGroup.factory.group(members);

          /*
           * Export it
           */
          export(group);
        }
            
      }
    });
  }

  public UpdateModel createUpdateModel() {
    return null;
  }

  public File getDefaultSaveDirectory() {
    return CoolShapes.findDefaultDirectory();
  }

  /**
   * The returned string is the file type passed to the save dialog, and it also decides button
   * conversion in export(VisualMember, File, JFrame); subclasses can override it.
   */
  protected String exportType(VisualMember m)
  {
    return Strings.Get("ExportVisualMemberEditor.3");
  }

  protected void export(VisualMember v, File dest, JFrame host) 
  {
    String type = exportType(v);
    // For example, a type "Button" lower-cases to "button", so the member goes through fixFile
    // with conversion on; any other type is exported unchanged.
    if (type.toLowerCase().endsWith("button")) {
      v = fixFile(v, true);
    }
    export(v, dest, host,
      getDefaultSaveDirectory(), type);
  }

  /**
   * Recurses depth-first and returns how many files it handed to export. Because export writes on
   * background threads, the count can be returned before those files are written, which is why
   * main calls waitForExports.
   */
  protected static int fixFiles(File file, JFrame frame, boolean changeSuffixToButton) throws Exception{
    int sum = 0;
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      for (int i = 0; i < children.length; i++) {
        sum += fixFiles(children[i], frame, changeSuffixToButton);
      }
    }

    String name = file.getName().toLowerCase();

    // With conversion on, a file the snippet filter accepts is renamed to its lower-cased base
    // name plus ".button"; for example "MyLogo.ABC" becomes "mylogo.button". Processing then
    // continues on the renamed file.
    if (changeSuffixToButton && Tech4Learning.getSnippetFileFilter().accept(file)) {
      int dotIndex = name.lastIndexOf('.');
      name = name.substring(0, dotIndex)+".button";
      File renamed = new File(file.getParentFile(), name);
      file.renameTo(renamed);
      file = renamed;
    }

    // name is read again because the rename above may have changed it.
    name = file.getName().toLowerCase();

    // Each matching file must parse into exactly one visual member. That member is passed through
    // fixFile and written back over the same file.
    if (name.endsWith(".button") || Tech4Learning.getSnippetFileFilter().accept(file)) {
      System.out.println(">> "+file.getAbsolutePath());
      VisualMember[] created = VisualMemberFactory.get().create(
        file, null, null);
      if (created.length > 1) {
        throw new RuntimeException("Unexpected format in \""+file.getName()+"\"");
      }
      // Conversion follows the file name, so an existing ".button" file is converted even when
      // changeSuffixToButton is false.
      created[0] = fixFile(created[0], name.endsWith("button"));
      export(created[0], 
        file, frame, CoolShapes.findDefaultDirectory(), 
        name.substring(name.lastIndexOf(".")+1));
        sum++;
    }
    return sum;
  }

  public static void main(String[] args) {
    JFrame frame = new JFrame();
    JFileChooser fc = new JFileChooser();
    fc.setDialogType(JFileChooser.OPEN_DIALOG);
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.showOpenDialog(frame);

    File file = fc.getSelectedFile();

    // Yes turns on snippet-to-button renaming, No processes the files without renaming, and Cancel
    // or no chosen directory returns before any file is touched.
    int choice = JOptionPane.showConfirmDialog(frame, Strings.Get("ExportVisualMemberEditor.ConvertSnippetsToButtons"));

    if (choice == JOptionPane.CANCEL_OPTION || file == null) {
      System.out.println("Cancelled");
      return;
    }

    boolean convert = false;
    if (choice == JOptionPane.YES_OPTION) {
      convert = true;
    }

    System.out.println("Convert: "+convert);

    if (file != null) {
      try {
        // choice is reused to hold the file count shown in the success message.
        choice = fixFiles(file, frame, convert);
        // Waiting here means the success message appears only after the background writes have
        // finished.
        waitForExports();
        JOptionPane.showMessageDialog(frame, Strings.Get("ExportVisualMemberEditor.SuccessfullyUpdated")+choice+Strings.Get("ExportVisualMemberEditor.Files"));
      } catch (Throwable e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(frame, Strings.Get("ExportVisualMemberEditor.Error")+e.getMessage());
      } finally {
        // Waiting again in finally keeps System.exit from cutting off export threads that were
        // started before an error.
        waitForExports();
        System.out.println("Finished.");
        System.exit(0);
      }
    }
  }

  /**
   * The thread name is the only link between the worker threads created in export and
   * waitForExports.
   */
  private static final String EXPORT_THREAD_NAME = "ExportVisualMemberEditor.export";

  private static void waitForExports() {
    // getAllStackTraces gives a snapshot of live threads, so threads started after it is taken are
    // not joined. An interrupt restores the flag and stops waiting for the rest.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (EXPORT_THREAD_NAME.equals(t.getName())) {
        try {
          t.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /**
   * Always returns a VisualGroup. A member that is not a group is cloned and wrapped in a new
   * group; a group is cloned.
   */
  protected static VisualGroup fixFile(VisualMember member, boolean shouldConvertToButton) {

    if (!(member instanceof VisualGroup)) {
      member = VisualGroup.factory.createGroup(new VisualMember[] {(VisualMember)member.cloneNode()});
    } else {
      member = (VisualMember)member.cloneNode();
    }
    VisualGroup group = (VisualGroup)member;
    System.out.println("Created "+group.getClass().getName());

    if (shouldConvertToButton) {
      /*
       * Calculate clipping area
       */
      Area outline = null;
      // Only child groups, shapes and images add to the clipping union; text boxes and scroll
      // panes do not.
      for (int i = 0; i < group.getChildCount(); i++) {
        VisualMember child = (VisualMember)group.getChildAt(i);
        if (child instanceof VisualGroup||
            child instanceof VisualShape||
            child instanceof VisualImage) {
          if (outline == null) {
            outline = new Area(child.getOutline(true));
          } else {
            outline.add(new Area(child.getOutline(true)));
          }
        }
      }
      if (outline != null) {
        // A text box or scroll pane whose bounds do not lie wholly inside the union is clipped to
        // it. If no child contributed an outline, nothing is clipped.
        for (int i = group.getChildCount()-1; i >= 0; i--) {
          VisualMember child = (VisualMember)group.getChildAt(i);
          if (child instanceof VisualScrollPane || 
              child instanceof VisualTextBox) {
            if (!outline.contains(
                MiscAWT.getBounds(child.getOutline(true), null, null))) {
              child.setClipping(outline);
            }
          }
        }
      }
      // The "button" value is set only on the conversion path.
      group.setValue("button", Boolean.TRUE);
    }

    // Cached shapes are cleared and the renderer invalidated after any clipping change, then the
    // outline is requested once so it is recomputed before the group is returned.
    group.clearCachedShapes(true);
    group.getRenderer().invalidate(group, null, false);
    group.getOutline(true);


    return group;
  }

  /**
   * Resolves the destination on the calling thread and writes on a new thread, so it returns
   * before the file exists. saveDirectory seeds the dialog's directory only when none is
   * remembered for this dialog title, and a cancelled dialog ends silently through
   * UserCancelledException.
   */
  public static void export(VisualMember v, File dest, Window host,
                            File saveDirectory, String exportType)
  {
    try {
      File destination = dest;

      String name = "Untitled";  
      String exportAs = Strings.Get("ExportVisualMemberEditor.ExportDialogTitle");

      if (destination == null) {
    
        /*
         * Set defaultDir if not currently set
         * but only if we're given a good value.
         */ 
        if (MiscFileDialog.getDefaultDirectory(exportAs) == null) {
          File dir = saveDirectory;
          if (dir != null) {
            MiscFileDialog.setDefaultDirectory(
              exportAs, dir);
          }
        }

        destination =
              MiscFileDialog.saveFileDialog(
                destination, host,
                exportAs, name, exportType);
      }

      if (destination == null) {
        throw new UserCancelledException();
      }
      // save is a final copy of destination so the anonymous thread can capture it.
      final File save = destination;
      Thread thread = new Thread(EXPORT_THREAD_NAME) {
        public void run() {

          try {
            // Short pause before the work starts; if the sleep throws, the thread yields instead.
            Thread.sleep(20);
          } catch (Exception ex) {
            Thread.yield();
          }

          TaskDescription td = null;
          try {
            // The worker writes a clone, and setSupportsPreview is called on that clone rather
            // than on v.
            VisualMember copy = (VisualMember)v.cloneNode();

        
            if (host instanceof ApplicationFrame) {
              String message = 
                Strings.Get("ExportVisualMemberEditor.ExportMessage");

              td = ((ApplicationFrame)host).createTaskDescription(
                message, message);
              td.setProgress(0);

              try {
                Thread.sleep(50);
              } catch (Exception ex) {
                Thread.yield();
              }
            }
            
            copy.setSupportsPreview(true);
            // td is null here whenever host is not an ApplicationFrame.
            new DocumentWriter().write(save, td, copy, true);
          } catch (UserCancelledException e) {
          } catch (Exception ex) {
            ErrorDialog.show( 
              Strings.Get("ExportVisualMemberEditor.ExportSaveError")+
              ex.getLocalizedMessage());
            ErrorManager.println(ex);
          } finally {
            // Runs whether the write succeeded, failed or was cancelled: the file list is
            // refreshed and any task description is finished.
            CoolShapes.global.updateFiles();
            if (td != null) {
              td.finish();
            }
          }
        }
      };

      thread.start();

    } catch (UserCancelledException e) {
    } catch (Exception e) {
      ErrorDialog.show(
        Strings.Get("ExportVisualMemberEditor.ExportSaveError")+
        e.getLocalizedMessage());
      ErrorManager.println(e);
    }
  }

  /**
   * Does nothing without a document editor; otherwise a null destination forces the save dialog,
   * with the root frame as host.
   */
  protected void export(VisualMember v) 
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) {
      return;
    }
    export(v, null, docEditor.getRootFrame());
  }

  public boolean acceptsSelection() {
    return acceptsAllInSelection(true);
  }

  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof VisualMember) {
      return true;
    }
    return false;
  }

  /**
   * One row with no components.
   */
  public JComponent[][] getComponents() {
    return new JComponent[][] {
      new JComponent[0]
    };
  }

  public void updateComponents() {
    // Any visual member in the selection enables the item, even when non-visual nodes are also
    // selected.
    Object[] obj = selectionModel.getSelection();
    int visualMemberCount = 0;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualMember) {
        visualMemberCount++;
      }
    }
    exportItem.setEnabled(visualMemberCount > 0);
  }

  public void updateObjectMenu(JMenu menu) {
    // A separator is added only when the menu already has items.
    if (menu.getItemCount() > 0) {
      menu.addSeparator();
    }
    menu.add(exportItem);
  }

  public void updateEditorLocale(Locale l) {
    exportItem.updateLocale(l);
  }

  protected LocalizedMenuItem exportItem;

}
