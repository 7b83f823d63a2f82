/*
 * Shows, in a Swing window, what a GraphicsWriter recorded, replaying its instructions one at a
 * time. The constructor snaps the writer's bounds to whole pixels and fills the list. It then
 * selects the last entry, and the selection listener calls showInstruction. showInstruction
 * repaints every instruction up to the chosen one into a fresh image and stores it in picture and
 * highlight. The preview's paintComponent only reads those two fields, so showInstruction must set
 * them before it calls repaint.
 */
package com.t4l.graphics;

import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A window to step through what a {@link GraphicsWriter} recorded. The list on the left holds
 * every instruction in order; selecting one shows, on the right, the picture painted by all
 * instructions up to and including it (with the selected instruction's bounds outlined in red),
 * and below that the instruction's state and, if recorded, the stack trace of the call.
 */
public class GraphicsWriterDebugger extends JFrame {
	private static final long serialVersionUID = 1L;

	/** The largest picture shown, in pixels along each side. */
	private static final int MAX_SIZE = 4000;

	private final List<GraphicsWriter.Instruction> instructions;
	private final Rectangle2D bounds;
	private final JList<String> list;
	private final JTextArea details = new JTextArea(12, 60);
	private BufferedImage picture;
	/**
	 * Held in the writer's coordinates, not the picture's; paintComponent shifts it by the bounds
	 * origin.
	 */
	private Rectangle2D highlight;

	private final JComponent preview = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g0) {
			// Drawing goes to a copy so the colour and stroke set here do not carry over into the
			// Graphics Swing passes in; the copy is disposed at the end.
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(Color.gray);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (picture != null) {
				g.drawImage(picture, 0, 0, null);
				if (highlight != null) {
					g.setColor(Color.red);
					g.setStroke(new BasicStroke(1));
					// The picture's pixel (0,0) is the bounds' top-left, so with bounds at
					// (100,30) a highlight at (105,40) is outlined at (5,10). Width and height are
					// at least 1 so that empty bounds, such as a point or a straight line, still
					// show a mark.
					g.draw(new Rectangle2D.Double(highlight.getX() - bounds.getX(), highlight.getY() - bounds.getY(),
							Math.max(1, highlight.getWidth()), Math.max(1, highlight.getHeight())));
				}
			}
			g.dispose();
		}
	};

	public GraphicsWriterDebugger(GraphicsWriter writer) {
		super(Strings.Get("GraphicsWriterDebugger.Title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		instructions = writer.getInstructions();
		Rectangle2D b = writer.getBounds();
		// A writer with no bounds gets a 1 by 1 picture at the origin.
		if (b == null)
			b = new Rectangle2D.Double(0, 0, 1, 1);
		// The origin is floored and the size ceiled plus one, so fractional edges stay inside: x
		// 10.4 with width 20.2 becomes x 10 with width 22, reaching 32, past the true edge at
		// 30.6. Each side is capped at MAX_SIZE to limit the image size.
		b.setRect(Math.floor(b.getX()), Math.floor(b.getY()), Math.min(MAX_SIZE, Math.ceil(b.getWidth()) + 1),
				Math.min(MAX_SIZE, Math.ceil(b.getHeight()) + 1));
		bounds = b;
		preview.setPreferredSize(new Dimension((int) bounds.getWidth(), (int) bounds.getHeight()));

		DefaultListModel<String> model = new DefaultListModel<String>();
		for (int i = 0; i < instructions.size(); i++)
			model.addElement((i + 1) + ". " + instructions.get(i).getDescription());
		list = new JList<String>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while a selection is still changing are skipped, so the costly
				// repaint runs once per settled choice.
				if (!e.getValueIsAdjusting())
					showInstruction(list.getSelectedIndex());
			}
		});
		details.setEditable(false);

		JScrollPane listScrollPane = new JScrollPane(list);
		listScrollPane.setPreferredSize(new Dimension(350, 500));
		JScrollPane previewScrollPane = new JScrollPane(preview);
		previewScrollPane.setPreferredSize(new Dimension(Math.min(800, (int) bounds.getWidth() + 20), Math.min(500,
				(int) bounds.getHeight() + 20)));
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, previewScrollPane, new JScrollPane(details));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScrollPane, right);
		getContentPane().add(split);

		// Selecting the last entry fires the listener, so the window opens showing the finished
		// picture.
		if (instructions.size() > 0) {
			list.setSelectedIndex(instructions.size() - 1);
			list.ensureIndexIsVisible(instructions.size() - 1);
		}
		else
			details.setText(Strings.Get("GraphicsWriterDebugger.Empty"));
	}

	/**
	 * Paints the instructions up to the given one and shows its details.
	 */
	protected void showInstruction(int index) {
		// An index of -1 means the selection was cleared; the preview then shows only the grey
		// background.
		if (index < 0) {
			picture = null;
			highlight = null;
			details.setText("");
			preview.repaint();
			return;
		}
		// Each selection repaints from the first instruction, so the work grows with the index
		// chosen.
		BufferedImage image = new BufferedImage((int) bounds.getWidth(), (int) bounds.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Shifts the writer's coordinates so the bounds' top-left lands on the image's (0,0).
		g.translate(-bounds.getX(), -bounds.getY());
		for (int i = 0; i <= index; i++) {
			try {
				instructions.get(i).paint(g);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		g.dispose();
		GraphicsWriter.Instruction instruction = instructions.get(index);
		picture = image;
		highlight = instruction.getBounds();
		String trace = instruction.getStackTrace();
		details.setText(instruction.getDescription() + "\n\n" + instruction.getState() + (trace == null ? "" : "\n\n" + trace));
		details.setCaretPosition(0);
		preview.repaint();
	}
}
