/*
 * Presents K12Share cloud projects in the library panel as a Directory container whose children
 * are Project leaves, one per accepted K12Share project location. Directory.listChildren
 * authenticates, asking for a new login when credentials are rejected, then lists the remote
 * locations into an observable list. Each accepted location becomes a Project, either gathered
 * into the returned array or pushed into the caller's list model on the Swing thread. Every object
 * gets a MyResourceLabel from the shared constructor. changeLogin records the calling thread in
 * the static authenticatingThreads set while the login dialog runs, so the Directory's save
 * listener ignores saves fired from that thread.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class K12ShareLibraryObject implements ResourceObject {

	/**
	 * The root container: it has no location, so its label shows the K12Share name and large icon,
	 * and it never reports a parent.
	 */
	public static class Directory extends K12ShareLibraryObject {
		/**
		 * Optional filter applied to each listed location; null keeps every location.
		 */
		IOLocationFilter filter = null;
		
		public Directory(LibraryPanel libraryPanel, String[] suffixes) {
			super(libraryPanel, null);
	    	
	    	// Refreshes the panel after a save while this directory or its label is the one shown,
	    	// except for saves fired on a thread inside changeLogin, which would otherwise trigger
	    	// a refresh during authentication.
	    	NovelSidebar.addSaveListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(authenticatingThreads.contains(Thread.currentThread())) return;
					Object dir = K12ShareLibraryObject.Directory.this.libraryPanel.getCurrentDirectory();
					if(dir == K12ShareLibraryObject.Directory.this || dir == getResourceLabel()) {
						K12ShareLibraryObject.Directory.this.libraryPanel.refresh();
					}
				}
	    	});
	    	setWeight(-200);
	    	
			if(suffixes != null) {
				// Keeps a location whose name, or for a project its extension, ends with a dot
				// plus one of the suffixes; with suffixes {"txt"}, a location named notes.txt
				// passes and notes.doc yields null and is skipped.
				IOLocationFilter filter = new IOLocationFilter() {
					@Override
					public IOLocation filter(IOLocation loc) {
						String s = loc.getName();
						if(loc instanceof K12ShareProjectLocation) {
							s = ((K12ShareProjectLocation) loc).getExtension();
						}
						for(String s2: suffixes)
							if(s.endsWith("." + s2)) return loc;
						return null;
					}
				};
				setFilter(filter);
			}
		}
		public void setFilter(IOLocationFilter filter) {
			this.filter = filter;
		}

		@Override
		public boolean isResourceContainer() {
			return true;
		}
	
		@Override
		public ResourceObject getParentObject() {
			return null;
		}
	
		@Override
		public LibraryPanel.Directory getDirectory() {
			return LibraryPanel.Directory.K12SHARE_PROJECTS;
		}
		
		@Override
		public String getName() {
			return label.getName();
		}
	
		@Override
		public ResourceObject[] listChildren(final SortedListModel lm, Cancellable cancellable) {
			
			try {
				final ArrayList<ResourceObject> children = new ArrayList<>();
				
				// authenticateIfNecessary returns null when the user cancels.
				final K12ShareSidebarLocation sidebarLoc = IOLocationFactory.authenticateIfNecessary((((LibraryPanel)libraryPanel).frame));
				if(sidebarLoc == null) {
					System.err.println("User cancelled K12Share authentication, so the K12ShareLibraryObject directory could not populate.");
					return new ResourceObject[0];
				}
				
				IOLocation ioLoc;
				try {
					ioLoc = sidebarLoc.createIOLocation(cancellable);
				} 
				catch (CredentialsException ex) {
					K12ShareSidebarLocation newSidebarLoc = MiscAWT.invokeAndWait(new MiscAWT.Invocation<K12ShareSidebarLocation>() {
						@Override
						public K12ShareSidebarLocation invoke() {
							return changeLogin(false);
						}
					});
					if(newSidebarLoc == null) {
						System.err.println("User cancelled K12Share authentication, so the K12ShareLibraryObject directory could not populate.");
						return new ResourceObject[0];
					}
					ioLoc = newSidebarLoc.createIOLocation(cancellable);
				}
				catch (Exception e) {
					ErrorManager.println(e);
					return null;
				}
				
				ObservableList<IOLocation> dest = new ObservableList<IOLocation>();
				// Runs for each batch that ioLoc.listChildren appends; index0 to index1 is an
				// inclusive range.
				dest.addSynchronizedListener(new ListDataListener() {
					@Override
					public void intervalAdded(ListDataEvent e) {
						for(int i = e.getIndex0(); i <= e.getIndex1(); i++) {
							IOLocation l = dest.get(i);
							if(filter != null) l = filter.filter(l);
							if(l == null) continue;
							// Accepted locations are cast to K12ShareProjectLocation, so the
							// listing must deliver only project locations.
							final Project project = new Project(Directory.this, (K12ShareProjectLocation)l);
							if(lm == null) {
								synchronized(children) {
									children.add(project);
								}
								continue;
							}
							// lm is a Swing model, so additions go through the event thread and
							// may land after this method has returned.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									lm.add(project);
								}});
						}
					}
					// The listing only appends, so removal or change events are treated as
					// impossible and throw.
					@Override public void intervalRemoved(ListDataEvent e) { throw new RuntimeException("unexpected condition"); }
					@Override public void contentsChanged(ListDataEvent e) { throw new RuntimeException("unexpected condition"); }
				}, true);
				ioLoc.listChildren(dest, null);
				// Projects reach children directly, and only when lm is null. With
				// a list model this always returns null and the projects land in lm.
				synchronized(children) {
					if(children.isEmpty()) return null;
					else return children.toArray(new ResourceObject[children.size()]);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	
		@Override
		public int getChildCount() {
			return 0;
		}
		
	}
	/**
	 * A leaf for one cloud project: it has no children, can be dragged through its label and
	 * offers the change-account menu item.
	 */
	public static class Project extends K12ShareLibraryObject {
		final String name;
		final ResourceObject parent;
		final K12ShareProjectLocation loc;
		
		/**
		 * Created by Directory.listChildren; the name is captured once here from the location.
		 */
		private Project(Directory parent, K12ShareProjectLocation loc) {
			super(parent.libraryPanel, loc);
			this.parent = parent;
			this.loc = loc;
			this.name = loc.getName();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isResourceContainer() {
			return false;
		}

		@Override
		public ResourceObject getParentObject() {
			return parent;
		}

		@Override
		public ResourceObject[] listChildren(final SortedListModel lm, Cancellable cancelable) {
			return new ResourceObject[0];
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public String toString() {
			return getName();
		}

		@Override
		public LibraryPanel.Directory getDirectory() {
			// Unlike the Directory, which reports K12SHARE_PROJECTS, a Project belongs to no
			// library directory.
			return null;
		}
		
	}
	
	public boolean isMissing(){
		return false;
	}
	
	@Override
	public ResourceObject[] searchChildren(LibraryQuery query,
			SortedListModel lm, boolean recursive, Cancellable cancellable) {
		// Search is not supported, so every query returns an empty array for both Directory and
		// Project.
		return new ResourceObject[0];
	}
	
	/**
	 * Label used by both subclasses; its image comes from a bundled resource for the root
	 * directory or from the location's 128 by 128 thumbnail.
	 */
	class MyResourceLabel extends ResourceLabel implements LibraryResourceLabel {
		private static final long serialVersionUID = 1L;
	    BufferedImage img;
	    LocalizedMenuItem loginMenuItem = new LocalizedMenuItem("Library.k12share.changeAccountMenuItem");
	    MyResourceLabel(IOLocation loc) {
	    	super();
	    	if(loc == null) {
		    	setText(Strings.Get("Library.k12share.name"));
		    	img = Tech4Learning.getImage("wb/resources/k12ShareBig.png");
		    	setIcon(new ImageIcon(img));
	    	} else {
	    		setText(loc.getName());
	    		img = loc.getThumbnail(new Dimension(128,128), null);
	    		setIcon(new ImageIcon(img));
	    	}
	    	
	    	loginMenuItem.addActionListener(new ActionListener() {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			changeLogin();
	    		}
	    	});
	    }
		@Override
		public boolean isCached() {
			return false;
		}

		@Override
		public boolean updateIcon() {
			return true;
		}

		@Override
		public boolean isUpdated() {
			return true;
		}
		
	    @Override
		public Object getObject() {
	    	return null;
	    }
	
	    @Override
		protected boolean _isContainer() {
	        return K12ShareLibraryObject.this.isResourceContainer();
	    }
	
	    @Override
		public BufferedImage getPreview() {
	        return img;
	    }

		/**
		 * Only non-containers, that is Projects, can be dragged.
		 */
		@Override
		public boolean isDraggable() {
			return !_isContainer();
		}

		@Override
		public ResourceObject getLibraryObject() {
			return K12ShareLibraryObject.this;
		}
		@Override
		public void dispatchEvent(MouseEvent me) {
		}
	
		@Override
		public LocalizedMenuItem[] getContextualMenuItems() {
			if (K12ShareLibraryObject.this instanceof Directory) {
				return new LocalizedMenuItem[0];
			} else {
				return new LocalizedMenuItem[] { loginMenuItem };
			}
		}
	}

	int weight;
	
	@Override
	public Object getObject() {
		return object;
	}
	final Object object;
	
	final ResourceLabel label;
	final LibraryPanel libraryPanel;
	public ResourceLabel getResourceLabel() {
		return label;
	}

	@Override
	public Comparator getSortOrderForChildren(){
		return SortedListModel.DEFAULT_COMPARATOR;
	}

	@Override
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	/**
	 * Private, so the only subclasses are the two nested ones; loc is null for the Directory.
	 */
	private K12ShareLibraryObject(LibraryPanel libraryPanel, IOLocation loc) {
		this.label = new MyResourceLabel(loc);
		this.object = loc;
		this.libraryPanel = libraryPanel;
	}
    public void changeLogin() {
    	changeLogin(false);
    }
    /**
     * Shows the K12Share login over the foremost window and returns the new sidebar location, or
     * null, which callers treat as a cancel. removeFromSet is false when this thread was already
     * in the set, so only the outermost call removes it, and the finally removes it even if
     * authentication throws. With refresh true and a successful login, the panel reloads on the
     * event thread.
     */
    protected K12ShareSidebarLocation changeLogin(boolean refresh) {
		final Window window = WindowManager.getForemostWindow();
		Thread currentThread = Thread.currentThread();
		boolean removeFromSet = authenticatingThreads.add(currentThread);
		K12ShareSidebarLocation newK12ShareLoc;
		try {
			newK12ShareLoc = IOLocationFactory.doK12ShareAuthentication(window, null);
		} finally {
			if(removeFromSet) authenticatingThreads.remove(currentThread);
		}
		if(refresh && newK12ShareLoc != null) {
			SwingUtilities.invokeLater(new Runnable() {
	    		@Override
				public void run() {
	    			libraryPanel.refresh();
	    		}});
		}
		return newK12ShareLoc;
    }
    /**
     * Static, so any Directory's save listener sees threads inside any instance's changeLogin
     * call.
     */
    static Set<Thread> authenticatingThreads = new HashSet<Thread>();

}
