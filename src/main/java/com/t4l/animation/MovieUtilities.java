/*
 * Keeps a static registry of movie toolkits, plus one file converter and one movie writer chosen
 * for the platform, and routes movie operations to them. At class load, the converted file type is
 * read from roaming preferences, and a converter and a writer are then picked by probing platform
 * support. Toolkits are registered lazily by initialize, which the filter, availability and
 * importer lookups call first; each registration also merges its readable suffixes into a
 * lower-case set. Settings dialogs, frame importing and export walk the toolkits from the last
 * added to the first, stopping at the first that succeeds and logging failures before moving on.
 */
package com.t4l.animation;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.AbstractFileConverter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTMovieConverter;
import com.t4l.qt.io.JPEGMovWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.win.WMFFileConverter;
import com.t4l.win.jni.WMFMovieWriter;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.TreeSet;
import java.util.Vector;

/** A collection of static convenience methods for dealing with movies. */
public class MovieUtilities {

  /** Vector of type MovieToolkit */
  private static Vector<MovieToolkit> movieToolkits = new Vector<MovieToolkit>();
	
	/**
	 * Set once initialize has run, so later calls skip toolkit registration.
	 */
	private static boolean initialized = false;
	
	
	/** Contains all the supported file types, in lower case. */
	protected static TreeSet<String> readableTypes = new TreeSet<String>();
	
  
  /**
   * Lower-cased, so a stored "MP4" becomes "mp4"; it falls back to mp4 when there are no roaming
   * preferences. It must stay declared above converter, because static fields initialize in source
   * order and initializeConverter reads this value.
   */
  private static final String convertedFileType = (PreferenceManager.roaming == null) ? "mp4" :
      PreferenceManager.roaming.getString("MovieUtilities.convertedFileType", "mp4").toLowerCase();

  /**
   * Built once at class load; it is null when conversion is disabled or no platform converter
   * lists convertedFileType among its outputs.
   */
  private static AbstractFileConverter converter = initializeConverter();
  
  /**
   * Built once at class load; it is null when neither writer reports platform support.
   */
  private static MovieWriter writer = initializeWriter();


  /**
   * Initializes the toolkits first so the filter covers every registered readable suffix.
   */
  public static SuffixFileFilter getFilenameFilter() {
  	initialize();
  	return new SuffixFileFilter(readableTypes.toArray(new String[readableTypes.size()]));
  }

  private static AbstractFileConverter initializeConverter() {

    // A false enableConversion preference turns conversion off entirely; without roaming
    // preferences, conversion stays on.
    if (PreferenceManager.roaming != null) {
      if (!PreferenceManager.roaming.getBoolean("MovieUtilities.enableConversion", true)) {
        return null;
        }
      }

    AbstractFileConverter c = null;
    if (QTMiddleMan.isQTJavaWorking()) {
      c = new QTMovieConverter();
      // An mp4 target also accepts a converter that lists mpg4. For example, outputs {mpg4} with
      // target mp4 give reallyOK true, so c survives the next check.
      boolean reallyOK = "mp4".equals(convertedFileType) && c.getOutputFileTypes().contains("mpg4");
      if (!c.getOutputFileTypes().contains(convertedFileType) && !reallyOK){
        c = null;
      } }
    // Each later candidate is tried only when every earlier one was unavailable or could not
    // output the target type. A FileNotFoundException from a constructor is printed and leaves c
    // null.
    if (c == null && WMFFileConverter.isPlatformSupported()) {
      try {
        c = new WMFFileConverter();
        if (!c.getOutputFileTypes().contains(convertedFileType)) {
          c = null;
          }
        } 
      catch (FileNotFoundException e) {
        e.printStackTrace();
        }
      }
    if (c == null && QTKitFileConverter.isPlatformSupported()) {
      try {
        c = new QTKitFileConverter();
        if (!c.getOutputFileTypes().contains(convertedFileType)) {
          c = null;
        } }
      catch (FileNotFoundException e) {
        e.printStackTrace();
        }
      }
    
    return c;
    }

