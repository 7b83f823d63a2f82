/*
 * Library helpers: one-time setup of media sources, the My Activities folder, popup-trigger
 * detection and an ancestor test, plus MediaMonitor, which polls for removable volumes holding a
 * DCIM folder. MediaMonitor starts its own thread on the first addLibraryPanel call. Every five
 * seconds it drops camera entries whose files are gone or whose camera directory is inactive, then
 * scans the platform's mount points and adds one CameraLibraryObject per new volume as a special
 * folder of the panel. Panels, listeners and camera objects are held through weak references, and
 * the thread stops once every registered panel has been collected. Roots judged unsuitable are
 * kept in ignoredRoots so later polls skip them until the root vanishes or a camera on it is
 * removed.
 */
package com.t4l.swing.library;

import com.google.common.collect.Sets;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.ContextMenusActiveOption;
import com.t4l.swing.ResourceLabel;
import com.t4l.util.Strings;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

public class LibraryUtils {
	/**
	 * Read once at class load from roaming preferences, default true; when false mediaMonitor is
	 * null, so callers must check it before use.
	 */
	public static boolean CHECK_MEDIA = PreferenceManager.roaming.getBoolean("mediaMonitor.pollForMedia", true);
	public static MediaMonitor mediaMonitor = CHECK_MEDIA ? new MediaMonitor() : null;
	public static boolean CREATE_MY_ACTIVITIES_FOLDER = false;
	
	public static class MediaMonitor implements Runnable {
		
 		private final Vector<WeakReference<CameraLibraryObject>>  addedLibraryObjects = new Vector<WeakReference<CameraLibraryObject>>();
		private Vector<WeakReference<LibraryPanel>>  libraryPanels = new Vector<WeakReference<LibraryPanel>>();
		private Vector<WeakReference<ChangeListener>> mountChangeListeners = new Vector<WeakReference<ChangeListener>>();
		private boolean active = false;
		
		/**
		 * ignoredRoots is learned at run time and pruned by the polling loop; restrictedRoots
		 * comes from preferences and is never pruned.
		 */
		Set<File> ignoredRoots = Sets.newHashSet();
		Set<File> restrictedRoots = Sets.newHashSet();
		
		public MediaMonitor() {
			
			if(OSTricks.usingWindows) {
				// Each character names one drive letter, so the default abc restricts a:\, b:\ and
				// c:\.
				String ignoredWindowsDrives = PreferenceManager.roaming.getString("library.media.ignoredRoots", "abc").toLowerCase();
				// Goodbye drives a, b, and c!
				for(int a = 0; a < ignoredWindowsDrives.length(); a++) {
					char ch = ignoredWindowsDrives.charAt(a);
					File file = new File(ch + ":\\");
					restrictedRoots.add(file);
				}
			}
			
			// Comma-separated mount paths that are never scanned.
			String ignoredMountString = PreferenceManager.roaming.getString("library.media.ignoredMounts", "");
			String[] ignoredMounts = ignoredMountString.split(",");
			for(String ignoredMount: ignoredMounts) {
				File file = new File(ignoredMount);
				restrictedRoots.add(file);
			}
			
		}
		
		/**
		 * active is read and written only under the libraryPanels lock, which run also holds for a
		 * whole pass, so starting a thread here cannot race with the loop deciding to stop.
		 */
		public void addLibraryPanel(LibraryPanel libraryPanel) {
			synchronized(libraryPanels) {
				libraryPanels.add(new WeakReference<LibraryPanel>(libraryPanel));
				if(!active) {
					active = true;
					Thread t = new Thread(this, "Media Monitor");
					t.start();
					
				}
			}
		}
		
