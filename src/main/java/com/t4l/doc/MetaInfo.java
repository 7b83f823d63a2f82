/*
 * Holds the immutable description written with a saved document. The constructor that takes only a
 * name and path fills in the creator from the static defaults. setDefaultCreator changes those
 * defaults for every MetaInfo made afterwards, while instances already made keep their values.
 */
package com.t4l.doc;

import com.t4l.Application;

/**
 * What a saved document tells about itself: the application (and version) that wrote it, the
 * version of the document format, its name and where it was saved; and which previews go into
 * the saved file.
 */
public class MetaInfo {

	/** Which preview images are stored in a saved document. */
	public enum EmbeddedPreviews {
		/** No previews. */
		NONE,
		/** A preview of the first node that has one (such as the first canvas). */
		FIRST_CANVAS,
		/** A preview of every node that has one. */
		ALL_CANVASES
	}

	/** The version of the document format that this code writes. */
	public static final float INTERNAL_VERSION = 1.0f;

	/**
	 * Null means the running application's name is used.
	 */
	private static String defaultCreator = null;
	/**
	 * Null means no version; getDefaultCreatorVersion then returns null, with no fallback.
	 */
	private static String defaultCreatorVersion = null;

	/**
	 * Sets the application that documents written from now on name as their creator (by default
	 * the running application's name, without a version).
	 */
	public static synchronized void setDefaultCreator(String creator, String creatorVersion) {
		defaultCreator = creator;
		defaultCreatorVersion = creatorVersion;
	}

	public static synchronized String getDefaultCreator() {
		// Resolved at each call, so a null default follows Application.getApplicationName() at the
		// time a MetaInfo is made.
		return defaultCreator != null ? defaultCreator : Application.getApplicationName();
	}

	public static synchronized String getDefaultCreatorVersion() {
		return defaultCreatorVersion;
	}

	private final String creator;
	private final String creatorVersion;
	/**
	 * INTERNAL_VERSION for documents made here; the full constructor accepts any other value.
	 */
	private final float internalVersion;
	private final String name;
	private final String savePath;

	/** Meta information of a document written now by this application. */
	public MetaInfo(String name, String savePath) {
		// Creator and version are read once here, each under the class lock, so a later
		// setDefaultCreator does not change this instance.
		this(getDefaultCreator(), getDefaultCreatorVersion(), INTERNAL_VERSION, name, savePath);
	}

	public MetaInfo(String creator, String creatorVersion, float internalVersion, String name, String savePath) {
		this.creator = creator;
		this.creatorVersion = creatorVersion;
		this.internalVersion = internalVersion;
		this.name = name;
		this.savePath = savePath;
	}

	/** The application that wrote the document, or null. */
	public String getCreator() {
		return creator;
	}

	public String getCreatorVersion() {
		return creatorVersion;
	}

	public float getInternalVersion() {
		return internalVersion;
	}

	public String getName() {
		return name;
	}

	public String getSavePath() {
		return savePath;
	}
}
