/*
 * Callers set a title, filters, a selection mode and a starting folder, then call a show method
 * and read the selected file or files once it returns JFileChooser.APPROVE_OPTION. Return codes
 * and modes are always the JFileChooser constants, so results can be compared the same way
 * whichever chooser is behind this interface.
 */
package com.t4l.io;

import java.awt.Component;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The calls a file chooser answers, as JFileChooser names them, so a native chooser such as
 * VistaFileChooser can stand where a JFileChooser would.
 */
public interface IFileChooser {

	/** @return JFileChooser.APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION. */
	int showOpenDialog(Component parent);

	/** @return JFileChooser.APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION. */
	int showSaveDialog(Component parent);

	File getSelectedFile();

	/**
	 * Pairs with setMultiSelectionEnabled(true), when more than one file can be chosen.
	 */
	File[] getSelectedFiles();

	void setSelectedFile(File file);

	File getCurrentDirectory();

	void setCurrentDirectory(File dir);

	void setDialogTitle(String title);

	void addChoosableFileFilter(FileFilter filter);

	FileFilter getFileFilter();

	void setFileFilter(FileFilter filter);

	void setMultiSelectionEnabled(boolean enabled);

	/** @param mode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. */
	void setFileSelectionMode(int mode);
}