		public void addMountChangeListener(ChangeListener l) {
			synchronized(mountChangeListeners) {
				mountChangeListeners.add(new WeakReference<ChangeListener>(l));
			}
		}
		/**
		 * Listeners run on the monitor thread while the listener lock is held; collected listeners
		 * are skipped, but their references stay in the list.
		 */
		private void notifyMountChangeListeners() {
			synchronized(mountChangeListeners) {
				ChangeEvent e = new ChangeEvent(this);
				for(WeakReference<ChangeListener> ref: mountChangeListeners) {
					ChangeListener listener = ref.get();
					if(listener != null) {
						listener.stateChanged(e);
					}
				}
			}
		}
		/**
		 * Returns null on an unsupported platform or when the directory cannot be listed; Windows
		 * yields drive roots, macOS the entries of /Volumes, and Linux the entries of the
		 * library.media.root system property, default /media.
		 */
		public static File[] listMounts() {
			File[] f = null;
			if(OSTricks.usingWindows) {
				f = File.listRoots();
			} else if(OSTricks.usingMac) {
				f = new File("/Volumes").listFiles();
			} else if(OSTricks.usingLinux) {
				f = new File(System.getProperty("library.media.root", "/media")).listFiles();
			}
			return f;
		}
		public Vector<CameraLibraryObject> getMountedCameras() {
			Vector<CameraLibraryObject> mountedCameras = new Vector<CameraLibraryObject>();
			for(WeakReference<CameraLibraryObject> addedLibraryObject: addedLibraryObjects) {
				CameraLibraryObject cameraObject = addedLibraryObject.get();
				if(cameraObject != null) {
					mountedCameras.add(cameraObject);
				}
			}
			return mountedCameras;
		}
		/**
		 * Checks only the two sets, so it costs no disk access and can run before the other
		 * checks.
		 */
		private boolean ignoreRootByName(File f) {
			if(restrictedRoots.contains(f)) return true;
			if(ignoredRoots.contains(f)) return true;
			return false;
		}
		/**
		 * Looks one level down for an entry named windows, system32, system or usr in any case,
		 * and treats such a root as a system disk kept in ignoredRoots; a root that cannot be
		 * listed is not ignored.
		 */
		private boolean ignoreRootByContent(File f) {
			if(restrictedRoots.contains(f)) return true;
			if(ignoredRoots.contains(f)) return true;
			
			File[] dir = f.listFiles();
			if(dir == null) return false;
			for(int i = 0; i < dir.length; i++) {
				String name = dir[i].getName().toLowerCase();
				if(name.equals("windows") || name.equals("system32") 
						|| name.equals("system") || name.equals("usr")) {
					ignoredRoots.add(f);
					return true;
				}
			}
			return false;
		}
		private void ignoreCleanup() {
			Iterator<File> iter = ignoredRoots.iterator();
			while(iter.hasNext()) {
				// If the root no longer exists, take it off the ignored root list.
				// We can have another go at it.
				BetterFile f = BetterFile.getBetterFile(iter.next());
				if(f.exists(true) == false) iter.remove();
			}
		}
		
		@Override
		public void run() {
			// Each pass holds the libraryPanels lock throughout, so a pass and addLibraryPanel
			// never interleave; the sleep happens outside the lock.
			while(true) {
				synchronized(libraryPanels) {
					Iterator<WeakReference<LibraryPanel>> iter = libraryPanels.iterator();
					while(iter.hasNext()) {
						WeakReference<LibraryPanel> ref = iter.next();
						LibraryPanel libraryPanel = ref.get();
						if(libraryPanel == null) {
							iter.remove();
							continue;
						}
						ApplicationFrame<?> af = libraryPanel.getApplicationFrame();
						
						boolean runCheck = true;
						// A panel whose frame is busy is skipped for this pass and checked again
						// five seconds later.
						if(af != null && af.isReallyBusy()) runCheck = false;
						if(runCheck) {
							ignoreCleanup();
							boolean includeCamera = LibraryPanel.Directory.CAMERA.isActive(af);
							// Walks backwards because entries are removed inside the loop; a
							// camera stays only while its file exists and the camera directory is
							// active for this frame.
							for(int i = addedLibraryObjects.size() - 1; i >= 0; i--) {
								WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects.get(i);
								CameraLibraryObject cameraObject = ref2.get();
								if(cameraObject != null) {
									File f = cameraObject.getFile();
									// A BetterFile can check more thoroughly that the file really is gone.
									final boolean fileExists = f instanceof BetterFile ? ((BetterFile)f).exists(true) : f.exists();
									boolean shouldPersist = includeCamera && fileExists; 
									if(!shouldPersist) {
										addedLibraryObjects.remove(ref2);
										mountRemoved(libraryPanel, cameraObject);
										Iterator<File> iter2 = ignoredRoots.iterator();
										while(iter2.hasNext()) {
											File root = iter2.next();
											// indexOf returning 0 is a prefix test: a camera at
											// /Volumes/CARD/DCIM clears the ignored root
											// /Volumes/CARD.
											if(f.getAbsolutePath().indexOf(root.getAbsolutePath()) == 0) {
												// Clean up the root if an ejected file was on it.  
												// It will get another shot.
												iter2.remove();
											}
										}
									}
								}
							}
							if(includeCamera) {
								File[] f = listMounts();
								for(int i = 0; f != null && i < f.length; i++) {
									File possibleRoot = BetterFile.getBetterFile(f[i]);
									// The set lookup runs first and the directory scan last, so
									// ignoreRootByContent is reached only for existing, readable
									// roots that are not already ignored.
									boolean add = !ignoreRootByName(possibleRoot) 
														&& possibleRoot.exists() 
														&& possibleRoot.canRead()
														&& !ignoreRootByContent(possibleRoot);
									if(add) {
										// Skips a root that already backs a tracked camera,
										// comparing against the camera's root or, when that is
										// unset, its file.
										for(int j = addedLibraryObjects.size() - 1; j >= 0; j--) {
											WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects.get(j);
											CameraLibraryObject cameraObject = ref2.get();
											if(cameraObject != null) {
												File pRoot = cameraObject.getRoot();
												if(pRoot == null) pRoot = cameraObject.getFile();
												if(pRoot.equals(possibleRoot)) {
													add = false;
													break;
												}
											}
										}
									}
									
									File possible = null;
									if(add) {
										possible = possibleMountedMedia(possibleRoot);
									}
									if(possible != null) {
										CameraLibraryObject flo = new CameraLibraryObject(libraryPanel, BetterFile.getBetterFile(possible));
										flo.setRoot(possibleRoot);
										mountAdded(libraryPanel, flo);
									} else if(!restrictedRoots.contains(possibleRoot)){
										ignoredRoots.add(possibleRoot);
									}
								}
							}
						}
					}
					if(libraryPanels.size() == 0) {
						active = false;
						break;
					}
				}
				// An interrupt does not stop the monitor; it only cuts this sleep short.
				try { Thread.sleep(5000); } 
				catch(InterruptedException e) { Thread.yield(); }
			}
		}

