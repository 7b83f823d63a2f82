/*
 * Lets the user lay out and print the canvases of a document. The controls write orientation, size
 * and layout into the shared PrintLayout, and every change builds a new Print of the chosen
 * canvases for the Preview to draw one page at a time. The canvases are read again from the
 * DocumentEditor when the editor is set and each time the preview starts showing. Printing runs on
 * its own thread through Print.print, keeps the printer it used for next time, and reports success
 * or failure back on the event thread.
 */
package com.t4l.swing;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.print.PrintService;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Prints the canvases of a document: a preview of one page at a time with page navigation, and
 * controls for the layout ({@link Print.Format}), which pages, the orientation and the size.
 * Standalone it is a dialog with its own body and Print button; otherwise its body is shown
 * elsewhere (such as in a menu) and a subclass supplies the Print button.
 */
public class PrintDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * When false, initGUI leaves the body empty and the constructor adds no Print button, so the
	 * caller places the controls and starts printing.
	 */
	protected final boolean isStandalone;
	protected final PrintLayout printLayout;
	protected DocumentEditor docEditor;
	protected Preview preview;
	protected JRadioButton portrait, landscape, fullPage, actualSize;
	private JComboBox layoutComboBox, pagesComboBox;
	private JPanel body, moreOptionsControl;
	private JButton moreOptionsButton;
	/**
	 * The pages of the document in order; canvas i is item i + 1 of the pages list, item 0 being
	 * all pages.
	 */
	private VisualCanvas[] canvases = new VisualCanvas[0];
	private PrintService printService;
	private final Vector<ActionListener> printButtonListeners = new Vector<ActionListener>();

	public PrintDialog(Frame parent, DocumentEditor docEditor, PrintLayout printLayout, boolean isStandalone) {
		super(parent, Strings.Get("PrintDialog.PrintButton"));
		this.docEditor = docEditor;
		this.printLayout = printLayout;
		this.isStandalone = isStandalone;
		// initGUI must come first: updateCanvases fills the pages list and the preview that
		// initGUI makes.
		initGUI();
		updateCanvases();
		if (isStandalone) {
			JButton print = new LocalizedButton("PrintDialog.PrintButton");
			print.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is hidden first, then printing runs off the event thread without
					// the system dialog.
					setVisible(false);
					printLater(false);
				}
			});
			JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			footer.add(getMoreOptionsControl());
			footer.add(print);
			getContentPane().add(getBody(), BorderLayout.CENTER);
			getContentPane().add(footer, BorderLayout.SOUTH);
			pack();
		}
	}

	/** Makes the preview, the controls and the body (which holds them when standalone). */
	protected void initGUI() {
		preview = new Preview();
		portrait = new JRadioButton(Strings.Get("PrintDialog.portrait"), !printLayout.isLandscape());
		landscape = new JRadioButton(Strings.Get("PrintDialog.landscape"), printLayout.isLandscape());
		fullPage = new JRadioButton(Strings.Get("PrintDialog.fullPage"), printLayout.isFullPage());
		actualSize = new JRadioButton(Strings.Get("PrintDialog.actualSize"), !printLayout.isFullPage());
		ButtonGroup orientation = new ButtonGroup(), size = new ButtonGroup();
		orientation.add(portrait);
		orientation.add(landscape);
		size.add(fullPage);
		size.add(actualSize);
		layoutComboBox = new JComboBox(getLayoutOptions());
		layoutComboBox.setSelectedItem(printLayout.getFormat());
		pagesComboBox = new JComboBox();
		pagesComboBox.setToolTipText(Strings.Get(getComboBoxTooltipKey()));

		// Each control writes all three settings back, not just its own, so printLayout matches
		// the controls after any of them fires; the preview then gets a new Print.
		ActionListener changeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printLayout.setLandscape(landscape.isSelected());
				printLayout.setFullPage(fullPage.isSelected());
				printLayout.setFormat((Print.Format) layoutComboBox.getSelectedItem());
				updatePreview();
			}
		};
		for (JRadioButton b : new JRadioButton[] { portrait, landscape, fullPage, actualSize })
			b.addActionListener(changeListener);
		layoutComboBox.addActionListener(changeListener);
		// The pages list has no setting of its own: updatePreview reads its selection through
		// getSelectedCanvases.
		pagesComboBox.addActionListener(changeListener);

		moreOptionsButton = new LocalizedButton("PrintDialog.moreOptions");
		// Hidden until the preview shows; the hierarchy listener below keeps the two in step.
		moreOptionsButton.setVisible(false);
		moreOptionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printLater(true);
			}
		});
		moreOptionsControl = new JPanel(new BorderLayout());
		moreOptionsControl.setOpaque(false);
		moreOptionsControl.add(moreOptionsButton);
		// the document is read again each time the preview shows; "More Options" shows with it
		preview.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// Only showing changes matter; other hierarchy events, such as reparenting, are
				// ignored.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
					return;
				moreOptionsButton.setVisible(preview.isShowing());
				if (preview.isShowing())
					updateCanvases();
			}
		});

		body = new JPanel(new GridBagLayout());
		if (isStandalone) {
			JPanel controls = new JPanel();
			installControls(new InspectorGridBagLayout(controls));
			// The controls keep their natural size at the top left; the preview in column 1 takes
			// all the spare space.
			body.add(controls, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
			body.add(preview, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			preview.setNavigationControlsVisible(true);
		}
	}

	/** Adds the rows of the controls: layout, pages, orientation and size. */
	protected void installControls(InspectorGridBagLayout layout) {
		// A null label puts the second radio button of each group under the first without a
		// caption.
		layout.addRow(new LocalizedLabel("PrintDialog.layoutLabel"), layoutComboBox, false);
		layout.addRow(new LocalizedLabel(getComboBoxLabelKey()), pagesComboBox, false);
		layout.addRow(new LocalizedLabel("PrintDialog.orientationLabel"), portrait, false);
		layout.addRow(null, landscape, false);
		layout.addRow(new LocalizedLabel("PrintDialog.sizeLabel"), fullPage, false);
		layout.addRow(null, actualSize, false);
	}

	/** The panel (a GridBagLayout) of the preview and the controls; empty unless standalone, for a subclass to fill. */
	public JPanel getBody() {
		return body;
	}

	/** The "More Options" control, which prints after the system's print dialog; it shows with the preview. */
	public JComponent getMoreOptionsControl() {
		return moreOptionsControl;
	}

	/** The layouts offered. */
	protected Print.Format[] getLayoutOptions() {
		// Every format; a subclass may offer fewer, and the combo box lists them in the order
		// returned.
		return Print.Format.values();
	}

	protected String getComboBoxLabelKey() {
		return "PrintDialog.pagesLabel";
	}

	protected String getComboBoxAllKey() {
		return "PrintDialog.allPagesItem";
	}

	protected String getComboBoxTooltipKey() {
		return "PrintDialog.pagesComboBox";
	}

	/** Prints the canvases of another document. */
	public void setDocumentEditor(DocumentEditor docEditor) {
		this.docEditor = docEditor;
		updateCanvases();
	}

	/** Listens to prints: told (on the event thread) once a print has gone to the printer. */
	public void addPrintButtonListener(ActionListener l) {
		printButtonListeners.add(l);
	}

	/** Sets the printer (null: the system's default one); a printer chosen in the system's dialog replaces it. */
	public void setPrintService(PrintService printService) {
		this.printService = printService;
	}

	/** Reads the document's canvases (transitions are not printed) into the pages list and the preview. */
	private void updateCanvases() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		if (docEditor != null)
			for (VisualCanvas c : docEditor.getRoot().getDescendants(VisualCanvas.class))
				if (!(c instanceof TransitionCanvas))
					list.add(c);
		canvases = list.toArray(new VisualCanvas[list.size()]);
		// Rebuilding the list would lose the selection, so it is read first and kept only while in
		// range: with index 3 chosen and two canvases left, it falls back to 0, all pages; -1 from
		// an empty list also gives 0.
		int selected = pagesComboBox.getSelectedIndex();
		pagesComboBox.removeAllItems();
		pagesComboBox.addItem(Strings.Get(getComboBoxAllKey()));
		for (int i = 0; i < canvases.length; i++) {
			String name = canvases[i].getName();
			// Items are numbered from 1; a canvas without a name gets an empty name in the item
			// text.
			pagesComboBox.addItem(Strings.Get("PrintDialog.canvasItem", "" + (i + 1), name == null ? "" : name));
		}
		pagesComboBox.setSelectedIndex(selected > 0 && selected <= canvases.length ? selected : 0);
		updatePreview();
	}

	/** All canvases, or the one chosen in the pages list. */
	private VisualCanvas[] getSelectedCanvases() {
		int i = pagesComboBox.getSelectedIndex();
		// Index 0 (all) or -1 (nothing chosen) gives every canvas; index 2 gives canvases[1].
		return i <= 0 ? canvases : new VisualCanvas[] { canvases[i - 1] };
	}

	private void updatePreview() {
		preview.setPrint(new Print(getSelectedCanvases(), printLayout));
	}

	private void printLater(final boolean showSystemDialog) {
		// Printing, and the system print dialog when asked for, run on this thread so the event
		// thread is not held while Print.print runs.
		new Thread("print") {
			public void run() {
				doPrint(showSystemDialog);
			}
		}.start();
	}

	/**
	 * Prints the chosen canvases as laid out, on the printer last used (first through the system's
	 * print dialog if asked), then tells the print button listeners; a failure is shown to the user.
	 */
	protected void doPrint(boolean showSystemDialog) {
		try {
			PrintService used = new Print(getSelectedCanvases(), printLayout).print(printService, docEditor.getName(),
					showSystemDialog);
			// On null, the listeners are not told and the stored printer stays as it was.
			if (used == null)
				return;
			// Kept so the next print, with or without the system dialog, starts from this printer.
			printService = used;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Copied to an array so a listener may add listeners while being told.
					for (ActionListener l : printButtonListeners.toArray(new ActionListener[0]))
						l.actionPerformed(new ActionEvent(PrintDialog.this, ActionEvent.ACTION_PERFORMED, "print"));
				}
			});
		} catch (final PrinterException e) {
			ErrorManager.println(e);
			// The message is shown on the event thread, since this code runs on the print thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(getOwner(), Strings.Get("PrintDialog.error", e.getLocalizedMessage()),
							getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	/** A preview of one printed page at a time, scaled to fit, with page navigation under it. */
	public static class Preview extends JPanel {
		private static final long serialVersionUID = 1L;

		private Print print;
		private boolean contentCentered = false;
		/**
		 * Paints through a copy of the Graphics, so the translate, scale and clip in paintPage do
		 * not reach other painting.
		 */
		private final JComponent page = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				paintPage((Graphics2D) g.create(), getWidth(), getHeight());
			}
		};
		private final NavigationPanel navigationPanel = new NavigationPanel();

		public Preview() {
			super(new BorderLayout());
			// A preferred size of 320 by 360; the page is scaled to whatever size the component
			// actually gets.
			page.setPreferredSize(new Dimension(320, 360));
			add(page, BorderLayout.CENTER);
			add(navigationPanel, BorderLayout.SOUTH);
			navigationPanel.setVisible(false);
		}

		public NavigationPanel getNavigationPanel() {
			return navigationPanel;
		}

		public void setNavigationControlsVisible(boolean b) {
			navigationPanel.setVisible(b);
		}

		/** Whether the page is centered in the preview (else at its top left). */
		public void setContentCentered(boolean b) {
			contentCentered = b;
			page.repaint();
		}

		/** Previews other pages; the page shown stays if it still exists. */
		public void setPrint(Print print) {
			this.print = print;
			navigationPanel.setPageCount(print.getNumberOfPages());
			page.repaint();
		}

		private void paintPage(Graphics2D g, int w, int h) {
			// Every page is drawn with the format of page 0.
			PageFormat pf = print.getPageFormat(0);
			// Fits the page in the component less 8 pixels each way: a 320 by 360 area and a 612
			// by 792 page give min(312/612, 352/792), about 0.444. A component of 8 pixels or less
			// gives 0 or below, and nothing is drawn.
			double scale = Math.min((w - 8) / pf.getWidth(), (h - 8) / pf.getHeight());
			if (scale <= 0)
				return;
			// When centered, the scaled page sits in the middle; otherwise it is 2 pixels in from
			// the top left.
			g.translate(contentCentered ? (w - pf.getWidth() * scale) / 2 : 2, contentCentered ? (h - pf.getHeight() * scale) / 2 : 2);
			g.scale(scale, scale);
			Rectangle2D sheet = new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight());
			g.setColor(Color.gray);
			// The shadow is offset by 3 / scale page units, which after scaling is 3 screen pixels
			// right and down.
			g.fill(new Rectangle2D.Double(3 / scale, 3 / scale, pf.getWidth(), pf.getHeight()));
			g.setColor(Color.white);
			g.fill(sheet);
			// Clipping to the sheet keeps the page's drawing off the shadow and margins.
			g.clip(sheet);
			print.print(g, pf, navigationPanel.getPageIndex());
			g.dispose();
		}

		/** Previous and next buttons around the label of the page shown. */
		public class NavigationPanel extends JPanel {
			private static final long serialVersionUID = 1L;

			private final JButton prev = new JButton(arrow(false)), next = new JButton(arrow(true));
			private final JLabel label = new JLabel();
			/**
			 * pageCount starts at 1, so the label reads page 1 of 1 before any Print is set.
			 */
			private int pageIndex = 0, pageCount = 1;
			private Callable<String> pageLabelCallable;

			NavigationPanel() {
				super(new FlowLayout(FlowLayout.CENTER, 8, 2));
				setOpaque(false);
				prev.setToolTipText(Strings.Get("PrintDialog.prevPage"));
				next.setToolTipText(Strings.Get("PrintDialog.nextPage"));
				ActionListener l = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Both buttons share this listener; setPageIndex clamps, so stepping past
						// either end changes nothing.
						setPageIndex(pageIndex + (e.getSource() == next ? 1 : -1));
					}
				};
				prev.addActionListener(l);
				next.addActionListener(l);
				add(prev);
				add(label);
				add(next);
				update();
			}

			public int getPageIndex() {
				return pageIndex;
			}

			public int getPageCount() {
				return pageCount;
			}

			public JButton getNextButton() {
				return next;
			}

			public JButton getPrevButton() {
				return prev;
			}

			/** Sets what the label says (else "Page X of Y"). */
			public void setPageLabelCallable(Callable<String> c) {
				pageLabelCallable = c;
				update();
			}

			public void setPageIndex(int i) {
				// Clamped to 0 through pageCount - 1; with no pages the upper bound is -1, so the
				// index still comes out as 0.
				pageIndex = Math.max(0, Math.min(pageCount - 1, i));
				update();
				page.repaint();
			}

			void setPageCount(int n) {
				pageCount = n;
				// Re-clamps the current index: at index 4, with the count dropping to 3, the
				// preview moves to index 2.
				setPageIndex(pageIndex);
			}

			private void update() {
				prev.setEnabled(pageIndex > 0);
				next.setEnabled(pageIndex < pageCount - 1);
				try {
					// The label shows the index counted from 1; a checked exception from the
					// callable is rethrown unchecked.
					label.setText(pageLabelCallable == null ? Strings.Get("PixiePrintDialog.pageLabel", "" + (pageIndex + 1),
							"" + pageCount) : pageLabelCallable.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** A small triangle pointing right or left. */
	private static Icon arrow(final boolean right) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// The color follows the button that paints the icon, so a disabled prev or next
				// button shows a light gray arrow.
				g.setColor(c.isEnabled() ? Color.darkGray : Color.lightGray);
				// The triangle spans x + 2 to x + 10 and y to y + 12 inside the 12 by 12 icon,
				// with its tip at half height.
				g.fillPolygon(right ? new int[] { x + 2, x + 10, x + 2 } : new int[] { x + 10, x + 2, x + 10 },
						new int[] { y, y + 6, y + 12 }, 3);
			}

			public int getIconWidth() {
				return 12;
			}

			public int getIconHeight() {
				return 12;
			}
		};
	}
}
