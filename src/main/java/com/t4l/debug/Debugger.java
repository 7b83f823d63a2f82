/*
 * Debugging support: a set of named on/off switches (Mask) stored as boolean preferences,
 * listeners that turn some switches into actions, and standalone diagnostic helpers. Each Mask
 * derives a preference key from its name and groups. It reads and writes PreferenceManager.roaming
 * when that exists and the in-memory backupStates map otherwise. setActive notifies strongly and
 * weakly held listeners at once, on the calling thread. Static initializers register the listeners
 * behind masks such as LOG_EVENT_QUEUE, LOG_REPAINT_MANAGER, SHOW_JFX_BROWSER,
 * CREATE_THREAD_PROFILER, CONVERT_MOVIE and ROBOT; some of these reset their mask at once, so the
 * mask works as a one-shot command.
 */
package com.t4l.debug;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.gui.ThreadProfilerPanel;
import com.t4l.error.ErrorManager;
import com.t4l.graphics.GraphicsWriter;
import com.t4l.graphics.GraphicsWriterDebugger;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.JFXBrowser;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains a number of utility methods used in debugging the application.
 */
public class Debugger {
    /**
     * Holds a listener through a WeakReference, so registering it does not keep it reachable. The
     * stack trace taken at registration is printed if the entry is later pruned while debugging is
     * on.
     */
    private static class WeakChangeListener {
        WeakReference<ChangeListener> ref;
        String origin;
        private WeakChangeListener(ChangeListener l) {
            // Captured at construction, so it shows where addWeakChangeListener was called from,
            // not where the listener was collected.
            origin = ErrorManager.getStackTrace();
            ref = new WeakReference<ChangeListener>(l);
        }
    }
    /**
     * Various masks booleans can be applied to (for categorization and filtering).
     */
    public static enum MaskGroup {
        /**
         * Mask values pertaining to actions.
         */
        ACTION,
        
        /**
         * Mask values pertaining to images, image loading, caching, etc.
         */
        IMAGE,
        
        /**
         * Mask values pertaining to inspector options.
         */
        INSPECTOR,
        
        /**
         * Mask values pertaining to locks.
         */
        LOCKING,
        
        /**
         * Mask tied to some sort of log output.
         */
        LOGGING,
        
        /**
         * Mask values pertaining to the memory monitor, etc.
         */
        PERFORMANCE,
        
        /**
         * Mask values pertaining to the collaboration layer.
         */
        COLLABORATION,
        
        /**
         * Mask values pertaining to the painting of the GUI.
         */
        PAINTING;
    }
    
    /**
     * Preference values that can be turned on and off to affect how certain
     * code executes. These features help diagnose issues and also add
     * features that are in flux and not yet appropriate for end users. Generally
     * speaking, debug masks do not add visual UI to the application (except possibly
     * via a menu).
     */
    public static enum Mask {
        /**
         * Each constant takes an optional description and any number of groups. Only the
         * alphabetically first group ends up in the preference key, so reordering or adding groups
         * can change the stored key and lose saved states.
         */
        CREATE_BUG("Add UI controls to help submit bugs more easily."),
        DEBUG("Miscellaneous additional output or overhead for developers"),
        CACHE_IMAGES_AS_BMPS("Cache temp image files as BMPs.", MaskGroup.IMAGE),

        HIGHLIGHT_REPAINTS("Highlight repainted areas of the window.", MaskGroup.PAINTING),
        LOG_LARGE_REPAINTS("Show the stack traces of calls to repaint large areas.", MaskGroup.PAINTING, MaskGroup.LOGGING),

        LOG_WINDOW_MANAGER("Log WindowManager activity.", MaskGroup.LOGGING),
        LOG_CLIPBOARD_ACTIVITY("Log Clipboard activity.", MaskGroup.LOGGING),
        
        SHOW_UNREGISTER_BUTTON("Show an \"Unregister\" button in the about dialog."), 
        SHOW_MEMORY_MONITOR("Show the memory monitor (right-click to invoke garbage collection).", MaskGroup.PERFORMANCE),
        WRITE_FILES_WITH_PK_HEADER("Write saved files with \"PK\" as the first two bytes (so they are functional zip archives)."),
        LOG_IMAGE_ACTIVITY("Log image activity.", MaskGroup.LOGGING, MaskGroup.IMAGE),
        
        /**
         * Has no description and no group, so its key is "debug.showDebugMenu". isDebugging reads
         * this mask, and setDebugging writes it together with DEBUG.
         */
        SHOW_DEBUG_MENU,
        CONVERT_MOVIE("Convert a movie to an mp4 file."),
        SHOW_PREFERENCES("Show the preferences."),
        
