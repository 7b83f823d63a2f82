/*
 * Starts the application and sets up shared, mostly static settings of many subsystems in a fixed
 * order while a splash screen shows progress text. A static initializer registers the application
 * name and version and loads the preference file before main runs. main then builds a Frames
 * instance, whose constructor waits for registration to be checked before calling initialize with
 * the arguments. Afterwards main shortens the EDT ping interval, disposes the splash on the event
 * thread, and registers three deprecation filters that strip empty nested scene groups,
 * zero-length audio entries and very large visual members from documents. The talking-tooltips
 * preference is applied at startup and kept in step through a preference listener.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SVGImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextRules;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

/**
 *
 * Frames class, responsible for executing main method
 */
public class Frames extends Application
{

    /**
     * Turns the files into string arguments with createStringArguments and delegates to the
     * String[] constructor, so both entry points share the registration wait and the initialize
     * call.
     */
    public Frames(File[] fileList) {
        this(createStringArguments(fileList));
    }

    protected void makeFrame() {
        frame = new FRWindow(null, null);
    }

    /** Creates a new instance of Frames */
    public Frames(String args[]) {
        // Polls checkedRegistration until it returns true, sleeping 50 ms between tries; the first
        // check runs without sleeping because count is still 0 when it is tested. Any exception,
        // including an interrupted sleep, ends the wait quietly and initialization goes ahead
        // anyway.
        int count = 0;
        try {
            do {
                if (count++ > 0) {
                    Thread.sleep(50);
                }
            } while (!checkedRegistration());
        } catch (Exception e) {
        }
        initialize(args, true);
    }

    private static final String APPLICATION_NAME = "Frames";
    /**
     * The same name and version are passed to setApplication here and to SessionManager.initialize
     * in main.
     */
    private static final float APPLICATION_VERSION = 6.02f;
    public static final String TRANSITION_PROPERTY = "transition";

    static {
        Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        // A static block runs once when the class is initialized, which happens before main is
        // entered. So the application identity and the preference file "Frames 6 Prefs.pref" are
        // in place before main first reads PreferenceManager.roaming in setTalkInterface.
        setApplication(APPLICATION_NAME,
                "FR", APPLICATION_NAME, APPLICATION_VERSION);
        PreferenceManager.initialize(APPLICATION_NAME + " 6 Prefs.pref", "sysclock.cfg");
        Sandbox.continuouslyCheckViolationsIfRequested();
    }

    public static Application getInstance() {
        return runtimeInstance;
    }

    /**
     * Returns the appropriate size for a file to be played back at.
     */
    protected static Dimension getPlaybackImageSize() {
        final Toolkit t = Toolkit.getDefaultToolkit();
        final Dimension d = t.getScreenSize();
        // Reserves 550 px across and 300 px down for the rest of the window, then removes the
        // screen insets and a further 20 px margin on each axis.
        d.width -= 550;
        d.height -= 300;
        final Insets i = OSTricks.getScreenInsets();
        d.width -= (i.left + i.right);
        d.height -= (i.top + i.bottom);
        d.width -= 20;
        d.height -= 20;
        // Fits the largest 4:3 box in what remains by using the smaller of width/4 and height/3 as
        // the unit. For example, a 1920×1080 screen with no insets leaves 1350×760, so the ratios
        // are 337.5 and 253.33, the ratio is 253.33, and the size is 1013×760 after rounding.
        // Nothing here stops a small screen from giving zero or negative sizes.
        final float widthRatio = ((float) d.width) / 4.0f;
        final float heightRatio = ((float) d.height) / 3.0f;
        float ratio = widthRatio;
        if (heightRatio < widthRatio) {
            ratio = heightRatio;
        }
        final int goodWidth = (int) ((ratio * 4.0f) + 0.5f);
        final int goodHeight = (int) ((ratio * 3.0f) + 0.5f);
        d.width = goodWidth;
        d.height = goodHeight;
        return d;
    }

    public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
    public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
    public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

