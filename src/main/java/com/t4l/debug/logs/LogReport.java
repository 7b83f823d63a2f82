/*
 * Keeps a local cache of server logs, each stored as a zip archive holding the plain-text log
 * body, a header entry of key=value pairs and, optionally, a comments entry. Static methods look
 * up reports by numeric index through a use-ordered cache of about 500 entries, download missing
 * logs, and record every known index in a shared mask while notifying change listeners. A download
 * first reads the page's HTML header table into values, then streams the remaining lines through
 * writeFile, where process scans each line for process IDs, locales, registration codes,
 * collaboration markers and stack traces as it is written. Header values load lazily on first
 * access, and every change is written back through saveValues, which rebuilds the archive with one
 * entry replaced.
 */
package com.t4l.debug.logs;

import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Encapsulates the data from a log on the web server, cached locally as a zip
 * archive.
 */
public class LogReport {

	/**
	 * Thrown by the downloading constructor when the page produced no header values besides Index;
	 * get(long, boolean) catches it, deletes the file and returns null.
	 */
	static class MissingLogException extends IOException {

		private static final long serialVersionUID = 1L;

		MissingLogException(String s) {
			super(s);
		}
	}
	
	/**
	 * Unchecked wrapper that carries the index of the log whose header could not be read;
	 * loadValues throws it so that getters need no throws clause.
	 */
	public static class ReadException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final long index;
		
		public ReadException(long index) {
			this.index = index;
		}
		
		public ReadException(long index, String message, Throwable cause, boolean enableSuppression, 
				boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
			this.index = index;
		}
		
		public ReadException(long index, String message, Throwable cause) {
			super(message, cause);
			this.index = index;
		}
		
		public ReadException(long index, String message) {
			super(message);
			this.index = index;
		}
		
		public ReadException(long index, Throwable cause) {
			super(cause);
			this.index = index;
		}
		
