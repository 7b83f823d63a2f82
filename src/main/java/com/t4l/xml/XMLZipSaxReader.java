/*
 * Reads a zip archive one entry at a time. The first entry whose name contains "document.xml" or
 * "main.xml" is copied to a temporary file, which backs a StaxDocumentReader. Other entries are
 * copied to temporary files, and resourceMap records each one's URL under the entry's base name.
 * The constructors only hand a file, stream or URL, plus progress and cancellation objects, to the
 * superclass; readEntry does all the per-entry work.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.StringReadingInputStream;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;

public class XMLZipSaxReader extends XMLZipReader implements XMLReader.XMLSaxReader {
	
	public XMLZipSaxReader(File file, TaskDescription task, String[] ignorableEntries, 
			Cancellable cancellable) throws IOException {
		super(file, task, ignorableEntries, false, cancellable);
	}
	public XMLZipSaxReader(File file, TaskDescription task, boolean isIndeterminate,
			String[] ignorableEntries, Cancellable cancellable) throws IOException {
		super(checkFile(file), task, ignorableEntries, false, cancellable);
		// A null task is allowed; the indeterminate flag is applied only after the superclass is
		// built.
		if (task != null) {
			task.setIndeterminate(isIndeterminate);
		}
	}
	
	public XMLZipSaxReader(InputStream in, long estimatedSize, TaskDescription task, 
			String[] ignorableEntries, Cancellable cancellable) throws IOException {
		super(in, estimatedSize, task, ignorableEntries, cancellable);
	}
	public XMLZipSaxReader(URL url, long estimatedSize, TaskDescription task, 
			String[] ignorableEntries, Cancellable cancellable) throws Exception {
		this(new AuthenticatingURL(url), estimatedSize, task, ignorableEntries, cancellable);
	}
	public XMLZipSaxReader(AuthenticatingURL url, long estimatedSize, TaskDescription task, 
			String[] ignorableEntries, Cancellable cancellable) throws Exception {
		super(url, estimatedSize, task, ignorableEntries, cancellable);
	}

	@Override
	protected void readEntry(ZipEntry entry, InputStream in) throws IOException {
		String entryName = entry.getName();
		
		// create file if it's the document.xml or main.xml file
		if (!foundXMLFileYet && (entryName.indexOf("document.xml")!=-1 ||
		                         entryName.indexOf("main.xml")!=-1)) {
			try {
				File tempFile = FileManager.createTempFile(-1, null, "doc", "xml", true);
				
				// Only main.xml goes through StringReadingInputStream; document.xml is copied as
				// it is.
				if (entryName.indexOf("main.xml")!=-1) {
					MiscIO.readFileFromInputStream(tempFile, 
						new StringReadingInputStream(in), -1, "xml");
				} 
				else {
					MiscIO.readFileFromInputStream(tempFile, in, -1, "xml");
				}
				
				documentReader = new StaxDocumentReader(tempFile, file);
				// problem here: does the temp XML file delete itself on
				// completion/gc?
				
				foundXMLFileYet = true;
			}
			catch (Exception ex) {
				// Only the message of the failure is kept.
				throw new IOException(ex.getMessage());
			}
		}
		else if (!entryName.endsWith(".DS_Store") &&
				 !entryName.startsWith("__MACOSX/")) {
			// check to see if this is a file that we want to unzip
			boolean unzip = true;
			if (ignorableEntries != null) {
				String entryNameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(entryName);
				for (int j=0;j<ignorableEntries.length;j++) {
					// An entry is skipped when its suffix-less name or its full name equals any
					// listed value, or when the first listed value is "*".
					if (ignorableEntries[j] != null && 
							(entryNameWithoutSuffix.equals(ignorableEntries[j]) ||
					ignorableEntries[0].equals("*") || entryName.equals(ignorableEntries[j]))) {
						unzip = false;
					}
				}
			}
	
			if (unzip) {
				String prefix = "", suffix = "";
			
				// Keys become base names, so same-named entries in different folders overwrite one
				// another in resourceMap.
				if (entryName.indexOf("/") != -1) {
					entryName = entryName.substring(entryName.lastIndexOf("/")+1);
				}
				
				StringBuffer prefixSB = new StringBuffer();
				// Keeps spaces, letters, digits and only the last dot, e.g. "my-photo(1).v2.png"
				// becomes "myphoto1v2.png".
				for (int i=0; i<entryName.length(); i++) { 	
					char c = entryName.charAt(i);
					if (c == ' ' || 
						Character.isLetterOrDigit(c) || 
						(c=='.' && i == entryName.lastIndexOf('.'))) {
						prefixSB.append(c);
					}
				}
				prefix = prefixSB.toString();
				
				// "myphoto1v2.png" has 14 characters and its dot at index 10 > 8, so it splits
				// into "myphoto1v2" and ".png"; "a.png" is too short and keeps no suffix.
				if (prefix.length()>6 && prefix.lastIndexOf(".") > prefix.length()-6) {
					suffix = prefix.substring(prefix.lastIndexOf("."));
					prefix = prefix.substring(0, prefix.length()-suffix.length());
				}
				
				// use the snippet FileFilter's suffixes (without the dot) to split
				// off known multi-part extensions
				for (String suff : Tech4Learning.getSnippetFileFilter().getSuffixes()) {
					
					String dotSuffix = "." + suff;
					// Catches names the length rule left unsplit, such as "a.png", when the suffix
					// is a snippet filter suffix.
					if (prefix.endsWith(dotSuffix)) {
						suffix = MiscIO.getSuffix(prefix);
						prefix = MiscIO.getFileNameWithoutSuffix(prefix);
					}
				}
				
				File tempFile = FileManager.createTempFile(-1, null, prefix, suffix, true);
				try {
					MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
					// The key is the unsanitized base name, not the temp file name.
					resourceMap.put(entryName, tempFile.toURI().toURL());
				}
				catch (IOException ioe) {
					// Names the failing entry on standard error before passing the error on.
					System.err.println(entry);
					throw ioe;
				}
			}
		}
	}	
}