        SHOW_RENDERER_IN_INSPECTOR("Show snapshot rendering info in the inspector.", MaskGroup.INSPECTOR, MaskGroup.PERFORMANCE),
        CREATE_THREAD_PROFILER("Create a new window to help profile threads.", MaskGroup.PERFORMANCE),
        DISABLE_IMAGE_FACTORY("Disable the ImageFactory class that reuses images.", MaskGroup.IMAGE, MaskGroup.PERFORMANCE),
        DISABLE_CLOSET_TIMER("Disable the Closet class."),
        DISABLE_GRADIENT_OPTIMIZATIONS("Disable certain optimizations related to rendering gradients", MaskGroup.PAINTING),
        
        LOG_ACTIONS("Log Action-related activity.", MaskGroup.LOGGING, MaskGroup.ACTION),
        LOG_SELECTION_CHANGES("Log changes to SelectionModels.", MaskGroup.LOGGING),
        WARP_IMAGE("An option to test WarpImageOps.", MaskGroup.PAINTING),
        
        ROBOT("Once activated: this records mouse events to be re-played when this option is reactivated."),
        LOCALIZATION("Insert a \"*\" before localized strings."),
        RESIZE_TO_MINIMUM_SCREEN_SIZE("Resize all ApplicationFrames to the minimum supported screen resolution."),
        
        LOG_EVENT_QUEUE("Log all AWT-level events.", MaskGroup.LOGGING),
        LOG_MISCAWT_QUEUE("Log the creation of QueuedRunnables", MaskGroup.LOGGING),
        LOG_REPAINT_MANAGER("Log all RepaintManager activity.", MaskGroup.LOGGING), 
        
        /**
         * TODO: localize the value below when adding a Swing dialog
         */
        LOG_VCP_FPS("Log the playback rate of the VisualCanvasPanel.", MaskGroup.PERFORMANCE, MaskGroup.LOGGING), 
        LOG_SLIDESHOW_FPS("Log the playback rate of animations in the slideshow.", MaskGroup.PERFORMANCE, MaskGroup.LOGGING),
        RASTERIZE_PRINTING("Always rasterize pages when printing."),
        
        SHOW_INSPECTOR_BORDERS("Show borders highlight where inspector components are. Mouse over components to see useful tooltips.", MaskGroup.INSPECTOR),
        SHOW_INSPECTOR_OVERHANG_ZONE("Show the inspector overhang zone.", MaskGroup.INSPECTOR),
        
        SHOW_PAINTING_HIERARCHY("Press F4 with this enabled to see how the foremost window is painted.", MaskGroup.PAINTING),
        
        LOG_DOCUMENT_CACHED_STATES("This immediately outputs all the known DocumentNodes and their cached states.", MaskGroup.LOGGING),
        
        LOG_LOCK_MANAGER("Log LockManager and Lock related activity.", MaskGroup.LOCKING, MaskGroup.LOGGING),
        LOG_LOCK_MANAGER_SAMPLING("Log a repeating sampling of currently held locks every 2 seconds.", MaskGroup.LOCKING, MaskGroup.LOGGING),
        
        /**
         * TODO: localize when exposing to the UI
         */
        SHOW_LAYER_IMAGE_BLOCKS("Paint affect areas of the LayerImageAction blue.", MaskGroup.ACTION, MaskGroup.PAINTING),
        LOG_ACTION_PRINT_TREE("Log an outline of the document tree before and after actions.", MaskGroup.ACTION, MaskGroup.LOGGING),
        DELAY_ACTIONS("Add a 2-second delay between processing consecutive actions.", MaskGroup.ACTION),
        
        /**
         * TODO: localize when exposing to the UI
         */
        LOG_COLLABORATION_DISCOVERY("Log collaboration discovery events.", MaskGroup.COLLABORATION, MaskGroup.LOGGING),
        LOG_COLLABORATION_COLLAB("Log collaboration events.", MaskGroup.COLLABORATION, MaskGroup.LOGGING), // Take care not to log high-frequency activity here, otherwise this option could just crash the program
        DISABLE_COLLABORATION_HEARTBEATS("Disable collaboration heartbeats.", MaskGroup.COLLABORATION),
        
        DISABLE_MASTER_ATTRIBUTES("Disable new objects from using MasterAttributes."),
        
        /**
         * TODO: localize when exposing to the UI
         */
        DISABLE_ACTION_BUFFERING("Disable action buffering.", MaskGroup.ACTION, MaskGroup.COLLABORATION),
        
        SHOW_JFX_BROWSER("Show the JFX Browser."),
        
        LOG_SSB("Log Security Scoped Bookmarks", MaskGroup.LOGGING),

        /**
         * TODO: localize when exposing to the UI
         */
        LOG_AUDIO_PLAYBACK("Log audio playback", MaskGroup.LOGGING),
        
        LOG_PREFERENCES("Log preference activity", MaskGroup.LOGGING),
        
        LOG_SCROLLABLE_PREVIEW_CALCULATIONS("Log ScrollablePreview zoom/center calculations", MaskGroup.LOGGING, MaskGroup.PAINTING)
        