		public long getIndex() {
			return index;
		}
	}

	/**
	 * The name of the zip entry that stores the header of a log
	 */
	public static String HEADER_ENTRY_NAME = "header.txt";
	/**
	 * The name of the zip entry that stores the comments of a log
	 */
	public static String COMMENTS_ENTRY_NAME = "comments.txt";
	/**
	 * The name of the zip entry that stores the original log
	 */
	public static String LOG_ENTRY_NAME = "log.txt";

	/**
	 * Shared set of known log indices: processLogIndex adds to it, setWorkingDirectory clears it,
	 * and the index iterator and count read from it.
	 */
	public static final LogMask logMask = LogMask.get();
	
	/**
	 * The minimum theoretical log index id that can exist.
	 */
	public static final long theoreticalMin = 240140L;

	/**
	 * The maximum theoretical log index id that can exist.
	 */
	public static final long theoreticalMax = getMaxAvailableLogIndex();

	/**
	 * Default cache folder inside the user's home directory.
	 */
	public static final File DEFAULT_LOG_DIR = new File(System.getProperty("user.home"), "Example Vendor Logs");
	
	/**
	 * Every archive path is resolved against this folder; setWorkingDirectory is the route that
	 * also clears the caches that depend on it.
	 */
	public static File logDirectory = DEFAULT_LOG_DIR;

	/**
	 * Listeners are notified in registration order each time an index is registered or the
	 * directory changes.
	 */
	static List<ChangeListener> logIndexListeners = new Vector<ChangeListener>();

	/**
	 * A null directory is ignored. The report cache, its use order and the index mask are cleared
	 * before listeners fire, so they see an empty index set; the new path is then stored in
	 * roaming preferences under WORKING_DIRECTORY.
	 */
	public static void setWorkingDirectory(File directory) {
		if (directory != null) {
			logDirectory = directory;
			map.clear();
			mapKeys.clear();
			logMask.clear();
			fireLogIndexListeners();
			PreferenceManager.roaming.setString(WORKING_DIRECTORY, directory.getAbsolutePath());
		}
	}
	
	public static void addIndexChangeListener(ChangeListener l) {
		logIndexListeners.add(l);
	}

	/**
	 * Each listener gets a new ChangeEvent whose source is the class; an exception from one
	 * listener is printed and the rest are still notified.
	 */
	protected static void fireLogIndexListeners() {
		for (ChangeListener l : logIndexListeners) {
			try {
				l.stateChanged(new ChangeEvent(LogReport.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file is missing or the constructor throws. Because no index is passed,
	 * the index comes from the digits in the file name and is not added to the mask.
	 */
	private static LogReport get(File file) throws IOException {
		if (!file.exists())
			return null;

		try {
			return new LogReport(file, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * If the log does not exist locally and {@code createIfMissing} is {@code
	 * true}, then this method will attempt to download the log from the web
	 * server, which can take a significant amount of time. After the log has
	 * been downloaded, this method returns immediately.
	 */
	public static LogReport get(long id, boolean createIfMissing) throws IOException {
		LogReport returnValue = null;
		// Lookup, download and eviction all run while holding the map's lock, so a slow download
		// blocks other callers of this method.
		synchronized (map) {
			returnValue = map.get(id);
			// On a hit the key moves to the end of mapKeys, marking it most recently used. A report
			// whose file was deleted since is a miss.
			if (returnValue != null && returnValue.file.exists()) {
				Long element = new Long(id);
				mapKeys.remove(element);
				mapKeys.add(element);
				return returnValue;
			}

			// Cache miss: an archive already on disk is preferred over a download.
			File file = getLogFileForID(id);
			returnValue = get(file);
			if (returnValue == null && createIfMissing) {
				try {
					returnValue = new LogReport(id);
				} catch (MissingLogException e) {
					file.delete(); // for some reason it ends up creating a
									// dummy file
					return null;
				}
			}
			// Evicts the oldest keys from the front of mapKeys until the map holds 500, so it
			// holds at most 501 after the put. A null result is cached too and counts toward the
			// limit.
			while (map.size() > 500) {
				Long unlovedKey = mapKeys.remove(0);
				mapKeys.remove(unlovedKey);
				map.remove(unlovedKey);
			}
			map.put(id, returnValue);
			mapKeys.add(new Long(id));
		}

		return returnValue;
	}


	/**
	 * Concatenates every digit in the text, so "Log_245001.zip" gives 245001. Text without digits
	 * throws NumberFormatException, which get(File) catches.
	 */
	private static int getIndex(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c))
				sb.append(c);
		}
		return Integer.parseInt(sb.toString());
	}

	/**
	 * Archives are named "Log_<index>.zip", the form that validateCachedLogIndices probes for.
	 */
	private static File getLogFileForID(long id) {
		File f = new File(logDirectory, "Log_" + id + ".zip");
		return f;
	}

	/**
	 * Downloads the listing page named by the logreport.url system property, finds the first
	 * "\"index.php?id=" and reads the digits after it, so "...id=250312\"" gives 250312. Checked
	 * failures are rethrown as RuntimeException. Because theoreticalMax calls this during class
	 * initialization, a failure here prevents the class from loading.
	 */
	protected static long getMaxAvailableLogIndex() {
		try {
			URL url = new URL(System.getProperty("logreport.url", "http://bugs.vendor.example/logs/"));
			String s = MiscIO.download(url);
			String prefix = "\"index.php?id=";
			int i = s.indexOf(prefix);
			StringBuffer sb = new StringBuffer();
			while (true) {
				char c = s.charAt(i + prefix.length() + sb.length());
				if (Character.isDigit(c))
					sb.append(c);
				else
					break;
			}
			return Long.parseLong(sb.toString());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		}
	}


	/**
	 * Iterates over the indices held in the shared mask.
	 */
	public static Iterator<Long> getLogIndexIterator() {
		return logMask.getIterator();
	}
	
	public static long getLogReportCount() {
		return logMask.getSize();
	}

	/**
	 * Report cache keyed by index, plus its keys in use order with the oldest first; get(long,
	 * boolean) updates both under the map's lock.
	 */
	static Map<Long, LogReport> map = new HashMap<Long, LogReport>();
	static List<Long> mapKeys = new LinkedList<Long>();

	/**
	 * Header keys; every key must pass validateValues (letters, digits, '-' or '.').
	 * EDT_STACK_TRACE_KEY is a prefix, and process appends a counter to it, as in
	 * "edt-stack-trace-0".
	 */
	public static final String STACKTRACE_KEY = "Stack-trace";
	public static final String RECURSION_KEY = "Recursion";
	public static final String LOCALE_KEY = "Locale";
	public static final String LANGUAGE_KEY = "Language";
	public static final String PROCESS_ID_KEY = "Process-ID";
	public static final String REGISTRATION_CODE_KEY = "Registration-Code";
	public static final String COMMENT_KEY = "Comment";
	public static final String COMMENT_AUTHOR_KEY = "Comment-Author";
	public static final String COLLABORATION_KEY = "Collaboration";
	public static final String EDT_STACK_TRACE_KEY = "edt-stack-trace-";

	public static final String DATE_KEY = "Date";
	public static final String BUG_KEY = "Bug";
	public static final String APPLICATION_KEY = "Application";
	public static final String DOMAIN_KEY = "Domain";
	public static final String IP_KEY = "IP";
	public static final String JRE_KEY = "JRE";
	public static final String MESSAGE_KEY = "Message";
	public static final String PLATFORM_KEY = "Platform";
	public static final String TYPE_KEY = "Type";
	public static final String VERSION_KEY = "Version";
	public static final String VERSION_MAJOR_KEY = "Version-Major";
	public static final String INDEX_KEY = "Index";

	/**
	 * Preference name under which setWorkingDirectory stores the folder path.
	 */
	public static final String WORKING_DIRECTORY = "working directory";

	public final File file;

	/**
	 * Whole-line patterns for a stack frame: the first needs a ']' before "at", as in "[12:00:01]
	 * at com.x.Y.run(Y.java:10)"; the second needs only whitespace before "at".
	 */
	static Pattern stackTracePatternWithTimeStamp = Pattern.compile(".*]\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?");
	static Pattern stackTracePatternNoTimeStamp = Pattern.compile("\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?");

	public final long index;
	/**
	 * Header map; stays null until loadValues or addValue creates it.
	 */
	private Map<String, String> values;

	private StackTraceElement parseStackTraceElement(String s) {
		try {
			boolean createJavaTS = stackTracePatternWithTimeStamp.matcher(s).matches();
			String app = values == null ? null : values.get(APPLICATION_KEY);
			if (!createJavaTS
					&& ("Pixie".equals(app) || "ImageBlender".equals(app) || "Share".equals(app) || "WebBlender".equals(app) || "Twist".equals(app) || "Frames".equals(app))) {
				createJavaTS = stackTracePatternNoTimeStamp.matcher(s).matches();
			}
			if (!createJavaTS) {
				return null;
			}
			s = s.substring(s.indexOf("at ") + "at ".length()).trim();
			int i = s.indexOf('(');
			String t = s.substring(0, i);
			String u = s.substring(i + 1);
			u = u.substring(0, u.indexOf(')'));
			i = t.lastIndexOf('.');
			String className = t.substring(0, i);
			String methodName = t.substring(i + 1);
			if (u.contains(":")) {
				i = u.indexOf(':');
				int lineNumber = Integer.parseInt(u.substring(i + 1));
				String fileName = u.substring(0, i);
				return new StackTraceElement(className, methodName, fileName, lineNumber);
			} else {
				return new StackTraceElement(className, methodName, u, -1);
			}
		} catch (RuntimeException e) {
			System.err.println("\"" + s + "\"");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each call fires the listeners, so a directory scan notifies them once per file found.
	 */
	private static void processLogIndex(long index) {
		logMask.add(index);
		fireLogIndexListeners();
	}
	
	public static void removeIndexChangeListener(ChangeListener l) {
		logIndexListeners.remove(l);
	}

	/**
	 * Probes consecutive names from 240000 and keeps going past 500000 while files are found,
	 * returning at the first gap after a hit. Only the first unbroken run is registered: with
	 * files 240100–240105 and 240200, only the first six count. If no file exists, the loop stops
	 * after 260000 probes.
	 */
	public static void validateCachedLogIndices() {
		boolean foundSomething = false;
		for (long k = 240000; k < 500000 || foundSomething; k++) {
			File f = new File(logDirectory, "Log_" + k + ".zip");
			if (f.exists()) {
				foundSomething = true;
				processLogIndex(k);
			} else {
				if (foundSomething)
					return;
			}
		}
	}
	
	/**
	 * Registers the first run of digits in every file name in the folder, gaps included, so
	 * "Log_245001.zip" gives 245001; a digit run too long for a long is printed and skipped.
	 */
	public static void validateCachedLogIndicesForNonSequentialness() {
		Pattern p = Pattern.compile("\\d+");
		for (File f : logDirectory.listFiles()) {
			Matcher m = p.matcher(f.getName());
			if (m.find()) {
				String indexString = m.group();
				try {
					Long index = Long.parseLong(indexString);
					processLogIndex(index); 
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Three states: null means not yet checked, false means the archive has no comments entry,
	 * true means comments are loaded in the array below.
	 */
	private Boolean hasComments = null;
	private LogComment[] comments = null;

	/**
	 * Reads nothing from the file. An explicit index is registered in the mask; otherwise the
	 * index is derived from the digits in the file name and is not registered.
	 */
	public LogReport(File file, Long index) throws IOException {
		this.file = file;
		if (index != null) {
			this.index = index;
			processLogIndex(index); 
		} else {
			this.index = getIndex(file.getName());
		}
	}

	/**
	 * Deletes any existing archive, creates an empty file and opens the page for this index.
	 * parseHeader consumes the reader up to the closing header table, and writeFile stores the
	 * remaining lines as the log body. On any failure the partial file is deleted and the
	 * exception rethrown. Afterwards isEmpty reloads the header from the written archive.
	 */
	private LogReport(long index) throws IOException {
		this.index = index;
		this.file = getLogFileForID(index);
		if (file.exists()) {
			if (!file.delete())
				throw new IOException(file.getAbsolutePath());
			System.err.println("Warning: Use other constructor to parse the file");
		}
		logDirectory.mkdirs();
		InputStream in = null;
		try {
			if (!file.createNewFile())
				throw new IOException("failed to create: " + file.getAbsolutePath());
			URL url = new URL(System.getProperty("logreport.url", "http://bugs.vendor.example/logs/") + "index.php?id=" + index);
			in = url.openStream();
			try {
				// parseHeader reads one character at a time straight from this reader, so the
				// BufferedReader created afterwards starts exactly after the '>' of the closing
				// table tag.
				Reader reader = new InputStreamReader(in);
				parseHeader(reader);
				BufferedReader br = new BufferedReader(reader);
				writeFile(br, true);
			} finally {
				in.close();
			}
			// The index is registered only after the archive is fully written.
			processLogIndex(index); 
		} catch (IOException e) {
			System.err.println("log index: " + index);
			try {
				if (in != null)
					in.close();
				file.delete();
			} catch (IOException e2) {
				e.printStackTrace();
			}
			throw e;
		} catch (RuntimeException e) {
			System.err.println("log index: " + index);
			try {
				if (in != null)
					in.close();
				file.delete();
			} catch (IOException e2) {
				e.printStackTrace();
			}
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isEmpty()) {
			throw new MissingLogException("no such log (" + index + ")");
		}
	}

	/**
	 * Deletes the underlying file for this object. This method will fail if
	 * the file cannot be deleted. Once this method has been successfully
	 * called, all other access to this object causes undefined results. 
	 */
	public void delete() {
		// A missing file counts as deleted. Neither the static cache nor the index mask is
		// updated.
		if (!file.exists()) 
			return;
		
		if (!file.delete())
			throw new RuntimeException(file.getName() + " did not delete");
	}

	/**
	 * Re-runs the line scan over the stored body and replaces only the header entry.
	 * StringTokenizer drops empty lines, so those never reach process. The (String) null argument
	 * becomes a one-element array that matches no entry name, so no entry is omitted.
	 */
	public void regenerateMetadata() throws IOException {
		loadValues();
		String body = getBody();
		StringTokenizer st = new StringTokenizer(body, "\n\r");
		Iterator<String> iter = new Iterator<String>() {
			public boolean hasNext() {
				return st.hasMoreTokens();
			}
			public String next() {
				return st.nextToken();
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
		process(iter);

		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	/*
	 * Matches lines in log files that contain "AH:" followed by a character other than 'L' or a
	 * line break. A downloaded line still ends with the "\n" of its <br>, so '.' matches it too.
	 */
	Pattern collaborationPattern = Pattern.compile(".*AH\\:[^L\\n].*", Pattern.DOTALL);

	/**
	 * Derived keys are removed first so a rescan cannot keep values from an earlier run. For each
	 * line it tracks AWT event-thread traces, process IDs, declared and dictionary locales,
	 * registration codes, the recent lines and the collaboration flag. Totals are then written and
	 * the throwable type and final stack trace are derived.
	 */
	private void process(Iterator<String> sessionLogBody) {
		if (values != null) {
			values.remove(COLLABORATION_KEY);
			values.remove(STACKTRACE_KEY);
			values.remove(RECURSION_KEY);
			values.remove(LANGUAGE_KEY);
			values.remove(LOCALE_KEY);
			values.remove(PROCESS_ID_KEY);
			values.remove(REGISTRATION_CODE_KEY);
			values.remove(INDEX_KEY);
		}

		LinkedList<String> lastLines = new LinkedList<String>();
		boolean identifiedCollaboration = false;

		Set<String> processes = new TreeSet<String>();
		
		Set<String> declaredLanguages = new TreeSet<String>();
		Set<String> dictionaryLanguages = new TreeSet<String>();

		StringBuffer processIDValue = new StringBuffer();
		/*
		 * Matches lines in the log file that immediately precede the
		 * Exception.
		 */
		Pattern edtPattern = Pattern.compile(".*\\s*Thread\\:\\s*AWT\\-EventQueue\\-\\d*\\s*");

		/*
		 * Matches lines in the log file that constitute an individual stack
		 * trace (including the message).
		 */
		Pattern stackTracePatternWithoutAts = Pattern.compile(".*\\S\\(.*\\)\\s*");

		// Capture starts on a line matching edtPattern. Each following line that looks like
		// "text(...)" is appended with everything up to its first ']' removed, and the first line
		// that does not match stores the trace as edt-stack-trace-N, with N counting up from 0.
		boolean isInsideEDTStackTrace = false;
		StringBuffer edtStackTrace = null;
		int EDTctr = 0;

		while (sessionLogBody.hasNext()) {
			String s = sessionLogBody.next();

			if (isInsideEDTStackTrace) {
				if (stackTracePatternWithoutAts.matcher(s).matches()) {
					// s itself is replaced, so the checks below, and lastLines, see the shortened
					// line: "[t] at a.B.c(B.java:3)" becomes " at a.B.c(B.java:3)".
					s = s.substring(s.indexOf(']') + 1);
					edtStackTrace.append(s.trim());
					edtStackTrace.append('\n');
				} else {
					isInsideEDTStackTrace = false;
					addValue(EDT_STACK_TRACE_KEY + EDTctr++, edtStackTrace.toString().trim());
				}
			} else {
				isInsideEDTStackTrace = edtPattern.matcher(s).matches();
				if (isInsideEDTStackTrace)
					edtStackTrace = new StringBuffer();
			}

			// The ID is the text between the first "0x" and the following ']': "[0x1a2b] msg"
			// gives "1a2b". The set removes duplicates, while the buffer keeps the order in which
			// IDs were first seen.
			String processID = null;
			int i = s.indexOf("0x");
			int j = s.indexOf("]", i + 1);
			if (i != -1 && j != -1) {
				processID = s.substring(i + 2, j);
				if (processes.add(processID)) {
						processIDValue.append(processID);
						processIDValue.append(' ');
				}
			}

			// Uses the text after "Language:", narrowed to the contents of the last parentheses
			// when present: "Language: English (en_US)" gives "en_US".
			if (s.contains("Language:")) {
		
				int languageIndex = s.indexOf("Language:");

				if (languageIndex != -1) {
					String localeString = s.substring(languageIndex + "Language:".length());
					int closeParen = localeString.lastIndexOf(')');
					int openParen = localeString.lastIndexOf('(', closeParen);
					if (closeParen != -1 && openParen != -1) localeString = localeString.substring(openParen + 1, closeParen);
					declaredLanguages.add(parseLocale(localeString));
				}
			}
			// Uses the contents of the last parentheses: "Spell Checker Dictionary: French (fr)"
			// gives "fr".
			if (s.contains("Spell Checker Dictionary")) {	
				int openParen = s.lastIndexOf('(');
				int closeParen = s.indexOf(')', openParen + 1);
				if (openParen != -1 && closeParen != -1) {
					String localeString = s.substring(openParen + 1, closeParen);	
					dictionaryLanguages.add(parseLocale(localeString));
				}
			}

			// A later registration line overwrites an earlier one because the key is the same; a
			// known code gets its label appended, as in "CODE (label)".
			String k = "Registration Code:";
			if (s.contains(k)) {
				String regCodeText = s.substring(s.indexOf(k) + k.length()).trim();
				regCodeText = formatRegCode(regCodeText);

				String id = regCodeMap.get(regCodeText);
				if (id != null)
					regCodeText = regCodeText + " (" + id + ")";
				addValue(REGISTRATION_CODE_KEY, regCodeText);
			}

			// Keeps at most 201 recent lines, the only ones findStackTrace can search.
			while (lastLines.size() > 200)
				lastLines.remove(0);
			lastLines.add(s);

			if (!identifiedCollaboration && collaborationPattern.matcher(s).matches()) {
				identifiedCollaboration = true;
			}
		}

		if (processIDValue.length() > 0)
			addValue(PROCESS_ID_KEY, processIDValue.toString().trim());


		// Declared languages win; dictionary locales are used only when nothing was declared. The
		// TreeSet gives a sorted, space-separated value such as "en_US fr".
		Set<String> localeValues = null;
		if (declaredLanguages.size() > 0 && localeValues == null) localeValues = declaredLanguages;
		if (dictionaryLanguages.size() > 0 && localeValues == null) localeValues = dictionaryLanguages;

		if (localeValues != null) {
			StringBuffer languageValue = new StringBuffer();
			for (String s : localeValues) {
				languageValue.append(s);
				languageValue.append(' ');
			}
			if (languageValue.length() > 0)
				addValue(LOCALE_KEY, languageValue.toString().trim());
		}

		if (identifiedCollaboration)
			addValue(COLLABORATION_KEY, "true");
		identifyType();
		identifyStackTrace(lastLines);
	}

	/**
	 * The length is checked after every character, skipped ones included, so dashes fall at
	 * lengths 6 and 13: "abc123 def456 gh78" becomes "ABC123-DEF456-GH78".
	 */
	private static String formatRegCode(String s) {
		// letters and digits only, with a dash after the first two groups of six
		
		s = s.toUpperCase();
	
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetterOrDigit(s.charAt(i)))
				sb.append(s.charAt(i));
			if (sb.length() == 6 || sb.length() == 13)
				sb.append('-');
		}

		return sb.toString();
	}

	/**
	 * Maps a formatted registration code to a label that process appends in parentheses.
	 */
	static Map<String, String> regCodeMap = new HashMap<String, String>();
	static {
		regCodeMap.put("XXXXXX-XXXXXX-XXXX01", "Customer A");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX02", "Customer B");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX03", "Customer C");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX04", "Customer D");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX05", "Customer E");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX06", "Customer F");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX07", "Customer G");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX08", "Customer H");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX09", "Customer I");
		regCodeMap.put("XXXXXX-XXXXXX-XXXX10", "Customer J");
		
	}

	/**
	 * Marks locale text of an unrecognized shape; getValue(Language) keeps it as its own token.
	 */
	private static final String CORRUPT = "corrupt";

	/**
	 * Accepts only two letters ("fr") or two letters, '_' and two letters ("en_US"); anything
	 * else, such as "eng" or "en-US", becomes CORRUPT.
	 */
	private static String parseLocale(String text) {
		boolean firstTwoCharsAreLetters = text.length() >= 2 && Character.isLetter(text.charAt(0)) && Character.isLetter(text.charAt(1));
		boolean lastTwoCharsAreLetters = text.length() >= 2 && Character.isLetter(text.charAt(text.length() - 1)) && Character.isLetter(text.charAt(text.length() -2));
		
		if (text.length() == 2 && firstTwoCharsAreLetters) return text;
		if (text.length() == 5 && firstTwoCharsAreLetters && lastTwoCharsAreLetters && text.charAt(2) == '_') return text;

		return CORRUPT;

	}

	/**
	 * Rewrites the whole archive. The iterator writes each line to the log entry as process
	 * consumes it, so a single pass both scans and stores the body. It reads one line ahead, so a
	 * newline goes only between lines, and a line already ending in "\n" (from a converted <br>)
	 * gets none added. The header entry is written after the scan has filled values.
	 */
	private void writeFile(final BufferedReader reader, final boolean fromHTML) throws IOException {
		FileOutputStream fileOut = null;
		ZipOutputStream zipOut = null;
		try {
			if (!file.exists())
				file.createNewFile();
			fileOut = new FileOutputStream(file);
			zipOut = new ZipOutputStream(fileOut);
			zipOut.putNextEntry(new ZipEntry(LOG_ENTRY_NAME));
			final OutputStreamWriter writer = new OutputStreamWriter(zipOut);

			Iterator<String> iter = new Iterator<String>() {
				String next = reader.readLine();

				public boolean hasNext() {
					return next != null;
				}

				public String next() {
					try {
						String returnValue = next;
						next = reader.readLine();
						if (fromHTML) {
							returnValue = removeTags(returnValue).replace("&nbsp;", " ");
						}
						writer.write(returnValue);
						if (next != null && !returnValue.endsWith("\n"))
							writer.write("\n");
						return returnValue;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
			process(iter);
			writer.flush();
			reader.close();
			zipOut.closeEntry();

			zipOut.putNextEntry(new ZipEntry(HEADER_ENTRY_NAME));
			OutputStreamWriter valuesWriter = new OutputStreamWriter(zipOut);
			// A null values map produces an empty header entry.
			writeValues(values, valuesWriter);
			zipOut.closeEntry();

		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes "key=value" pairs separated by "\n" with no trailing newline, in the map's iteration
	 * order. Values go through XMLUtils.encodeString and loadValues reverses this with
	 * decodeString, so the two must change together.
	 */
	private static void writeValues(Map<String, String> values, Writer writer) throws IOException {
		Iterator<String> iter = values == null ? null : values.keySet().iterator();
		while (iter != null && iter.hasNext()) {
			String key = iter.next();
			String value = values.get(key);
			writer.write(key);
			writer.write('=');
			writer.write(XMLUtils.encodeString(value));
			if (iter.hasNext())
				writer.write("\n");
		}
		writer.flush();
	}

	/**
	 * The whole map is validated after the put; a refused key is removed again before the
	 * exception propagates.
	 */
	private void addValue(String key, String value) {
		if (values == null) {
			values = new HashMap<String, String>();
		}
		values.put(key, value);

		try {
			validateValues();
		} catch (InvalidKeyException e) {
			values.remove(key); // a refused name does not stay
			throw e;
		}
	}

	public static class InvalidKeyException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidKeyException(String msg) {
			super(msg);
		}
	}

	/**
	 * Every key must be non-empty and consist only of letters, digits, '-' or '.':
	 * "Comment-Author" passes, while "Stack trace" fails at the space. Keys that pass are added to
	 * the shared LogApp.allHeaderKeys set.
	 */
	private void validateValues() throws InvalidKeyException {
		for (String key : values.keySet()) {
			for (int i = 0; i < key.length(); i++) {
				char c = key.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '-' && c != '.') {
					throw new InvalidKeyException("Illegal character '" + c + "' in key name (\"" + key + "\") in log " + index);
				}
			}
			if (key.length() == 0)
				throw new InvalidKeyException("Key is empty in log " + index);
			if (!LogApp.allHeaderKeys.contains(key)) {
				LogApp.allHeaderKeys.add(key);
			}
		}
	}

	/**
	 * Returns "" when the archive is missing. Entries are scanned in order up to the log entry,
	 * and its lines are joined with "\n" without a trailing newline, so "\r\n" endings come back
	 * as "\n".
	 */
	public String getBody() throws IOException {
		if (!file.exists()) {
			return "";
		}
		StringBuffer bodyBuffer = new StringBuffer();
		FileInputStream fileIn = null;
		Reader reader = null;
		BufferedReader br = null;
		ZipInputStream zipIn = null;
		try {
			fileIn = new FileInputStream(file);
			zipIn = new ZipInputStream(fileIn);
			ZipEntry entry = zipIn.getNextEntry();
			while (!entry.getName().equals(LOG_ENTRY_NAME))
				entry = zipIn.getNextEntry();
			reader = new InputStreamReader(zipIn);
			br = new BufferedReader(reader);
			String s = br.readLine();
			while (s != null) {
				bodyBuffer.append(s);
				s = br.readLine();
				if (s != null)
					bodyBuffer.append("\n");
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bodyBuffer.toString();
	}

	/**
	 * Two keys are derived rather than stored. Version-Major is the text before the first '.', so
	 * "3.2.1" gives "3" and "12" stays "12". Language keeps the first two characters of each
	 * Locale token, de-duplicated and sorted, so "en_GB en_US fr" gives "en fr", and "corrupt"
	 * passes through. Reading loads the header first, so a broken archive throws ReadException.
	 */
	public String getValue(String key) {
		loadValues();

		if (VERSION_MAJOR_KEY.equals(key)) {
			String versionValue = values.get(VERSION_KEY);
			if (versionValue == null)
				return null;
			int i = versionValue.indexOf(".");
			if (i == -1)
				return versionValue;
			return versionValue.substring(0, i);

		} else if (LANGUAGE_KEY.equals(key)) {
			
			String localeValue = values.get(LOCALE_KEY);
			if (localeValue == null) return null;

			Set<String> returnSet = new TreeSet<String>();
			StringTokenizer st = new StringTokenizer(localeValue);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (CORRUPT.equals(token)) {
					returnSet.add(CORRUPT);
				} else {
					returnSet.add(token.substring(0, 2));
				}
			}
			StringBuffer returnValue = new StringBuffer();
			for (String s : returnSet) {
				returnValue.append(s);
				returnValue.append(" ");
			}

			return returnValue.toString().trim();

		} else {
			return values.get(key);
		}
	}

	/**
	 * Writes one frame per line under Stack-trace. Frames seen more than once are listed once each
	 * under Recursion: frames a, b, a, b, a give "a, b". Recursion is written even when it is
	 * empty.
	 */
	private void identifyStackTrace(LinkedList<String> lastLines) {
		List<StackTraceElement> ste = findStackTrace(lastLines);
		if (ste != null) {
			Set<StackTraceElement> detectRecursion = new HashSet<StackTraceElement>();
			StringBuffer stackTrace = new StringBuffer();
			StringBuffer recursionText = new StringBuffer();
			for (int i = 0; i < ste.size(); i++) {
				StackTraceElement element = ste.get(i);
				String text = element.toString();
				stackTrace.append(element.toString() + "\n");
				if (!detectRecursion.add(element)) {
					if (recursionText.indexOf(text) == -1) {
						if (recursionText.length() > 0)
							recursionText.append(", ");
						recursionText.append(element.toString());
					}
				}
			}
			addValue(STACKTRACE_KEY, stackTrace.toString().trim());
			addValue(RECURSION_KEY, recursionText.toString().trim());
		}
	}

	/*
	 * Computes a list of StackTraceElements that describes the last stack
	 * trace in the file. Will return {@code null} if no such stack trace can be
	 * found.
	 */
	private List<StackTraceElement> findStackTrace(LinkedList<String> lastLines) {
		// A single recent line is not enough to form a trace.
		if (lastLines.size() <= 1)
			return null;

		String message = values == null ? null : values.get(MESSAGE_KEY);

		SortedSet<Integer> linesWithMessage = new TreeSet<Integer>();
		// With a Message header, the last line containing the message is found from the end, and
		// every parseable frame from that line to the end is collected, whether or not the frames
		// are adjacent.
		if (message != null) {
			Iterator<String> descendingIter = lastLines.descendingIterator();
			// i tracks the position of s in lastLines while iterating backwards.
			int i = lastLines.size() - 1;
			while (descendingIter.hasNext()) {
				String s = descendingIter.next();
				if (s.contains(message)) {
					linesWithMessage.add(i);
					List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
					Iterator<String> ascendingIter = lastLines.listIterator(i);

					while (ascendingIter.hasNext()) {
						String element = ascendingIter.next();
						StackTraceElement ste = parseStackTraceElement(element);
						if (ste != null)
							stackTrace.add(ste);
					}

					if (stackTrace.size() > 0)
						return stackTrace;

					break;
				}
				i--;
			}
		}

		// Fallback: walks backwards from just above the message line, or from the last line,
		// prepending frames to keep file order, and stops at the first non-frame line once a run
		// has started.
		int i = lastLines.size() - 1;
		if (linesWithMessage.size() > 0)
			i = linesWithMessage.last() - 1;
		List<StackTraceElement> stackTrace = new LinkedList<StackTraceElement>();
		for (; i >= 0; i--) {
			String element = lastLines.get(i);
			StackTraceElement ste = parseStackTraceElement(element);
			if (ste != null) {
				stackTrace.add(0, ste);
			} else if (stackTrace.size() > 0) {
				break;
			}
		}
		if (stackTrace.size() > 0)
			return stackTrace;

		return null;
	}

	/**
	 * For a Type such as "java.lang.NullPointerException: msg", stores
	 * "java.lang.NullPointerException" under Throwable; a Type without ':' adds nothing.
	 */
	private void identifyType() {
		if (values == null)
			return;
		String type = values.get(TYPE_KEY);
		if (type != null) {
			int i = type.indexOf(':');
			if (i != -1) {
				String s = type.substring(0, i);
				addValue("Throwable", s);
			}
		}
	}

	/**
	 * Index alone does not make a report non-empty.
	 */
	public boolean isEmpty() {
		loadValues();
		int size = values.size();
		if (values.containsKey(LogReport.INDEX_KEY))
			size--;
		return size == 0;
	}

	/**
	 * Builds the new archive in memory, copying source entries in order except omitted names and
	 * replacing the entry named zipEntryName with the serialized values, or appending it when
	 * absent. The destination is deleted and written only after the source is closed, so source
	 * and destination may be the same file. Copied entries are recreated from their names only.
	 */
	protected static void saveValues(File sourceFile, File destFile, Map<String, String> values, String zipEntryName,
			String... omittedZipEntries) throws IOException {
		ByteArrayOutputStream byteOut = null;
		ZipOutputStream zipOut = null;
		FileInputStream fileIn = null;
		ZipInputStream zipIn = null;
		try {
			byteOut = new ByteArrayOutputStream();
			zipOut = new ZipOutputStream(byteOut);
			fileIn = new FileInputStream(sourceFile);
			zipIn = new ZipInputStream(fileIn);

			ZipEntry e = zipIn.getNextEntry();
			boolean found = false;

			while (e != null) {
				boolean write = !contains(omittedZipEntries, e.getName());

				if (write) {
					zipOut.putNextEntry(new ZipEntry(e.getName()));
					if (e.getName().equals(zipEntryName)) {
						StringWriter writer = new StringWriter();
						writeValues(values, writer);
						// Encoded with the default charset, the same one loadValues decodes with
						// through InputStreamReader.
						zipOut.write(writer.toString().getBytes(Charset.defaultCharset()));
						found = true;
					} else {
						MiscIO.write(zipIn, zipOut);
					}
					zipOut.closeEntry();
				}
				e = zipIn.getNextEntry();
			}
			if (!found) {
				zipOut.putNextEntry(new ZipEntry(zipEntryName));
				StringWriter writer = new StringWriter();
				writeValues(values, writer);
				zipOut.write(writer.toString().getBytes(Charset.defaultCharset()));
				zipOut.closeEntry();
			}
		} finally {
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (byteOut != null) {
				try {
					byteOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (destFile.exists()) {
			if (!destFile.delete())
				throw new IOException("could not delete \"" + destFile.getName() + "\"");
		}
		MiscIO.writeBytesToFile(destFile, byteOut.toByteArray());
	}

	/**
	 * A null array or name matches nothing, so the (String) null varargs used by callers omits no
	 * entry.
	 */
	private static boolean contains(String[] array, String s) {
		if (array == null)
			return false;
		if (s == null)
			return false;
		for (String e : array) {
			if (s.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * Loads the header at most once per object, so later changes made to the file through another
	 * object are not seen. IO failures become ReadException carrying this index.
	 */
	private void loadValues() {
		if (values != null)
			return;
		try {
			values = loadValues(file, HEADER_ENTRY_NAME);
			validateValues();
		} catch (IOException e) {
			System.err.println(file.getAbsolutePath());
			throw new ReadException(index, "An error occurred reading: " + file.getName(), e);
		}
	}

	/**
	 * A missing archive throws IOException, and a missing entry returns null. Each line is split
	 * at its first '=', so "Version=3.2=beta" gives key Version and value "3.2=beta"; a line
	 * without '=', including an empty one, throws IOException. writeValues writes no trailing
	 * newline, so no empty last line arises.
	 */
	private static Map<String, String> loadValues(File zipArchive, String zipEntryName) throws IOException {
		BufferedReader br = null;
		Reader reader = null;
		ZipFile zipFile = null;
		InputStream in = null;
		Map<String, String> values = new HashMap<String, String>();
		try {
			if (!zipArchive.exists())
				throw new IOException();
			zipFile = new ZipFile(zipArchive);
			in = zipFile.getInputStream(new ZipEntry(zipEntryName));
			if (in == null)
				return null;
			reader = new InputStreamReader(in);
			br = new BufferedReader(reader);
			String s = br.readLine();
			while (s != null) {
				int i = s.indexOf('=');
				if (i == -1)
					throw new IOException("Unsupported text: \"" + s + "\"");
				String inKey = s.substring(0, i);
				String value = s.substring(i + 1);
				value = XMLUtils.decodeString(value);
				values.put(inKey, value);
				s = br.readLine();
			}

			return values;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Scans the HTML one character at a time. Bold text, minus a trailing ':', becomes the current
	 * key, and the text of each later </td> becomes its value: "<b>Version:</b></td><td>3.2</td>"
	 * gives Version=3.2. Reading stops via Abort at </table>, leaving the reader just past it.
	 */
	private void parseHeader(Reader reader) throws IOException {
		/*
		 * Thrown to stop reading once the header table has been closed.
		 */
		@SuppressWarnings("serial")
		class Abort extends RuntimeException {
		}

		class TagReader {
			Reader reader;

			TagReader(Reader source) {
				this.reader = source;
			}

			/**
			 * Notification of a tag opening. Subclasses can optionally implement
			 * the method.
			 * 
			 * @param tag
			 *            a String describing the tag
			 */
			public void startTag(String tag) {
			}

			/**
			 * Notification of a tag closing. Subclasses can optionally implement
			 * the method.
			 * 
			 * @param tag
			 *            a String describing the tag that is being closed
			 * @param text
			 *            a String describing the text preceding the closing tag
			 */
			public void closeTag(String tag, String text) {
			}

			/**
			 * Text between tags is collected, and at each '<' the trimmed text goes to closeTag
			 * for that tag. A self-closing tag gets both callbacks, and end of input inside a tag
			 * ends reading silently.
			 */
			public void read() throws IOException {
				StringBuffer text = new StringBuffer();
				StringBuffer tag = new StringBuffer();
				while (true) {
					int ch = reader.read();
					if (ch == -1)
						return;
					char c = (char) ch;
					if (c == '<') {
						String textBody = text.toString().trim();
						if (textBody.length() > 0) {
							text.delete(0, text.length());
						}
						while (c != '>') {
							tag.append(c);
							ch = reader.read();
							if (ch == -1)
								return;
							c = (char) ch;
						}
						tag.append('>');
						String tagBody = tag.toString();
						if (tagBody.startsWith("</")) {
							closeTag(tagBody, textBody);
						} else {
							startTag(tagBody);
							if (tagBody.endsWith("/>")) {
								closeTag(tagBody, "");
							}
						}
						tag.delete(0, tag.length());
					} else
						text.append(c);
				}
			}
		}

		TagReader tagReader = new TagReader(reader) {
			String keyName;

			@Override
			public void startTag(String tag) {
			}

			@Override
			public void closeTag(String tag, String text) {
				if (tag.startsWith("</table>")) {
					throw new Abort();
				}
				// "</br" is excluded so line breaks inside bold text do not replace the current
				// key.
				if (tag.startsWith("</b") && !tag.startsWith("</br")) {
					if (text.length() > 0) {
						if (text.endsWith(":"))
							text = text.substring(0, text.length() - 1);
						keyName = text;
					}
				} else {
					if (tag.startsWith("</td")) {
						if (text.length() > 0) {
							addValue(keyName, text);
						}
					}
				}
			}
		};
		try {
			tagReader.read();
		} catch (Abort abort) {

		}
	}

	/**
	 * Removes every complete "<...>" tag, turning those starting with "<br" in any case into "\n",
	 * and rescans from the start after each change: "a<b>x</b><BR>" gives "ax\n". An unclosed '<'
	 * stops the loop and is kept.
	 */
	private String removeTags(String s) {
		int tagStart = s.indexOf('<');
		while (tagStart >= 0) {
			int tagEnd = s.indexOf('>', tagStart + 1);
			if (tagEnd == -1)
				break;
			String tag = s.substring(tagStart, tagEnd + 1).toLowerCase();
			String replacement = "";
			if (tag.startsWith("<br"))
				replacement = "\n";
			s = s.substring(0, tagStart) + replacement + s.substring(tagEnd + 1);
			tagStart = s.indexOf('<');
		}

		return s;
	}

	/**
	 * Returns a <b>copy</b> of the list of fields in this object.
	 */
	public Map<String, String> getValues() {
		// Edits to the returned map never reach the file; use setValue or setValues for that.
		loadValues();

		return new HashMap<String, String>(values);
	}

	/**
	 * A null text removes the key; otherwise the key is validated. In both cases the header entry
	 * on disk is rewritten at once.
	 */
	public void setValue(String keyName, String text) throws IOException {
		loadValues();

		if (text == null) {
			values.remove(keyName);
		} else {
			addValue(keyName, text);
		}

		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	/**
	 * Pairs are added one at a time, so an invalid key throws after earlier pairs are in memory
	 * but before anything is saved.
	 */
	public void setValues(Map<String, String> incomingValues) throws IOException {
		loadValues();
		Iterator<String> keys = incomingValues.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();
			String value = incomingValues.get(key);
			addValue(key, value);
		}

		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	public void removeKey(String keyName) throws IOException {
		setValue(keyName, null);
	}

	/**
	 * Reads the Date header through parseDate and rethrows a ParseException unchecked.
	 */
	public Date getDate() {

		try {
			return parseDate(getValue(DATE_KEY));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public int getCommentCount() {
		return getComments().length;
	}

	/**
	 * Entries equal to an existing comment are set to null in the caller's array and dropped;
	 * returns false when none remain. Otherwise the comments are appended in order and the
	 * comments entry is rewritten.
	 */
	public boolean addComments(LogComment... newComments) throws IOException {
		if (newComments == null)
			throw new NullPointerException();

		for (int i = 0; i < newComments.length; i++) {
			if (newComments[i] == null)
				throw new NullPointerException("a = " + i);
		}

		getComments();

		int removed = 0;
		for (int i = 0; i < comments.length; i++) {
			for (int j = 0; j < newComments.length; j++) {
				if (comments[i].equals(newComments[j])) {
					newComments[j] = null;
					removed++;
				}
			}
		}

		if (removed > 0) {
			LogComment[] newCopy = new LogComment[newComments.length - removed];
			int ctr = 0;
			for (int i = 0; i < newComments.length; i++) {
				if (newComments[i] != null)
					newCopy[ctr++] = newComments[i];
			}

			newComments = newCopy;
		}

		if (newComments.length == 0)
			return false;

		LogComment[] newArray = new LogComment[comments.length + newComments.length];
		System.arraycopy(comments, 0, newArray, 0, comments.length);
		System.arraycopy(newComments, 0, newArray, comments.length, newComments.length);
		comments = newArray;
		hasComments = true;

		Map<String, String> map = convertCommentsToMap(comments);
		saveValues(file, file, map, COMMENTS_ENTRY_NAME, (String) null);

		return true;
	}

	/**
	 * Stores three keys per comment numbered from 0, such as comment-0.author, comment-0.content
	 * and comment-0.date in milliseconds. The TreeMap sorts keys as text, so comment-10 precedes
	 * comment-2 on disk, but reading goes by number.
	 */
	private static Map<String, String> convertCommentsToMap(LogComment[] comments) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < comments.length; i++) {
			map.put("comment-" + i + ".author", comments[i].getAuthor());
			map.put("comment-" + i + ".content", comments[i].getContent());
			map.put("comment-" + i + ".date", Long.toString(comments[i].getDate().getTime()));
		}

		return map;
	}

	/**
	 * Reads numbers upward from 0 until an author is missing, so a gap in the numbering ends the
	 * list. A present author needs a numeric date, or parseLong throws.
	 */
	private static LogComment[] convertMapToComments(Map<String, String> map) {
		List<LogComment> list = new LinkedList<LogComment>();
		int index = 0;
		while (true) {
			String name = map.get("comment-" + index + ".author");
			String date = map.get("comment-" + index + ".date");
			String content = map.get("comment-" + index + ".content");
			if (name != null) {
				LogComment comment = new LogComment(content, name, new Date(Long.parseLong(date)));
				list.add(comment);
				index++;
			} else {
				return list.toArray(new LogComment[list.size()]);
			}
		}

	}

	private static LogComment[] EMPTY_ARRAY = new LogComment[0];

	/**
	 * Loads lazily; a missing comments entry sets hasComments to false, and later calls return the
	 * shared empty array without reading the file. A copy is returned so callers cannot change the
	 * cached array.
	 */
	public LogComment[] getComments() {
		if (Boolean.FALSE.equals(hasComments))
			return EMPTY_ARRAY;
		if (comments == null) {
			Map<String, String> commentsMap = null;
			try {
				commentsMap = loadValues(file, COMMENTS_ENTRY_NAME);
			} catch (IOException e) {
				throw new RuntimeException("Error retrieving comments from \"" + file.getName() + "\".", e);
			}
			if (commentsMap == null) {
				hasComments = false;
				comments = EMPTY_ARRAY;
			} else {
				hasComments = true;
				comments = convertMapToComments(commentsMap);
			}
		}
		LogComment[] copy = new LogComment[comments.length];
		System.arraycopy(comments, 0, copy, 0, comments.length);
		return copy;
	}

	/**
	 * Parses a date string formatted as follows: {@code yyyy-MM-dd hh:mm:ss}
	 */
	public static Date parseDate(String value) throws ParseException {
		// Splits on '-', ':' or whitespace, so "2011-04-05 13:07:09" gives the fields 2011, 4, 5,
		// 13, 7 and 9. Years before 2000 are refused, the month is shifted to Calendar's
		// zero-based form, and the hour is read as 0–23 in the default time zone.
		String[] s = value.split("-|:|\\s");

		int year = Integer.parseInt(s[0]);
		int month = Integer.parseInt(s[1]);
		int day = Integer.parseInt(s[2]);

		if (year < 2000) {
			throw new ParseException(value, 0);
		}

		int hour = Integer.parseInt(s[3]);
		int minute = Integer.parseInt(s[4]);
		int second = Integer.parseInt(s[5]);

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(year, month - 1, day, hour, minute, second);

		Date returnValue = calendar.getTime();
		return returnValue;
	}
}