	/**
	 * JPEGMovWriter is preferred; WMFMovieWriter is checked only when the JPEG writer reports no
	 * platform support.
	 */
	private static MovieWriter initializeWriter() {
		MovieWriter writer = null;
    if (JPEGMovWriter.isPlatformSupported()) {
      writer = new JPEGMovWriter();
      }
    else if (WMFMovieWriter.isPlatformSupported()) {
      writer = new WMFMovieWriter();
      }
    return writer;
		}

  /**
   * Each toolkit is loaded by reflection, and any Throwable, including a missing class, silently
   * skips it. Registration order is QuickTime, GIF, then JavaFX, so the backward-walking lookups
   * try whichever of these loaded last first.
   */
  public static void initialize() {
  	if (!initialized) {
      if (QTMiddleMan.isQTJavaWorking()) {
      	try {
          Class<?> toolkitClass = Class.forName("com.t4l.qt.QTUtils");
          addMovieToolkit((MovieToolkit)toolkitClass.newInstance());
      	  }
      	catch (Throwable t) { }
      	}
    	try {
        Class<?> toolkitClass = Class.forName("com.t4l.gif.GifMovieToolkit");
        addMovieToolkit((MovieToolkit)toolkitClass.newInstance());
    	  }
    	catch (Throwable t) { }
      if (JFXMiddleMan.isJavaFXWorking()) {
      	try {
          Class<?> toolkitClass = Class.forName("com.t4l.jfx.JFXMovieToolkit");
          addMovieToolkit((MovieToolkit)toolkitClass.newInstance());
      	  }
      	catch (Throwable t) { }
      	}
    	// Set even when every toolkit failed to load, so failed loads are not retried.
    	initialized = true;
    	}
    }

	public static AbstractFileConverter getConverter() {
    return converter;
  	}
	
  public static MovieWriter getWriter() {
    return writer;
    }
  
  public static String getConvertedFileType() {
    return convertedFileType;
    }

  /**
   * Returns null when no writer was selected at class load.
   */
  public static String getUnconvertedFileType() {
    if (writer != null) {
      return writer.getOutputFileType();
      }
    return null;
    }

  /**
   * True only for the WMF writer; false for JPEGMovWriter and when writer is null.
   */
  public static boolean canWriteWithoutConverting() {
    return (writer instanceof WMFMovieWriter);
    }
  
  /** Add a MovieToolkit to the list of available MovieToolkits.  All movie-related operations
   * fall back to alternate MovieToolkits if a particular toolkit cannot handle an operation
   * (e.g. a GifMovieToolkit cannot export an AVI file).
   * The most recently added toolkits are checked first.
   */
  public static void addMovieToolkit(MovieToolkit mt) {
    // The toolkit is appended to the end, which the backward loops treat as highest priority. Its
    // suffixes are lower-cased into readableTypes, where duplicates across toolkits collapse.
    movieToolkits.add(mt);
  	String[] suffixes = mt.getReadableFileSuffixes();
  	for (int i = 0; i < suffixes.length; i++) {
  		readableTypes.add(suffixes[i].toLowerCase());
    	}
    }

  /** Returns true if the specified movie type is among the readable suffixes of one of the
   * available MovieToolkits.
   */
  public static boolean isAvailable(String fileType) {
  	initialize();
    boolean read = false, write = false;
    // Matching is case-sensitive against each toolkit's own suffix array, unlike
    // supportsReadingFileType, so "AVI" fails where only "avi" is listed.
    for (int i = movieToolkits.size() - 1; i >= 0; i--) {
    	String[] s = movieToolkits.elementAt(i).getReadableFileSuffixes();
    	for (int j = 0; j < s.length; j++) {
    		if (s[j].equals(fileType)) {
        	read= true;
          }
      	}
      s = movieToolkits.elementAt(i).getReadableFileSuffixes();
      for (int j = 0; j < s.length; j++) {
      	if (s[j].equals(fileType)) {
          write = true;
        	}
      	}
      }
    return read && write;
    }

