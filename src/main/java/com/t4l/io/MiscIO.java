/*
 * Static helpers for whole-file reads and writes, stream copying, name and suffix handling, unique
 * names, moves and downloads. Text goes through UTF8, except in download(URL), which prefers the
 * server's charset. Copies run through a fixed buffer loop and leave the caller's streams open,
 * closing only the streams they opened themselves. Network reads first pass through open, which
 * sets timeouts and turns HTTP error codes into IOExceptions. The signature table is built lazily,
 * once, under the class lock, and getTypeFromContents reads it when a name has no suffix.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Small file and stream helpers: reading and writing whole files, copying, file names and
 * suffixes, unique names, downloads and file types.
 * <p>
 * Text is read and written as UTF-8.
 */
public class MiscIO {

	/**
	 * Charset.forName cannot fail here, since every Java platform supports UTF-8.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Connect and read timeouts for downloads, in milliseconds. */
	private static final int TIMEOUT = 30000;

	/**
	 * The file types recognized from a file's first bytes (for files without a suffix): each
	 * entry is a type and its signature; a negative signature value matches any byte.
	 */
	private static List<Object[]> signatures;

	/**
	 * Builds the table of file signatures that {@link #getFileType(File, boolean)} uses for files
	 * without a suffix. Calling it again does nothing.
	 */
	public static synchronized void initialize() {
		// Returns at once after the first build, so the call made by every content lookup costs
		// only this check.
		if (signatures != null)
			return;
		// The list is filled completely before it is assigned to signatures, so no reader sees it
		// half built; entries are tested from the top and the first match wins.
		List<Object[]> list = new ArrayList<Object[]>();
		list.add(new Object[] { "png", new int[] { 0x89, 'P', 'N', 'G' } });
		list.add(new Object[] { "jpg", new int[] { 0xFF, 0xD8, 0xFF } });
		list.add(new Object[] { "gif", new int[] { 'G', 'I', 'F', '8' } });
		list.add(new Object[] { "bmp", new int[] { 'B', 'M' } });
		list.add(new Object[] { "tif", new int[] { 'I', 'I', 42, 0 } });
		list.add(new Object[] { "tif", new int[] { 'M', 'M', 0, 42 } });
		list.add(new Object[] { "swf", new int[] { 'F', 'W', 'S' } });
		list.add(new Object[] { "swf", new int[] { 'C', 'W', 'S' } });
		list.add(new Object[] { "rtf", new int[] { '{', '\\', 'r', 't', 'f' } });
		list.add(new Object[] { "pdf", new int[] { '%', 'P', 'D', 'F' } });
		list.add(new Object[] { "wav", new int[] { 'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E' } });
		list.add(new Object[] { "aif", new int[] { 'F', 'O', 'R', 'M', -1, -1, -1, -1, 'A', 'I', 'F' } });
		list.add(new Object[] { "mp3", new int[] { 'I', 'D', '3' } });
		list.add(new Object[] { "mov", new int[] { -1, -1, -1, -1, 'm', 'o', 'o', 'v' } });
		list.add(new Object[] { "mov", new int[] { -1, -1, -1, -1, 'm', 'd', 'a', 't' } });
		list.add(new Object[] { "mp4", new int[] { -1, -1, -1, -1, 'f', 't', 'y', 'p' } });
		list.add(new Object[] { "xml", new int[] { '<', '?', 'x', 'm', 'l' } });
		list.add(new Object[] { "zip", new int[] { 'P', 'K', 3, 4 } });
		signatures = list;
	}

	// ---------------------------------------------------------------------------------------
	// names and suffixes
	// ---------------------------------------------------------------------------------------

	/**
	 * @return the text after the last dot of the last part of a path or name ("a/b.PNG" gives
	 *         "PNG"), or "" when there is none.
	 */
	public static String getSuffix(String name) {
		if (name == null)
			return "";
		// The dot must come after the last separator of either kind, so "a.b/c" has no suffix and
		// a trailing dot gives "". A leading dot still counts: ".png" gives "png", because slash
		// is -1 and dot is 0.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		if (dot <= slash || dot == name.length() - 1)
			return "";
		return name.substring(dot + 1);
	}

	/**
	 * @param lowerCase whether to give the suffix in lower case.
	 * @see #getSuffix(String)
	 */
	public static String getSuffix(String name, boolean lowerCase) {
		String s = getSuffix(name);
		return lowerCase ? s.toLowerCase() : s;
	}

