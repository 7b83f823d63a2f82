/*
 * Swing panel that lets the user pick a CoolEdge's edge from a combo box. Each selection builds a
 * black VisualShape on a 100 by 100 square through createEdge and stores it as the filter's
 * source.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.CoolEdge;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Picks the edge shape a {@link CoolEdge} filter masks pictures with: scallops, an oval or
 * rounded corners.
 */
public class CoolEdgeEditor extends ImageFilterEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Strings keys whose order matches the indexes createEdge takes: 0 scallops, 1 oval, 2
	 * rounded.
	 */
	private static final String[] EDGES = { "CoolEdgeEditor.Scallops", "CoolEdgeEditor.Oval", "CoolEdgeEditor.Rounded" };

	private final JComboBox edges = new JComboBox();

	public CoolEdgeEditor(CoolEdge filter) {
		setImageFilter(filter);
		add(new JLabel(Strings.Get("CoolEdgeEditor.Edge")));
		for (String key : EDGES)
			edges.addItem(Strings.Get(key));
		// The listener is added after the items, so filling the combo box does not replace the
		// filter's source.
		edges.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((CoolEdge) getImageFilter()).setSrc(createEdge(edges.getSelectedIndex()));
			}
		});
		add(edges);
	}

	/** The edge a new filter uses: scallops. */
	public static Object getDefaultEdge() {
		return createEdge(0);
	}

	/** A black shape of the edge at an index of EDGES; a filter stretches it over the picture. */
	static VisualShape createEdge(int index) {
		Shape s;
		// Index 1 gives an oval and 2 a rounded square; 0 and any other value give scallops.
		if (index == 1) {
			s = new Ellipse2D.Float(0, 0, 100, 100);
		} else if (index == 2) {
			s = new RoundRectangle2D.Float(0, 0, 100, 100, 30, 30);
		} else {
			// Scallops: a 90 square inset by 5, plus ten circles of diameter 10 per side. Their
			// centres are at c = 5, 15 … 95, so i = 0 gives a circle spanning 0 to 10 and the
			// shape fills 0 to 100.
			Area a = new Area(new Rectangle2D.Float(5, 5, 90, 90));
			for (int i = 0; i < 10; i++) {
				float c = 10 * i + 5;
				a.add(new Area(new Ellipse2D.Float(c - 5, 0, 10, 10)));
				a.add(new Area(new Ellipse2D.Float(c - 5, 90, 10, 10)));
				a.add(new Area(new Ellipse2D.Float(0, c - 5, 10, 10)));
				a.add(new Area(new Ellipse2D.Float(90, c - 5, 10, 10)));
			}
			s = a;
		}
		VisualShape shape = new VisualShape(s);
		shape.setFill(Color.black);
		shape.setStrokeActive(false);
		return shape;
	}
}
