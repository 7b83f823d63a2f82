/*
 * Keeps, for each key, a list of up to 50 recently opened document locations in roaming
 * preferences, stored in numbered slots as a path, a date and an optional bookmark. get caches one
 * instance per key in a static table. documentOpened writes a slot, and getRecentFiles reads the
 * slots back, filters and orders them. Every write or clear notifies this list's listeners and
 * then the static listeners on the Swing event thread.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalIOLocationComparator;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.jni.WinJNI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentList {
	/**
	 * Instances are keyed by the caller's key, or by NULL_KEY for the global list, since a
	 * Hashtable refuses null keys.
	 */
	static Hashtable<Object, RecentDocumentList> table = new Hashtable<Object, RecentDocumentList>();
	private static Object NULL_KEY = new Integer(0);
	private static final String BOOKMARK_KEY = "ssb";
	
	/**
	 * get the global recent document list
	 */
	public static RecentDocumentList get() {
	  return get(null);
	}
  /**
   * Creates the list on first use and caches it, so repeated calls with an equal key return the
   * same instance.
   */
  public static RecentDocumentList get(String key) {
    Object mykey = NULL_KEY;    
    if (key != null) mykey = key; 
      
    RecentDocumentList list = (RecentDocumentList) table.get(mykey);
    if (list == null) {
      list = new RecentDocumentList(key);
      table.put(mykey, list);
    }
    return list;
  }
	
  /**
   * sort in reverse date order
   */
	static Comparator<LocationEntry> dateComparator = new Comparator<LocationEntry>() {
	  // Orders newer dates first: comparing dates 200 and 100 returns -1, so the entry dated 200
	  // sorts ahead.
	  public int compare(LocationEntry obj1, LocationEntry obj2) {
	    LocationEntry f1 = (LocationEntry) obj1;
	    LocationEntry f2 = (LocationEntry) obj2;
	    int i;
	    if (f1.date < f2.date) {
	      i = 1;
	    } else if (f1.date > f2.date) {
	      i = -1;
	    } else {
	      i = 0;
	    }
	    return i;
    }
    
    public boolean equals(Object obj) {
      if (obj == this) return true;
      return false;
    }
	};
	
	String prefKey;
	final String originalKey;
	
  Vector<ChangeListener> changeListeners= new Vector<ChangeListener>();
  static Vector<ChangeListener> staticChangeListeners= new Vector<ChangeListener>();
	
	/**
	 * For key "img", prefKey becomes "protected.img.recentFile"; slot 3 is then stored under
	 * "protected.img.recentFile3", with its date under "protected.img.recentFile3Date".
	 */
	private RecentDocumentList(String key) { 
	  originalKey = key;
    if (key == null) {
      prefKey = "protected.recentFile";
    } else {
      prefKey = "protected."+key+".recentFile";        
    }
	}

  public String getKey() {
    return originalKey;
  }
	public void documentOpened(File file) {
	  documentOpened(new FileLocation(file), System.currentTimeMillis()); 
	}
  public void documentOpened(File file, long when) {
    documentOpened(new FileLocation(file), when);     
  }
  public void documentOpened(IOLocation file) {
    documentOpened(file, System.currentTimeMillis()); 
	}
  public void documentOpened(IOLocation loc, long when) {
	  long minimumDate = 0;
	  int minimumIndex = -1;
	  String filePath = loc.getPath();
	  SecurityScopedBookmark bookmark = null;
	  // On Windows the path is also handed to WinJNI's recent-files call.
	  if (OSTricks.usingWindows) {
	    WinJNI.addToRecentFiles(loc.getPath());
	  }
	  
	  // In the sandbox, a bookmark is taken only for plain file locations, so the file can be
	  // reached again later.
	  if (Sandbox.isActive() && (loc instanceof FileLocation)) {
	    bookmark = SecurityScopedBookmark.getBookmark(((FileLocation)loc).getFile().getAbsolutePath());   
	  }
	  
	  try {
	    // Slots are scanned from 1 to 50, and the first empty slot or the slot already holding
	    // this path is reused. A reopened document therefore keeps its slot with a new date, and
	    // the same path is not stored twice.
	    for (int i = 1; i <= 50; i++) {
	      String fileKey = prefKey+i;
	      String fileName = PreferenceManager.roaming.getString(fileKey,null);

	      if (fileName == null || fileName.equals(filePath)) {
	        // this is the one to change...
	        PreferenceManager.roaming.setString(fileKey, filePath);
	        PreferenceManager.roaming.setLong(fileKey+"Date", when);	        
	        if (bookmark != null) {
	          PreferenceManager.roaming.setString(fileKey+"ssb", bookmark.getSSBookmark());
	        }
	        return;
	      } else {
	        // Tracks the slot with the smallest parseable date. Only a strictly smaller date
	        // replaces it, so ties keep the lower index: dates 5, 3, 3 in slots 1 to 3 pick slot
	        // 2. Slots whose date fails to parse are skipped.
	        String fileDate = PreferenceManager.roaming.getString(fileKey+"Date", null);
	        try {
	          long date = Long.parseLong(fileDate);
	          if (minimumIndex == -1) {
	            minimumIndex = i;
	            minimumDate = date;
	          } else {
	            if (date < minimumDate) {
	              minimumDate = date;
	              minimumIndex = i;
	            }
	          }
	        } catch (Exception e) {
	        }
	      }
	    }
	    // otherwise, we didn't find a file to put the current file in
	    // so replace the oldest one
	    String fileKey = prefKey+minimumIndex;
	    // When an old entry is evicted, the bookmark held for its path is released before the new
	    // bookmark is stored.
	    if (bookmark != null) {
	      String oldFilePath = PreferenceManager.roaming.getString(fileKey,null);
	      SecurityScopedBookmark.releaseBookmarkForFile(oldFilePath);                             
	      PreferenceManager.roaming.setString(fileKey+"ssb", bookmark.getSSBookmark());	      
	    }

      PreferenceManager.roaming.setString(fileKey, filePath);
	    PreferenceManager.roaming.setLong(fileKey+"Date", when);
	  } finally {
	    // Runs in finally, so listeners fire both after the early return on slot reuse and after
	    // an exception.
	    fireChangeListeners();
	  }
	}
	
	/**
	* add a change listener which will be notified when recent documents change
	*/
	public void addChangeListener(ChangeListener l) {
	  // A listener already present, by equals, is not added a second time.
	  if (!changeListeners.contains(l)) {
      changeListeners.add(l);
	  }
	}
	
  /**
   * removes a change listener
   */
	public void removeChangeListener(ChangeListener l) {
	  changeListeners.remove(l);
	}

	/**
	 * add a change listener which will be notified when ALL RecentDocuments lists change
	 */
	public static void addStaticChangeListener(ChangeListener l) {
	  if (!staticChangeListeners.contains(l)) {
      staticChangeListeners.add(l);
	  }
	}
  
  /**
   * remove a change listener
   */
  public static void removeStaticChangeListener(ChangeListener l) {
    staticChangeListeners.remove(l);
  }
  
	/**
	 * Calls this list's listeners first, then the static ones, each inside its own try, so one
	 * failing listener does not stop the rest. Off the event thread, invokeAndWait blocks the
	 * caller until all listeners finish. On the event thread the Runnable runs directly, because
	 * invokeAndWait cannot be called from that thread.
	 */
	protected void fireChangeListeners() {
	  Runnable firer = new Runnable() {
	    public void run() {
        for (int i = 0; i < changeListeners.size(); i++) {
          try {
            ChangeListener l = changeListeners.get(i);
            l.stateChanged(new ChangeEvent(this));
          } catch (Exception e) { e.printStackTrace(); }
        }
      
        for (int i = 0; i < staticChangeListeners.size(); i++) {
          try {
            ChangeListener l = staticChangeListeners.get(i);
            l.stateChanged(new ChangeEvent(this));
          } catch (Exception e) { e.printStackTrace(); }
        }
	    }
	  };
	  
	  if (!SwingUtilities.isEventDispatchThread()) { 
	    try {
        SwingUtilities.invokeAndWait(firer);
	    } catch (Throwable t) {
	      ErrorManager.println(t);
	    }
	  } else {
	    firer.run();
	  }
	  
	  
	}
	
  /**
   * checks whether to perform the "is file on a mounted volume" safety check.
   * If the preference is set (say by roaming storage) to verify that files are on a mounted 
   * volume, then check.  Otherwise, don't.
   */
	protected boolean isFileOnMountedDrive(String fileName) {
	  // The check is on by default. If roaming preferences are absent or the check is turned off,
	  // every name counts as mounted.
	  boolean performCheck = PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("recent.safetyCheck",true);
		if (!performCheck) {
			return true;
		}
		boolean verbose = PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("recent.verbose",false);
		if (verbose) {
		  System.out.println("RDL isFileOnMountedDrive( \""+fileName+"\")");		  
		}
		
		if (fileName == null) {
			return false;
		}

		// Strips a URI prefix, so "file:/Volumes/Disk/a.txt" becomes "/Volumes/Disk/a.txt" before
		// the prefix test.
		if (fileName.startsWith("file:")) {
		  fileName = fileName.substring("file:".length());
		}
		
		// On Mac the roots are the entries of /Volumes; elsewhere they are the file system roots.
		File[] roots = (OSTricks.usingMac) ? 
		    new File("/Volumes/").listFiles() :File.listRoots();
	      
		// If no roots can be read, the file is assumed to be mounted rather than hidden.
		if (roots == null || roots.length == 0) {
		  System.err.println("RDL unable to retrieve file system roots");
		  return true;
		}
		
		for (int i = 0; i < roots.length; i++) {
			// Matching is by plain string prefix: "/Volumes/Disk/a.txt" matches the root
			// "/Volumes/Disk".
			if ((fileName != null) && (fileName.startsWith(roots[i].getAbsolutePath()))) {
			  if (verbose) {
			    System.out.println("RDL roots["+i+"]=\""+roots[i].getAbsolutePath()+"\" (match)");			    
			  }
			  return true;
			} else {
			  if (verbose) {
          System.out.println("RDL roots["+i+"]=\""+roots[i].getAbsolutePath()+"\" (no match)");          
        }
			}
		}
		return false;
	}
	
    
  public IOLocation[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles) {
	  Vector<LocationEntry> entryList = new Vector<LocationEntry>();
	  
	  for (int i = 1; i <= 50; i++) {
	    String fileName = PreferenceManager.roaming.getString(this.prefKey+i, null);
      String fileDate = PreferenceManager.roaming.getString(this.prefKey+i+"Date", null);

	    // In the sandbox, a stored bookmark other than the text "null" replaces the stored path
	    // with the URI of the file it resolves to. If access fails, the stored path is kept.
	    if (Sandbox.isActive()) {
	      String bookmarkString = PreferenceManager.roaming.getString(this.prefKey+i+"ssb", null);
        if (bookmarkString != null && !bookmarkString.equals("null")) {
          SecurityScopedBookmark bookmark = new SecurityScopedBookmark(bookmarkString, true);
          String bookmarkFileName = bookmark.access();          
          if (bookmarkFileName != null) {
            File file = new File(bookmarkFileName);
            fileName = file.toURI().toString();
          } else {
            System.err.println("RDL couldn't access bookmark for fileName: "+fileName);
          }
        }
	    }
	    
	    IOLocation location = null;
	    // A location that cannot be created is logged and its slot skipped.
	    try {
	      if (fileName != null) {
	        location = IOLocationFactory.createIOLocation(fileName);
	      }
	    } catch (IOException ioe) {
	      ErrorManager.println(ioe);
	    }

      long date = -1;
      boolean dateLoaded = false;
      
      try {
        date = Long.parseLong(fileDate);
        dateLoaded = true;
      } catch (Exception e) {
      }

      // A slot is returned only if its location was created, still exists and has a parseable
      // date.
      if (location != null && location.exists() && dateLoaded) {
        entryList.add(new LocationEntry(location, date));
      }
	  }
	  
	  LocationEntry[] entries = (LocationEntry[]) entryList.toArray(new LocationEntry[entryList.size()]);
	  Arrays.sort(entries, dateComparator);

    // apply our time tolerance
	  if (tolerance > 0) {
	    long myDate = System.currentTimeMillis();
	    int count = 0;
	    for (int i = 0; i < entries.length; i++) {
	      if (myDate - entries[i].date > tolerance) {
	        entries[i] = null;
	      } else {
	        count++;
	      }
	    }
	    
	    // Copies the survivors in order, keeping them newest first.
	    LocationEntry[] kept = new LocationEntry[count];
	    count = 0;
      for (int i = 0; i < entries.length; i++) {
        if (entries[i] != null) {
          kept[count++] = entries[i];
        }
      }	    
      entries = kept;
	  }
	  
	  // Depth keeps only the newest entries, before any alphabetizing, so sorting by name reorders
	  // just those kept.
	  IOLocation[] files = new IOLocation[Math.min(depth, entries.length)];
	  for (int i = 0; i < files.length; i++) {
	    files[i] = entries[i].file;
	  }
	  
	  if (alphabetizeFiles) {
	    Arrays.sort(files, new NaturalIOLocationComparator());
	  }
	  
	  return files;
	}
	
	/**
	 * clears the current recent file list
	 */
	public void clearRecentFiles() {
	  // Empties the path, date and bookmark keys of all 50 slots. In the sandbox, each slot's path
	  // is read first so its bookmark can be released before the path is erased.
	  boolean changed = false;
	  for (int i = 1; i <= 50; i++) {
	    if (Sandbox.isActive()) {
	      String filePath = PreferenceManager.roaming.getString(this.prefKey+i,null);
	      SecurityScopedBookmark.releaseBookmarkForFile(filePath);  
	    }
	    if (PreferenceManager.roaming.setString(this.prefKey+i, null)) {
	      changed = true;
	    }
	    if (PreferenceManager.roaming.setString(this.prefKey+i+"Date", null)) {
	      changed = true;
	    }
	    if (PreferenceManager.roaming.setString(this.prefKey+i+"ssb", null)) {
        changed = true;
      }
	  }
	  
	  // Listeners fire only if some setString call returned true.
	  if (changed) fireChangeListeners();
	}
}
