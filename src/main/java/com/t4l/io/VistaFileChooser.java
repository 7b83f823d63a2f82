package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * Displays an Open or Save file selection dialog.
 * The dialog will be the native/standard Vista or Windows 7 file chooser...based on what version
 * of Windows is running.
 * <p>
 * This class does not extend JFileChooser, but it does implement some of the functionality on that
 * class.
 * </p>
 */
public class VistaFileChooser implements IFileChooser {
  //
  // LOAD NATIVE LIBRARIES
  //
  static {
    // The native library is loaded only on Vista or later. A load failure is logged and not
    // rethrown, so a later native dialog call fails with UnsatisfiedLinkError.
    if(OSTricks.usingVistaOrLater) {
      try {
        System.loadLibrary("VistaPkg");
      } catch (Throwable t) {
        ErrorManager.println(t);
      }
    }
  }

  //
  // FILE FILTERS
  //
  
  FileFilter currentFilter = null;
  /**
   * Order matters: the native side gets filters by position, and acceptFile and getFileFilterIndex
   * use the same positions.
   */
  Vector<FileFilter> choosableFileFilters = new Vector<FileFilter>();
  
  FileFilter acceptAllFileFilter = new SuffixFileFilter("*") {
    @Override
    public String getDescription() {
      return Strings.Get("IO.AllFiles");
    }
  };

  //
  // BEAN PROPERTIES - As defined by the JavaDoc for the Java JFileChooser object.
  //
  
boolean useAcceptAllFileFilter = true;
boolean multiSelectionEnabled = false;
int fileSelectionMode = JFileChooser.FILES_ONLY;
String dialogTitle = null;
File currentDirectory = null;
Vector<File> selectedFiles = new Vector<File>();

//
// CONSTRUCTOR(S) - As defined by the JavaDoc for the Java JFileChooser object.  
//

/**
 * Creates a Vista File Chooser pointing to the user's Documents.
 */
public VistaFileChooser() {
  resetChoosableFileFilters();
}

/**
 * Creates a Vista File Chooser pointing to the given path.
 */
public VistaFileChooser(String directory) {
  this(new File(directory));
}

/**
 * Creates a Vista File Chooser pointing to the given directory.
 */
public VistaFileChooser(File directory) {
  // this() must run first so the filter list is reset before the directory is set.
  this();
  this.currentDirectory = directory;
}

  //
  // PUBLIC *ACTION* METHODS - As defined by the JavaDoc for the Java JFileChooser object.
  //

  /**
   * Returns true if there was an error (exception) during the dialog.
   * This class does not hold on to errors, so this always returns false.
   */
  public boolean hasHadError() {
    return false;
  }

  /**
   * This returns true--as the native OS file chooser is used.
   */
  public boolean isFullScreenSupported() {
    return true;
  }
  
  //
  // PUBLIC CHOOSER ACTION METHODS - Not used or supported by this class.
  //
    
  /**
   * Always false.
   */
  public boolean protectsReplacedFiles() {
    return false;
  }
  
  //
  // PUBLIC PROPERTY METHODS - As defined by the JavaDoc for the Java JFileChooser object.
  //
  
  /**
   * Adds a filter to the list of user choosable file filters.
   * @see SuffixFileFilter
   */
  public void addChoosableFileFilter(FileFilter filter) {
    // Inserts at the front, so the newest filter is listed first and the accept-all filter drifts
    // to the end. Indices of existing filters shift by one.
    choosableFileFilters.add(0, filter);
  }

  /**
   * Returns the AcceptAll file filter. For example, on Java look and feel 
   * Windows platforms, this is "All Files" filter.
   */
  public FileFilter getAcceptAllFileFilter() {return acceptAllFileFilter;}

  /**
   * Not supported.
   * @return null
   */
  public String getApproveButtonText() {return null;}

  /**
   * Not supported.
   * @return null
   */
  public String getApproveButtonToolTipText() {return null;}

  /**
   * Gets the list of user choosable file filters.
   */
  public FileFilter[] getChoosableFileFilters() {
    FileFilter[] activeFilters = (FileFilter[])(choosableFileFilters.toArray(new FileFilter[choosableFileFilters.size()]));
    return activeFilters;
  }

  /**
   * Not supported.
   * @return false
   */
  public boolean getControlButtonsAreShown() {return false;}

