/*
 * Connects the export button panel to the exporters that write an animation to a chosen
 * destination. The constructor builds the exporter list and passes it to AnimationExportOptions.
 * It also registers a listener, so that each button click comes back into export. A request marked
 * runInSeparateThread starts a worker, which calls export again on its own thread while the panel
 * is flagged busy. The synchronous path asks the user for a destination and opens a progress task.
 * It may wrap the animation in a scaled copy, then runs the matching exporter under the optional
 * shared export lock. The "image" type skips all of this and opens an image save pane instead.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

import javax.swing.JFrame;

public class AnimationExportHandler
{
    protected final static float SMALL_FONT_SIZE = 11.0f;
    /**
     * Preference store handed to the exporter in every seven-argument export and written to its
     * backups after each synchronous export that completes; the constructor registers the roaming
     * manager as that backup.
     */
    PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties());
    AnimationExportOptions animationExportOptions;
    Animation animation;
    Lock exportLock;
    ApplicationFrame<?> appFrame;
    /**
     * Built once by getAnimationExporters and then reused; array order decides which exporter
     * handles a type, because getAnimationExporter returns the first match.
     */
    AnimationExporter[] exporters;

    public AnimationExportHandler(ApplicationFrame<?> container, Animation animation, Lock exportLock, int buttonsPerRow)
    {
        this.appFrame = container;
        setExportLock(exportLock);
        preferences.addBackup(PreferenceManager.roaming);
        // getAnimationExporters runs here before setAnimation, so the animation field is still
        // null and the document, width and height entries are removed from properties on this
        // first call.
        this.animationExportOptions = new AnimationExportOptions(appFrame, animation, buttonsPerRow, getAnimationExporters());
        // Every button click in the options panel returns through this listener into the
        // six-argument export; the panel always asks for a separate thread.
        animationExportOptions.addExportListener(new AnimationExportOptions.ExportListener()
        {
            public void exportRequested(String type,
                                        String typeOptions,
                                        boolean scale,
                                        int width,
                                        int height,
                                        boolean runInSeparateThread)
            {
                AnimationExportHandler.this.export(type, typeOptions, scale, width, height, runInSeparateThread);
            }
        });
        // Must follow the creation of animationExportOptions, because setAnimation pushes audio
        // and GIF-size state into it.
        setAnimation(animation);
    }

    public void showDialog()
    {
        animationExportOptions.showDialog(appFrame);
    }

    /**
     * Worker that reruns the synchronous export path away from the calling thread and keeps the
     * options panel marked busy while it runs.
     */
    private class ExportRunnable implements Runnable
    {
        String type, options;
        int width, height;

        public ExportRunnable(String type, String options, int width, int height)
        {
            this.type = type;
            this.options = options;
            this.width = width;
            this.height = height;
        }

        public void run()
        {
            animationExportOptions.setExportInProgress(true);
            try
            {
                // The caller's scale flag is not carried over; it is rebuilt from width, so -1
                // means the animation is exported at its own size without a scaled wrapper.
                boolean scale = true;
                if (width == -1) scale = false;
                // Passing false keeps this call on the current thread instead of starting yet
                // another worker.
                export(type, options, scale, width, height, false);
            }
            finally
            {
                // Runs even when the user cancels the save dialog or the exporter throws, so the
                // panel accepts clicks again.
                animationExportOptions.setExportInProgress(false);
            }
        }
    }

    /**
     * Waits until at least time milliseconds of wall-clock time have passed, sleeping 1 ms per
     * step; exceptions from Thread.sleep, interrupts included, are swallowed so they do not cut
     * the wait short.
     */
    private void sleep(long time)
    {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < time)
        {
            long remaining = time - (System.currentTimeMillis() - start);
            if (remaining < 1) remaining = 1;
            try
            {
                Thread.sleep(1);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public AnimationExportOptions getAnimationExportOptions()
    {
        return animationExportOptions;
    }

    public static IOLocation showSaveVideoDialog(final JFrame frame, String name, String suffix)
    {
        IOLocation loc;
        boolean savingMovie = false;
        // Any suffix other than GIF, compared without regard to case, counts as a movie and gets
        // the movie title.
        savingMovie = !(suffix.equalsIgnoreCase("GIF"));
        String title = savingMovie ? Strings.Get("SaveMovieAs") : Strings.Get("SaveAs");

        // Get the default directory for video files
        File initDir = null;
        // The configured video folder becomes the start directory only if it is set and exists;
        // otherwise initDir stays null.
        if (SystemConfiguration.myvideos != null)
        {
            initDir = new File(SystemConfiguration.myvideos);
            if (!initDir.exists())
                initDir = null;
        }

        if (Sandbox.isActive())
        {
            // With initDir null, new File(null, name) is just the bare name.
            File initFile = new File(initDir, name);
            File f = MiscFileDialog.saveFileDialog(
                    initFile, frame, title, name, suffix, false);
            // A cancelled file dialog yields null, which the caller treats as cancellation.
            loc = (f == null) ? null : new FileLocation(f);
        }
        else
        {
            loc = NovelSavePaneUI.showDialog(
                    "publishDialog.type", frame,
                    title, initDir, name, suffix, null);
        }
        return loc;
    }

    /**
     * Export the animation with type and options.
     *
     * @param type             export type
     * @param typeOptions      export options
     */
    public IOLocation export(String type, final String typeOptions, final boolean scale, final int width, final int height, boolean runInSeparateThread)
    {
        // Image export is checked before the thread flag, so it never runs in a worker and always
        // returns null.
        if (type.equals("image"))
        {
            ImageSaveLocationPane dialog = new ImageSaveLocationPane(appFrame,
                    appFrame.getDocumentEditor(), false);
            dialog.showDialog("publishDialog.type");
            return null;
        }
        // Returns null at once; the result of the background export is never reported back to this
        // caller.
        if (runInSeparateThread)
        {
            Thread thread = new Thread(new ExportRunnable(type, typeOptions, width, height), "export-thread");
            thread.start();
            return null;
        }
        TaskDescription td = null;

        // Ask the user for the destination
        final String fileType = type;
        final String exportType = fileType;
        // The destination is chosen through MiscAWT.invokeAndWait, and the type string doubles as
        // the file suffix, so a GIF type gets the non-movie title.
        IOLocation dest = MiscAWT.invokeAndWait(new MiscAWT.Invocation<IOLocation>()
        {
            @Override
            public IOLocation invoke()
            {
                return showSaveVideoDialog(appFrame,
                        animation.getName(), exportType);
            }
        });
        if (dest == null)
        {
            // Aborts before any progress task, lock or preference save; in the worker path, the
            // finally block in ExportRunnable still clears the busy flag.
            throw new UserCancelledException();
        }

        if (appFrame instanceof ApplicationFrame)
        {
            // Wait briefly before creating the task description
            sleep(250);
            // The progress task runs from 0 to 100 and is created after a fixed 250 ms wait.
            td = appFrame.createTaskDescription(0, 100,
                    Strings.Get("Exporting..."), Strings.Get("Exporting"));
        }

        // Export the video
        long startTime = System.currentTimeMillis();
        IOLocation result = null;
        try
        {
            // An exception here skips the preference save below, but still finishes the task and
            // prints the timing.
            result = export(td, dest, type, typeOptions, scale, width, height);
        }
        finally
        {
            if (td != null)
            {
                td.finish();
            }
            // Printed in seconds, e.g. 4250 ms prints 4.25.
            System.out.println("export took " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
        }

        // Save export preferences
        preferences.saveToBackups();
        return result;
    }

    /**
     * Runs one export on the calling thread: wraps the animation in a scaled copy when scale is
     * set, picks the exporter by type, and runs it while holding exportLock, if one is set, and a
     * consumer registration on the destination's group.
     */
    public IOLocation export(TaskDescription taskDescription,
                             IOLocation dest,
                             String type,
                             String options,
                             boolean scale,
                             int width,
                             int height)
    {
        Animation movie = animation;
        IOLocation returnValue = null;
        if (scale)
        {
            // A BricAwareAnimation gets the BricAware scaled wrapper, so the exporter still
            // receives that type.
            if (animation instanceof BricAwareAnimation)
            {
                movie = new ScaledBricAwareAnimation((BricAwareAnimation)animation, true, width, height, false);
            }
            else
            {
                movie = new ScaledAnimation(animation, true, width, height, false);
            }
        }
        // The lookup happens before locking and returns null when no exporter lists the type.
        AnimationExporter exporter = getAnimationExporter(type);
        Object groupKey = null;
        if (exportLock != null)
        {
            // The lock is taken outside the try, so a failed lock call never reaches unlock.
            exportLock.lock();
        }
        try
        {
            if (dest.getGroup() != null)
            {
                // The key is kept so that this same registration is released in finally, even when
                // exportMovie throws.
                groupKey = dest.getGroup().addConsumer();
            }
            returnValue = exporter.exportMovie(movie, options, taskDescription, dest, preferences);
        }
        finally
        {
            if (exportLock != null)
            {
                exportLock.unlock();
            }
            if (groupKey != null)
            {
                dest.getGroup().releaseConsumer(groupKey);
            }
        }
        return returnValue;
    }

    /**
     * Shared settings table passed to each exporter's constructor; getAnimationExporters refreshes
     * its entries on every call but constructs exporters only on the first.
     */
    Hashtable<String, Object> properties = new Hashtable<String, Object>();

    /**
     * Return the animation exporters, creating them on first use.
     */
    protected AnimationExporter[] getAnimationExporters()
    {
        // Update the properties, used to instantiate exporters
        if (animation != null)
        {
            // Width and height are stored as Double objects.
            properties.put("document", animation);
            properties.put("width", new Double(animation.getWidth()));
            properties.put("height", new Double(animation.getHeight()));
        }
        else
        {
            properties.remove("document");
            properties.remove("width");
            properties.remove("height");
        }

        // A fresh PreferenceManager replaces this entry on each call.
        properties.put("preferences", new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties()));
        properties.put("custom-size", new Boolean(false));    // always false for animation exports
        properties.put("autohide-control-bar", new Boolean(true));
        properties.put("hide-student-name", new Boolean(false));

        // Instantiate exporters
        if (exporters == null)
        {
            // Always yields exactly two exporters: the QT exporter or, failing that, the general
            // one, followed by the GIF exporter.
            Vector<AnimationExporter> list = new Vector<AnimationExporter>();
            boolean addedQT = false;
            // QT is tried only when QTMiddleMan reports it working and the roaming preference
            // animation.export.enableQT is true; that preference defaults to
            // OSTricks.usingWindows.
            if (QTMiddleMan.isQTJavaWorking() &&
                    PreferenceManager.roaming.getBoolean("animation.export.enableQT", OSTricks.usingWindows))
            {
                try
                {
                    // Any Throwable from construction leaves addedQT false, so the general
                    // exporter is added instead.
                    list.add(new QTAnimationExporter(appFrame, properties));
                    addedQT = true;
                }
                catch (Throwable ex)
                {
                }
            }
            if (!addedQT)
            {
                // Add generic exporter if QuickTime is not used.
                list.add(new GeneralAnimationExporter(appFrame, properties));
            }
            list.add(new GifAnimationExporter(appFrame, properties));
            exporters = (AnimationExporter[])(AnimationExporter[])list.toArray(new AnimationExporter[list.size()]);
            for (int i = 0; i < exporters.length; i++)
            {
                System.out.println("AnimationExportHandler: exporter[" + i + "]=" + exporters[i]);
            }
        }
        return exporters;
    }

    /**
     * Return the first exporter that can export the passed file type,
     * or null if there is none.
     */
    protected AnimationExporter getAnimationExporter(String fileType)
    {
        // The first exporter in array order with a case-insensitive format match wins, e.g. "gif"
        // matches a format listed as "GIF".
        AnimationExporter[] candidates = getAnimationExporters();
        for (int i = 0; i < candidates.length; i++)
        {
            String[] formats = candidates[i].getExportFormats();
            for (int j = 0; j < formats.length; j++)
            {
                if (formats[j].equalsIgnoreCase(fileType))
                {
                    return candidates[i];
                }
            }
        }
        // With no match, builds a report listing each exporter's class name and formats on its own
        // tab-indented line, logs it through SessionManager.printOnce and returns null.
        StringBuffer sb = new StringBuffer("AnimationExportHandler: failed to find \"" + fileType + "\":");
        for (int i = 0; i < candidates.length; i++)
        {
            String[] formats = candidates[i].getExportFormats();
            sb.append("\n\t" + i + " " + candidates[i].getClass().getName() + ": [");
            for (int j = 0; j < formats.length; j++)
            {
                if (j != 0)
                {
                    sb.append(", ");
                }
                sb.append(formats[j]);
            }
            sb.append("]");
        }
        SessionManager.printOnce(sb.toString());
        return null;
    }

    /**
     * Stores the animation for both export and the options panel; a null animation leaves the
     * audio and GIF flags at their previous values.
     */
    public void setAnimation(Animation animation)
    {
        this.animation = animation;
        animationExportOptions.setAnimation(animation);
        if (animation != null)
        {
            // getAudioFiles must not return null here; any audio file switches on the audio
            // warning for GIF export.
            File[] audioFiles = animation.getAudioFiles();
            animationExportOptions.setAudioPresent(audioFiles.length > 0);
            // The GIF button is enabled only if GifAnimationExporter.canExport accepts the
            // animation at its full width and height.
            animationExportOptions.setGifSizeFine(
                    GifAnimationExporter.canExport(animation, animation.getWidth(), animation.getHeight()));
        }
    }

    /**
     * Set the lock that must be acquired to perform the conversion
     * to a movie.
     */
    public void setExportLock(Lock lock)
    {
        // Null turns off locking in the seven-argument export; otherwise each export through this
        // handler holds the lock while its exporter runs.
        this.exportLock = lock;
    }
}
