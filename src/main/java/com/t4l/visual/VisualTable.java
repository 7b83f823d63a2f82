/*
 * Lays a rectangular grid of strings over its bounds and draws each string in its cell in the
 * default text font and color, with gray lines between. Cells are a two-dimensional array stored
 * as a value, and the table never takes children.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A table of text on a canvas: rows and columns of equal size filling its bounds.
 */
public class VisualTable extends VisualMember {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "table";
	public static final String CELLS_KEY = "cells";

	/** A table without cells (they are given by its values). */
	public VisualTable() {
	}

	public VisualTable(VisualTable other) {
		assignMember(other, false);
		// The rows are copied afterwards so the two tables hold row arrays of their own.
		setValue(CELLS_KEY, copy(other.getCells()));
	}

	/** Creates a table from the ID and values read from XML. */
	public VisualTable(DocumentAttributes attr) {
		super(attr);
	}

	public DocumentNode cloneNode() {
		return new VisualTable(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	private String[][] getCells() {
		String[][] cells = (String[][]) getValue(CELLS_KEY);
		return cells == null ? new String[0][0] : cells;
	}

	private static String[][] copy(String[][] cells) {
		String[][] c = new String[cells.length][];
		for (int i = 0; i < cells.length; i++)
			c[i] = cells[i].clone();
		return c;
	}

	public int getRowCount() {
		return getCells().length;
	}

	public int getColumnCount() {
		String[][] cells = getCells();
		// The column count is taken from the first row, so every row is expected to be as long.
		return cells.length == 0 ? 0 : cells[0].length;
	}

	public String getCell(int row, int column) {
		return getCells()[row][column];
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		Rectangle2D r = getBounds();
		int rows = getRowCount();
		int columns = getColumnCount();
		if (rows == 0 || columns == 0)
			return;
		// Cells share the bounds evenly: 300 by 100 with 3 columns and 4 rows gives cells 100 wide
		// and 25 high.
		double cw = r.getWidth() / columns;
		double ch = r.getHeight() / rows;
		Shape oldClip = g.getClip();
		Font font = TextRules.getDefault().getDefaultFont();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(TextRules.getDefault().getDefaultTextColor());
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				String s = getCell(row, column);
				if (s == null)
					continue;
				Rectangle2D cell = new Rectangle2D.Double(r.getX() + column * cw, r.getY() + row * ch, cw, ch);
				// Each string is clipped to its cell so long text is cut off at the cell edge, and
				// the clip is reset after it.
				g.clip(cell);
				// Text starts 3 pixels in, with the baseline placed so the glyphs sit centered
				// vertically in the cell.
				g.drawString(s, (float) cell.getX() + 3, (float) (cell.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0));
				g.setClip(oldClip);
			}
		}
		g.setColor(Color.gray);
		// rows + 1 and columns + 1 lines are drawn so the outer border is included.
		for (int row = 0; row <= rows; row++)
			g.draw(new Line2D.Double(r.getX(), r.getY() + row * ch, r.getMaxX(), r.getY() + row * ch));
		for (int column = 0; column <= columns; column++)
			g.draw(new Line2D.Double(r.getX() + column * cw, r.getY(), r.getX() + column * cw, r.getMaxY()));
	}
}
