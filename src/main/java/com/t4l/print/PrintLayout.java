/*
 * Holds the changeable print choices and turns them into a page format, the cells of a page and a
 * page count. Print reads these when it prints.
 */
package com.t4l.print;

import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * How items are laid out on printed pages: the {@link Print.Format} that cuts a page into cells,
 * the orientation of the page (a US Letter sheet with quarter-inch margins), and whether each
 * item is scaled to fill its cell (full page) or printed at one point per pixel when it fits
 * (actual size).
 */
public class PrintLayout {
	/** The margin around the printed part of a page, in points. */
	public static final double MARGIN = 18;

	private Print.Format format = Print.Format.NORMAL;
	private boolean landscape = false, fullPage = true;

	public Print.Format getFormat() {
		return format;
	}

	public void setFormat(Print.Format format) {
		this.format = format;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public boolean isFullPage() {
		return fullPage;
	}

	public void setFullPage(boolean fullPage) {
		this.fullPage = fullPage;
	}

	/** A new page in this layout's orientation. */
	public PageFormat getPageFormat() {
		Paper paper = new Paper();
		// Starts from Paper's default letter sheet and insets it 18 points on each side, so 612 by
		// 792 shrinks to 576 by 756.
		paper.setImageableArea(MARGIN, MARGIN, paper.getWidth() - 2 * MARGIN, paper.getHeight() - 2 * MARGIN);
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		pf.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return pf;
	}

	/** The cells of a page, in its (oriented) coordinates, in the order items fill them. */
	public Rectangle2D[] getCells(PageFormat pf) {
		// PageFormat reports the imageable area already rotated for its orientation, so a
		// landscape page gives a wide area and the cards turn.
		return format.getCells(new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth(),
				pf.getImageableHeight()));
	}

	/** How many pages a number of items takes (at least one). */
	public int getPageCount(int itemCount) {
		// Uses a fresh page format from this layout rather than the printer's, so the count
		// follows the current orientation and format.
		int perPage = getCells(getPageFormat()).length;
		// Ceiling division, with at least one page. Ten cards at nine per page give (10 + 8) / 9 =
		// 2, and zero items still give one blank page.
		return Math.max(1, (itemCount + perPage - 1) / perPage);
	}
}
