/*
 * Prints canvases in order, filling the cells the layout cuts from each page. It serves as its own
 * Pageable and Printable, so one object answers the page count, the page format and the painting.
 * print(PrintService, ...) hands it to a PrinterJob, which then calls print(Graphics, ...) for
 * each page; a preview can call that method directly.
 */
package com.t4l.print;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * Canvases laid out on pages by a {@link PrintLayout}, printed through java.awt.print; the
 * preview paints its pages the same way.
 */
public class Print implements Pageable, Printable {
	/** The ways a page is cut into cells, one item to a cell. */
	public enum Format {
		/** One item to a page, over its whole printed area. */
		NORMAL(0, 0),
		/** Trading cards of 2.5 by 3.5 inches (turned on landscape pages), as many as fit, with cut lines. */
		TRADINGCARDS(180, 252);

		/**
		 * In points, for a card standing upright; 180 by 252 is 2.5 by 3.5 inches at 72 points per
		 * inch. Zero marks a format without cards.
		 */
		private final double cardWidth, cardHeight;

		Format(double cardWidth, double cardHeight) {
			this.cardWidth = cardWidth;
			this.cardHeight = cardHeight;
		}

		/** Whether the cells are cards with cut lines around them. */
		public boolean isCards() {
			return cardWidth > 0;
		}

		/** The cells of a printed area, row by row, centered in it. */
		public Rectangle2D[] getCells(Rectangle2D area) {
			if (!isCards())
				return new Rectangle2D[] { area };
			// On an area wider than it is high the card is turned, so its long side runs across.
			boolean wide = area.getWidth() > area.getHeight();
			double w = wide ? cardHeight : cardWidth, h = wide ? cardWidth : cardHeight;
			// Counts only whole cards, but never fewer than one. Portrait letter with quarter-inch
			// margins is 576 by 756 points, which gives 3 columns of 180 and 3 rows of 252: nine
			// cards.
			int cols = Math.max(1, (int) (area.getWidth() / w)), rows = Math.max(1, (int) (area.getHeight() / h));
			// Centers the grid. On that page x = 306 - 3 * 180 / 2 = 36, which leaves 18 points
			// beyond the margin on each side.
			double x = area.getCenterX() - cols * w / 2, y = area.getCenterY() - rows * h / 2;
			Rectangle2D[] cells = new Rectangle2D[cols * rows];
			for (int i = 0; i < cells.length; i++)
				cells[i] = new Rectangle2D.Double(x + (i % cols) * w, y + (i / cols) * h, w, h);
			return cells;
		}

		@Override
		public String toString() {
			return Strings.Get("Print.Format." + name());
		}
	}

	private final VisualCanvas[] canvases;
	private final PrintLayout layout;
	private final PageFormat pageFormat;

	public Print(VisualCanvas[] canvases, PrintLayout layout) {
		this.canvases = canvases;
		this.layout = layout;
		// Taken once here, so orientation changes made to the layout later do not reach
		// getPageFormat. The format and full-page choice are read at each print.
		pageFormat = layout.getPageFormat();
	}

	public int getNumberOfPages() {
		return layout.getPageCount(canvases.length);
	}

	public PageFormat getPageFormat(int pageIndex) {
		return pageFormat;
	}

	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/** Paints a page: each of its canvases centered in its cell, and the cut lines of cards. */
	public int print(Graphics g0, PageFormat pf, int pageIndex) {
		if (pageIndex >= getNumberOfPages())
			return NO_SUCH_PAGE;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		Rectangle2D[] cells = layout.getCells(pf);
		// Page p shows the canvases from p * cells.length onward. The bound stops at the last
		// canvas, leaving the later cells of the last page empty.
		for (int i = 0; i < cells.length && pageIndex * cells.length + i < canvases.length; i++) {
			VisualCanvas c = canvases[pageIndex * cells.length + i];
			Rectangle2D cell = cells[i];
			// Fits the canvas in its cell and keeps its proportions; Math.max guards against a
			// zero size. A 640 by 480 canvas in a 576 by 756 cell gets min(0.9, 1.575) = 0.9.
			double scale = Math.min(cell.getWidth() / Math.max(1, c.getWidth()), cell.getHeight() / Math.max(1, c.getHeight()));
			// Actual size never enlarges, so a small canvas keeps scale 1 even when it could grow.
			if (!layout.isFullPage())
				scale = Math.min(scale, 1);
			Graphics2D cg = (Graphics2D) g.create();
			cg.translate(cell.getCenterX() - c.getWidth() * scale / 2, cell.getCenterY() - c.getHeight() * scale / 2);
			cg.scale(scale, scale);
			c.paint(VisualComponent.DEFAULT_TICK, cg, true);
			cg.dispose();
			// Drawn on the unscaled graphics after the canvas, so the dashed 0.5-point line lies
			// on top and has the same width on every card.
			if (layout.getFormat().isCards()) {
				g.setColor(Color.gray);
				g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
				g.draw(cell);
			}
		}
		g.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * Prints the pages.
	 *
	 * @param service the printer, or null for the default one.
	 * @param showDialog whether the system's print dialog asks first (where another printer can be chosen).
	 * @return the printer used, or null if the user cancelled the dialog.
	 */
	public PrintService print(PrintService service, String jobName, boolean showDialog) throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		if (service != null)
			job.setPrintService(service);
		job.setJobName(jobName);
		job.setPageable(this);
		if (showDialog && !job.printDialog())
			return null;
		// Read after the dialog, so the caller gets the printer the user chose and can pass it
		// back on the next call.
		service = job.getPrintService();
		job.print();
		return service;
	}
}