    public static void main(String args[]) {
        // The debugger is set up from args before any other startup step.
        initializeDebugger(args);
        JFXMiddleMan.setIgnoreJFX(true);
        // Uses a 20 second ping interval while startup runs on long tasks; it is set back to 2
        // seconds once the Frames instance exists.
        ThreadSafetyMonitor.setStaticEDTPingInterval(20000/*20 seconds*/);
        SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
        // When JVMConsolidator.initialize returns false, a message is printed and this process
        // exits with status 0 before any window or subsystem is set up.
        if (!JVMConsolidator.initialize(Frames.class, args)) {
            System.out.println("Deferred to an existing JVM.  Shutting down...");
            System.exit(0);
            return;
        }
        FileManager.initialize(APPLICATION_NAME);
        setLookAndFeel();
        setTalkInterface();
        // These are shared colour settings for panels, the inspector and the workspace;
        // inspectorBackground is left null.
        lightPanel = LIGHT_BLUE;
        inspectorBackground = null;
        inspectorLabelBackground = new Color(0xb0c7e6);
        workspaceBackground = new Color(0x9ab8de);
        // On systems other than Mac, the application icon image is loaded and stored in
        // Tech4Learning.frameIconImage.
        if (!OSTricks.usingMac) {
            Image appIcon = Tech4Learning.getImage("frames/resources/appicon.png");
            Tech4Learning.frameIconImage = appIcon;
        }
        checkProfiler();
        // This runs before new Frames(args), whose constructor polls checkedRegistration until it
        // reports true.
        checkRegistration(FRRegistrar.global);
        // About-dialog layout: the body text is anchored at the top and stretched across, with a
        // 127 px top inset. The link sits at the bottom right with a 236 px left inset. A new
        // GridBagConstraints object is made for the second set so the first stays unchanged.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(127, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;
        ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = c;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.insets = new Insets(6, 236, 6, 6);
        ABOUT_DIALOG_LINK_CONSTRAINTS = c;
        ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0.5f;
        SPLASH_SCREEN_TEXT_COLOR = Color.black;

        // The splash image file name comes from the APPLICATION_SPLASH_IMAGE string and is
        // resolved under resources/ relative to this class. The splash is kept in a static field
        // so the runnable queued at the end of main can dispose it.
        BufferedImage simage = Utilities.loadImage(Frames.class.
                getResource("resources/" + Strings.Get("APPLICATION_SPLASH_IMAGE")));
        splash = SplashScreen.createAndShowSplashScreen(simage);
        // The playback size is worked out once from the screen at startup, so later screen changes
        // do not update it.
        VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();
        SVGImageToolkit.RASTERIZE_OK = true;
        checkOSRequirements(1.4f, OSTricks.OperatingSystem.MAC_10_3, OSTricks.OperatingSystem.WIN_2000, APPLICATION_NAME);
        checkCPURequirements(new int[]{256, 800}, new int[]{256, 700}, APPLICATION_NAME, false);
        // The result of the 1024×768 screen check is kept in the public screenSizeWrong flag.
        screenSizeWrong = checkScreenRequirements(null, new Dimension(1024, 768), APPLICATION_NAME, false, true, true);
        AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
        VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
        VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
        FileManager.WARN_FOR_LOW_DISK_SPACE = true;
        // Each setDisplayText call before a group of initializers changes the splash text to name
        // the phase that follows.
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IMAGE"));
        ImageUtilities.initialize();
        VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
        OpenDocumentManager.addDocumentOpener(FRRegistrar.global, Frames.class);
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IO"));
        MovieUtilities.initialize();
        MiscIO.initialize();
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_AUDIO"));
        AudioUtilities.initialize();
        AudioUtilities.SUPPORT_STREAMS_ONLY = true;
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_TTS"));
        MemoryMonitor.initialize();
        CoolShapes.initialize();
        SoundRecordingOption.DEFAULT_QUALITY = AudioUtilities.VALUE_QUALITY_HIGH;

        // Per axis, the limit is the larger of the stored preference (default -1) and the
        // widescreen document size, and the bigger of the two becomes both sides of a square. For
        // example, frames.maxImageWidth 3000, no height preference and a widescreen width under
        // 3000 give a limit of 3000×3000.
        Dimension maxProjectSize = MoviePreference.DocumentSize.WIDESCREEN.getDimensions();
        int maxImageWidth = Math.max(PreferenceManager.roaming.getInt("frames.maxImageWidth", -1), maxProjectSize.width);
        int maxImageHeight = Math.max(PreferenceManager.roaming.getInt("frames.maxImageHeight", -1), maxProjectSize.height);
        int max = Math.max(maxImageWidth, maxImageHeight);
        ImageUtilities.maximumSize = new Dimension(max, max);
        // iPhoto and iTunes are initialized only when their library directory is active and the
        // application is available; otherwise both are skipped.
        if (LibraryPanel.Directory.IPHOTO.isActive(null) && IPhotoUtilities.isIPhotoAvailable()) {
            SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
            IPhotoUtilities.initialize();
        }
        VisualMemberFactory.get().setAnimationSupport(true);
        if (LibraryPanel.Directory.ITUNES.isActive(null) && ITunesUtilities.isITunesAvailable()) {
            SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_ITUNES"));
            ITunesUtilities.initialize();
        }
        TextRules.setDefault(new PixieTextRules());
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
        SpellCheck.initialize();
        GroupPolicy.profile();
        // Environment profiling runs only when the roaming preference "profileEnvironment" is
        // true; it defaults to false.
        if (PreferenceManager.roaming.getBoolean("profileEnvironment", false)) {
            Application.profileEnvironment();
        }
        SplashScreen.setDisplayText("");
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_MAIN"));
        // The instance is not kept here; constructing it includes the registration wait and
        // initialize.
        new Frames(args);
        SplashScreen.setDisplayText("");
        SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_FINSIHED"));
        ThreadSafetyMonitor.setStaticEDTPingInterval(2000/*2 seconds*/);
        // The splash is disposed on the event dispatch thread through invokeLater, after the
        // instance has been built.
        MiscAWT.invokeLater(new Runnable() {

            public void run() {
                splash.dispose();
            }
        });
        MiscFileDialog.showMissingFilesDialog(APPLICATION_NAME, new String[]{"Photos", "Clip Art"});
        // The three deprecation filters are added after construction, in this order: oversized
        // members, empty scene groups, empty audio.
        DocumentNodeFactory.addDeprecationFilter(getMonstrousImageFilter());
        DocumentNodeFactory.addDeprecationFilter(getEmptySceneFilter());
        DocumentNodeFactory.addDeprecationFilter(getEmptyAudioFilter());
    }