  /**
   * Returns the current directory.
   * @return the current directory
   */
  public File getCurrentDirectory() {
    return this.currentDirectory;
  }

  protected String getCurrentDirectoryString() {
    File current = getCurrentDirectory();
    // With no directory set, the dialog falls back to the Documents folder.
    if(current == null) {
      return SystemConfiguration.mydocuments;
    }
    try {
      return current.getCanonicalPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Null only when the canonical path could not be resolved.
    return null;
  }

  public String getDialogTitle() {return dialogTitle;}
  public FileFilter getFileFilter() {return currentFilter;}
  public int getFileSelectionMode() {return fileSelectionMode;}
  
  public File getSelectedFile() {
    // Null unless exactly one file is selected, even when several are.
    if(selectedFiles==null || selectedFiles.size()!=1) {
      return null;
    } else {
      return selectedFiles.elementAt(0);
    }
  }
  public File[] getSelectedFiles() {
    // Returns null rather than an empty array when nothing is selected.
    if(selectedFiles==null || selectedFiles.size()==0) {
      return null;
    }
    return selectedFiles.toArray(new File[selectedFiles.size()]);
  }
  public String getSelectedShortFileName() {
    File selectedFile = getSelectedFile();
    if(selectedFile == null) {
      return "";
    }
    return selectedFile.getName();
  }
  
  //
  // BOOLEAN GETTERS - As defined by the JavaDoc for the Java JFileChooser object.
  // More: <code>getSelectedFile</code> <code>getSelectedFiles</code>
  //
  
  /**
   * Returns true if the AcceptAll file filter is current used.
   */
  public boolean isAcceptAllFileFilterUsed() {return useAcceptAllFileFilter;}

  public boolean isDirectorySelectionEnabled() {
    // True for both DIRECTORIES_ONLY and FILES_AND_DIRECTORIES.
    return fileSelectionMode != JFileChooser.FILES_ONLY;
  }

  /**
   * Returns whether file hiding will be used by this file chooser.
   * @return false--as this file chooser does not support/use file hiding.
   */
  public boolean isFileHidingEnabled() {return false;}

  public boolean isFileSelectionEnabled() {
    return fileSelectionMode != JFileChooser.DIRECTORIES_ONLY;
  }

  public boolean isMultiSelectionEnabled() {return multiSelectionEnabled;}
  
  public boolean removeChoosableFileFilter(FileFilter filter) {
    return choosableFileFilters.remove(filter);
  }
  
  /**
   * Afterwards the list holds only the accept-all filter, and it is current.
   */
  public void resetChoosableFileFilters() {
    choosableFileFilters.clear();
    choosableFileFilters.add(acceptAllFileFilter);
    currentFilter = acceptAllFileFilter;
    setAcceptAllFileFilterUsed(true);
  }

  public void setAcceptAllFileFilterUsed(boolean used) {
    this.useAcceptAllFileFilter = used;
    if (used) {
      // Appended at the end, unlike other filters, which go to the front.
      if (!choosableFileFilters.contains(acceptAllFileFilter)) {
        choosableFileFilters.add(acceptAllFileFilter);
      }
      currentFilter = acceptAllFileFilter;
    } else {
      choosableFileFilters.remove(acceptAllFileFilter);
      if (currentFilter == acceptAllFileFilter) {
        // If the accept-all filter was current, the first remaining filter becomes current, or
        // null if none are left.
        currentFilter = choosableFileFilters.size() > 0 ? choosableFileFilters.firstElement() : null;
      }
    }
  }
  
  /**
   * Not supported.
   * @param approveButtonText No effect.
   */
  public void setApproveButtonText(String approveButtonText) {}

  
  //
  // PUBLIC SETTER METHODS
  // As defined by the JavaDoc for the Java JFileChooser object.
  //
  
  /**
   * Not supported.
   * @param shown No effect.
   * @see #getControlButtonsAreShown()
   */
  public void setControlButtonsAreShown(boolean shown) {}
  
  public void setCurrentDirectory(File dir)      {this.currentDirectory = dir;}
  public void setDialogTitle(String dialogTitle) {this.dialogTitle = dialogTitle;}
  
  public void setFileFilter(FileFilter filter) {
    if(!choosableFileFilters.contains(filter)) {
      // An unknown filter is added at the front before it becomes current.
      choosableFileFilters.add(0, filter);
    }
    currentFilter = filter;
  }
  
  /**
   * No action is taken; file hiding is not supported by this file chooser.
   */
  public void setFileHidingEnabled(boolean enabled) {}
  public void setFileSelectionMode(int mode) {this.fileSelectionMode=mode;}
  public void setMultiSelectionEnabled(boolean enabled) {this.multiSelectionEnabled = enabled;}
  public void setSelectedFile(File file) {
    Vector<File> files = new Vector<File>();
    files.add(file);
    setSelectedFiles(files);
  }
  public void setSelectedFiles(File[] selectedFiles) {
    setSelectedFiles(new Vector<File>(Arrays.asList(selectedFiles)));
  }
  
  //
  // PUBLIC DISPLAY METHODS
  // As defined by the JavaDoc for the Java JFileChooser object.
  // More: showOpenDialog showSaveDialog
  //

  public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
    throw new UnsupportedOperationException("VistaFileChooser.showDialog");
  }