		/**
		 * A volume's DCIM folder shown as a camera library entry; rootFile is the volume it was
		 * found on.
		 */
		public static class CameraLibraryObject extends FileLibraryObject {
			File rootFile;
				
			public CameraLibraryObject(LibraryPanel library, File file) {
				super(library, file, LibraryPanel.Directory.CAMERA);
			}

			@Override
			public ResourceObject getParentObject() {
				return null;
			}

			public void setRoot(File possibleRoot) {
				this.rootFile = possibleRoot;
			}

			public File getRoot() {
				return rootFile;
			}
			@Override
			public String getName() {
				// On Windows the drive's system display name is used; elsewhere it is the mount
				// directory's own name, and without a root a localized camera-folder string.
				if(rootFile != null) {
					if(OSTricks.usingWindows) {
						FileSystemView fsv = FileSystemView.getFileSystemView();
						return fsv.getSystemDisplayName(rootFile);
					} else {
						return rootFile.getName();
					}
				} else return Strings.Get("LibraryPanel.CameraFolder");
			}
			@Override
			public ResourceLabel getResourceLabel() {
				// Builds a fresh label on each call; its text is always the localized
				// camera-folder string rather than the volume name, and it starts not updated
				// until makePreview runs.
				FileLibraryFileLabel rl = new FileLibraryFileLabel(this) {
					private static final long serialVersionUID = 1L;
					@Override
					protected String formatText(String name, String def) {
						return Strings.Get("LibraryPanel.CameraFolder");
					}
					@Override
					public boolean isUpdated() {
						return true;
					}
					@Override
					protected BufferedImage getDefaultImage() {
						return makePreview();
					}
					@Override
					public BufferedImage makePreview() {
						BufferedImage image = null;
						// A missing or unreadable bundled icon leaves image null, which is passed
						// on to getPreviewImage as is.
						try {
							image = ImageUtilities.createBufferedImage(LibraryUtils.class.getResource("resources/cameraFolderIcon.png"));
						} catch(Exception e) {
							
						}
						setUpdated(true);
						return getPreviewImage(image);
					}
				};
				rl.setUpdated(false);
				return rl;
			}

			@Override
			public boolean getShouldListServerChildren() {
				return false;
			}
			
		}
		