	/** @return the suffix of the file's name, or "". */
	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	/**
	 * @return the last part of a path or name without its suffix and dot: "a/b.c.png" gives
	 *         "b.c".
	 */
	public static String getFileNameWithoutSuffix(String name) {
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// Keeps the part after the last / or \, or the whole name when neither appears.
		String last = name.substring(slash + 1);
		String suffix = getSuffix(last);
		// A name ending in a dot has no suffix but still loses that dot: "draft." gives "draft".
		if (suffix.length() == 0)
			return last.endsWith(".") ? last.substring(0, last.length() - 1) : last;
		// Cuts the suffix and the dot before it: "b.c.png" is 7 long and its suffix is 3, so the
		// first 3 characters, "b.c", remain.
		return last.substring(0, last.length() - suffix.length() - 1);
	}

	/** @return the file's name without its suffix and dot. */
	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * Names a file's type: its suffix, or for a file without a suffix the type its first bytes
	 * show (for example "png" or "zip"), or "" if neither tells.
	 *
	 * @param lowerCase whether to give the type in lower case.
	 */
	public static String getFileType(File file, boolean lowerCase) {
		String type = getSuffix(file);
		// Contents are examined only for existing regular files; a folder or missing file without
		// a suffix gives "".
		if (type.length() == 0 && file.isFile())
			type = getTypeFromContents(file);
		return lowerCase ? type.toLowerCase() : type;
	}

	/**
	 * Names the type of what a URL serves: the suffix of its path, or when it has none the type
	 * its first bytes show, or "".
	 *
	 * @param lowerCase whether to give the type in lower case.
	 */
	public static String getFileType(AuthenticatingURL url, boolean lowerCase) {
		// getPath leaves out the query string, so "?x=a.png" does not supply a suffix.
		String type = getSuffix(url.getURL().getPath());
		if (type.length() == 0) {
			InputStream in = null;
			// Opening throws for HTTP error codes; any such failure yields "" rather than an
			// exception.
			try {
				in = open(url.openConnection()).getInputStream();
				type = getTypeFromContents(in);
			} catch (IOException e) {
				type = "";
			} finally {
				close(in);
			}
		}
		return lowerCase ? type.toLowerCase() : type;
	}

