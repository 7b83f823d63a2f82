/*
 * Specializes the shared print dialog for Frames documents. When the dialog is not standalone, the
 * constructor turns on the preview's page navigation with a "page N of M" label. initGUI builds a
 * side panel of controls that ends in a large print button, and the button prints on a background
 * thread. getBody places that panel beside the preview. The remaining overrides limit the layout
 * choices to two formats and supply the localization keys for the page combo box.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.swing.PrintDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FramesPrintDialog extends PrintDialog 
{
	private static final long serialVersionUID = 1L;

	private JPanel controls;
	
	private LocalizedButton printButton;

	public FramesPrintDialog(final FRWindow parent, final DocumentEditor docEditor, final PrintLayout printLayout)
	{
		// Delegates as a non-standalone dialog with no canvases, so the navigation and
		// print-button setup below both apply.
		this(parent, docEditor, printLayout, false, null);
	}
	
	public FramesPrintDialog(final FRWindow parent, final DocumentEditor docEditor, final PrintLayout printLayout, boolean isStandalone, VisualCanvas[] canvasesToPreview)
	{
		super(parent, docEditor, printLayout, isStandalone);
		if (!isStandalone) {
			preview.setNavigationControlsVisible(true);
			// The label is rebuilt on every call from the navigation panel, with the zero-based
			// index shifted to one-based: index 2 of 5 pages passes "3" and "5" as the format
			// arguments.
			preview.getNavigationPanel().setPageLabelCallable(new Callable<String>() {
				@Override
				public String call()
				{
					return Strings.Get("PixiePrintDialog.pageLabel", new String[] {
						""+(preview.getNavigationPanel().getPageIndex()+1),
						""+preview.getNavigationPanel().getPageCount() });
				}
			});
			preview.getNavigationPanel().getNextButton().setUI(new BevelButtonUI());
			preview.getNavigationPanel().getPrevButton().setUI(new BevelButtonUI());
			
	        preview.setVisible(true);
	        // doClick fires the buttons' action listeners, so the dialog starts in portrait,
	        // full-page mode exactly as if the user had chosen both.
	        portrait.doClick();
	        fullPage.doClick();
	        fullPage.setOpaque(false);
	        portrait.setOpaque(false);
		}
	}
	
	protected void initGUI()
	{
		super.initGUI();

		if (!isStandalone) {
			//a controls panel for editing pages
			controls = new JPanel(new GridBagLayout());
			controls.setOpaque(false);
			InspectorGridBagLayout layout = new InspectorGridBagLayout(controls);
			// installControls fills the panel before the gaps and print button are appended, so
			// the button always lands in the last row.
			installControls(layout);
				
			preview.setOpaque(false);
			preview.setContentCentered(true);
			
			//the print button
			printButton = new LocalizedButton(new LocalizedString.Basic("PrintDialog.PrintButton"),
							new ImageIcon(Frames.class.getResource("resources/print.png")));
			printButton.setHorizontalTextPosition(SwingConstants.CENTER);
			printButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			printButton.setPreferredSize(new Dimension(70, 70));
			if (OSTricks.usingWindows7OrLater)
				printButton.setMargin(new Insets(0,0,0,0));
	
			printButton.addActionListener(new ActionListener() {	
				public void actionPerformed(ActionEvent e) {
					// Printing runs on its own thread, named after the document, so the event
					// dispatch thread is not blocked while the job runs.
					Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {
						@Override
						public void run() {
							doPrint(false);
						} }; // Thread printThread
					printThread.start();
				} // actionPerformed
			});
	
			//gap
			layout.addGap();
			layout.addGap();
			layout.addRow(printButton, SwingConstants.CENTER, false);			
		}
	} // initGUI
	
	/**Overridden to add controls panel*/
	@Override
	public JPanel getBody() {
		if (!isStandalone) {
			JPanel body = super.getBody();
			// An existing body is reused but emptied, so only the controls and the preview remain
			// in it, with no stale children.
			if (body == null)
				body = new JPanel(new GridBagLayout());
			else
				body.removeAll();
	
			// The controls column has zero weight and keeps its preferred width, while the preview
			// in column 1 takes all extra space in both directions.
			body.add(controls, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
			body.add(preview, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
	return body;
		} else {
			return super.getBody();
		}
	} // getBody

	@Override
	protected Print.Format[] getLayoutOptions() {
		// Only normal and trading-card layouts are offered, whatever the superclass lists.
		Print.Format[] items = new Print.Format[]{Print.Format.NORMAL, Print.Format.TRADINGCARDS};
		return items;
	}

	@Override protected String getComboBoxLabelKey() {
		return "FramesPrintDialog.PagesLabel";
	}
	@Override protected String getComboBoxAllKey() {
		return "FramesPrintDialog.allPagesItem";
	}
	@Override protected String getComboBoxTooltipKey() {
		return "FramesPrintDialog.pagesComboBox";
	}
} // FramesPrintDialog