    /**
     * Package-private and static so the anonymous runnable in main can reach it after main has
     * moved on.
     */
    static SplashScreen splash;
    public static boolean screenSizeWrong = false;

    /**
     * Applies the current talking-tooltips preference once, then installs a listener that keeps
     * applying it. When the option is on, tooltips only are spoken, and the interface receives
     * mouse-motion events from the AWT toolkit.
     */
    private static void setTalkInterface() {
        boolean talk = PreferenceManager.roaming.getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
        if (talk) {
            TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {

            // The listener is told of every roaming preference change, so it reacts only to the
            // talking-tooltips key. It reads the value back from the store rather than from the
            // event.
            public void propertyChange(PropertyChangeEvent evt) {
                if (TalkingTooltipsOption.TI_PREFERENCE_KEY.equals(evt.getPropertyName())) {
                    boolean talk = PreferenceManager.roaming.getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
                    if (talk) {
                        TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
                        TalkingInterface.getDefaultInterface().setRunning(true);
                        Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    } else {
                        // Turning the option off stops the interface and removes it as an AWT
                        // event listener.
                        TalkingInterface.getDefaultInterface().setRunning(false);
                        Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
                    }
                }
            }
        });
    }

    /**
     * Removes direct children of a scene group that are themselves VisualCanvasGroup nodes with no
     * children; deeper levels are not checked by this call. Matches are gathered first and removed
     * afterwards, so removal does not shift indices while getChildCount is being looped over.
     * Output is logged through ErrorManager.printOnce and stderr only when something was removed.
     */
    private static DeprecationFilter getEmptySceneFilter() {
        return new DeprecationFilter() {

            public void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warning) {
                if (node instanceof VisualCanvasGroup) {
                    VisualCanvasGroup vcg = (VisualCanvasGroup) node;
                    ArrayList<DocumentNode> nodesToRemove = new ArrayList<DocumentNode>();
                    for (int i = 0; i < vcg.getChildCount(); i++) {
                        DocumentNode childNode = vcg.getChildAt(i);
                        if (childNode instanceof VisualCanvasGroup) {
                            if (childNode.getChildCount() == 0) {
                                nodesToRemove.add(childNode);
                            }
                        }
                    }
                    StringBuilder message = new StringBuilder();
                    for (DocumentNode nodeToRemove : nodesToRemove) {
                        message.append("Removed vcg (" + nodeToRemove.getID() + ") from parent: " + vcg.getName() + " (" + vcg.getID() + ").\n");
                        vcg.remove(nodeToRemove);
                    }
                    if (!nodesToRemove.isEmpty()) {
                        TechnicalException e = new TechnicalException("Document contained empty VCGs\n" + message);
                        ErrorManager.printOnce(e);
                        System.err.println(APPLICATION_NAME + ": empty vcg detected:\n" + message);
                    }
                }
            }
        };
    }

    /**
     * Removes AudioEntry children of an audio track whose natural duration is zero or negative,
     * and leaves every other child type in place. Matches are gathered before removal, and they
     * are reported only when the list is not empty.
     */
    private static DeprecationFilter getEmptyAudioFilter() {
        return new DeprecationFilter() {

            public void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warning) {
                if (node instanceof AudioTrack) {
                    AudioTrack audioTrack = (AudioTrack) node;
                    ArrayList<DocumentNode> nodesToRemove = new ArrayList<DocumentNode>();
                    for (int i = 0; i < audioTrack.getChildCount(); i++) {
                        DocumentNode childNode = audioTrack.getChildAt(i);
                        if(childNode instanceof AudioEntry) {
                            AudioEntry audioEntry = (AudioEntry)childNode;
                            if(audioEntry.getNaturalDuration() <= 0) {
                                nodesToRemove.add(childNode);
                            }

                        }
                    }
                    StringBuilder message = new StringBuilder();
                    for (DocumentNode nodeToRemove : nodesToRemove) {
                        message.append("Removed member (" + nodeToRemove.getID() + ") from audio track: " + audioTrack.getName() + " (" + audioTrack.getID() + ").\n");
                        audioTrack.remove(nodeToRemove);
                    }
                    if (!nodesToRemove.isEmpty()) {
                        TechnicalException e = new TechnicalException("Document contained empty audio files which were removed to avoid playback problems.\n" + message);
                        ErrorManager.printOnce(e);
                        System.err.println(APPLICATION_NAME + ": empty audio detected:\n" + message);
                    }
                }
            }
        };
    }

    /**
     * Removes members of a canvas whose transformed bounding box covers more than 25,000,000
     * square pixels. Matches are collected first and removed afterwards, and they are reported
     * only when something was removed.
     */
    private static DeprecationFilter getMonstrousImageFilter() {
        return new DeprecationFilter() {

            public void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warning) {
                if (node instanceof VisualCanvas) {
                    VisualCanvas canvas = (VisualCanvas) node;
                    ArrayList<DocumentNode> nodesToRemove = new ArrayList<DocumentNode>();
                    for (int i = 0; i < canvas.getChildCount(); i++) {
                        DocumentNode childNode = canvas.getChildAt(i);
                        // Children that are not VisualMember keep width and height 0, so their
                        // product is 0 and they are never removed. The bounds are taken from the
                        // untransformed outline mapped through the member's transform. For
                        // example, 5000×5000 is exactly 25,000,000 and is kept, while 5001×5000 is
                        // removed.
                        int imageWidth = 0;
                        int imageHeight = 0;
                        if (childNode instanceof VisualMember) {
                            VisualMember visualMember = (VisualMember) childNode;
                            final AffineTransform t = visualMember.getTransform();
                            Shape untransformedOutline = visualMember.getUntransformedOutline(true);
                            Rectangle2D bounds2D = MiscAWT.getBounds(untransformedOutline, t, null);
                            Rectangle bounds = bounds2D.getBounds();
                            imageWidth = bounds.width;
                            imageHeight = bounds.height;
                        }

                        // Multiplied as long so very large members cannot overflow past the limit
                        if ((long) imageWidth * imageHeight > 25000000) {
                            nodesToRemove.add(childNode);
                        }
                    }
                    StringBuilder message = new StringBuilder();
                    for (DocumentNode nodeToRemove : nodesToRemove) {
                        message.append("Removed member (" + nodeToRemove.getID() + ") from canvas: " + canvas.getName() + " (" + canvas.getID() + ").\n");
                        canvas.remove(nodeToRemove);
                    }
                    if (!nodesToRemove.isEmpty()) {
                        TechnicalException e = new TechnicalException("Document contained very large visual members which were removed to avoid memory problems.\n" + message);
                        ErrorManager.printOnce(e);
                        System.err.println(APPLICATION_NAME + ": monstrous visual member detected:\n" + message);
                    }
                }
            }
        };
    }
}