  public int showOpenDialog(Component parent) throws HeadlessException {
    return showDialog(parent, false);
  }
  public int showSaveDialog(Component parent) throws HeadlessException {
    return showDialog(parent, true);
  }
  
  /**
   * The calling thread, usually the event thread, must not block on the native call. The native
   * dialog runs on its own thread while this thread keeps pumping AWT events so the UI still
   * repaints.
   */
  private int showDialog(final Component parent, final boolean showSaveDialog) {
    try {
      // Disable parent (if provided)
      if(parent != null) {
        // The parent is disabled so the user cannot use the Java window while the native dialog is
        // up. The finally block always re-enables it.
        parent.setEnabled(false);
      }
      
      // Run the native dialog in a separate thread.
      final int[] choice = new int[] { -1 };
      Runnable nativeRunner = new Runnable() {
        public void run() {
          try {
            if(showSaveDialog) {
              choice[0] = handleSaveDialog(parent);
            } else {
              choice[0] = handleOpenDialog(parent);
            }
          } catch (Throwable t) {
            ErrorManager.println(t);
            choice[0] = JFileChooser.CANCEL_OPTION;
          }
        }
      };
      Thread thread = new Thread(nativeRunner, "VistaFileChooser Native Caller");
      thread.start();

      //
      // Continue processing events until the choice is not -1
      //
      while( choice[0] < 0 ) {
        // Events are peeked first so that only events this loop can dispatch are removed from the
        // queue.
        EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        AWTEvent event = eventQueue.peekEvent();
        Object source = event == null ? null : event.getSource();
        if (event instanceof ActiveEvent) {
          event = eventQueue.getNextEvent();
          ((ActiveEvent)event).dispatch();
        } else if (source instanceof Component) {
          event = eventQueue.getNextEvent();
          ((Component)source).dispatchEvent(event);
        } else if (event != null) {
          event = eventQueue.getNextEvent();
          System.out.println("VistaFileChooser could not process unknown event: "+event);
        }
      }
      
      //
      // Process result.
      //
      if(choice[0] == JFileChooser.APPROVE_OPTION) {
        return JFileChooser.APPROVE_OPTION;
      } else {
        return JFileChooser.CANCEL_OPTION;
      }
    } catch(Exception e) {
      ErrorManager.printOnce(e);
      return JFileChooser.ERROR_OPTION;
    } finally {
      // Enable parent (if provided)
      if(parent != null) {
        parent.setEnabled(true);
      }
    }
  }

  protected native int handleOpenDialog(Component parent);
  protected native int handleSaveDialog(Component parent);

  public static void main(String[] args) {
    JFrame frame = new JFrame("JavaWindow");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);

    // With no arguments all three demo groups run. Otherwise only the group named by the first
    // argument runs.
    boolean showOpenDialogs = ( args.length == 0 || args[0].equals("open") );
    boolean showFolderDialogs = ( args.length == 0 || args[0].equals("folder") );
    boolean showSaveDialogs = ( args.length == 0 || args[0].equals("save") );

    if(showOpenDialogs) {
      // Open. All files (and folder) files defaults.
      VistaFileChooser c = new VistaFileChooser();
      c.setCurrentDirectory(new File("c:\\workspace\\temp"));
      c.setSelectedFile(new File("c:\\workspace\\SandboxApp2\\Example.ini"));
      c.showSaveDialog(frame);

      c.setMultiSelectionEnabled(true);
      c.setDialogTitle("Open File Again");
      c.addChoosableFileFilter(new SuffixFileFilter(new String[] { "exe", "gif", "jpg" }, "Image files"));
      c.showOpenDialog(frame);
    }

