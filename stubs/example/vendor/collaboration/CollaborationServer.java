/*
 * Stand-in for the collaboration server (team projects): the vendor's service where a project is
 * published for a team, whose members join it, work on its latest state and leave it. That
 * service can't be had, so this plain class keeps the team projects in a local folder (the system
 * property collaboration.folder, by default the folder "t4l-collaboration" in the user's home).
 */
package example.vendor.collaboration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The team projects of a folder: each is a folder NAME holding its document "document.SUFFIX"
 * and its members, one a line, in "members.txt".
 */
public class CollaborationServer {
	private final File folder;

	/** The server of the folder the system property collaboration.folder names. */
	public static CollaborationServer getDefault() {
		return new CollaborationServer(new File(System.getProperty("collaboration.folder", new File(System
				.getProperty("user.home"), "t4l-collaboration").getPath())));
	}

	public CollaborationServer(File folder) {
		this.folder = folder;
	}

	/** The names of the team projects, sorted. */
	public synchronized String[] listProjects() {
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (getDocument(files[i].getName()) != null)
				names.add(files[i].getName());
		String[] array = names.toArray(new String[names.size()]);
		Arrays.sort(array, String.CASE_INSENSITIVE_ORDER);
		return array;
	}

	/** The latest published document of a team project, or null if there is no such project. */
	public synchronized File getDocument(String project) {
		File[] files = new File(folder, project).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().startsWith("document."))
				return files[i];
		return null;
	}

	/** The members of a team project. */
	public synchronized String[] getMembers(String project) throws IOException {
		File f = new File(new File(folder, project), "members.txt");
		if (!f.exists())
			return new String[0];
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		return lines.toArray(new String[lines.size()]);
	}

	/** Publishes a document as the latest state of a team project (made if new); the user becomes a member. */
	public synchronized void publish(String project, File document, String user) throws IOException {
		File dir = new File(folder, project);
		File old = getDocument(project);
		if (old != null)
			old.delete();
		dir.mkdirs();
		String name = document.getName();
		Files.copy(document.toPath(), new File(dir, "document" + name.substring(Math.max(0, name.lastIndexOf('.')))).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		join(project, user);
	}

	/** Adds a member to a team project. */
	public synchronized void join(String project, String user) throws IOException {
		List<String> members = new ArrayList<String>(Arrays.asList(getMembers(project)));
		if (getDocument(project) == null)
			throw new IOException("There is no team project \"" + project + "\".");
		if (!members.contains(user)) {
			members.add(user);
			Files.write(new File(new File(folder, project), "members.txt").toPath(), members, StandardCharsets.UTF_8);
		}
	}

	/** Takes a member off a team project. */
	public synchronized void leave(String project, String user) throws IOException {
		List<String> members = new ArrayList<String>(Arrays.asList(getMembers(project)));
		if (members.remove(user))
			Files.write(new File(new File(folder, project), "members.txt").toPath(), members, StandardCharsets.UTF_8);
	}

	/** Removes a team project. */
	public synchronized void unpublish(String project) {
		File[] files = new File(folder, project).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		new File(folder, project).delete();
	}
}
