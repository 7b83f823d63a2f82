/*
 * Loads an optional properties file from the folder FileManager.getT4LFolder returns and logs
 * every entry. It copies one of them into the static flag Application.isPics4LearningAllowed. A
 * missing file or a read error returns early and leaves the flag as it was.
 */
package com.t4l.util;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The settings a school's administrator imposes on the Tech4Learning applications: the file
 * "Group Policy.properties" in the Tech4Learning folder. The policy "AllowPics4Learning" ("true"
 * or "false") decides whether the Pics4Learning image library may be used.
 */
public class GroupPolicy {

	/** The policy that decides whether Pics4Learning may be used. */
	public static final String ALLOW_PICS4LEARNING = "AllowPics4Learning";

	/** Reads the policies, writes them to the log and applies them. */
	public static void profile() {
		File file = new File(FileManager.getT4LFolder(), "Group Policy.properties");
		if (!file.isFile()) {
			System.out.println("Group Policy: none");
			return;
		}
		Properties policies = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				policies.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			return;
		}
		// The TreeSet sorts the keys, so the log lists them in the same order on every run.
		for (String key : new TreeSet<String>(policies.stringPropertyNames()))
			System.out.println("Group Policy: " + key + "=" + policies.getProperty(key));
		String p4l = policies.getProperty(ALLOW_PICS4LEARNING);
		// An absent key leaves the flag unchanged. parseBoolean is true only for "true" in any
		// case, and trim drops trailing spaces, so "True " allows use while "yes" forbids it.
		if (p4l != null)
			Application.isPics4LearningAllowed = Boolean.parseBoolean(p4l.trim());
	}
}