	private static String getTypeFromContents(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return getTypeFromContents(in);
		} catch (IOException e) {
			return "";
		} finally {
			close(in);
		}
	}

	/** Reads the first bytes of the stream (which is left open) and matches the signatures. */
	private static String getTypeFromContents(InputStream in) throws IOException {
		initialize();
		// 16 bytes cover the longest signature, which has 12 entries. A loop is needed because one
		// read may return fewer bytes than asked for.
		byte[] head = new byte[16];
		int length = 0;
		int k;
		while (length < head.length && (k = in.read(head, length, head.length - length)) != -1)
			length += k;
		List<Object[]> list;
		// The reference is read under the same class lock that initialize assigns it under, so
		// this thread sees the fully built list.
		synchronized (MiscIO.class) {
			list = signatures;
		}
		for (int i = 0; i < list.size(); i++) {
			int[] sig = (int[]) list.get(i)[1];
			// A signature longer than the bytes read cannot match, so a 3-byte file is tested only
			// against signatures of 3 or fewer entries.
			if (sig.length > length)
				continue;
			boolean match = true;
			for (int j = 0; j < sig.length && match; j++) {
				// head holds signed bytes, so & 0xff turns byte -1 into 255 before comparing;
				// negative signature values are wildcards.
				if (sig[j] >= 0 && (head[j] & 0xff) != sig[j])
					match = false;
			}
			if (match)
				return (String) list.get(i)[0];
		}
		return "";
	}

	/**
	 * @return the name to show the user for a file: the name a {@link ReadOnlyFile} was given,
	 *         else the file's name.
	 */
	public static String getLocalizedFilename(File file) {
		if (file instanceof ReadOnlyFile) {
			String name = ((ReadOnlyFile) file).getDisplayName();
			if (name != null && name.length() > 0)
				return name;
		}
		return file.getName();
	}

	/**
	 * @return the file itself if it does not exist; otherwise the first of "name 2.ext",
	 *         "name 3.ext", ... in the same folder that does not exist.
	 */
	public static File getUniqueFile(File file) {
		if (!file.exists())
			return file;
		// Made absolute first, so a bare name such as "a.txt" gets the current folder as its
		// parent instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		String name = file.getName();
		// A folder's name is kept whole, so folder "v1.2" becomes "v1.2 2", not "v1 2.2".
		String suffix = file.isDirectory() ? "" : getSuffix(name);
		String base = suffix.length() == 0 ? name : name.substring(0, name.length() - suffix.length() - 1);
		String ext = suffix.length() == 0 ? "" : "." + suffix;
		// Counts up from 2 with no upper bound: "report.pdf" tries "report 2.pdf", then "report
		// 3.pdf", and so on until a name is free.
		for (int i = 2;; i++) {
			File f = new File(parent, base + " " + i + ext);
			if (!f.exists())
				return f;
		}
	}

	/** @return a file in the folder, named as asked if free, else made unique. */
	public static File getUniqueFile(File folder, String name) {
		return getUniqueFile(new File(folder, name));
	}

	/**
	 * @return the text with every occurrence of <code>find</code> replaced by
	 *         <code>replace</code>.
	 */
	public static String replaceText(String text, String find, String replace) {
		// An empty find would match at every index without advancing, so the text is returned
		// unchanged.
		if (text == null || find == null || find.length() == 0)
			return text;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i = text.indexOf(find);
		// Searching resumes after each match, so matches never overlap: "aaa" with "aa" replaced
		// by "b" gives "ba".
		while (i != -1) {
			sb.append(text, start, i).append(replace);
			start = i + find.length();
			i = text.indexOf(find, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// folders and volumes
	// ---------------------------------------------------------------------------------------

	/**
	 * @param thorough if true, the folder must also be readable as a folder right now (its
	 *        listing can be read), which catches removed volumes and stale network folders that
	 *        still report being there.
	 * @return whether the file is a folder.
	 */
	public static boolean isDirectory(File file, boolean thorough) {
		if (!file.isDirectory())
			return false;
		if (!thorough)
			return true;
		// list() gives null when the listing cannot be read, which tells an unreachable folder
		// apart from a working one.
		return file.list() != null;
	}

	/**
	 * @return true if both files lie on the same volume, so moving one to the other's place is a
	 *         rename rather than a copy. Files that do not exist yet are judged by their nearest
	 *         existing folder.
	 */
	public static boolean isCommonVolume(File a, File b) {
		try {
			// Any failure, including a path with no existing folder above it, counts as different
			// volumes.
			FileStore sa = Files.getFileStore(existingAncestor(a).toPath());
			FileStore sb = Files.getFileStore(existingAncestor(b).toPath());
			return sa.equals(sb);
		} catch (Exception e) {
			return false;
		}
	}

	private static File existingAncestor(File f) throws IOException {
		File file = f.getAbsoluteFile();
		// Climbs toward the root until something exists; running out of parents gives the
		// IOException.
		while (file != null && !file.exists())
			file = file.getParentFile();
		if (file == null)
			throw new IOException("No existing folder holds \"" + f + "\"");
		return file;
	}

	// ---------------------------------------------------------------------------------------
	// reading
	// ---------------------------------------------------------------------------------------

	/** @return the text of a file. */
	public static String read(File file) throws IOException {
		return new String(readBytes(file), UTF8);
	}

	/** @return the text of a file. */
	public static StringBuffer readFile(File file) throws IOException {
		return new StringBuffer(read(file));
	}

	/** @return the text a URL serves (sent with its credentials), decoded as UTF-8. */
	public static StringBuffer readFile(AuthenticatingURL url) throws IOException {
		InputStream in = open(url.openConnection()).getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(in, out);
			return new StringBuffer(new String(out.toByteArray(), UTF8));
		} finally {
			in.close();
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Sizes the buffer from the file's length, at least 32 bytes and capped so the int
			// cast cannot overflow; the length is only a hint, since the copy always reads to the
			// end.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, Math.min(file.length(), Integer.MAX_VALUE - 8)));
			write(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the data of a stream into a file, replacing the file's contents. The stream is left
	 * open (it may be one entry of an archive).
	 *
	 * @param length the number of bytes to take from the stream, or -1 to read to its end.
	 * @param type the kind of data (for example "xml"), named in errors.
	 */
	public static void readFileFromInputStream(File dest, InputStream in, long length, String type) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			long remaining = length;
			// With length -1 this reads until the stream ends; otherwise it stops after exactly
			// length bytes and leaves the rest of the stream to the caller.
			while (length < 0 || remaining > 0) {
				// Never asks for more than remains, so no byte past length is taken: with length
				// 10000 the reads ask for 8192, then 1808.
				int max = length < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
				int k = in.read(buffer, 0, max);
				if (k == -1) {
					// An early end is an error only when a length was given: 3000 of 5000 bytes
					// reports "ended after 3000 of 5000 bytes". The bytes already written stay in
					// dest.
					if (length >= 0)
						throw new EOFException("The " + (type == null || type.length() == 0 ? "" : type + " ")
								+ "data for \"" + dest.getName() + "\" ended after " + (length - remaining) + " of " + length + " bytes.");
					break;
				}
				out.write(buffer, 0, k);
				remaining -= k;
			}
		} finally {
			out.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// writing and copying
	// ---------------------------------------------------------------------------------------

	/** Replaces the contents of a file with the text. */
	public static void write(File file, String text) throws IOException {
		writeBytesToFile(file, text.getBytes(UTF8));
	}

	/** Replaces the contents of a file with the bytes. */
	public static void writeBytesToFile(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the rest of a stream into a file, replacing its contents. The stream is left open.
	 */
	public static void write(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			write(in, out);
		} finally {
			out.close();
		}
	}

	/** Copies a file's contents to a stream, which is left open. */
	public static void write(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			write(in, out);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the rest of one stream to another. Neither is closed.
	 *
	 * @return the number of bytes copied.
	 */
	public static long write(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int k;
		while ((k = in.read(buffer)) != -1) {
			out.write(buffer, 0, k);
			total += k;
		}
		return total;
	}

	/**
	 * Moves a file to a location: copies it (with its progress, in kilobytes, in <code>td</code>
	 * if not null) and deletes it. A local destination is renamed to when it can be.
	 *
	 * @param parent the component the copy is done for.
	 */
	public static void copyAndDelete(File file, IOLocation dest, TaskDescription td, Component parent) throws IOException {
		// A rename is tried first for a local destination; when renameTo returns false, the data
		// is copied instead.
		if (dest instanceof FileLocation && file.renameTo(((FileLocation) dest).getFile()))
			return;
		InputStream in = new FileInputStream(file);
		OutputStream out = null;
		try {
			out = dest.createOutputStream();
			byte[] buffer = new byte[65536];
			long total = 0;
			// Progress is counted in kilobytes plus one, so the maximum is never 0: a 500-byte
			// file gets a maximum of 1.
			if (td != null)
				td.setMaximum((int) (file.length() / 1024) + 1);
			for (int k = in.read(buffer); k != -1; k = in.read(buffer)) {
				out.write(buffer, 0, k);
				total += k;
				if (td != null) {
					// Checked after every buffer; an exception thrown here skips the delete below,
					// so the source is kept.
					td.checkCancellation();
					td.setProgress((int) (total / 1024));
				}
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
		// Reached only when every byte was written and both streams closed without error.
		file.delete();
	}

	/** @return the location itself if nothing is there, else the first free "name 2.ext", "name 3.ext", ... of its folder. */
	public static IOLocation getUniqueFile(IOLocation loc) {
		// Each candidate is built from the original base as a sibling of the location: "a.txt"
		// tries "a 2.txt", "a 3.txt", and so on while something exists there.
		String name = loc.getName(), suffix = getSuffix(name);
		String base = suffix.length() == 0 ? name : name.substring(0, name.length() - suffix.length() - 1);
		for (int i = 2; loc.exists(); i++)
			loc = loc.getParent().getChild(base + " " + i + (suffix.length() == 0 ? "" : "." + suffix));
		return loc;
	}

	/**
	 * Copies a file, replacing the destination's contents. A failure is logged.
	 *
	 * @return true if the copy is complete.
	 */
	public static boolean copyFile(File source, File dest) {
		try {
			InputStream in = new FileInputStream(source);
			try {
				write(in, dest);
			} finally {
				in.close();
			}
			// Copies the timestamp; success is judged by equal lengths, so a destination of a
			// different size reports false.
			dest.setLastModified(source.lastModified());
			return dest.length() == source.length();
		} catch (IOException e) {
			ErrorManager.println(e);
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// downloads
	// ---------------------------------------------------------------------------------------

	/** @return the text a URL serves, decoded with the charset the server names (else UTF-8). */
	public static String download(URL url) throws IOException {
		// open runs first, so timeouts apply and HTTP errors throw before any data is read.
		URLConnection connection = open(url.openConnection());
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(in, out);
			Charset charset = UTF8;
			String type = connection.getContentType();
			if (type != null) {
				// Takes the text after "charset=" up to any ';', without quotes: text/html;
				// charset="ISO-8859-1" gives ISO-8859-1.
				int i = type.toLowerCase().indexOf("charset=");
				if (i != -1) {
					String name = type.substring(i + 8).trim();
					if (name.indexOf(';') != -1)
						name = name.substring(0, name.indexOf(';'));
					name = name.replace("\"", "").trim();
					try {
						charset = Charset.forName(name);
					} catch (Exception e) {
						// an unknown charset name: keep UTF-8
					}
				}
			}
			return new String(out.toByteArray(), charset);
		} finally {
			in.close();
		}
	}

	/**
	 * Saves what a URL serves to a file.
	 *
	 * @param dest the file to write, or null for a new temp file with the URL's suffix.
	 * @param td shows the download's progress and can cancel it; may be null.
	 * @return the file written.
	 */
	public static File downloadURL(URL url, File dest, TaskDescription td) throws IOException {
		return download(url.openConnection(), url.getPath(), dest, td);
	}

	/**
	 * Saves what a URL serves (sent with its credentials) to a file.
	 *
	 * @see #downloadURL(URL, File, TaskDescription)
	 */
	public static File downloadURL(AuthenticatingURL url, File dest, TaskDescription td) throws IOException {
		return download(url.openConnection(), url.getURL().getPath(), dest, td);
	}

	/**
	 * Saves what a URL serves (sent with its credentials) to a new temp file that has the URL's
	 * suffix.
	 *
	 * @param td shows the download's progress and can cancel it; may be null.
	 */
	public static File downloadURLToTempFile(AuthenticatingURL url, TaskDescription td) throws IOException {
		return downloadURL(url, null, td);
	}

	private static File download(URLConnection connection, String path, File dest, TaskDescription td) throws IOException {
		open(connection);
		// With no destination given, a temp file is created with the suffix of the URL's path.
		if (dest == null)
			dest = FileManager.createTempFile(-1, null, "download", getSuffix(path), true);
		// getContentLengthLong gives -1 when the server sends no length; progress is then shown as
		// indeterminate.
		long length = connection.getContentLengthLong();
		InputStream in = connection.getInputStream();
		boolean complete = false;
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				if (td != null && length <= 0)
					td.setIndeterminate(true);
				byte[] buffer = new byte[8192];
				long read = 0;
				int k;
				while ((k = in.read(buffer)) != -1) {
					out.write(buffer, 0, k);
					read += k;
					if (td != null) {
						td.checkCancellation();
						// Progress is in thousandths: 250 KB of 1000 KB gives 250 of 1000. read *
						// 1000 is computed as a long, so it does not overflow for large files.
						if (length > 0)
							td.setProgress((int) (read * 1000 / length), 1000);
					}
				}
			} finally {
				out.close();
			}
			// Set only after the output closed without error; an exception, including one from a
			// cancel, leaves it false, so the partial file is deleted.
			complete = true;
		} finally {
			in.close();
			if (!complete)
				dest.delete();
		}
		return dest;
	}

	/** Sets the timeouts, follows redirects and refuses HTTP errors. */
	private static URLConnection open(URLConnection connection) throws IOException {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Only HTTP connections get redirects and status checks; other kinds, such as file: URLs,
		// get only the timeouts.
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setInstanceFollowRedirects(true);
			// getResponseCode sends the request, so 4xx and 5xx answers fail here rather than at
			// the first read.
			int code = http.getResponseCode();
			if (code >= 400)
				throw new IOException("The server answered " + code + " (" + http.getResponseMessage() + ") for " + connection.getURL());
		}
		return connection;
	}

	/**
	 * Meant for finally blocks: a null left by a failed open is skipped, and a close failure is
	 * dropped so it cannot replace an exception already thrown.
	 */
	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