		/**
		 * Matches a directory named DCIM in any letter case.
		 */
		private static FileFilter dcimFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().equalsIgnoreCase("dcim") && pathname.isDirectory();
			}
			
		};
		/**
		 * Returns the DCIM folder only when exactly one entry matches; none, a volume that cannot
		 * be listed or a non-directory gives null.
		 */
		private File possibleMountedMedia(File volume) {
			if(!volume.isDirectory()) return null;
			File[] directories = volume.listFiles(dcimFilter);
			if(directories != null && directories.length == 1) {
				return directories[0];
			}
			return null;
		}
		
		/**
		 * Rebuilds the view when the panel is at its top level (null or the home marker, compared
		 * by identity), shows the removed camera, or shows something inside it according to
		 * isChildOf.
		 */
		private void mountRemoved(final LibraryPanel libraryPanel, FileLibraryObject f) {
			if(f == null) return;
			Object current = libraryPanel.getCurrentDirectory();
			boolean rebuild = current == null || current == "home" || current == f;
			if(!rebuild && current instanceof ResourceObject) {
				rebuild = isChildOf(f, (ResourceObject)current);
			}
			libraryPanel.removeSpecialFolder(f);
			notifyMountChangeListeners();
			// TODO: some finer-grained control might be nice to surgically remove the item
			// that was ejected.
			if(rebuild) {
				// populateList is deferred to the event thread because this runs on the monitor
				// thread.
				MiscAWT.invokeLater(new Runnable() {
					@Override
					public void run() {
						libraryPanel.populateList(null);
					}
				});
			}
		}
		
		/**
		 * Tracks the camera before telling the panel and listeners, and repopulates only when the
		 * panel is at its top level.
		 */
		private void mountAdded(final LibraryPanel libraryPanel, CameraLibraryObject f) {
			addedLibraryObjects.add(new WeakReference<CameraLibraryObject>(f));
			libraryPanel.addSpecialFolder(f, true);
			notifyMountChangeListeners();
			Object current = libraryPanel.getCurrentDirectory();
			if(current == null || current == "home") {
				MiscAWT.invokeLater(new Runnable() {
					@Override
					public void run() {
						libraryPanel.populateList(null);
					}
				});
			}
		}
	};
	
	private static boolean inited = false;
	
	/**
	 * Runs once per process; later calls return at once, whatever frame or code they pass.
	 */
	public static void initialize(ApplicationFrame<?> frame, String regcode) {
		if(inited) return;
		inited = true;
		MediaServer.initialize(frame, regcode);
		Pics4Learning.initialize(frame);
		if(CREATE_MY_ACTIVITIES_FOLDER == true) {
			getMyActivities();
		}
	}
	
	/**
	 * Returns null when no path is configured, or when the folder is missing and cannot be
	 * created; creation is skipped while Sandbox is active. A missing index_icon.png is copied
	 * from the bundled resource, and a copy failure is logged while the folder is still returned.
	 */
	public static File getMyActivities() {
		if(SystemConfiguration.myactivities != null) {
			File ma = new File(SystemConfiguration.myactivities);
			boolean exists = MiscIO.isDirectory(ma, true);
			if(!exists) {
				if(!Sandbox.isActive()) {
					ma.mkdir();
					exists = MiscIO.isDirectory(ma, true);
				}
			}
			if(!exists) return null;
			File icon = new File(ma, "index_icon.png");
			if(!icon.exists()) {
				try {
					URL resource = LibraryUtils.class.getResource("resources/my_activities_icon.png");
					MiscIO.downloadURL(resource, icon, null);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			return ma;
		}
		return null;
	}

	/**
	 * Returns false whenever context menus are turned off. On macOS a platform popup trigger or
	 * Control counts only on press, while button 2 or 3 modifiers count on any event; elsewhere
	 * the platform trigger counts, an event with Alt held never does, and otherwise button 2 or 3
	 * does.
	 */
	public static boolean isPopupTrigger(MouseEvent e) {
		if(!ContextMenusActiveOption.isActive()) return false;
		if(OSTricks.usingMac) {
			if(e.isPopupTrigger()) {
				if(e.getID() == MouseEvent.MOUSE_PRESSED) return true;
			}
			else if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED) return true;
			else if((e.getModifiers() & InputEvent.BUTTON2_MASK) > 0) return true;
			else if((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) return true;
			return false;
		} else {
			if(e.isPopupTrigger()) return true;
			else if(OSTricks.usingMac == false) {
				if(e.isAltDown()) return false;
				else if((e.getModifiers() & InputEvent.BUTTON2_MASK) > 0) return true;
				else if((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) return true;
			}
			return false;
		}	
	}
	
	/**
	 * Starts from child's parent, so it is true only for strict descendants and an object is never
	 * its own child; with C's parent B and B's parent A, isChildOf(A, C) is true and isChildOf(C,
	 * A) is false.
	 */
	public static boolean isChildOf(ResourceObject parent, ResourceObject child) {
		ResourceObject cp = child.getParentObject();
		while(cp != null) {
			if(cp == parent) return true;
			cp = cp.getParentObject();
		}
		return false;
	}

}