  /** Allow a MovieToolkit to change its movie export settings.  The toolkits are tried from the
   * most recently added one backwards until one of them handles the request.
   */
  public static void showSettingsDialog(final String fileSuffix, 
                                        final MovieToolkit.ExportType type, 
                                        final Frame host, 
                                        final Animation animation, 
                                        boolean blocking) 
                                            throws UnsupportedOperationException {
  	// The runnable returns at the first toolkit that reports true. An
  	// UnsupportedOperationException is skipped quietly while other errors are logged, and if every
  	// toolkit declines, the names of all toolkits tried are printed.
  	Runnable r = new Runnable() {
      public void run() {
   		  String list ="";
        for (int i = movieToolkits.size() - 1; i >= 0; i--) {
          try {
            // The class name is appended before the attempt so the final message lists every
            // toolkit tried, including ones that threw.
            list += "\n" + movieToolkits.get(i).getClass().getName();
        	  if (movieToolkits.elementAt(i).showSettingsDialog(fileSuffix, 
        	                                                    type, 
        	                                                    host, 
        	                                                    animation, 
        	                                                    PreferenceManager.roaming)
        	  	) {
              return;
          	}
        	}
        catch (UnsupportedOperationException e) { /* ignore */ }
        catch (Throwable t) {
          System.err.println("The following error occurred when the toolkit \"" + 
          movieToolkits.elementAt(i).getClass().getName() + 
          "\" tried to change the movie settings for the file type \"" + type + "\".");
        ErrorManager.println(t);
      	}
        } 
        System.err.println("None of the available movie toolkits could change the movie " +
            "settings for the file type \"" + type + "\":" + list);
    	}
    };
    // When blocking is false, the search runs on a new thread and this method may return before
    // any dialog has closed.
    if (blocking) {
    	r.run();
    	}
    else {
    	Thread thread = new Thread(r);
      thread.start();
    	}
    }

  /** Returns true if the file type is supported by one of the MovieToolkits. */
  public static boolean supportsReadingFileType(String type) {
  	// Lower-cases the argument to match the set's entries. It does not call initialize, so it sees
  	// only toolkits already registered.
  	type = type.toLowerCase();
  	if (readableTypes.contains(type)) {
  		return true;
  		}
  	return false;
  	}

  /** Returns a FrameImporter for the given movie file from the first toolkit that provides one,
   * or null if none does.
   */
  public static FrameImporter getFrameImporter(File file) {
    initialize();
    for (int i = movieToolkits.size() - 1; i >= 0; i--) {
      try {
        FrameImporter importer = movieToolkits.elementAt(i).getFrameImporter(file);
        // A null importer means the toolkit declines the file, so the search moves to the next
        // older toolkit; thrown errors are logged and likewise skipped.
        if (importer == null) { continue; }
        return importer;
        }
      catch (Throwable t) {
        System.err.println("The following error occurred when the toolkit \"" + 
          movieToolkits.elementAt(i).getClass().getName() + "\" tried to create a " +
          "FrameImporter:");
        ErrorManager.println(t);
        }
      }
    System.err.println("None of the available movie toolkits could generate a FrameImporter.");
    return null;
    }
  
  /** Exports a movie to a file with the given suffix (e.g. avi), using the first toolkit that
   * succeeds.
   */
  public static File exportMovie(Animation animation,
                                 TaskDescription taskDescription,
                                 String fileSuffix, 
                                 MovieToolkit.ExportType type, 
                                 Component host) 
                                     throws UnsupportedOperationException, UserCancelledException {
    // No initialize call happens here, so only toolkits registered earlier are tried, newest
    // first.
    for (int i = movieToolkits.size() - 1; i >= 0; i--) {
      try {
      	File finalLoc = movieToolkits.elementAt(i).exportMovie(animation, 
      	                                                       taskDescription, 
      	                                                       fileSuffix, 
      	                                                       type,
      	                                                       PreferenceManager.roaming,
      	                                                       host);
        return finalLoc;
        }
      catch (UserCancelledException e) {
      	// A cancellation ends the search at once instead of falling through to older toolkits.
      	throw e; // re-throw
      	}
      catch (Throwable t) {
        System.err.println("The following error occurred when the toolkit \"" + 
          movieToolkits.elementAt(i).getClass().getName() + "\" tried to export the " +
          "animation \"" + animation.getName() + "\":");
        ErrorManager.println(t);
        }
      }
    // Reached when the toolkit list is empty or every toolkit threw something other than a
    // cancellation.
    throw new UnsupportedOperationException("None of the available movie toolkits could export " +
      "the animation \"" + animation.getName() + "\"");
    }

}
