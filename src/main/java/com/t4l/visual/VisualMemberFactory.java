/*
 * Turns files, URLs and in-memory objects such as images, strings and styled text into arrays of
 * VisualMember. It does this by trying an ordered list of Handler objects: an optional animation
 * handler, then SWF, image, text and finally the application's own document format. For files,
 * only handlers whose isSupported accepts the file type are tried. For URLs, every handler is
 * asked in turn. In both cases the first non-empty result wins. The File and URL entry points also
 * read naming hints from the shared static DRAG_HASHTABLE, copy them onto the new members and
 * clear the table after each success. A shared instance is available through get().
 */
package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.MediaServer;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public class VisualMemberFactory {

	//==========================================================================
	//                         STATIC METHODS & FIELDS
	//==========================================================================
	private static final VisualMemberFactory staticFactory = new VisualMemberFactory();
	/**
	 * The shared instance is built at class load. Animation support stays off until
	 * setAnimationSupport(true) is called on it.
	 */
	public static VisualMemberFactory get() { return staticFactory; }
	
	
	
	
	
	
	//==========================================================================
	//                             Handler Classes
	//==========================================================================
	/**
	 * convert * to visual members
	 */
	public static abstract class Handler {
		/**
		 * The factory's File path calls create(File) on a handler only when this returns true for
		 * the type from MiscIO.getFileType. The URL path never consults it.
		 */
		public abstract boolean isSupported(String fileType);
		/**
		 * Handles pasted or dropped in-memory objects. Returning an empty array, rather than
		 * throwing, lets the factory offer the object to the next handler.
		 */
		public abstract VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception;
		

		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public abstract VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception;
		
		
		//---------------------------------------------------------
		// Method: create
		// Description: Uses the local file if the URL points to one,
		//              otherwise downloads it to a temporary file.
		//---------------------------------------------------------
		public VisualMember[] create(AuthenticatingURL url, TaskDescription td, ApplicationFrame<?> appFrame)  throws Exception {
			// When the URL's file part names a file that exists on disk, it is handled in place:
			// nothing is downloaded or deleted, and members keep whatever name create(File) gave
			// them.
			if (url.getFile() != null) {
				File f = new File(url.getFile());
				if (f.exists()) return create(f, td, appFrame);
			}
			
			String s = url.toString();
			String name = s.substring(s.lastIndexOf('/'));
			// The suffix and the dot before it are cut off the end, so the member name carries no
			// extension.
			String ext = MiscIO.getSuffix(name);
			name = name.substring(0, name.length() - ext.length() -1);
			
			// The file is downloaded to a temporary location. Whether that file outlives this call
			// is decided below, according to the kind of members that were built.
			File f = MiscIO.downloadURLToTempFile(url, null);
			VisualMember[] vm = null;
			try {
				vm = create(f, td, appFrame);
				for (VisualMember m : vm) m.setName(name);
				
			} catch (Throwable ex) {
				// vm is non-null here only when create returned and the renaming loop then threw.
				// If create itself threw, vm is still null and the temporary file is always
				// deleted before the exception is rethrown.
				boolean hasAnimationMember = false;
				for (int a=0;vm != null && a<vm.length && !hasAnimationMember; a++) {
					if (vm[a] instanceof VisualAnimationMember) {
						hasAnimationMember = true;
					}
				}
				
				if (!hasAnimationMember) f.delete();
				throw ex;
			}
			
			// Animation members keep reading from the temporary file, so it is only deleted when none was created.
			boolean hasAnimationMember = false;
			for (int a=0;a<vm.length && !hasAnimationMember; a++) {
				if (vm[a] instanceof VisualAnimationMember) {
					hasAnimationMember = true;
				}
			}
			
			if (!hasAnimationMember) f.delete();
			return vm;
		}
	}
	
	
	
	
	//==========================================================================
	// Class: TextHandler
	//==========================================================================
	public static class TextHandler extends Handler {
		
		/**
		 * Used only by isSupported. create decides from the type MiscIO.getFileType reports, so an
		 * accepted suffix can still produce an empty result.
		 */
		SuffixFileFilter fileFilter = new SuffixFileFilter("txt", "text", "rtf");
		
		
		public boolean isSupported(String fileType) {
			return fileFilter.acceptsExtension(fileType);
		}
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) throws IOException, BadLocationException {
			String type = MiscIO.getFileType(f, true);
			
			// RTF is parsed into a styled document through the shared RTF editor kit, inserting at
			// offset 0 of an empty document.
			if (type.equals("rtf")) {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				FileInputStream in = new FileInputStream(f);
				try {
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				}  catch (IOException ex) {
					in.close();
				}
				return new VisualMember[] { new VisualTextBox(doc) };
			}

			if (type.equals("txt") || type.equals("text")) {
				return new VisualMember[] { new VisualTextBox(MiscIO.readFile(f).toString(), false) };
			}

			// Any other type gives an empty array, so the factory moves on to the next handler in
			// its list.
			return new VisualMember[0];
		}

		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(AuthenticatingURL url, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
			String type = MiscIO.getFileType(url, true);
			
			if (type.equals("rtf")) {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				InputStream in = url.openStream();
				try {
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				}  catch (IOException ex) {
					in.close();
				}
				return new VisualMember[] { new VisualTextBox(doc) };
			}

			if (type.equals("txt") || type.equals("text")) {
				return new VisualMember[] { new VisualTextBox(MiscIO.readFile(url).toString(), false) };
			}

			return new VisualMember[0];
		}
		
		
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) {
			// Styled text is rebuilt as a document through Paragraph. The box is tagged with a
			// transient marker that other code can test to recognise pasted text.
			if (obj instanceof AttributedString) {
				Paragraph p = new Paragraph((AttributedString) obj);
				VisualTextBox t = new VisualTextBox(p.createDocument(false));
				t.setTransientValue("pasted from attributed string", Boolean.TRUE);
				return new VisualMember[] { t };
			}

			// A Paragraph takes the same route as an AttributedString and gets the same transient
			// marker.
			if (obj instanceof Paragraph) {
				Paragraph p = (Paragraph) obj;
				VisualTextBox t = new VisualTextBox(p.createDocument(false));
				t.setTransientValue("pasted from attributed string", Boolean.TRUE);
				return new VisualMember[] { t };
			}
			
			
			// Plain strings are pasted as straight text
			if(obj instanceof String) {
				String s = (String)obj;
				VisualTextBox t = new VisualTextBox(s, false);
				return new VisualMember[] { t };
			}
			
			
			// Any other object type is left to later handlers.
			return new VisualMember[0];			
		}
	}
	
	
	
	
	
	
	//==========================================================================
	// Class: T4LHandler
	//==========================================================================
	public static class T4LHandler extends Handler {
		
		public boolean isSupported(String fileType) {
			// Accepts only the suffixes of the application's own document format.
			return Tech4Learning.getTech4LearningFileFilter().acceptsExtension(fileType);
		}
		
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(AuthenticatingURL url, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
			String type = MiscIO.getFileType(url, true);
			// Zip and jar files are rejected by throwing, not by returning empty. In the factory's
			// URL loop this exception ends the search, since no later handler gets a turn.
			if (type.equals("zip") || type.equals("jar")) {
				throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
			}
			
			
			try {
				// Parses the document archive, then builds the node tree with a parse context that
				// carries the URL and the reader's resource map, so resources the document refers
				// to resolve through it.
				XMLZipSaxReader r = new XMLZipSaxReader(url, -1L, null, new String[] { "preview" }, td);
				r.read();
				DocumentNode[] c = VisualComponent.createVisualComponent(r.getDocumentReader(),
						new DocumentNodeParseContext(url.toString(), r.getResourceMap()), false, true, td);
				if (c == null) return new VisualMember[0];

				// Older documents get their text insets removed. A node counts as old when
				// internal_version is missing or below 0.15, and it qualifies when its creator is
				// the named tool or its save path has the suffix "button". Example:
				// internal_version 0.1 with save_path "x.button" is stripped, while 0.15 is left
				// alone.
				for (int a=0;a<c.length;a++) {
					String creator = (String) c[a].getValue("creator");
					Number internalVersion = (Number) c[a].getValue("internal_version");
					String savePath = (String) c[a].getValue("save_path");
					String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
					boolean oldVersion = internalVersion == null ? true : internalVersion.floatValue() < 0.15F;
					if (oldVersion && ("WebBlender".equals(creator) || "button".equals(suffix))) VisualMemberFactory.stripTextInsets(c[a]);
				}

				// Canvases are converted into members. Nodes that already are members pass through
				// unchanged, and any other node type raises an error that the catch below absorbs.
				VisualMember[] m = new VisualMember[c.length];
				for (int a=0;a<c.length;a++) {
					if (c[a] instanceof VisualCanvas) {
						m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);	
					}
					else if (c[a] instanceof VisualMember) {
						m[a] = (VisualMember) c[a];
					}
					else {
						throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
					}
				}
				return m;
			}
			catch (Exception ex) {
				ErrorManager.println(ex);
				return new VisualMember[0];
			}
		}
		
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) throws IOException {
			// Unlike the URL overload, parse errors are not caught here, so they propagate through
			// the factory to its caller.
			String type = MiscIO.getFileType(f, true);
			if (type.equals("zip") || type.equals("jar")) {
				throw new UnsupportedFileException("Sorry, can't read file: " + f.getName(), f.getName());
			}
			
			long time = System.currentTimeMillis();
			XMLZipSaxReader r = new XMLZipSaxReader(f, null, true, new String[] { "preview" }, td);
			r.read();
			DocumentNode[] c = VisualComponent.createVisualComponent(r.getDocumentReader(), 
					new DocumentNodeParseContext(f.toURI().toString(), r.getResourceMap()), false, true, td);

			for (int a=0;a<c.length;a++) {
				String creator = (String) c[a].getValue("creator");
				Number internalVersion = (Number) c[a].getValue("internal_version");
				String savePath = (String) c[a].getValue("save_path");
				String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
				boolean oldVersion = internalVersion == null ? true : internalVersion.floatValue() < 0.15F;
				if (oldVersion && ("WebBlender".equals(creator) || "button".equals(suffix))) VisualMemberFactory.stripTextInsets(c[a]);
			}

			time = System.currentTimeMillis() - time;
			// A slow load is reported only past 2 * 60 * 1000 = 120000 ms. For example, 150000 ms
			// prints "2.5 min".
			if (time > 2 * 60 * 1000) {
				double t = time / (60.0 * 1000.0);
				System.out.println("Loading a file took " + t + " min (" + f.getAbsolutePath() + ")");
			}
			
			VisualMember[] m = new VisualMember[c.length];
			for (int a=0;a<c.length;a++) {
				// Each group loaded from a file becomes clip art. When the file also passes the
				// button filter, the group is flagged as a button as well.
				if (c[a] instanceof VisualGroup) {
					if (Tech4Learning.getButtonFileFilter().accept(f.getParentFile(), f.getName())) {
						c[a].setValue("button", Boolean.TRUE);
					}
					((VisualGroup) c[a]).setClipArt(true);
				}
				
				
				if (c[a] instanceof VisualCanvas) {
					((VisualCanvas) c[a]).cache();
					m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);
				}
				else if (c[a] instanceof VisualMember) {
					m[a] = (VisualMember) c[a];
				}
				else {
					throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
				}				
			}

			// Null conversions are compacted away. Example: three nodes whose middle one converts
			// to null give an array of length 2. If every conversion is null, the result is empty
			// and the factory throws UnsupportedFileException.
			int nc = 0;
			for (int a=0;a<m.length;a++) {
				if (m[a]  != null) nc++;
			}
			if (nc > 0) {
				VisualMember[] ret = new VisualMember[nc];
				nc = 0;
				for (int a=0;a<m.length;a++) {
					if (m[a] != null) ret[nc++] = m[a];
				}
				return ret;
			}
			else {
				return new VisualMember[0];
			}
		}

		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) {
			// Documents of this format cannot be created from in-memory objects.
			return new VisualMember[0];
		}
	}	
	
	
	
	
	//==========================================================================
	// Class: ImageHandler
	//==========================================================================
	public static class ImageHandler extends Handler {

		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) {
			String type = MiscIO.getFileType(f, true);

			// Errors while building the image are logged and swallowed, so the factory goes on to
			// the text and document handlers.
			if (ImageUtilities.supportsReadingFileType(type)) {
				try {
					return new VisualMember[] { new VisualImage(f, td) };
				}
				catch (Exception ex) {
					ErrorManager.println(ex);
				}
			}
			return new VisualMember[0];
		}

		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(AuthenticatingURL url, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
			String type = MiscIO.getFileType(url, true);
							
			// This override replaces the base class download, so the temporary-file deletion logic
			// there is not used for images.
			if (ImageUtilities.supportsReadingFileType(type)) {
				// Only the file name without suffix is used as the image name, not the full URL.
				String s = url.toString();
				// For example, ".../a/cat.png" gives "cat.png" before the suffix is removed.
				String fileName = s.substring(s.lastIndexOf("/") + 1);
				fileName = MiscIO.getFileNameWithoutSuffix(fileName);
				
				File f = MiscIO.downloadURL(url, null, td);

				// Cancellation is checked after the download, so a task cancelled during the
				// transfer throws here instead of producing a member.
				td.checkCancellation();

				VisualMember m = new VisualImage(f, null);
				m.setName(fileName);
				return new VisualMember[] { m };
			}
			return new VisualMember[0];
		}
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) throws MalformedURLException {
			// AWT images are copied into a BufferedImage before being wrapped.
			if (obj instanceof Image) {
				BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
				VisualImage i = new VisualImage(bi);
				return new VisualMember[] { i };
			}

			// A string is treated as an image URL only when its suffix is a readable image type. A
			// malformed URL throws, which the factory's object loop prints before it tries the
			// next handler. When the image cannot be loaded, the method falls through to an empty
			// result.
			if (obj instanceof String) {
				String s = (String) obj;
				String suffix = MiscIO.getSuffix(s);
				if (ImageUtilities.supportsReadingFileType(suffix)) {
					URL url = new URL(s);
					BufferedImage bi = ImageUtilities.createBufferedImage(url);
					if (bi != null) {
						return new VisualMember[] { new VisualImage(bi) };
					}
				}
			}

			return new VisualMember[0];
		}

		public boolean isSupported(String fileType) {
			return ImageUtilities.supportsReadingFileType(fileType);
		}
	}

	
	
	
	//==========================================================================
	// Class: SWFHandler
	//==========================================================================
	public static class SWFHandler extends Handler {

		/**
		 * Recognises only the "swf" suffix.
		 */
		SuffixFileFilter fileFilter = new SuffixFileFilter("swf");
		
		public boolean isSupported(String fileType) {
			return fileFilter.acceptsExtension(fileType);
		}
		
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
			String type = MiscIO.getFileType(f, true);

			if (type.equals("swf")) {
				return new VisualMember[] { new VisualSWFMember(f) };
			}
			
			return new VisualMember[0];
		}
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) {
			return new VisualMember[0];
		}		
	}
	
	
	
	
	
	//==========================================================================
	// Class: AnimationHandler
	//==========================================================================
	public static class AnimationHandler extends Handler {

		public boolean isSupported(String fileType) {
			return VisualAnimationMember.supportsReadingFileType(fileType);
		}		
		
		/**
		 * The frame's repaint delegate is passed on when a frame exists, and null otherwise. A
		 * null from createMember becomes an empty result.
		 */
		public VisualMember[] create(File f, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
			if (VisualAnimationMember.supportsFile(f)) {
				Repaintable r = null;
				if (appFrame != null) {
					r = appFrame.getRepaintableDelegate();
				}
				VisualMember m = VisualAnimationMember.createMember(f, r, td, false);
				if (m != null) {
					return new VisualMember[] { m };
				}
			}
			
			return new VisualMember[0];
		}
		
		@Override
		public VisualMember[] create(AuthenticatingURL url, TaskDescription taskDescription, ApplicationFrame<?> appFrame) throws Exception {
			// The base class either uses the local file or downloads it and keeps the temporary
			// file for animation members. Each returned member is then marked as having an
			// embedded source file.
			VisualMember[] returnValue = super.create(url, taskDescription, appFrame);
			for (VisualMember vam : returnValue) {
				((VisualAnimationMember) vam).setSourceFileEmbedded(true);
			}
			return returnValue;
		}
		
		//---------------------------------------------------------
		// Method: create
		//---------------------------------------------------------
		public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) {
			return new VisualMember[0];
		}		
	}
	
	
	
	
	
	/**
	 * Static naming hints shared across calls. The File and URL create methods read the keys
	 * "name" and LIBRARY_MEMBER and clear the whole table after a successful creation. A failed
	 * creation leaves the entries for the next call.
	 */
	public static final Hashtable<String,String> DRAG_HASHTABLE = new Hashtable<String,String>();
	
	
	
	
	
	//==========================================================================
	//                                Fields
	//==========================================================================
	List<Handler> handlers = new ArrayList<Handler>();
	/**
	 * Used both as a key in DRAG_HASHTABLE and as the name of the value set to "true" on members
	 * created while that hint is present.
	 */
	public static final String LIBRARY_MEMBER = "library member";
	/**
	 * Read only by resetHandlers, so changing it takes effect through setAnimationSupport.
	 */
	boolean supportAnimations = false;
	

	
	
	
	
	//==========================================================================
	//                              Constructor
	//==========================================================================
	public VisualMemberFactory() {
		// supportAnimations is still false here, so a new factory starts without the animation
		// handler.
		resetHandlers();
	}
	
	/**
	 * Order decides precedence, because the first handler that yields members wins. The animation
	 * handler goes first so that types it shares with other handlers are claimed as animations,
	 * and the document handler goes last.
	 */
	protected void resetHandlers() {
		handlers.clear();
		if (supportAnimations) handlers.add(new AnimationHandler());
		handlers.add(new SWFHandler());
		handlers.add(new ImageHandler());
		handlers.add(new TextHandler());
		handlers.add(new T4LHandler());
	}
	
	
	
	
	//---------------------------------------------------------
	// Method: create VisualMember
	// Description: Create VisualMembers from the given File,
	//				using the first handler that supports its
	//				file type.
	//---------------------------------------------------------
	public VisualMember[] create(File f, TaskDescription taskDescription, ApplicationFrame<?> appFrame) throws Exception {
		// Without a task description, a call with a frame may open a modal progress dialog, so it
		// is refused on the event dispatch thread. Passing a task description or no frame lifts
		// this check.
		if (taskDescription == null && appFrame != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		long l = f.length();
		TaskDescription myTaskDescription = null;

		// A frame-owned progress task is made only for files larger than 300 * 1024 = 307200
		// bytes. For example, a 200 KB file gets a plain TaskDescription and shows no dialog.
		// myTaskDescription marks which task this method owns and must finish.
		if (appFrame != null && taskDescription == null && l > 300 * 1024) {
			myTaskDescription = appFrame.createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
			myTaskDescription.setNote(Strings.Get("importingFilesMessage2", ""));
			myTaskDescription.setIndeterminate(true);
			taskDescription = myTaskDescription;
		}
		else {
			if (taskDescription == null) taskDescription = new TaskDescription();
		}
		
		VisualMember[] ret = new VisualMember[0];
		try {
			String fileType = MiscIO.getFileType(f, true);
			// The loop stops at the first non-empty result. An exception from a handler escapes
			// the loop and ends the search.
			for (int a=0;a<handlers.size() && ret.length == 0;a++) {
				taskDescription.checkCancellation();
	
				Handler h = handlers.get(a);			
				if (h.isSupported(fileType)) ret = h.create(f, taskDescription, appFrame);
			}
		}
		catch (UserCancelledException ex) {
			throw ex;
		}
		finally {
			if (myTaskDescription != null) myTaskDescription.finish();
		}
		
		// Checked again after the loop, so a cancellation during the last handler still throws
		// instead of returning members.
		taskDescription.checkCancellation();
		
		if (ret.length > 0) {
			// The localized filename is applied only when it differs from the plain name. A drag
			// name, set later in the loop, overrides it, and each member records its source file
			// as a transient value.
			String n = MiscIO.getLocalizedFilename(f);
			if (n.equals(f.getName())) n = null;
			
			String dname = DRAG_HASHTABLE.get("name");
			String library = DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			
			for (int a=0;a<ret.length;a++) {
				if (n != null) ret[a].setName(n);
				ret[a].setTransientValue("source", f);
				if (dname != null) ret[a].setName(dname);
				if (library != null) ret[a].setValue(LIBRARY_MEMBER, "true");
			}
			// Cleared so drag hints from this import do not leak into the next one.
			DRAG_HASHTABLE.clear();
			return ret;
		}
		// Diagnostics are printed before reporting that no handler produced anything.
		System.err.println("file: " + f.getAbsolutePath());
		System.err.println("canRead(): " + f.canRead());
		System.err.println(MiscIO.getFileType(f, true));
		throw new UnsupportedFileException("Unable to read file: \"" + f + "\"", f.getName());
	}
	
	
	
	
	
	//---------------------------------------------------------
	// Method: create
	//---------------------------------------------------------
	public VisualMember[] create(URL url, String name, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
		// Wrapping can throw URISyntaxException, which propagates to the caller.
		return create(new AuthenticatingURL(url), name, td, appFrame);
	}
	
	
	
	
	//---------------------------------------------------------
	// Method: create
	//---------------------------------------------------------
	public VisualMember[] create(AuthenticatingURL url, String name, 
			TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
		if (td == null && appFrame != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		// Name precedence: an explicit argument, then the drag "name" hint, then the URL's file
		// part. For media-server resources, the file part is replaced by MediaServer.getName when
		// that returns a name.
		String dragname = DRAG_HASHTABLE.get("name");
		if (name == null) {
			name = dragname;
			if (name == null) {
				name = url.getFile();
				if (MediaServer.isMediaServerResource(url)) {
					String mname = MediaServer.getName(name);
					if (mname != null) name = mname;
				}
				if (MediaServer.isMediaServerResource(url)) {
					String mname = MediaServer.getName(name);
					if (mname != null) name = mname;
				}
			}
		}
		
		if (td == null) td = new TaskDescription();
		td.setNote(Strings.Get("IO.DownloadingFileMessageColon", name));

		VisualMember[] ret = new VisualMember[0];
		
		// Every handler's URL create is called without an isSupported check, because each handler
		// filters by type itself. Handlers without their own URL override, such as SWF and
		// animation, first go through the base class download.
		for (int a=0;a<handlers.size() && ret.length == 0;a++) {
			Handler h = handlers.get(a);
			ret = h.create(url, td, appFrame);
		}
		
		if (ret != null && ret.length > 0) {
			// Only non-file URLs get a persistent "source" value: an ExtendedURL carrying the
			// current time in milliseconds as its "timestamp". Local file URLs get none here.
			if (!url.toString().startsWith("file")) {
				ExtendedURL eurl = new ExtendedURL(url.toString());
				eurl.put("timestamp", System.currentTimeMillis());
				for (int a=0;a<ret.length;a++) {
					ret[a].setValue("source", eurl);
				}
			}

			String library = DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int a=0;a<ret.length;a++) {
				if (name != null) ret[a].setName(name);
				if (library != null) ret[a].setValue(LIBRARY_MEMBER, "true");
			}
			
			DRAG_HASHTABLE.clear();
			return ret;
		}
		
		// Reaching this point means every handler returned empty. A pending cancellation is
		// reported in preference to the unsupported-file error.
		if (td != null) td.checkCancellation();
		throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
	}
	
	
	
	
	
	//---------------------------------------------------------
	// Method: create
	//---------------------------------------------------------
	public final VisualMember[] create(File f, TaskDescription taskDescription) throws Exception {
		// No frame is passed, so no progress dialog is created and the event-thread check never
		// fires.
		return create(f, taskDescription, null);
	}
	
	
	
	
	
	//---------------------------------------------------------
	// Method: stripTextInsets
	// Description: Removes the insets of every text box in the given tree.
	//              Used for WebBlender documents and buttons saved before
	//              internal version 0.15, which were laid out without them.
	//---------------------------------------------------------
	private static void stripTextInsets(DocumentNode c) {
		if (c instanceof VisualTextBox) {
			VisualTextBox vtb = (VisualTextBox) c;
			vtb.setInsets(new Insets(0,0,0,0));
		}
		
		// Recurses into every child, so text boxes nested at any depth lose their insets.
		for (int a=0;a<c.getChildCount();a++) {
			stripTextInsets(c.getChildAt(a));
		}
	}
	
	
	
	
	//---------------------------------------------------------
	// Method: storeAll
	// Description: Flattens arrays and collections into the list,
	//              wrapping plain URLs as AuthenticatingURLs.
	//---------------------------------------------------------
	private void storeAll(Vector list, Object obj) {
		// Nested arrays and collections are flattened depth-first in their original order.
		if (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			for (Object t : array) {
				storeAll(list, t);
			}
		}
		else if (obj instanceof Collection) {
			Collection c = (Collection) obj;
			for (Object t : c) storeAll(list, t);
		}
		else if (obj instanceof File) {
			list.add(obj);
		}
		else if (obj instanceof ExtendedURL) {
			list.add(obj);
		}
		else if (obj instanceof AuthenticatingURL) {
			AuthenticatingURL aurl = (AuthenticatingURL) obj;
			list.add(aurl);
		}
		else if (obj instanceof URL) {
			URL url = (URL) obj;
			try {
				list.add(new AuthenticatingURL(url));
			}
			catch (URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
		else if (obj != null) {
			list.add(obj);
		}
		else {
			// Null entries are reported and skipped.
			System.err.println("VMF: There was no data provided to make a new object.");			
		}
	}
	
	

	
	
	
	
	
	//---------------------------------------------------------
	// Method: create
	//---------------------------------------------------------
	public VisualMember[] create(Object obj, TaskDescription td, ApplicationFrame<?> appFrame) throws Exception {
		// Collects the flattened inputs so that each one can be dispatched by its runtime type.
		Vector incomingObjects = new Vector();
		
		storeAll(incomingObjects, obj);
		
		if (td == null) td = new TaskDescription(); 

		List<VisualMember> returnValue = new Vector<VisualMember>();

		for (Object t : incomingObjects) {
			td.checkCancellation();
			
			VisualMember[] createdMembers = null;

			if (t instanceof File) {
				File file = (File) t;

				// Directories are rejected, and the exception aborts the whole batch.
				if (file.isDirectory()) {
					System.err.println(file.getAbsolutePath());
					throw new UnsupportedFileException("Unable to create object from directory");
				}

				createdMembers = create(file, td, appFrame);
			}
			else if (t instanceof AuthenticatingURL) {
				AuthenticatingURL aurl = (AuthenticatingURL) t;
				// A bare URL is passed with no name, so the drag hint or the URL's file part names
				// the members.
				createdMembers = create(aurl, null, td, appFrame);
			}
			else if (t instanceof ExtendedURL) {
				ExtendedURL eurl = (ExtendedURL) t;
				// An ExtendedURL supplies its own name, which takes precedence over drag hints.
				createdMembers = create(eurl.getAuthenticatingURL(), eurl.getName(), td, appFrame);
			}
			else if (t instanceof VisualMember) {
				VisualMember member = (VisualMember) t;
				createdMembers = new VisualMember[] { member };
			}
			else {
				for (Handler handler : handlers) {
					try {
						createdMembers = handler.create(t, td, appFrame);
						if (createdMembers == null || createdMembers.length <= 0) continue;
						break;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// An element that no handler accepts aborts the batch, and members already built
				// for earlier elements are discarded.
				if (createdMembers == null || createdMembers.length == 0) {
					System.err.println(obj.getClass().getName());
					System.err.println(obj);
					throw new UnsupportedFileException("Unable to create object");
				}
			}		
			
			returnValue.addAll(Arrays.asList(createdMembers));
		}

		// Members are returned in the order their inputs appeared.
		return returnValue.toArray(new VisualMember[returnValue.size()]);
	}
	
	
	
	
	public VisualMember create(DocumentNodeFactory.DocumentResource parseInfo, TaskDescription taskDescription) {
		// Only StAX-backed resources are accepted, and any other kind throws
		// IllegalArgumentException.
		if (parseInfo instanceof DocumentNodeFactory.StaxDocumentResource) {
			return create((DocumentNodeFactory.StaxDocumentResource) parseInfo, taskDescription);
		} else {
			throw new IllegalArgumentException("Unrecognized parse info");
		}
	}
		
	private VisualMember create(DocumentNodeFactory.StaxDocumentResource parseInfo, TaskDescription taskDescription) {
		// Builds the member from the resource's reader and load context, passing the task
		// description along.
		return DocumentNodeFactory.createVisualMember(parseInfo.docReader, parseInfo.loadContext, taskDescription);
	}

	
	
	/**
	 * Turns the animation handler on or off and rebuilds the handler list.
	 */
	public void setAnimationSupport(boolean b) {
		// The handler list is rebuilt so that the animation handler is added at the front or
		// removed, and later calls see the change.
		this.supportAnimations = b;
		resetHandlers();
	}	
}