        ; 
        /**
         * Never null; the constructors replace a missing group with an empty array.
         */
        private final MaskGroup[] maskGroup;
        private final String prefKey;
        private final String description;
        /**
         * Strongly held listeners. Since enum constants live as long as their class, anything
         * added here stays reachable until removeChangeListener is called.
         */
        private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
        /**
         * Weakly held listeners. Access goes through a lock on this list, which validateReferences
         * relies on.
         */
        private List<WeakChangeListener> weakListeners = new ArrayList<WeakChangeListener>();
        /**
         * (String) null selects the varargs constructor with no groups, giving a null description
         * and an empty group array.
         */
        Mask() {
        	this((String)null);
        }
        /**
         * A null group becomes an empty array, so the key then has no group segment.
         */
        Mask(MaskGroup group) {
        	this((String)null, group == null ? new MaskGroup[0] : new MaskGroup[] { group });
        }
        /**
         * prefKey is assigned last because createPreferenceKey reads maskGroup.
         */
        Mask(String desc, MaskGroup...group) {
        	maskGroup = group == null ? new MaskGroup[0] : group; 
        	description = desc;
        	prefKey = createPreferenceKey();
        }
        /**
         * A listener already present (by equals) is ignored, so registering twice still yields one
         * notification per change.
         */
        public void addStaticChangeListener(ChangeListener l) {
        	synchronized (listeners) {
        		if (listeners.contains(l))
        			return;
        		listeners.add(l);
        	}
        }
        /**
         * Prunes cleared entries first, then compares by identity against live referents, so a
         * listener is wrapped at most once.
         */
        public void addWeakChangeListener(ChangeListener l) {
        	synchronized (weakListeners) {
        		validateReferences();
            	for (int i = 0; i < weakListeners.size(); i++) {
            		WeakChangeListener weakListener = weakListeners.get(i);
            		if ( weakListener.ref.get() == l )
            			return;
            	}
        		weakListeners.add(new WeakChangeListener(l));
    		}
        }
        /**
         * Not synchronized itself; each caller must hold the lock on weakListeners, as all callers
         * shown here do. Cleared references are removed through the iterator, and their
         * registration trace is printed only when isDebugging is true.
         */
        private void validateReferences() {
    		Iterator<WeakChangeListener> iter = weakListeners.iterator();
        	while (iter.hasNext()) {        		
        		WeakChangeListener weakListener = iter.next();
        		if (weakListener.ref.get() == null) {
        			if ( Debugger.isDebugging() ) {
            			System.err.println("Removing a weakly referenced ChangeListener. Below is the stack trace of how this listener was added:");
            			System.err.println( weakListener.origin );
        			}
        			iter.remove();
        		}
        	}            	
        }
        /**
         * Removes the listener from both lists. Weak entries are matched by identity, after
         * pruning cleared ones.
         */
        public void removeChangeListener(ChangeListener l) {
        	synchronized (listeners) {
        		listeners.remove(l);
        	}
        	synchronized (weakListeners) {
        		validateReferences();
        		for (Iterator<WeakChangeListener> iter = weakListeners.iterator(); iter.hasNext();) {        		
            		WeakChangeListener weakListener = iter.next();
            		if ( weakListener.ref.get() == l )
            			iter.remove();
            	}            	
        	}
        }
        /**
         * Listeners run synchronously on the thread that called setActive, while that list's lock
         * is held, each with a fresh ChangeEvent whose source is Debugger.class. Strong listeners
         * run before weak ones. A listener that calls setActive again re-enters this method under
         * the same, reentrant lock.
         */
        private void fireChangeListeners() {
        	synchronized (listeners) {
        		for (ChangeListener l : listeners)
        			l.stateChanged(new ChangeEvent(Debugger.class));        		
        	}
        	
        	synchronized (weakListeners) {
        		validateReferences();
        		for (WeakChangeListener l : weakListeners){
        			ChangeListener listener = l.ref.get();
        			listener.stateChanged(new ChangeEvent(Debugger.class));
        		}
        	}
        }
        /**
         * Example: LOG_LARGE_REPAINTS has groups PAINTING and LOGGING. Sorted, LOGGING comes
         * first, giving "debug.logging.log_large_repaints", which the loop below turns into
         * "debug.logging.logLargeRepaints". DEBUG, with no groups, becomes "debug.debug".
         */
        private String createPreferenceKey() {
        	String key;        	
    		if (maskGroup.length == 0) {
    			key = ("debug." + name()).toLowerCase(); 
    		} else {
    			String[] groupNames = new String[maskGroup.length];
    			for (int i = 0; i < groupNames.length; i++) {
    				groupNames[i] = maskGroup[i].name();
    			}
    			// Sorting makes the key independent of the order in which groups are declared.
    			Arrays.sort(groupNames);
    			key = ("debug." + groupNames[0] + "." + name()).toLowerCase();
    		}
    		// Converts the lower-cased key to camel case: each underscore is dropped and the next
    		// character upper-cased. Dots are kept.
    		StringBuffer builder = new StringBuffer();
    		boolean capitalize = false;
    		for (int i = 0; i < key.length(); i++) {
    			char ch = key.charAt(i);
    			if (ch == '_') {
    				capitalize = true;
    			} else if (capitalize) {
    				builder.append( Character.toUpperCase(ch) );
    				capitalize = false;
    			} else {
    				builder.append( Character.toLowerCase(ch) );
    			}
    		}
            return builder.toString();
        }
        public MaskGroup[] getMaskGroups() {
        	return maskGroup;
        }
        public String getDescription() {
        	return description;
        }
        public String getPreferenceKey() {
        	return prefKey;
        }
        /**
         * Guards against re-entry. A nested isActive call on the same mask while the roaming
         * lookup is still running skips the preference store and answers from backupStates.
         */
        private transient int recursionCtr = 0;
        /**
         * Returns the roaming preference when the store exists and no lookup is in progress,
         * otherwise the backup map, defaulting to false when no value is known.
         */
        public boolean isActive() {        	
        	if (PreferenceManager.roaming != null && recursionCtr == 0) {
        		recursionCtr++;
        		String preferenceKey = getPreferenceKey();
        		try {
        			return PreferenceManager.roaming.getBoolean(preferenceKey, false);
        		} finally {
        			recursionCtr--;
        		}
        	}
        	Boolean state = backupStates.get(getPreferenceKey());
        	if (state == null)
        		state = false;
			return state;
        }
        /**
         * 
         * @param newActive
         * @return true if the mask value was changed.
         */
        public boolean setActive(boolean newActive) {
        	// Compares against the current effective value, so setting the same value writes
        	// nothing and fires no listeners.
        	boolean oldState = isActive();
        	if (oldState == newActive)
        		return false;
        	// Once roaming exists, values are written only there. Values left in backupStates from
        	// before are no longer consulted, except during a nested read.
        	if (PreferenceManager.roaming != null) {
        		PreferenceManager.roaming.setBoolean(getPreferenceKey(), newActive);
        	} else {
        		backupStates.put(getPreferenceKey(), new Boolean(newActive));        		
        	}
        	// Fires after the new value is stored, so listeners that call isActive see the new
        	// state.
        	fireChangeListeners();
        	return true;
        }
    }
    
