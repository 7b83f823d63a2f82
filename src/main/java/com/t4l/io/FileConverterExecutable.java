/*
 * Runs a command-line converter, located once at construction, passing the absolute source and
 * destination paths as its two arguments. convert deletes any old destination, then starts the
 * process with its error output merged into standard output. It polls the process every 50 ms,
 * collecting output, checking for cancellation and waiting for it to exit. Success needs exit code
 * 0 and a newly written destination file; failures raise an IOException carrying the collected
 * output.
 */
package com.t4l.io;

import com.t4l.UserCancelledException;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A file converter that runs an external program: <code>program SOURCE DEST</code>. The program
 * is looked for in the application's folder, in the working directory and in the folders of the
 * PATH. It must exit with 0 and write the destination file for the conversion to succeed.
 */
public abstract class FileConverterExecutable extends AbstractFileConverter {

	/** The program that converts. */
	protected final File executable;

	/**
	 * @param executableName the file name of the program.
	 * @param inputFileTypes the suffixes of the files the program reads.
	 * @param outputFileTypes the suffixes of the files the program writes.
	 * @throws FileNotFoundException if the program can't be found.
	 */
	public FileConverterExecutable(String executableName, String[] inputFileTypes, String[] outputFileTypes)
			throws FileNotFoundException {
		super(inputFileTypes, outputFileTypes);
		executable = findExecutable(executableName);
	}

	private static File findExecutable(String name) throws FileNotFoundException {
		// Search order is the application folder (skipped before FileManager.initialize), then the
		// working directory, then each PATH entry in turn; the first regular file with the exact
		// name wins.
		File appFolder = FileManager.getApplicationFolder();
		if (appFolder != null && new File(appFolder, name).isFile())
			return new File(appFolder, name);
		File workingDir = new File(System.getProperty("user.dir"));
		if (new File(workingDir, name).isFile())
			return new File(workingDir, name);
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				File f = new File(dir, name);
				if (f.isFile())
					return f;
			}
		}
		throw new FileNotFoundException(name);
	}

	@Override
	public void convert(File source, File dest, Map<String, Object> settings, TaskDescription task) throws IOException {
		// Deleting first means the existence check after the run proves that this run wrote the
		// file.
		if (dest.exists() && !dest.delete())
			throw new IOException("could not delete \"" + dest.getAbsolutePath() + "\"");
		ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath(), source.getAbsolutePath(), dest.getAbsolutePath());
		// A single merged stream captures every message, and it keeps the process from blocking on
		// an error pipe that nobody reads.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		InputStream in = process.getInputStream();
		StringBuffer output = new StringBuffer();
		try {
			byte[] buffer = new byte[1024];
			while (true) {
				// Cancellation kills the process, removes any partial output and throws
				// UserCancelledException.
				if (task != null && task.isCancelled()) {
					process.destroy();
					dest.delete();
					throw new UserCancelledException();
				}
				if (in.available() > 0) {
					int k = in.read(buffer);
					if (k > 0)
						output.append(new String(buffer, 0, k));
					continue;
				}
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running, which is the cue to sleep and poll again.
					int exitValue = process.exitValue();
					if (exitValue != 0)
						throw new IOException(executable.getName() + " exited with " + exitValue + ": " + output);
					break;
				} catch (IllegalThreadStateException e) {
					// still running
					try {
						Thread.sleep(50);
					} catch (InterruptedException e2) {
						process.destroy();
						throw new IOException("interrupted");
					}
				}
			}
		} finally {
			in.close();
		}
		if (!dest.exists())
			throw new IOException(executable.getName() + " did not write \"" + dest.getAbsolutePath() + "\": " + output);
		// The task is finished only on success; after any exception it is left for the caller to
		// handle.
		if (task != null)
			task.finish();
	}
}
