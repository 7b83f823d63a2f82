/*
 * Builds and maintains the toolbar of a frame-animation editor window. The constructor turns the
 * window's shared action set into toolbar buttons, wires listeners and then calls installUI, which
 * places them in groups separated by gaps. updateControls re-reads the window's document,
 * selection, playback and project-menu state to swap paired buttons (group/ungroup, play/stop,
 * scene/unscene) and to enable actions. In sandbox mode the import button is a popup whose items
 * include one entry per mounted camera, and it is rebuilt whenever camera mounts change.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.awt.CompositeIcon;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrameToolbar;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.GlowingIcon;
import com.t4l.io.Sandbox;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRToolbar extends ApplicationFrameToolbar {

	private static final long serialVersionUID = 1;

	/**
	 * Shown only if Frames.screenSizeWrong is already true when the toolbar is built; clicking it
	 * reruns the screen-size check against a 1024x768 minimum for this window.
	 */
	JButton warningButton= new JButton(new ImageIcon(Tech4Learning.class
		.getResource("resources/warning.gif")));

	final FRWindow frame;

	final AbstractButton projectButton;

	final ToolbarButton saveButton, shareButton, playButton, stopButton, rewindButton;

    /**
     * Unlike its neighbours, not final, because buildImportSubmenus replaces importButton, both
     * during construction and again on each camera mount change.
     */
    ToolbarButton newBlankButton, importButton, cloneButton; 
	
    final ToolbarButton cameraButton;

	final ToolbarButton duplicateButton;
	
	final ToolbarButton groupButton, ungroupButton, // this and the above class shows why it could be important to have a ToolbarButtonCheckBox as well...
		sceneButton, unsceneButton;

	final ToolbarButton copyButton, pasteButton, undoButton;

	public FRToolbar(FRWindow frame)
	{
		super(frame, true);

		this.frame = frame;
		
		warningButton.setUI(new EmptyButtonUI( true));
        warningButton.setVisible( Frames.screenSizeWrong);
        warningButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Frames.checkScreenRequirements(frame,new Dimension(1024,768),"Frames",false, false, false);
            }
        });

		// ACTIONS

		saveButton= frame.actions.makeToolbarButton( frame.actions.saveAnimation, false, false);
		shareButton = frame.actions.makeToolbarButton( frame.actions.publishCollaborationGroup, false, false);
		projectButton= frame.actions.makeToolbarButton( frame.actions.project, false, true);

		copyButton= frame.actions.makeToolbarButton( frame.actions.copy, false, false);
		pasteButton= frame.actions.makeToolbarButton( frame.actions.paste, false, false);
		undoButton= frame.actions.makeToolbarButton( frame.actions.undo, false, false);
		// empty spaces added during installUI
		
		duplicateButton= frame.actions.makeToolbarButton( frame.actions.duplicate, false, false);
		groupButton= frame.actions.makeToolbarButton( frame.actions.group, false, false);
		ungroupButton= frame.actions.makeToolbarButton( frame.actions.ungroup, false, false);
			
		playButton= frame.actions.makeToolbarButton( frame.actions.play, false, true);
		stopButton = frame.actions.makeToolbarButton( frame.actions.stop, false, true);
		rewindButton= frame.actions.makeToolbarButton( frame.actions.rewind, false, false);
        // empty spaces added during installUI
		
		sceneButton=  frame.actions.makeToolbarButton( frame.actions.scene, false, false);
        unsceneButton=  frame.actions.makeToolbarButton( frame.actions.unscene, false, false);
        
        cloneButton=  frame.actions.makeToolbarButton( frame.actions.clone, false, false);
        newBlankButton=  frame.actions.makeToolbarButton( frame.actions.addFrameBlank, false, false);
        
        // Field initializers run before the constructor body, so dcimMountChangeListener already
        // exists when it is registered here.
        if ( Sandbox.isActive()) {
        	// This creates a button with a pop-up menu with all the import options instead (Browse local, Google Drive, DCIM...)
        	buildImportSubmenus();
        	if ( LibraryUtils.mediaMonitor != null) {
        		LibraryUtils.mediaMonitor.addMountChangeListener(dcimMountChangeListener);
        	}
        }
		else {
			importButton= frame.actions.makeToolbarButton( frame.actions.importFrames, false, false);
		}
		
		// Its icon is read back in setCameraPulsing as a GlowingIcon, so the cameraMode action's
		// small icon must stay of that type.
		cameraButton= frame.actions.makeToolbarButton( frame.actions.cameraMode, true, 0, false);
		// Each time-lapse start or stop switches the camera icon's pulse and its tooltip.
		frame.addTimeLapseListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				setCameraPulsing(frame.isDoingTimeLapse());
			}
		});


		// Wraps the project icon with the popup indicator so the button shows that it opens a
		// menu; the original tooltip text is passed along.
		Icon projectIcon= projectButton.getIcon();
		projectIcon= new CompositeIcon( projectIcon, ToolbarButton.normalPopup,
			projectButton.getToolTipText());
		projectButton.setIcon( projectIcon);

		// Must run last, since it adds every button field, and importButton is only assigned in
		// one of the two branches above.
		installUI();
	}

	protected void installUI()
	{
		add( projectButton, 3, 0, false);

		add( saveButton, 0, 0, false);
		add( shareButton, 0, 0, false);
		
		addGap(45);

		add( playButton, 0, 0, false);
		add( stopButton, 0, 0, false);
		add( rewindButton, 0, 0, false);

		addGap(45);
		
		add(newBlankButton, 0, 0, false);
		add( cloneButton, 0, 0, false);
        add( importButton, 0, 0, false);
		add( cameraButton, 0, 0, false);
		add( sceneButton, 0, 0, false);
        add( unsceneButton, 0, 0, false);
        
		addGap(45); 

		add( duplicateButton, 0, 0, false);
		add( groupButton, 0, 0, false);
		add( ungroupButton, 0, 0, false);
		add( copyButton, 0, 0, false );
		add( pasteButton, 0, 0, false);
		add( undoButton, 0, 0, false );
		
		// The gap before the warning button is added without a width, unlike the 45-pixel gaps
		// between the groups.
		addGap();
		
		add( warningButton, 0, 0, false );
        
		addSeparator();
	}

	public void updateControls()
	{
		DocumentEditor docEditor= frame.getDocumentEditor();

		// With no editor the selection is empty, so the group checks below still run and end up in
		// the branch that disables both actions.
		DocumentNode[] selection= ( docEditor == null) ?
			new DocumentNode[0] :
			docEditor.getSelectionModel().getSelection();

		boolean canCreateScene= frame.canCreateScene();
		// Creating a scene takes priority: when canCreateScene is true, unscene stays hidden. When
		// neither is possible, the scene button is shown.
		boolean canBreakScene= !canCreateScene && frame.canBreakScene();

		unsceneButton.setVisible( canBreakScene);
		sceneButton.setVisible( !canBreakScene);

		// canGroup is checked first, so a selection that could be both grouped and ungrouped shows
		// the group button. If neither applies, the group button stays visible with both actions
		// disabled.
		if ( frame.frameTree.groupEditor.canGroup( selection))
		{
			groupButton.setVisible( true);
			ungroupButton.setVisible( false);

			frame.actions.group.setEnabled( true);
			frame.actions.ungroup.setEnabled( false);
		}
		else if ( frame.frameTree.groupEditor.canUngroup( selection))
		{
			groupButton.setVisible( false);
			ungroupButton.setVisible( true);

			frame.actions.group.setEnabled( false);
			frame.actions.ungroup.setEnabled( true);
		}
		else
		{
			groupButton.setVisible( true);
			ungroupButton.setVisible( false);

			frame.actions.ungroup.setEnabled( false);
			frame.actions.group.setEnabled( false);
		}

		// Without a document root, playback and camera mode are all disabled and the play button
		// is shown unselected.
		if (frame.getDocumentNodeRoot() == null) {
			stopButton.setVisible(false);
			playButton.setVisible(true);
			playButton.setSelected(false);
			stopButton.setSelected(false);

			frame.actions.play.setEnabled(false);
			frame.actions.stop.setEnabled(false);
			frame.actions.rewind.setEnabled(false);
			frame.actions.cameraMode.setEnabled(false);
		} else {
			// While playing, stop replaces play and camera mode is disabled; both toggles are
			// reset to unselected, so only visibility marks the state.
			boolean playing = frame.controller.isPlaying();
			stopButton.setVisible(playing);
			playButton.setVisible(!playing);
			playButton.setSelected(false);
			stopButton.setSelected(false);

			frame.actions.play.setEnabled(true);
			frame.actions.stop.setEnabled(true);
			frame.actions.rewind.setEnabled(true);
			frame.actions.cameraMode.setEnabled(!playing);
		}

		// Frames import is handled via popups
		ActionList.setMenuItemVisible( importButton, frame.actions.importK12Share, false);
		ActionList.setMenuItemVisible( importButton, frame.actions.importCollaboration,  CollaborationPreference.isEnabled());
        ActionList.setMenuItemVisible( importButton, frame.actions.importPics4Learning,  Application.isPics4LearningAllowed);
		ActionList.setMenuItemVisible( importButton, frame.actions.importGoogleDrive,  GoogleDrivePreference.isEnabled());
		
		
		VisualCanvasPanel vcp= frame.getVisualCanvasPanel();
		boolean captureMode= frame.isCaptureMode();

		// Selected only when a canvas panel exists and the window is in capture mode; visibility
		// depends solely on the library allowing a DV camera.
		cameraButton.setSelected( (vcp != null) && captureMode);
		cameraButton.setVisible(frame.inspector.library.allowDVCamera());

		// When menu open - disable rest / when menu closed - enable rest
		if ( frame.projectMenu != null) {
			// Example: with the project menu open, a copy button whose action is enabled is still
			// disabled, and it is re-enabled on the next call after the menu closes. The project
			// and save buttons, and buttons without an action, are left alone.
			for ( int i= 0; i < this.getComponentCount(); ++i) {
				if (this.getComponent(i) instanceof AbstractButton) {
					AbstractButton button = (AbstractButton) this.getComponent(i);

					if (button != projectButton && button != saveButton){
						Action action= button.getAction();
						if (action != null) {
							button.setEnabled( action.isEnabled() && !frame.projectMenu.isVisible());
						}
					}
				}
				else {
					(( JComponent) this.getComponent(i)).setEnabled(!frame.projectMenu.isVisible());
				}
			}
		}
	}

	private void setCameraPulsing(boolean pulsing) {
		// The cast relies on cameraMode's SMALL_ICON being a GlowingIcon.
		GlowingIcon icon = (GlowingIcon) frame.actions.cameraMode.getValue(AbstractAction.SMALL_ICON);
		icon.setPulsing(pulsing);
		
		LocalizedString toolTip = pulsing ? new LocalizedString.Basic("Frames.timeCaptureTip") : new LocalizedString.Basic("Frames.cameraModeTip");
		this.cameraButton.setToolTipText(toolTip);
	}
	
	/**
	 * This creates a button with a pop-up menu with all the import options as pop up (Browse local, Google Drive, DCIM...)
	 */
	private void buildImportSubmenus() {
		// With no media monitor the vector stays empty, so the popup has only the five fixed
		// items.
		Vector<LibraryUtils.MediaMonitor.CameraLibraryObject> cameras = new Vector<LibraryUtils.MediaMonitor.CameraLibraryObject>();
		if (LibraryUtils.mediaMonitor != null) {
			cameras = LibraryUtils.mediaMonitor.getMountedCameras();
		}
		
		int actionCount = 5; // When inside the sandbox, there are only 5 options: browse local, Google Drive, K-12, Collaboration and P4L
		actionCount += cameras.size(); // Add camera actions if found in the host
		
		// The fixed actions take indexes 0 to 4 and cameras follow from 5; with two mounted
		// cameras the array holds 7 items, the cameras at 5 and 6.
		AbstractAction[] menuItemActions = new AbstractAction[actionCount];
		menuItemActions[0] = frame.actions.importLocal;
		menuItemActions[1] = frame.actions.importGoogleDrive;
		menuItemActions[2] = frame.actions.importCollaboration;
		menuItemActions[3] = frame.actions.importPics4Learning;
        menuItemActions[4] = frame.actions.importK12Share;
		for (int i = 0; i < cameras.size(); i++) {
			AbstractAction cameraAction = frame.actions.makeAction("Frames.importDCIMCamera", "swing/library/resources/cameraFolderIcon.png");
			// The camera name is passed as the localization argument for the item label, and its
			// file is stored under a property key for the import action to read.
			cameraAction.putValue("localizationKeyArg", cameras.get(i).getName());
			cameraAction.putValue("import.dcim.camera.action.property", cameras.get(i).getFile());
			menuItemActions[i+5] = cameraAction;
		}

		// Every item, cameras included, is flagged as opening a dialog.
		boolean[] opensDialogValues = new boolean[actionCount];
		for (int i = 0; i < actionCount; i++) {
			opensDialogValues[i] = true;
		}
		
		// The current importButton is handed in and the returned popup replaces it, so the field
		// always refers to the latest popup.
		importButton = frame.actions.makeToolbarPopup( importButton, frame.actions.importFrames,
				menuItemActions, opensDialogValues, false, false, false, false, true);
	}
	
	private ChangeListener dcimMountChangeListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			// updateControls must follow the rebuild so the preference-based item visibility is
			// applied to the new popup.
			buildImportSubmenus();
			updateControls();
		}
		
	};
}
