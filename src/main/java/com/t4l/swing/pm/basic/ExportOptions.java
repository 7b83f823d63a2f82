/*
 * Shared icon constants for the export kinds and destinations; they are loaded once, when the
 * interface is first initialized, and every class that reads them gets the same Icon instances.
 */
package com.t4l.swing.pm.basic;

import com.t4l.Tech4Learning;

import javax.swing.Icon;

/**
 * The icons of the export types and destinations that export panels offer.
 */
public interface ExportOptions {
	Icon EXPORT_HTML_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportHTML.png");
	Icon EXPORT_EPUB_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportEPUB.png");
	Icon EXPORT_PDF_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportPDF.png");
	Icon EXPORT_IMAGES_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportImages.png");
	Icon EXPORT_MOVIE_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportMovie.png");
	/**
	 * These two load from a resources folder outside the pm/basic folder that the other export
	 * icons use.
	 */
	Icon EXPORT_COMPUTER_ICON = Tech4Learning.getIcon("resources/saveLocal.png");
	Icon EXPORT_K12SHARE_ICON = Tech4Learning.getIcon("resources/saveK12Share.png");
	Icon EXPORT_FTP_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportFTP.png");
}
