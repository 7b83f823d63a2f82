/*
 * Makes later starts of an application pass their arguments to the copy that is already running.
 * initialize takes an exclusive lock on a port file named after the main class, reads any port
 * written there and tries handOver. If no copy answers "OK", it opens one loopback ServerSocket
 * per process, starts the listen thread and writes its own port into the file. The listen thread
 * reads the same protocol that handOver writes: the class name, a count, then that many paths. It
 * answers "OK" and passes the regular files to OpenDocumentManager.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps one running copy of an application per user. The first start listens on a socket of the
 * local host (127.0.0.1) and writes its port to a file in the Tech4Learning folder; a later start
 * hands its arguments over that socket to the running copy, which opens them through
 * {@link OpenDocumentManager}, and then exits.
 */
public class JVMConsolidator {

	/**
	 * One server per process, shared by every application class that initialize registers; later
	 * calls reuse it and only write its port into their own port file.
	 */
	private static ServerSocket server;

	/** The applications this program runs, whose later starts it takes. */
	private static final Set<String> applications = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * @param appClass the application's main class.
	 * @param args the arguments of this start.
	 * @return true if this start runs the application (and now takes the arguments of later
	 *         starts), false if a running copy took the arguments.
	 */
	public static synchronized boolean initialize(Class<?> appClass, String[] args) {
		// For main class a.b.Main the file is a.b.Main.port in the folder that FileManager
		// returns.
		File portFile = new File(FileManager.getT4LFolder(), appClass.getName() + ".port");
		portFile.getParentFile().mkdirs();
		RandomAccessFile raf = null;
		FileLock lock = null;
		try {
			raf = new RandomAccessFile(portFile, "rw");
			// lock() blocks until no other process holds the file, so two starts at once cannot
			// both read no port and both start listening.
			lock = raf.getChannel().lock();
			String port = raf.readLine();
			// A stale port, where nothing listens or nothing answers OK, makes handOver return
			// false, and this start takes over.
			if (port != null && handOver(Integer.parseInt(port.trim()), appClass, args))
				return false;
			if (server == null) {
				server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				listen(server);
			}
			applications.add(appClass.getName());
			// readLine moved the file pointer past the old port; truncating to zero also puts the
			// pointer back at the start, so the new port replaces the old one instead of following
			// it.
			raf.setLength(0);
			raf.writeBytes(server.getLocalPort() + "\n");
			portFile.deleteOnExit();
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			try {
				if (lock != null)
					lock.release();
				if (raf != null)
					raf.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	/** @return whether the copy listening on the port took the arguments. */
	private static boolean handOver(int port, Class<?> appClass, String[] args) {
		Socket socket = new Socket();
		try {
			// The connection gets 2000 ms to open, and each read then gets 10000 ms.
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			socket.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(appClass.getName());
			out.writeInt(args.length);
			for (String arg : args) {
				File file = new File(arg);
				// Paths of existing files are sent absolute, since the running copy resolves
				// relative names against its own working folder; other arguments go as given.
				out.writeUTF(file.exists() ? file.getAbsolutePath() : arg);
			}
			out.flush();
			// Any other reply, or a connection closed without a reply (an IOException), counts as
			// not taken.
			return "OK".equals(new DataInputStream(socket.getInputStream()).readUTF());
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Takes the arguments of later starts of the application and opens the files they name. */
	private static void listen(final ServerSocket server) {
		Thread thread = new Thread("JVMConsolidator") {
			public void run() {
				while (true) {
					try {
						Socket socket = server.accept();
						List<File> files = new ArrayList<File>();
						try {
							socket.setSoTimeout(10000);
							DataInputStream in = new DataInputStream(socket.getInputStream());
							// A class name not registered in this process is dropped without a
							// reply, so the sender's handOver returns false.
							if (!applications.contains(in.readUTF()))
								continue;
							// A count of zero or less reads no paths, and paths that are not
							// regular files are skipped; an empty list still reaches
							// openDocuments, which then opens a new window.
							for (int i = in.readInt(); i > 0; i--) {
								File file = new File(in.readUTF());
								if (file.isFile())
									files.add(file);
							}
							DataOutputStream out = new DataOutputStream(socket.getOutputStream());
							out.writeUTF("OK");
							out.flush();
						} finally {
							// The socket is closed before the documents open, so the sender exits
							// without waiting for them.
							socket.close();
						}
						OpenDocumentManager.openDocuments(files.toArray(new File[files.size()]));
					} catch (IOException e) {
						// A failed connection, including a 10-second read timeout, is logged, and
						// the loop goes on to accept the next one.
						ErrorManager.println(e);
					}
				}
			}
		};
		// Daemon, so the listener alone does not keep the process running.
		thread.setDaemon(true);
		thread.start();
	}
}
