/*
 * Names the Frames product and its document suffixes for the application's registration, through
 * one shared instance that the private constructor keeps unique.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;

/**
 * The registration of Frames. This build holds no valid registration code and makes none, so
 * every name and code is refused: a start stops at the registration prompt.
 */
public class FRRegistrar extends Application.Registrar {

	/** The registration of Frames. */
	public static final FRRegistrar global = new FRRegistrar();

	private FRRegistrar() {
	}

	public String getProductName() {
		return "Frames";
	}

	public String[] getDocumentSuffixes() {
		return new String[] { "frames", Tech4Learning.VBD_FILE };
	}

	/** @return false: no code is valid. */
	public boolean isValid(String name, String code) {
		// Returns false for any name and code, null included.
		return false;
	}
}
