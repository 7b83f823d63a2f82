/*
 * Builds the Frames project menu: a column of menu items, each paired with a subpanel for opening,
 * creating, joining a collaboration, exporting or printing. Creating a document goes through the
 * window's action listener for the preset sizes, or straight to createNewFRDocument for a custom
 * size. Template sections open a chosen file, and the collaboration panels are filled on a later
 * event-queue turn. Most actions hide the menu once they finish. updateMenuItems and
 * updateControls refresh visibility and enablement from the preferences and from whether a
 * document editor exists.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.print.PrintLayout;
import com.t4l.swing.PrintDialog;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.CollaborationRefreshListener;
import com.t4l.swing.library.ImportPagesMinimalLibraryPanel;
import com.t4l.swing.pm.LocationSubpanel;
import com.t4l.swing.pm.PowerMenuOpenPanel;
import com.t4l.swing.pm.PowerMenuPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FramesProjectMenu extends PowerMenuPanel implements Localizable
{
	/**
	 * GridBagLayout copies constraints when a component is added, so this one instance serves both
	 * collaboration subpanels; each library panel fills its cell with 5-pixel insets.
	 */
	private final GridBagConstraints centerConstraints = new GridBagConstraints(0,0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0);
	private FRWindow framesWindow;
	FramesNewDocumentSubpanel newDocSubPanelOptions;
	LocationSubpanel newSubpanel;
	PowerMenuOpenPanel openSubpanel;
	JPanel importSubPanel, joinSubPanel;
	PrintDialog printDialog;
	
	JMenuItem newMenuItem, openMenuItem, joinMenuItem, importMenuItem, makeMenuItem, printMenuItem;
	
	LocalizedButton exitButton;
	
	FRExportOptions exportOptions;
	
	public FramesProjectMenu(final FRWindow framesWindow, AbstractButton trigger)
	{
		super(framesWindow, trigger);
		this.framesWindow = framesWindow;
		
		// One filter built from the Frames document suffixes is shared by the open panel and both
		// template sections, so all three list the same file types.
		SuffixIOLocationFilter framesFilter = createFilter(Tech4Learning.getFRVBDFileFilter().getSuffixes(), true);

		openSubpanel = new PowerMenuOpenPanel(this, framesFilter, false);
		
		//create new options panel
		newDocSubPanelOptions = new FramesNewDocumentSubpanel();
		// Preset sizes are sent to the newAnimation action as an ACTION_PERFORMED event (id 1001),
		// with the size name as the command. Any other choice builds a Dimension from the typed
		// width and height instead. In every case the menu closes afterwards.
		newDocSubPanelOptions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				// get the size
				if (newDocSubPanelOptions.isWidescreenSelected()) {
					framesWindow.actionListener.actionPerformed(new ActionEvent(framesWindow.actions.newAnimation, 1001, MoviePreference.DocumentSize.WIDESCREEN.toString()));
				} else if (newDocSubPanelOptions.isStandardSelected()) {
					framesWindow.actionListener.actionPerformed(new ActionEvent(framesWindow.actions.newAnimation, 1001, MoviePreference.DocumentSize.STANDARD.toString()));
				} else {
					Dimension d = new Dimension(newDocSubPanelOptions.getDocumentWidth(), newDocSubPanelOptions.getDocumentHeight());
					framesWindow.createNewFRDocument(d);
				}
				// close the menu
				FramesProjectMenu.this.setVisible(false);
			}
		});

		//create new panel and add the options panels
		newSubpanel = new LocationSubpanel();

		newSubpanel.addSection(
				new LocationSubpanel.Header(NEW_BLANK_DOCS, false, false, null, null), 
				newDocSubPanelOptions, new LocalizedString.Basic(""));
		
		// Choosing a shared template commits through the open panel's listener, so it follows the
		// same path as opening a file.
		newSubpanel.addSection(
				TEMPLATES,
				false, new MediaServerLocation(Strings.Get("NovelSidebarUI.ShareTemplates")), new Dimension(110,110), new LocalizedString.Basic(""), 	
				// filter by Frames VBD files
				framesFilter, openSubpanel.getCommitListener());
		// and those saved with Save as Template, in the application folder, each opened through a
		// copy so that Save does not write over the template
		newSubpanel.addSection(
				new LocalizedString.Basic("FramesProjectMenu.myTemplates"),
				false, new FileLocation(new File(FileManager.getApplicationFolder(), "Templates")), new Dimension(110,110), new LocalizedString.Basic(""),
				framesFilter, new IOLocationListListener() {
					// An empty selection or a folder returns false and leaves the menu open.
					// Otherwise only the first chosen location is opened, and the menu is hidden
					// first.
					public boolean locationChosen(IOLocation[] locations, ListSelectionType listSelectType) {
						if (locations.length == 0 || locations[0].isDirectory())
							return false;
						FramesProjectMenu.this.setVisible(false);
						framesWindow.openCopy(locations[0]);
						return true;
					}
				});
		
		// This call must come before addMenuItem(joinMenuItem, joinSubPanel), because it is what
		// creates joinSubPanel; otherwise that field would still be null when it is registered.
		makeCollaborationSubPanels();

		exportOptions = new FRExportOptions(framesWindow);
		// The dialog starts with the editor current at construction time and a fresh PrintLayout;
		// updateControls later passes it any newer editor.
		printDialog = new FramesPrintDialog(framesWindow, framesWindow.getDocumentEditor(), new PrintLayout());
		printDialog.addPrintButtonListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						// close the menu
						FramesProjectMenu.this.setVisible(false);
					}
				});
		
		
		//set default panel
		setDefaultPanel(openSubpanel.getBody());

		// set up "action" menu items with tooltips and listeners
		newMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.newAnimation, false, -1, LocalizedMenuItem.class, false);
		openMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.openAnimation, true, -1, LocalizedMenuItem.class, false);
		joinMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.chooseCollaborationGroup, true, -1, LocalizedMenuItem.class, false);
		makeMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.makeAnimation, false, -1, LocalizedMenuItem.class, false);
		printMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.printMenu, false, -1, LocalizedMenuItem.class, false);

		//exit button
		exitButton = new LocalizedButton("FramesProjectMenu.exit");
		exitButton.setOpaque(false);
		exitButton.addActionListener(
			new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					// The window's exit action runs first, and then the menu is hidden.
					framesWindow.getExitAction().actionPerformed(e);
					FramesProjectMenu.this.setVisible(false);
				}
			});
		
		addMenuItem(openMenuItem, openSubpanel.getBody());
		addMenuItem(newMenuItem, newSubpanel);
		addMenuItem(joinMenuItem, joinSubPanel);
		addMenuSeparator();
		addMenuItem(makeMenuItem, exportOptions.exportSubpanel);
		// The print item shows the dialog's body, which holds the controls column beside the
		// preview.
		addMenuItem(printMenuItem, printDialog.getBody(), true, true);
		
		addFooterControl(exitButton, SwingConstants.LEFT);
		
		addFooterControl(printDialog.getMoreOptionsControl(), SwingConstants.RIGHT);

		updateLocale(null);
		updateMenuItems();
		
		setRolloverTriggersSelection(false);
		
		this.setInvisibleOnLostFocus = false;
	} // FramesProjectMenu
	
	public void updateMenuItems() {
		boolean collaborationEnabled = CollaborationPreference.isEnabled();
		// The join item appears only when collaboration is enabled in preferences and the window's
		// join action is enabled as well.
		joinMenuItem.setVisible(collaborationEnabled && framesWindow.actions.chooseCollaborationGroup.isEnabled());
	}
	
	private void makeCollaborationSubPanels () {
		importSubPanel = new JPanel(new GridBagLayout());
		joinSubPanel = new JPanel(new GridBagLayout());
		
		// The empty container panels exist at once, so they can be registered as subpanels now;
		// the library panels inside them are built later through MiscAWT.invokeLater.
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				
				ActionListener listener = new ActionListener () {
					public void actionPerformed(ActionEvent e) {
						// Handed to the join library panel so that it can hide this menu.
						setVisible(false);
					}};
				
				ImportPagesMinimalLibraryPanel importLibraryPanel = new ImportPagesMinimalLibraryPanel(framesWindow, Application.getCurrentVersionPredicate(), "FramesProjectMenu.importFile.header");
				importSubPanel.add(importLibraryPanel, centerConstraints);
				// The refresh listener is not kept in a field; constructing it is the only step
				// that ties the container to its library panel.
				new CollaborationRefreshListener(importSubPanel, importLibraryPanel);
				
				CollaborationLibraryPanel collaborationJoinLibraryPanel = new CollaborationLibraryPanel(framesWindow, Application.getCurrentVersionPredicate(), "FramesProjectMenu.joinCollaboration.header", listener);
				joinSubPanel.add(collaborationJoinLibraryPanel, centerConstraints);			
				new CollaborationRefreshListener(joinSubPanel, collaborationJoinLibraryPanel);			
			}
		});
	}
	
	public void updateLocale(Locale l)
	{
	}
	
	protected void updateControls()
	{
		// All of the updates touch Swing components, so they are wrapped to run on the event
		// dispatch thread.
		Runnable updateRunnable = new Runnable() {
			public void run()
			{
				// Print is disabled when there is no editor. The editor is passed to the dialog
				// only when it is non-null, so the dialog keeps its last editor otherwise.
				printMenuItem.setEnabled(framesWindow.getDocumentEditor() != null);
				if (framesWindow.getDocumentEditor() != null) {
					printDialog.setDocumentEditor(framesWindow.getDocumentEditor());
				}
				exportOptions.exportSubpanel.updateControls();
				
				LocationSubpanel.LocationSection googleDriveSection = openSubpanel.getGoogleDriveSection();
				// The open panel may have no Google Drive section; when it has one, the section's
				// visibility follows the current preference.
				if(googleDriveSection != null) {
					googleDriveSection.setVisible(GoogleDrivePreference.isEnabled());
				}
			} 
		};
		// On the event dispatch thread the updates run at once; from any other thread they are
		// queued.
		if (SwingUtilities.isEventDispatchThread()) 
			updateRunnable.run();
		else
			SwingUtilities.invokeLater(updateRunnable);
	}
	
} // FramesProjectMenu