	public static void addDebugBorders(JComponent c) {
		addDebugBorders(c, 0);
	}
	
	/**
	 * Recursively outlines a component tree, cycling colours by depth: level 0 green, 1 blue, 2
	 * dark gray, 3 green again, and so on. Any existing borders are replaced.
	 */
	private static void addDebugBorders(JComponent c, int level) {
		try {
		if (level % 3 == 0) 
			c.setBorder( new LineBorder(Color.green) );
		else if (level % 3 == 1)
			c.setBorder( new LineBorder(Color.blue) );
		else if (level % 3 == 2)
			c.setBorder( new LineBorder(Color.darkGray) );
		} catch (RuntimeException e) {
			// If setBorder throws, that component's children are left undecorated as well.
			return;
		}
		// Non-JComponent children are skipped, and so is their whole subtree.
		for (int i = 0 ; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JComponent) {
				JComponent jc = (JComponent)c.getComponent(i);
				addDebugBorders(jc, level + 1);
			}
		}
	}

    /**
     * In-memory fallback for mask states, keyed by preference key. It is used only while
     * PreferenceManager.roaming is null or during a nested isActive call, and its values are not
     * persisted.
     */
    private static Map<String, Boolean> backupStates = new HashMap<String, Boolean>();
    
    static {
        // Periodically prunes cleared weak listeners from every mask through
        // BackgroundRunnableScheduler. Each mask's weakListeners lock is taken, as
        // validateReferences requires.
        BackgroundRunnableScheduler.scheduleTimedRunnable(new Runnable() {
            public void run() {
            	for (Mask m : Mask.values())
            	{
            		synchronized( m.weakListeners ){            			
            			m.validateReferences();
        			}
               	}
            }
        }, 2000, true);
    }
    
    static {
        // Installs the F4 painting-hierarchy key listener, starts a ThreadSafetyMonitor unless the
        // "monitorThreads" preference is false, and attaches the ROBOT listener.
        initializePaintingHierarchyOption();
        
        // PreferenceManager.roaming may still be null while this class initializes
        boolean monitorThreads = ( PreferenceManager.roaming == null ) ? true : PreferenceManager.roaming.getBoolean("monitorThreads", true);
        if (monitorThreads)
        	new ThreadSafetyMonitor();
    	
        Mask.ROBOT.addStaticChangeListener(new RobotChangeListener());
    }

    /**
     * Created on first activation of LOG_EVENT_QUEUE and reused by later start and stop calls.
     */
    private static VerboseEventQueue verboseEventQueue = null;
    static {
        Mask.CREATE_THREAD_PROFILER.addStaticChangeListener(new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                // Runs only when the mask turns on. The frame is built on the event thread, and
                // the mask is switched straight back off, so each activation opens one new window.
                if (Mask.CREATE_THREAD_PROFILER.isActive()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JFrame frame = ThreadProfilerPanel.createFrame(20+32+64);
                            frame.pack();
                            frame.setVisible(true);
                        }
                    });
                    // This nested setActive fires the listeners again; the nested call sees the
                    // mask inactive and does nothing.
                    Mask.CREATE_THREAD_PROFILER.setActive(false);
                }
            }
        });
    }
    static {
    	Mask.LOG_EVENT_QUEUE.addStaticChangeListener(new ChangeListener() {
    		public void stateChanged(ChangeEvent e) {
    			try {
	    			if ( Mask.LOG_EVENT_QUEUE.isActive()) {
	    				// A minimum time of 1 means only events whose dispatch took at least one
	    				// millisecond are printed.
	    				startVerboseEventQueue(1);
	    			}
	    			else {
	    				// Errors from pushing or popping the queue are printed rather than
	    				// propagated into setActive's caller.
	    				stopVerboseEventQueue();
	    			}
    			} catch (Exception ex) {
    				System.out.println(ex);
    			}
    		}
    	});
    }
    static {
    	Mask.LOG_REPAINT_MANAGER.addStaticChangeListener(new ChangeListener() {
    		public void stateChanged(ChangeEvent e) {
    			try {
	    			if ( Mask.LOG_REPAINT_MANAGER.isActive()) {
	    				// Both start and stop defer the swap of the RepaintManager to the event
	    				// thread.
	    				startVerboseRepaintManager();
	    			}
	    			else {
	    				stopVerboseRepaintManager();
	    			}
    			} catch (Exception ex) {
    				System.out.println(ex);
    			}
    		}
    	});
    }
    static {
    	Mask.SHOW_JFX_BROWSER.addStaticChangeListener(new ChangeListener() {
    		// A single browser window is created on first activation and reused. Deactivation
    		// hides it but keeps it for the next activation.
    		JFXBrowser browser = null;
    		public void stateChanged(ChangeEvent e) {
    			try {
	    			if ( Mask.SHOW_JFX_BROWSER.isActive()) {
	    				if (browser == null) {
	    					browser = new JFXBrowser();
	    				}
	    				browser.pack();
	    				browser.setVisible(true);
	    			}
	    			else if (browser != null) {
	    				browser.setVisible(false);
	    			}
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    	});
    }
    static {
    	Mask.CONVERT_MOVIE.addStaticChangeListener(new ChangeListener() {
    		// Runs on the event thread and blocks it while the file dialog is showing. A null file
    		// name means the user cancelled, and nothing happens.
    		Runnable runnable = new Runnable() {		
    			public void run() {
    				Frame frame = new Frame();
    				FileDialog fd = new FileDialog(frame);
    				fd.pack();
    				fd.setVisible(true);
    				if (fd.getFile() == null)
    					return;
    				final File file = new File( fd.getDirectory() + fd.getFile() );
    				// The output goes next to the source, with the suffix replaced by ".mp4",
    				// through MiscIO.getUniqueFile.
    				final File dest = MiscIO.getUniqueFile(file.getParentFile(), MiscIO.getFileNameWithoutSuffix(file.getName()) + ".mp4");			
    				TaskDescription td = new TaskDescription();
    				
    		        FeedbackPanel feedback = new FeedbackPanel(td);        
    		        DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
    		        
    		        final QDialog dialog = new QDialog(frame, "Convert", QDialog.getIcon(QDialog.PLAIN_MESSAGE), feedback, footer, true); 
    		        
    				// Both td and taskDescription refer to the same object; the worker reports
    				// progress and completion through it to the feedback panel.
    				final TaskDescription taskDescription = td;
    				Thread thread = new Thread() {
    					@Override
    					public void run() {
    						try {											
    							// The conversion runs on its own thread so the progress dialog can
    							// be shown. Success marks the task finished, any failure cancels
    							// it, and the dialog is always hidden afterwards.
    							MovieUtilities.getConverter().convert(file, dest, null, td);
    							taskDescription.finish();
    						} 
                            catch (Throwable throwable) {
    							throwable.printStackTrace();
    							taskDescription.cancel();
    						} finally {
    							dialog.setVisible(false);
    						}
    					}
    				};
    				thread.start();
    				dialog.pack();
    				// Control returns here once the dialog is hidden, either by the worker or by
    				// the user. If the task is not finished yet, it is cancelled.
    				dialog.setVisible(true);
    				if ( !taskDescription.isFinished() )
    					taskDescription.cancel();
    			}
    		};
    		
    		public void stateChanged(ChangeEvent e) {
    			try {
    				// One-shot command: the mask is turned off first, and the conversion UI is
    				// queued for later on the event thread.
    				if ( Mask.CONVERT_MOVIE.isActive() ) {
    					Mask.CONVERT_MOVIE.setActive(false);
        				SwingUtilities.invokeLater(runnable);   					
    				}
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    	});   	
    }

    /**
     * Debugging mode is defined by the SHOW_DEBUG_MENU mask alone.
     */
    public static boolean isDebugging() {
    	return Mask.SHOW_DEBUG_MENU.isActive();
    }
    /**
     * TODO -- eliminate this; check for isDebugging(), show a warning about how users who
     * invoke debugging can be more detrimental than productive, then ask for a passcode
     * to enable debugging.
     * @param host
     */
    public static void toggleActive(Frame host) {
        // The dialog is shown first, and its entered text is read afterwards.
        PasswordDialog dialog = new PasswordDialog(host);
        dialog.setVisible(true);
        
        String password = dialog.getPassword();
        
        // The entered text is compared, ignoring case, against a fixed word. A match flips
        // debugging mode, and anything else shows an error dialog.
        if (password.equalsIgnoreCase("xanadu")) {
        	setDebugging( !isDebugging() );
        } else {
            MessageDialog.showErrorDialog(host, "The password you entered was incorrect." );
        }
    }
    /**
     * Turning debugging on prints the caller's stack to standard error. Both masks are set, and
     * each fires its own listeners only if its value changes.
     */
    public static void setDebugging(boolean b) {
    	if (b) {
    		System.err.println("Debugger.setDebugging( true ) invoked:");
    		Thread.dumpStack();
    	}
    	Mask.SHOW_DEBUG_MENU.setActive(b);
    	Mask.DEBUG.setActive(b);
    }

    /**
     * This prints out an image to pure text.
     *  @param image the bufferedimage.
     * 
     * @deprecated
     */
    @Deprecated
    public static void printImage(BufferedImage image) {
    	// Prints the whole image; nothing is printed unless the DEBUG mask is on.
    	printImage(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Listens to every key event, not only presses. The one-second window between F4 events lets
     * one press-and-release produce one capture; last starts at -1, so the first F4 always passes.
     */
    private static void initializePaintingHierarchyOption() {
    	Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener() {    
    		long last = -1;
    		public void eventDispatched(AWTEvent event) {
    			// The listener is registered with KEY_EVENT_MASK only, so every event received
    			// here is a KeyEvent.
    			KeyEvent e = (KeyEvent )event;
    			long time = e.getWhen();
    			if ( !Mask.SHOW_PAINTING_HIERARCHY.isActive() )
    				return;
    			if ( e.getKeyCode() == KeyEvent.VK_F4 ) {
    		    	if ( time - last > 1000 ) {
    		    		last = time;
	        			GraphicsWriter writer = new GraphicsWriter( true );
	        			Window foremost = WindowManager.getForemostWindow();
	        			// Paints the foremost window into a recording GraphicsWriter, then opens a
	        			// GraphicsWriterDebugger window on the recorded calls.
	        			foremost.paint( writer );
	        			GraphicsWriterDebugger d = new GraphicsWriterDebugger( writer );
	        			d.pack();
	        			d.setVisible( true );
    		    	}
    			}
    		}    		
    	}, AWTEvent.KEY_EVENT_MASK );
    }
    
    /**
     * Prints only the pixels inside the given rectangle.
     */
    public static void printImage(BufferedImage image, Rectangle rectangle) {
    	printImage(image, rectangle.x, rectangle.y, rectangle.width, rectangle.height);    	
    }

    
    /**
     * This prints out an image to pure text, one "alpha,red,green,blue" entry per pixel.
     * 
     * @param image the bufferedimage.
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public static void printImage(BufferedImage image, int x, int y, int w, int h) {
    	// Prints nothing unless the DEBUG mask is on.
    	if ( !Mask.DEBUG.isActive() )
    		return;
        System.out.println("Printing image: " + image + " -- " + x + ","+ y + " " + w + "x" + h);
        System.out.println("is premultiplied? " + image.isAlphaPremultiplied() );
        // Each pixel is decoded as default ARGB regardless of the image's own colour model.
        ColorModel colorModel = ColorModel.getRGBdefault();
        for ( int print_y = y; print_y < y + h; print_y++) {
            for (int print_x = x; print_x < x + w; print_x++) {
                // Requires a raster whose data elements are int arrays, such as TYPE_INT_ARGB
                // images; other raster types fail this cast. Coordinates outside the raster fail
                // as well.
                int[] elements = (int[])image.getRaster().getDataElements(print_x, print_y, null);
                int pixel = elements[0];
                int alpha = colorModel.getAlpha(pixel);
                int red = colorModel.getRed(pixel);
                int green = colorModel.getGreen(pixel);
                int blue = colorModel.getBlue(pixel);
                String pstring = alpha + "," + red + "," + green + "," + blue;
                // Each entry is padded on the left to 16 characters: opaque white,
                // "255,255,255,255", has 15 characters and gains one leading space. Each image row
                // is one output line.
                pstring = StringUtils.leftPad(pstring, 16);
                
                System.out.print(pstring);
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * Just a quick diagnostic method to show image
     * problems to test whether they come from color mismatch, unexpected alpha problems, etc.
     * @param image BufferedImage to show in a throw away Frame.
     */
    public static void showImage(final BufferedImage image) {
        // Draws the image unscaled at the top-left corner.
        JComponent imagePanel = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {                
                if (image == null) {
                    super.paintComponent(g);
                }
                else {
                    g.drawImage(image, 0, 0, null);
                }
            }
        };
        JFrame frame = new JFrame("Image pane");
        frame.setContentPane(imagePanel);
        // The frame, including its decorations, is sized to the image's width and height.
        frame.setSize(image.getWidth(), image.getHeight());
        frame.setVisible(true);
    }
    
    /**
     * A RepaintManager that prints its pending work before each paint pass by reading three
     * private fields of RepaintManager through reflection.
     */
    private static class VerboseRepaintManager extends RepaintManager {
        Field dirtyComponentsField = null;
        Field dirtyHWComponentsField = null;
        Field invalidComponentsField = null;
        private VerboseRepaintManager() {
            try {
                Class repaintManagerClass = RepaintManager.class;
                dirtyComponentsField 
                    = repaintManagerClass.getDeclaredField("dirtyComponents");
                dirtyHWComponentsField 
                = repaintManagerClass.getDeclaredField("hwDirtyComponents");
                invalidComponentsField 
                = repaintManagerClass.getDeclaredField("invalidComponents");
                dirtyComponentsField.setAccessible(true);
                dirtyHWComponentsField.setAccessible(true);
                invalidComponentsField.setAccessible(true);
            }
            catch (Exception e) {
                e.printStackTrace();
                // If any field lookup fails, clearing this one field turns off all logging;
                // painting itself still goes through super.
                dirtyComponentsField = null;
            }
        }
        @Override
        public void paintDirtyRegions() {
            // Printing happens before super.paintDirtyRegions, while the maps still hold the
            // pending regions. "d:" lines are lightweight dirty components with their regions,
            // "hw:" lines are heavyweight ones, and "i:" lines are invalid components.
            if (dirtyComponentsField != null) {
                try {
                    System.out.println("repainting:");
                    Map dirtyComponents = (Map)dirtyComponentsField.get(this);
                    if (dirtyComponents != null) {
                        Iterator iter = dirtyComponents.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry e = (Map.Entry)iter.next();
                            System.out.println("   d:" + e.getKey() + " -- " + e.getValue());
                        }
                    }
                    Map hwDirtyComponents = (Map)dirtyHWComponentsField.get(this);
                    if (hwDirtyComponents != null) {
                        Iterator iter = hwDirtyComponents.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry e = (Map.Entry)iter.next();
                            System.out.println("  hw:" + e.getKey() + " -- " + e.getValue());
                        }
                    }
                    List invalidComponents = (List)invalidComponentsField.get(this);
                    if (invalidComponents != null) {
                        Iterator iter = invalidComponents.iterator();
                        while (iter.hasNext()) {
                            System.out.println("   i:" + iter.next());
                        }
                    }
                }
                catch (Exception e) {
                    // Reflection errors are printed, and the paint pass still proceeds.
                    System.out.println(e);
                }
            }
            
            // Actual painting is always delegated, so this class changes output only.
            super.paintDirtyRegions();
        }
    }
    
    /**
     * An event queue that times each dispatch in milliseconds and prints events whose dispatch
     * took at least minimumTime.
     */
    private static class VerboseEventQueue extends EventQueue {
        long minimumTime = 0;
        @Override protected void dispatchEvent(AWTEvent event) {
            long startTime = System.currentTimeMillis();
            super.dispatchEvent(event);
            long elapsedTime = System.currentTimeMillis()-startTime;
            if (elapsedTime >= minimumTime) {
                System.out.println("dispatch: " + (System.currentTimeMillis() - startTime) + " " + event);
            }
            
        }
        @Override
        public void pop() {
            // Widens pop to public so stopVerboseEventQueue can call it; the behaviour is
            // unchanged.
            super.pop();
        }
        public void setMinimumTime(long minimumTime) {
            this.minimumTime = minimumTime;
        }
    }
    
    /**
     * Pushing makes this queue the system queue, so later events pass through its dispatchEvent.
     */
    private static void startVerboseEventQueue(long minimumTime) {
        if (verboseEventQueue == null) {
            verboseEventQueue = new VerboseEventQueue();
        }
        verboseEventQueue.setMinimumTime(minimumTime);
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
    }
    
    /**
     * Pops the verbose queue to restore the previous queue. It does nothing if no queue was ever
     * created.
     */
    private static void stopVerboseEventQueue() {
        if (verboseEventQueue != null) {
            verboseEventQueue.pop();
        }
    }
    
    /**
     * Collects material for a new bug report: a screenshot and a copy of the session log
     * are saved to a new folder (on the desktop, or in the temp directory when sandboxed),
     * and the bug tracker is opened in the browser.
     * 
     * TODO: debugger code should do not know about Sandboxes or QDialogs.
     * 
     * @param componentToCapture the component to paint into the screenshot, or null to
     * capture the screen area covered by all windows.
     */
    public static void createNewBug(Component componentToCapture) {

        // In the sandbox, files go to the temp directory and the folder is opened at the end;
        // otherwise they go to the desktop.
        boolean showDirectory = false;
        File parentFile;
        if (Sandbox.isActive()) {
            parentFile = FileManager.getTempDirectory();
            showDirectory = true;
        }
        else {
            parentFile = new File( SystemConfiguration.desktop );
        }
        if ( ! parentFile.exists() )
            throw new RuntimeException("Could not create the \"Bug Attachments\" directory");
        // The folder is named after the current date. The colons in Date.toString's time are
        // replaced with dashes, so the name is usable as a file name.
        File container = 
            MiscIO.getUniqueFile(new File(parentFile , ("Bug Attachments " + new Date()).replace(":", "-") ));
        if ( ! container.mkdir() ) 
            throw new RuntimeException("Could not create the \"Bug Attachments\" directory");

        File screenshotFile = new File( container, "Screenshot.png");
        try {
            BufferedImage screenshot = null;
            // With no component, the screen area covering the union of all windows' bounds is
            // captured. With no windows at all, sum stays null and the capture fails, reaching the
            // caller as a RuntimeException.
            if (componentToCapture == null) {
                Robot robot = new Robot();
                Rectangle sum = null;
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (sum == null) {
                        sum = windows[i].getBounds();
                    }
                    else {
                        sum.add(windows[i].getBounds());
                    }
                }
                screenshot = robot.createScreenCapture(sum);
            }
            else {
                // Paints the component into an ARGB image of its current size; a zero width or
                // height fails here.
                screenshot = new BufferedImage(componentToCapture.getWidth(), componentToCapture.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = screenshot.createGraphics();
                componentToCapture.paint(g);
                g.dispose();
            }
            ImageIO.write(screenshot, "png", screenshotFile);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The session log is copied under its own file name; a failed copy aborts with an
        // exception after the screenshot has already been saved.
        File logFile = new File( container, SessionManager.getFile().getName() );
        if (MiscIO.copyFile(SessionManager.getFile(), logFile) == false )
            throw new RuntimeException("Could not copy log." );

        // Opens the bug-entry page with the application name as the product, then opens the folder
        // itself only in the sandboxed case.
        String url = "http://bugtracker.example/enter_bug.cgi?product=" + Application.getApplicationName();
        OSTricks.openURL(url);
        if (showDirectory) {
            OSTricks.openFile(container);
        }
    }

    private static void startVerboseRepaintManager()
    {
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                RepaintManager.setCurrentManager(new VerboseRepaintManager());
            }
        });
    }
    
    /**
     * Installs a new default RepaintManager on the event thread, not the manager that was active
     * before logging started.
     */
    private static void stopVerboseRepaintManager() {
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                RepaintManager.setCurrentManager(new RepaintManager());
            }
        });
    }

    /**
     *  TODO: if caller calls in a loop, this will perform poorly. Provide a mechanism to cache.
     *  
     *  Calling this method is generally not for the average user. This is most useful to uniquely
     *  identify "fishy" parts of a method call stack.
     *  
     * @param clazz the class to match, or null to match any class.
     * @param methodName the method name to match (ignoring case), or null to match any method.
     * @return True if the current Thread's method stack contains the same matching
     * stack trace element more than once.
     */
    public static boolean isRecursive(Class<?> clazz, String methodName) {
        // The stack includes this method and getStackTrace, so a null class and a null method name
        // match every frame.
        Thread currentThread = Thread.currentThread();
        StackTraceElement[] elements = currentThread.getStackTrace();

        Set<StackTraceElement> existingElements = new HashSet<StackTraceElement>();
        for (StackTraceElement e : elements) {
            boolean matchCriteria = true;
            // A frame matches when its method name equals methodName, ignoring case, and its class
            // name equals clazz's name exactly; a null criterion accepts any value.
            if (methodName != null) {
                String m = e.getMethodName();
                if (m.equalsIgnoreCase(methodName) == false)
                    matchCriteria = false;
            }
            if (clazz != null) {
                String className = e.getClassName();
                if ( ! clazz.getName().equals(className) ) {
                    matchCriteria = false;
                }
            }
            if (matchCriteria) {
                // Frames are compared with StackTraceElement.equals, which includes the line
                // number. So a() that calls isRecursive on one line and itself on another returns
                // true only from its third nested level, where two frames stand at the same
                // recursive call line.
                if (existingElements.add(e) == false) {
                    return true;
                }
            }
        }
        return false;
    }
}
