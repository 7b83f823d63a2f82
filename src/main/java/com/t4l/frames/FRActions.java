/*
 * Builds a set of Swing actions as public final fields. Each one comes from the inherited
 * makeAction, called with a key string and either an icon resource path or null. Java runs field
 * initializers after the ActionList constructor returns and before the rest of this constructor's
 * body. So every action already exists when the body replaces the camera action's icon with a
 * GlowingIcon wrapper. Callers reach actions by field name, while the keys given to makeAction
 * sometimes differ from those names.
 */
package com.t4l.frames;

import com.t4l.image.GlowingIcon;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Adds no methods of its own. Its state is the final action fields, each filled by its own
 * makeAction call.
 */
public class FRActions extends ActionList
{
   /**
    * Public constant holding a property key string. Refer to it through the constant so a change
    * to the text reaches every user.
    */
   public static final String IMPORT_DCIM_CAMERA_ACTION_PROPERTY = "import.dcim.camera.action.property";
   
   /**
    * The listener goes straight to the ActionList constructor. Java then runs every field
    * initializer below, in source order, before the statements after super continue.
    */
   public FRActions(ActionListener actionListener)
   {
      super(actionListener);

      // Constructs a new GlowingIcon using the original png that is currently assigned to the action...
      
      Icon cameraIcon = (Icon) cameraMode.getValue(Action.SMALL_ICON);
      // getValue returns Object, so this cast throws ClassCastException if makeAction stored
      // something other than an Icon under SMALL_ICON. cameraMode is usable here because its field
      // initializer has already run.
      GlowingIcon glowingCameraIcon = new GlowingIcon(cameraIcon);
      // AbstractAction.putValue fires a property change for SMALL_ICON. Buttons already bound to
      // cameraMode therefore refresh, and components built from the action later read the glowing
      // icon.
      cameraMode.putValue(Action.SMALL_ICON, glowingCameraIcon);
   }
   
   
   /**
    * Like every action here, the first argument is the key handed to makeAction and the second a
    * resource path. Paths use two prefixes, frames/resources and resources, which point to
    * different places.
    */
   public final AbstractAction libraryInspectorView = makeAction("Frames.libraryInspectorView", "frames/resources/toolbarLibrary.png");
   public final AbstractAction defaultInspectorView = makeAction("Frames.defaultInspectorView", "frames/resources/toolbarTools.png");   
      