    if(showFolderDialogs) {
      // Folders only.
      VistaFileChooser c = new VistaFileChooser();
      c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      c.showSaveDialog(frame);

      c.showOpenDialog(frame);
      c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      c.setDialogTitle("My Title!");
      c.setCurrentDirectory(new File("c:\\dev"));
      c.addChoosableFileFilter(new SuffixFileFilter("html"));
      c.showOpenDialog(frame);
    }
    
    if(showSaveDialogs) {
      // Save. Specific file filter (and all files).
      VistaFileChooser c = new VistaFileChooser();
      c.addChoosableFileFilter(new SuffixFileFilter("html"));
      c.showSaveDialog(frame);
    }
    
    frame.dispose();
  }

  //
  // IO HELPER
  //
  
  protected void setSelectedFiles(Vector<File> files) {
    // Stores the given Vector itself, and the current directory follows the parent of the first
    // file.
    this.selectedFiles = files;
    
    // Set current directory to directory of selected files
    if(files.size() > 0) {
      File parent = selectedFiles.firstElement().getParentFile();
      if(parent != null) {
        setCurrentDirectory(parent);
      }
    }
  }

  protected void setSelectedFiles(String[] filenames) {
    Vector<File> files = new Vector<File>();
    for(int i=0; i<filenames.length; i++) {
      File file = new File(filenames[i]);
      if(file != null) {
        files.add(file);
      }
    }
    setSelectedFiles(files);
  }

  /**
   * Directories are always accepted so the user can still navigate. selectedFilter is a position
   * in choosableFileFilters; a position past the end accepts every file.
   */
  protected boolean acceptFile(int selectedFilter, String filepath) {
    File file = new File(filepath);
    if(file.isDirectory()) {
      return true;
    }
    if(choosableFileFilters.size() > selectedFilter) {
      return (choosableFileFilters.elementAt(selectedFilter)).accept(file);
    }
    return true;
  }

  /**
   * One row per filter: {description, pattern}. For suffixes {"gif","jpg"} the pattern is
   * "*.gif;*.jpg". A filter with no suffixes gets an empty pattern and a printed warning.
   */
  protected String[][] getFileFilters() {
    FileFilter[] filters = getChoosableFileFilters();
    String[][] filterArray = new String[filters.length][];
    
    String[] suffixes;
    for (int i=0; i<filters.length; i++) {
      filterArray[i] = new String[2];
      filterArray[i][0] = filters[i].getDescription();
      
      suffixes = SuffixFileFilter.getSuffixes(filters[i]);
      
      if (suffixes.length == 0) {
        System.out.println("Cannot generate extension pattern for " + filters[i].getClass().getName());
      }
      
      String pattern = "";
      for(int j=0; j<suffixes.length; j++) {
        if(j > 0) {
          pattern += ";";
        }
        pattern += "*." + suffixes[j];
      }
      filterArray[i][1] = pattern;
    }
    return filterArray;
  }
  
  /**
   * Each description and pattern is ended by a null char, and the whole list by one extra. For
   * example, one filter "Images" with "*.gif" gives "Images\0*.gif\0\0".
   */
  protected String getFileFilterString() {
    String filterString = "";
    
    String[][] filters = getFileFilters();
    for (int i=0; i < filters.length; i++) {
      filterString += filters[i][0]+'\0';
      filterString += filters[i][1]+'\0';
    }
    filterString += '\0';
    
    return filterString;
  }
  
  /** Returns the index of the current file filter */
  protected int getFileFilterIndex() {
    // -1 when currentFilter is null or no longer in the list.
    return choosableFileFilters.indexOf(currentFilter);
  }
  
  //
  // NO-OPS as this class doesn't fully implement the JFileChooser
  //

  public void addPropertyChangeListener(PropertyChangeListener listener) {}
  public FileChooserUI getUI() {return null;}
  public void putClientProperty(String key, Boolean value) {}
  public void updateUI() {}
  public void rescanCurrentDirectory() {}
  public void setLocale(Locale locale)  {}
}
