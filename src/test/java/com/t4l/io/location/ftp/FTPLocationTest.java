/*
 * Starts an embedded FTP server on the loopback address over the temporary folder and checks that
 * FTPLocation lists a file in it with its name, length and existence. startServer is public and
 * static so other tests can serve a folder the same way; the test stops the server in a finally
 * block.
 */
package com.t4l.io.location.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.io.location.IOLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.util.ObservableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTPLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts an FTP server on 127.0.0.1 (any free port) that serves a folder to teacher, password secret. */
	public static DefaultFtpServer startServer(File home) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Bound to the loopback address only, so the server is reached from this machine alone.
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the test reads the actual one back from the
		// listener after start.
		listener.setPort(0);
		serverFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("teacher");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user upload and delete as well as read.
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		// Cast to DefaultFtpServer for getListener, which the test needs to learn the port.
		DefaultFtpServer server = (DefaultFtpServer) serverFactory.createServer();
		server.start();
		return server;
	}

	@Test
	public void testList() throws Exception {
		OutputStream out = new FileOutputStream(tmp.newFile("movie.mov"));
		// A thousand zero bytes, so the listed length can be checked.
		out.write(new byte[1000]);
		out.close();
		DefaultFtpServer server = startServer(tmp.getRoot());
		try {
			int port = server.getListener("default").getPort();
			// The path "/" is the user's home, which is the temporary folder.
			FTPLocation folder = new FTPLocation(new FTPCommons("127.0.0.1", port, "teacher", "secret", "/"));

			ObservableList<IOLocation> list = new ObservableList<IOLocation>();
			folder.listChildren(list, null);
			assertEquals(1, list.size());
			assertEquals("movie.mov", list.get(0).getName());
			assertEquals(1000, list.get(0).length());
			assertTrue(list.get(0).exists());
		} finally {
			server.stop();
		}
	}
}