   public final AbstractAction showTeam=makeAction("Frames.showTeam", "resources/projectsShowTeam.png");
   /**
    * Passes null instead of a resource path, as several actions below do. What such an action
    * shows then depends on makeAction.
    */
   public final AbstractAction resyncCollaborationGroup=makeAction("Frames.resyncCollaborationGroup", null);
   public final AbstractAction chooseCollaborationGroup=makeAction("Frames.chooseCollaborationGroup", "resources/projectsJoinTeam.png");
   public final AbstractAction publishCollaborationGroup=makeAction("Frames.publishCollaborationGroup", "resources/projectsShareTeam.png");
   public final AbstractAction importFrames=makeAction("Frames.importFrames", "resources/toolbarImportPages.png");
   public final AbstractAction importLocal=makeAction("Frames.importLocal", "resources/saveLocal.png");
   public final AbstractAction importGoogleDrive=makeAction("Frames.importGoogleDrive", "resources/googledrive.png");
   public final AbstractAction importK12Share=makeAction("Frames.importK12Share", "resources/saveK12Share.png");
   /**
    * chooseCollaborationGroup and importCollaboration pass the same projectsJoinTeam.png path, so
    * both get the same image.
    */
   public final AbstractAction importCollaboration=makeAction("Frames.importCollaboration", "resources/projectsJoinTeam.png");
   public final AbstractAction importPics4Learning=makeAction("Frames.importPics4Learning", "resources/projectsPics4Learning.png");
   public final AbstractAction disconnectCollaborationGroup=makeAction("Frames.disconnectCollaborationGroup", "resources/projectsLeaveTeam.png");
   public final AbstractAction unpublishCollaborationGroup=makeAction("Frames.unpublishCollaborationGroup", "resources/projectsStopTeam.png");
   /**
    * The field name and the key differ here (myK12ShareItem versus Frames.myK12ShareMenuItem). The
    * same is true for exportAsAnimatedSnippet, makeAnimation, openBatchConverter, doChromakeying
    * and addImage, so search by the key string when tracing a key.
    */
   public final AbstractAction myK12ShareItem=makeAction("Frames.myK12ShareMenuItem", null);
   
   
   /**
    * zoomIn and zoomOut load images from frames/resources, while the fit and actual-size variants
    * pass null.
    */
   public final AbstractAction zoomIn=makeAction("Frames.zoomIn", "frames/resources/statusZoomIn.png");
   public final AbstractAction zoomOut=makeAction("Frames.zoomOut", "frames/resources/statusZoomOut.png");
   public final AbstractAction zoomToFit=makeAction("Frames.zoomToFit", null);
   public final AbstractAction zoomToActual=makeAction("Frames.zoomToActual", null);
   
   
   /**
    * These fields are built top to bottom. cameraMode, declared further down, is created after
    * these but still before the constructor body reads it.
    */
   public final AbstractAction saveCopyAs=makeAction("Frames.saveCopyAs", null);
   public final AbstractAction stepNext=makeAction("Frames.stepNext", "resources/statusNext.png");
   public final AbstractAction stepPrev=makeAction("Frames.stepPrev", "resources/statusPrevious.png");
   public final AbstractAction project=makeAction("Frames.project", "resources/toolbarProjects.png");
   public final AbstractAction newAnimation = makeAction("Frames.newAnimation", "frames/resources/new.png");
   public final AbstractAction openAnimation = makeAction("Frames.openAnimation", "frames/resources/toolbarOpen.png");
   public final AbstractAction closeAnimation = makeAction("Frames.closeAnimation", null);
   public final AbstractAction saveAnimation = makeAction("Frames.saveAnimation", "frames/resources/toolbarSave.png");
   public final AbstractAction saveAnimationAs = makeAction("Frames.saveAnimationAs", null);
   public final AbstractAction saveAsTemplate = makeAction("Frames.saveAsTemplate", null);
   /**
    * The key says AnimationSnippet while the field says AnimatedSnippet.
    */
   public final AbstractAction exportAsAnimatedSnippet = makeAction("Frames.exportAsAnimationSnippet", null);
   public final AbstractAction revertAnimation = makeAction("Frames.revertAnimation", null);
   /**
    * The key is the short Frames.make, not a name matching the field.
    */
   public final AbstractAction makeAnimation = makeAction("Frames.make", "resources/toolbarExportPicture.png");
   public final AbstractAction exit = makeAction("Frames.exit", null);
   public final AbstractAction printMenu = makeAction("Frames.printMenu", "frames/resources/print.png"); 
   public final AbstractAction group = makeAction("Frames.group", "frames/resources/toolbarGroup.png");
   public final AbstractAction ungroup = makeAction("Frames.ungroup", "frames/resources/toolbarUngroup.png");
   public final AbstractAction undo = makeAction("Frames.undo", "frames/resources/toolbarUndo.png");
   public final AbstractAction redo = makeAction("Frames.redo", null);
   public final AbstractAction cut = makeAction("Frames.cut", "frames/resources/cut.png");
   public final AbstractAction copy = makeAction("Frames.copy", "frames/resources/toolbarCopy.png");
   public final AbstractAction paste = makeAction("Frames.paste", "frames/resources/toolbarPaste.png");
   public final AbstractAction pasteMultiple = makeAction("Frames.pasteMultiple", null);
   public final AbstractAction delete = makeAction("Frames.delete", null);
   public final AbstractAction duplicate = makeAction("Frames.duplicate", "frames/resources/toolbarDuplicate.png");
   public final AbstractAction selectAll = makeAction("Frames.selectAll", null);
   public final AbstractAction selectSimilar = makeAction("Frames.selectSimilar", null);
   public final AbstractAction unselect = makeAction("Frames.unselect", null);
   public final AbstractAction preferences = makeAction("Frames.preferences", null);
   /**
    * The play, stop and rewind images come from the same frames/resources folder as the toolbar
    * editing actions above.
    */
   public final AbstractAction play = makeAction("Frames.play", "frames/resources/toolbarPlay.png");
   public final AbstractAction stop = makeAction("Frames.stop", "frames/resources/toolbarStop.png");
   public final AbstractAction rewind = makeAction("Frames.rewind", "frames/resources/toolbarBeginning.png");
   public final AbstractAction scene = makeAction("Frames.scene", "frames/resources/toolbarScene.png");
   public final AbstractAction unscene = makeAction("Frames.unscene", "frames/resources/toolbarUnscene.png");
   public final AbstractAction clone = makeAction("Frames.clone", "frames/resources/toolbarCloneFrame.png");
   public final AbstractAction collapse = makeAction("Frames.collapse", null);
   public final AbstractAction expand = makeAction("Frames.expand", null);
   public final AbstractAction showTree = makeAction("Frames.showTree", null);
   public final AbstractAction pageView = makeAction("Frames.pageView", "frames/resources/viewPage.png");
   public final AbstractAction storyboardView = makeAction("Frames.storyboardView", "frames/resources/viewStoryboard.png");
   public final AbstractAction timelineView = makeAction("Frames.timelineView", "frames/resources/viewTimeline.png");
   /**
    * The constructor body reads this action's SMALL_ICON and wraps it. Changing this path changes
    * the image GlowingIcon receives, and removing or renaming the field breaks that constructor.
    */
   public final AbstractAction cameraMode = makeAction("Frames.cameraMode", "frames/resources/inspectorToolbarCamera26.png");
   public final AbstractAction addFrame = makeAction("Frames.addFrame", null); 
   /**
    * Among the add-frame actions only addFrame passes null. The blank variant uses the resources
    * prefix, while the file and folder variants use frames/resources.
    */
   public final AbstractAction addFrameBlank = makeAction("Frames.addFrameBlank", "resources/toolbarNewPage.png");
   public final AbstractAction addFrameFile = makeAction("Frames.addFrameFile", "frames/resources/listFile.png");
   public final AbstractAction addFrameFolder = makeAction("Frames.addFrameFolder", "frames/resources/listFolder.png");
   public final AbstractAction resize = makeAction("Frames.resize", "frames/resources/toolbarResize.png");
   public final AbstractAction openBatchConverter = makeAction("Frames.batch", null);
   public final AbstractAction doChromakeying = makeAction("Frames.chromakey", "frames/resources/toolbarChromaKey.png");
   public final AbstractAction addText = makeAction("Frames.addText", "frames/resources/inspectorToolbarText26.png");
   public final AbstractAction addShape = makeAction("Frames.addShape", "frames/resources/inspectorToolbarShapes26.png");
   public final AbstractAction addImage = makeAction("Frames.addImageFromFile", null);
   /**
    * The tool actions use the 26-suffixed inspector toolbar images, as addText, addShape,
    * cameraMode and addAudioRecord do.
    */
   public final AbstractAction arrowTool = makeAction("Frames.arrowTool", "frames/resources/inspectorToolbarPointer26.png");
   public final AbstractAction pencilTool = makeAction("Frames.pencilTool", "frames/resources/inspectorToolbarPencil26.png");
   public final AbstractAction penTool = makeAction("Frames.penTool", "frames/resources/inspectorToolbarPen26.png");
   /**
    * Every ruler, guide and grid action from here through showGrid passes null for the icon path.
    */
   public final AbstractAction showRulers = makeAction("Frames.showRulers", null);
   public final AbstractAction showGuides = makeAction("Frames.showGuides", null);
   public final AbstractAction cropToGuides = makeAction("Frames.cropToGuides", null);
   public final AbstractAction snapGuides = makeAction("Frames.snapGuides", null);
   public final AbstractAction lockGuides = makeAction("Frames.lockGuides", null);
   public final AbstractAction clearGuides = makeAction("Frames.clearGuides", null);
   public final AbstractAction showGrid = makeAction("Frames.showGrid", null);   
   /**
    * addAudio and addAudioFile use frames/resources images, and addAudioRecord uses the microphone
    * image.
    */
   public final AbstractAction addAudio = makeAction("Frames.addAudio", "frames/resources/audio.png");
   public final AbstractAction addAudioFile = makeAction("Frames.addAudioFile", "frames/resources/audio_file.png");
   public final AbstractAction addAudioRecord = makeAction("Frames.addAudioRecord", "frames/resources/inspectorToolbarMicrophone26.png");
   /**
    * These last two fields also pass null. Any field added after them is still initialized before
    * the constructor body runs.
    */
   public final AbstractAction newGroup = makeAction("Frames.newGroup", null);
   public final AbstractAction rename = makeAction("Frames.rename", null);
}
