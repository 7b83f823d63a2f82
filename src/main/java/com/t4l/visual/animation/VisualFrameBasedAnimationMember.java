/*
 * Plays an animation made of a sequence of frames, where each frame's image is kept in a cache
 * file on disk and decoded into memory only while some object holds it. A subclass supplies
 * extractFrames, and loadFrames shares its result with every member built from the same file
 * through a static map keyed by path and modification time. start schedules an AnimatorThread that
 * moves frameIndex forward once the current frame's delay has passed, and setTime maps a timeline
 * position to a frame. Frame images are counted by weakly referenced consumers: getImage decodes
 * and registers a consumer, and release drops it, freeing the image when none are left.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.TechnicalException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class VisualFrameBasedAnimationMember 
    extends VisualAnimationMember
{

    /**
     * One frame: its cache file, its delay in milliseconds and its position. Consumers are held as
     * weak references, and every scan of the list removes references whose objects have been
     * collected.
     */
    public static class Frame
        implements Serializable
    {
        private static final long serialVersionUID = 1L;
        File cachedImage;
        int delay;
        int index;
        /**
         * Decoded lazily from cachedImage; transient so only the file reference is serialized.
         */
        transient BufferedImage image;
        /**
         * Transient, so readObject must create the list again.
         */
        transient List<WeakReference<Object>> consumers =
            new ArrayList<WeakReference<Object>>();

        /**
         * A null file is rejected because getImage and writeObject both read it.
         */
        public Frame(File cachedImage, int delay,
            int index)
        {
            if (cachedImage == null)
            {
                throw new NullPointerException();
            }
            this.cachedImage = cachedImage;
            this.delay = delay;
            this.index = index;
        }

        /**
         * Compares by identity, not equals, and prunes cleared references as a side effect.
         */
        public synchronized boolean isConsumer(Object potentialConsumer)
        {
            for (Iterator<WeakReference<Object>> iter = consumers.iterator();
                iter.hasNext(); )
            {
                WeakReference<Object> ref = iter.next();
                Object t = ref.get();
                if (t == null)
                {
                    iter.remove();
                }
                else
                {
                    if (t == potentialConsumer)
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Decodes the image on the first request, or again after the last consumer released it,
         * then registers the consumer. An IOException is rethrown unchecked. A caller should later
         * call release, or the image stays in memory while the caller is reachable.
         */
        public synchronized BufferedImage getImage(Object consumer)
        {
            if (consumer == null)
            {
                throw new NullPointerException();
            }
            if (image == null)
            {
                try
                {
                    image = MiscAWT.uncache(null, cachedImage);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
            addConsumer(consumer);
            return image;
        }

        public synchronized void release(Object consumer)
        {
            if (consumer == null)
            {
                throw new NullPointerException();
            }
            releaseConsumer(consumer);
        }

        /**
         * Returns false for a consumer that is already registered, so a consumer is never listed
         * twice and one release undoes any number of getImage calls.
         */
        private boolean addConsumer(Object consumer)
        {
            if (consumer == null)
            {
                throw new NullPointerException();
            }
            for (Iterator<WeakReference<Object>> iter = consumers.iterator();
                iter.hasNext(); )
            {
                WeakReference<Object> ref = iter.next();
                Object t = ref.get();
                if (t == null)
                {
                    iter.remove();
                }
                else
                {
                    if (t == consumer)
                    {
                        return false;
                    }
                }
            }
            consumers.add(new WeakReference<Object>(consumer));
            return true;
        }

        /**
         * Removes the matching reference and reports whether one was found. When the list ends up
         * empty, the image is checked in and cleared, so the next getImage reads it from the file
         * again; this happens even if the consumer was never registered.
         */
        private boolean releaseConsumer(Object consumer)
        {
            boolean identified = false;
            for (Iterator<WeakReference<Object>> iter = consumers.iterator();
                iter.hasNext(); )
            {
                WeakReference<Object> ref = iter.next();
                Object t = ref.get();
                if (t == null)
                {
                    iter.remove();
                }
                else
                {
                    if (ref.get() == consumer)
                    {
                        iter.remove();
                        identified = true;
                    }
                }
            }
            if (consumers.size() == 0)
            {
                ImageUtilities.checkinImage(image);
                image = null;
            }
            return identified;
        }

        /**
         * Writes delay, index, a type tag and then the payload; readObject must read them back in
         * this same order.
         */
        private void writeObject(ObjectOutputStream out)
            throws IOException
        {
            out.writeInt(delay);
            out.writeInt(index);
            if (out instanceof ResourceAwareOutputStream)
            {
                // On a resource-aware stream the cache file is handed to the resource manager
                // under a unique name, and only that name goes into the stream.
                out.writeObject("resource");
                ResourceAwareOutputStream resourceOut =
                    (ResourceAwareOutputStream)out;
                ResourceManager resourceManager =
                    resourceOut.getResourceManager();
                String resourceName = resourceManager.addUniqueResource(
                    "anim-frame", new FileResourceWriter(cachedImage));
                out.writeObject(resourceName);
            }
            else
            {
                out.writeObject("data");
                // On any other stream the file itself is written through SerializableFile.
                SerializableFile file = new SerializableFile(cachedImage, true);
                out.writeObject(file);
            }
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            // transient fields are not initialized during deserialization
            consumers = new ArrayList<WeakReference<Object>>();
            // The fields are read in the same order writeObject wrote them.
            delay = in.readInt();
            index = in.readInt();
            String type = (String)in.readObject();
            if ("data".equals(type))
            {
                SerializableFile f = (SerializableFile)in.readObject();
                cachedImage = f.getFile();
            }
            else
            {
                if ("resource".equals(type))
                {
                    String resourceName = (String)in.readObject();
                    // A "resource" tag is only readable from a ResourceAwareInputStream; any other
                    // stream fails this cast with a ClassCastException.
                    ResourceAwareInputStream resourceIn =
                        (ResourceAwareInputStream)in;
                    cachedImage = (File)resourceIn.getResources().get(
                        resourceName);
                }
                else
                {
                    throw new IOException("unrecognized type \"" + type +
                        "\"");
                }
            }
        }
    }

    /**
     * Timer task that advances the member passed to the superclass constructor, which run then
     * receives as its argument.
     */
    private static class AnimatorThread
        extends WeaklyReferencedRunnable<VisualFrameBasedAnimationMember>
    {

        AnimatorThread(VisualFrameBasedAnimationMember anim)
        {
            super(anim);
        }

        /**
         * Called for each scheduled tick. It returns early when there is no repaintable, the
         * member is hidden, the delay has not passed, or playback is paused. For example, with a
         * delay of 100 and lastCall at 1000, a tick at 1100 returns (100 <= 100) and a tick at
         * 1125 advances.
         */
        public void run(VisualFrameBasedAnimationMember anim)
        {
            if (anim.frame == null)
            {
                return;
            }
            if (!anim.isVisible())
            {
                return;
            }
            // Zero means start just reset the timer, so this tick only records the time.
            if (anim.lastCall == 0)
            {
                anim.lastCall = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - anim.lastCall <=
                anim.frames[anim.frameIndex].delay)
            {
                return;
            }
            // Pausing leaves lastCall alone, so after a resume the elapsed time already exceeds
            // the delay and the next tick advances at once.
            if (anim.isPaused)
            {
                return;
            }
            // Past the end, a looping animation wraps to 0; otherwise stop is called and
            // frameIndex is left equal to the frame count, which getCurrentImage later wraps.
            anim.frameIndex++;
            anim.lastCall = System.currentTimeMillis();
            anim.needToRepaint();

            if (anim.frameIndex >= anim.getFrameCount())
            {
                if (anim.isLooping())
                {
                    anim.frameIndex = 0;
                }
                else
                {
                    anim.stop();
                }
            }
        }
    }
    public static final long serialVersionUID = 1L;
    public static final String RATE_MULTIPLIER_KEY = "rate-multiplier";
    public static final String PLAYBACK_DELAY_KEY = "playback-delay";

    /**
     * Pixel size, filled by extractFrames or by the shared frame model.
     */
    protected int imageWidth;
    protected int imageHeight;
    protected int frameIndex=0;
    /**
     * Local pause flag read by the animator, kept apart from the superclass paused state.
     */
    transient boolean isPaused = false;
    /**
     * May be shared with other members through frameModelMap and assign, so it also serves as the
     * lock for scans over the frames.
     */
    protected Frame[] frames;
    /**
     * Transient, so start and stop create it again when it is null after deserialization.
     */
    transient AnimatorThread runnable = new AnimatorThread(this);
    /**
     * Time in milliseconds of the last frame advance; 0 means not yet timed.
     */
    transient long lastCall = 0;

    /**
     * The source must be set before loading, and loadFrames must run before setBounds, because the
     * bounds use imageWidth and imageHeight.
     */
    public VisualFrameBasedAnimationMember(Repaintable frame, File file,
        Cancellable cancellable)
        throws IOException
    {
        setSourceFileEmbedded(true);
        setRepaintable(frame);
        setSource(new SourceFile(file));
        loadFrames(file, cancellable, true);
        setBounds(new Rectangle2D.Float(0f, 0f, imageWidth, imageHeight));
    }

    /**
     * Frames and pixel size extracted once per file version and shared by members.
     */
    protected static class FrameModel
    {
        Frame[] frames;
        int width;
        int height;

        FrameModel(Frame[] frames, Dimension d)
        {
            this.frames = frames;
            this.width = d.width;
            this.height = d.height;
        }
    }

    // Shared frame models, keyed by absolute file path and modification time.
    static Map<String, FrameModel> frameModelMap =
        new HashMap<String, FrameModel>();

    /**
     * A file: URL under "animation" replaces the source. Otherwise the source from the attributes
     * is used, and anything other than a file source ends in a TechnicalException. Bounds come
     * from the image size only when the attributes have no "bounds".
     */
    protected VisualFrameBasedAnimationMember(DocumentAttributes attr,
        TaskDescription td) throws IOException
    {
        super(attr);
        setSourceFileEmbedded(true);
        if (td != null)
        {
            td.checkCancellation();
        }
        URL url = (URL)getValue("animation");
        if (url != null && url.toString().startsWith("file:"))
        {
            File file = MiscFile.getFile(url);
            setSource(new SourceFile(file));
        }
        Source source = getSource();
        if (source instanceof SourceFile)
        {
            SourceFile sf = (SourceFile)source;
            File file = sf.getFile();
            loadFrames(file, td, true);
            if (getValue("bounds") == null)
            {
                Rectangle2D r = new Rectangle2D.Double(0d, 0d, imageWidth,
                    imageHeight);
                setBounds(r);
            }
            if (td != null)
            {
                td.checkCancellation();
            }
        }
        else
        {
            System.err.println("id = " + getID() + " name = \"" + getName() +
                "\"");
            throw new TechnicalException(
                "I couldn't read an image file.  It's possible that the machine this file" +
                " was written on supports file formats that this machine doesn't support." +
                "  See the help files for more details.");
        }
    }

    /**
     * Adds each frame's start time in milliseconds, beginning after the playback delay, until the
     * profile maximum or the last frame is reached; looping wraps around so the times repeat.
     * Example: a delay of 0.5 s, frames of 100 and 200 ms, looping, max 1000: the times added are
     * 500, 600, 800 and 900. A start time of 0 is never added.
     */
    @Override
    public void populate(VisualComponent.AnimationProfile animationProfile)
    {
        super.populate(animationProfile);
        synchronized (frames)
        {
            long t = (long)(getPlaybackDelay() * 1000);
            for (int frameIndex = 0; t < animationProfile.getMax() &&
                frameIndex < frames.length;)
            {
                if (t > 0)
                {
                    animationProfile.addTime(t);
                }
                Frame frame = frames[frameIndex];
                t += frame.delay;
                frameIndex++;
                if (frameIndex == frames.length && isLooping())
                {
                    frameIndex = 0;
                }
            }
        }
    }

    /**
     * Copies the repaintable, then shares v's frames through assign.
     */
    public VisualFrameBasedAnimationMember(VisualFrameBasedAnimationMember v)
    {
        frame = v.getRepaintable();
        assign(v);
    }

    /**
     * The key has the modification time in it, so an edited file gets a new entry. On a miss with
     * loadedStaticModel false, nothing is loaded and false is returned; readObject relies on this
     * to read frames from the stream instead. extractFrames must set the frames field, since the
     * model is built from it.
     */
    protected boolean loadFrames(File file, Cancellable cancellable,
        boolean loadedStaticModel)
        throws IOException
    {

        String id = file.getAbsolutePath() + " " + file.lastModified();
        FrameModel model = frameModelMap.get(id);
        if (model == null)
        {
            if (loadedStaticModel)
            {
                Dimension d = extractFrames(file, cancellable);

                imageWidth = d.width;
                imageHeight = d.height;
                model = new FrameModel(frames, d);
                frameModelMap.put(id, model);

                return true;
            }
            return false;
        }
        else
        {
            frames = model.frames;
            imageWidth = model.width;
            imageHeight = model.height;
            return true;
        }
    }

    /**
     * Must fill frames, return the pixel size, and may honour the cancellable.
     */
    protected abstract Dimension extractFrames(File file,
        Cancellable cancellable)
        throws IOException;

    public void pause()
    {
        isPaused = true;
        setPaused(true);
    }

    /**
     * If the superclass still reports paused, playback resumes from the current frame and time;
     * the animator was never unscheduled by pause. Otherwise playback restarts at frame 0 and the
     * animator is scheduled with 25L, but only when a repaintable exists.
     */
    public void start()
    {
        setRunning(true);
        isPaused = false;
        if (isPaused())
        {
            setPaused(false);
            return;
        }
        frameIndex = 0;
        lastCall = 0;
        if (frame != null)
        {
            if (runnable == null)
            {
                runnable = new AnimatorThread(this);
            }
            BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25L);
        }
    }

    /**
     * Creates the runnable if needed so stopRunnable always gets the same kind of object that
     * start scheduled.
     */
    public void stop()
    {
        setRunning(false);
        setPaused(false);
        if (runnable == null)
        {
            runnable = new AnimatorThread(this);
        }
        BackgroundRunnableScheduler.stopRunnable(runnable);
    }

    /**
     * Frames are shared by reference, not copied.
     */
    public void assign(Object obj)
    {
        super.assignMember((VisualMember)obj, false);
        if (obj instanceof VisualFrameBasedAnimationMember)
        {
            VisualFrameBasedAnimationMember other =
                (VisualFrameBasedAnimationMember)obj;
            this.imageWidth = other.imageWidth;
            this.imageHeight = other.imageHeight;
            this.frames = other.frames;
        }
    }

    public boolean isAnimated()
    {
        return true;
    }

    /**
     * Reports UNCACHED while this member holds any frame image, otherwise NOT_APPLICABLE, combined
     * with the superclass state.
     */
    @Override
    public Cacheable.CacheState getCacheState()
    {
        Cacheable.CacheState state = super.getCacheState();
        Cacheable.CacheState imageState = Cacheable.CacheState.NOT_APPLICABLE;
        synchronized (frames)
        {
            for (final Frame f : frames)
            {
                if (f.isConsumer(this))
                {
                    imageState = Cacheable.CacheState.UNCACHED;
                }
            }
        }
        return state.combine(imageState);
    }

    /**
     * Drops this member's hold on every frame; a frame with no consumers left frees its image.
     */
    @Override
    public void doCache()
    {
        super.doCache();
        synchronized (frames)
        {
            for (final Frame f : frames)
            {
                f.release(this);
            }
        }
    }

    public boolean isAutoplay()
    {
        return true;
    }

    public boolean isShowingControls()
    {
        return false;
    }

    public int getFrameCount()
    {
        return frames.length;
    }

    /**
     * Converts a delay in milliseconds to timescale units, rounded to nearest. Example: with a
     * timescale of 100, a delay of 70 gives 7 and a delay of 75 gives 8.
     */
    public int getFrameLength(int which, int timescale)
    {

        return (int)(frames[which].delay * timescale / 1000.0 + 0.5);
    }

    /**
     * The sum of frame lengths in seconds; the rate multiplier and the playback delay are not
     * applied.
     */
    public double getDuration()
    {
        double d = 0;
        for (int i = 0; i < getFrameCount(); i++)
        {
            d += getFrameLength(i, 1000);
        }
        d /= 1000;
        return d;
    }

    /**
     * The float frame value is truncated to an index. If this member did not already hold that
     * frame, the finally block releases it again, so painting alone keeps the image loaded only
     * for the call. Any exception, including a bad index, is printed and returns null.
     */
    public Rectangle[] paint(Graphics2D g, float frame)
    {
        boolean recache = false;
        int i = (int)frame;
        try
        {

            recache = !frames[i].isConsumer(this);
            BufferedImage bi = frames[i].getImage(this);
            if (bi == null)
            {
                return null;
            }

            Rectangle2D bounds = getBounds(false, true);
            // Shifts the graphics so the bounds origin lands at 0,0, then restores the shift after
            // drawing.
            g.translate(-bounds.getX(), -bounds.getY());
            drawImage(g, bi, bounds, null);
            g.translate(bounds.getX(), bounds.getY());
            return new Rectangle[]
            {
                new Rectangle(0, 0, getWidth(), getHeight())
            };
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (recache)
            {
                frames[i].release(this);
            }
        }
    }
    /**
     * The frame whose image getCurrentImage currently holds; -1 means none.
     */
    transient int lastIndex = -1;

    /**
     * Wraps an index left past the end by a non-looping stop. It releases the previously held
     * frame when the index has changed, so this path holds at most one frame. lastIndex is updated
     * even when getImage throws.
     */
    public BufferedImage getCurrentImage()
    {
        if (frameIndex >= frames.length)
        {
            frameIndex = 0;
        }
        BufferedImage image;
        synchronized (frames)
        {
            try
            {
                if (lastIndex != -1 && frameIndex != lastIndex)
                {
                    frames[lastIndex].release(this);
                }
                image = frames[frameIndex].getImage(this);
            }
            finally
            {
                lastIndex = frameIndex;
            }
        }
        return image;
    }

    /**
     * Format tag checked by readObject.
     */
    private static final float version = 1.5f;

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.writeFloat(version);
        super.writeObjectData(out);
        out.writeObject(this.frames);
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
    }

    /**
     * A different version is rejected. The frames are taken from an already loaded shared model
     * when one exists; otherwise they are read from the stream. Every frame's cache file must
     * exist afterwards.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        float v = in.readFloat();
        if (v != version)
        {
            throw new UnsupportedOperationException(v + "!=" + version);
        }
        super.readObjectData(in);
        Source source = getSource();
        boolean loadedStaticModel = false;
        if (source instanceof SourceFile)
        {
            SourceFile sf = (SourceFile)source;
            File file = sf.getFile();
            loadedStaticModel = loadFrames(file, null, false);
        }
        if (!loadedStaticModel)
        {
            this.frames = (Frame[])in.readObject();
            imageWidth = in.readInt();
            imageHeight = in.readInt();
        }
        else
        {
            // Still read and discarded so the stream stays in position.
            in.readObject();
            in.readInt();
            in.readInt();
        }
        for (int i = 0; i < frames.length; i++)
        {
            if (!frames[i].cachedImage.exists())
            {
                throw new RuntimeException("Cached files are missing.");
            }
        }
    }

    protected boolean isToolkitSupported()
    {
        return true;
    }

    /**
     * Sums frame lengths in hundredths of a second up to the current frame and truncates to whole
     * seconds. Example: frames of 150 and 150 ms at index 2 give 15 + 15 = 30, which is 0.3, so 0
     * is returned.
     */
    public int getCurrentTime()
    {
        double d = 0;
        for (int i = 0; i < frameIndex; i++)
        {
            d += getFrameLength(i, 100);
        }

        d /= 100;
        return (int)(d);
    }

    /**
     * In seconds; 0 when unset.
     */
    public float getPlaybackDelay()
    {
        Number n = (Number)getValue(PLAYBACK_DELAY_KEY);
        if (n == null)
        {
            return 0f;
        }
        return n.floatValue();
    }

    public boolean setPlaybackDelay(float delay)
    {
        return setValue(PLAYBACK_DELAY_KEY, new Float(delay));
    }

    /**
     * 1 when unset; the setter accepts only positive values.
     */
    public float getRateMultiplier()
    {
        Number n = (Number)getValue(RATE_MULTIPLIER_KEY);
        if (n == null)
        {
            return 1f;
        }
        return n.floatValue();
    }

    public boolean setRateMultiplier(float multiplier)
    {
        if (multiplier <= 0f)
        {
            throw new IllegalArgumentException("the rate multiplier (" +
                multiplier + ") must be a positive value");
        }
        return setValue(RATE_MULTIPLIER_KEY, new Float(multiplier));
    }

    /**
     * Removes the playback delay, scales by the rate and rounds. Example: a delay of 0.5 s, a rate
     * of 2 and a time of 1500 give (1500 - 500) * 2 + 0.5, so 2000.
     */
    public void setTime(int time)
    {
        time = (int)(((time - getPlaybackDelay() * 1000f)) * getRateMultiplier() +
            .5);
        setAdjustedTime(time);
    }

    /**
     * Subtracts each delay until the time falls inside a frame. Example: with delays of 100 and
     * 200, 250 selects frame 1; 350 runs past the end, and if looping the remaining 50 selects
     * frame 0, otherwise the last frame is used. A negative time selects frame 0.
     */
    private void setAdjustedTime(int time)
    {
        int newFrameIndex = -1;

        int totalDelays = 0;
        for (int i = 0; i < frames.length && newFrameIndex == -1; i++)
        {
            if (time < frames[i].delay)
            {
                newFrameIndex = i;
            }
            time -= frames[i].delay;
            totalDelays += frames[i].delay;
        }
        if (newFrameIndex == -1)
        {
            if (isLooping())
            {
                setAdjustedTime(time % totalDelays);
                return;
            }
            newFrameIndex = getFrameCount() - 1;
        }

        // The renderer is dirtied and invalidated only when the frame actually changes.
        if (frameIndex != newFrameIndex)
        {
            setDirty(true);
            getRenderer().invalidate(this, null, true);
            frameIndex = newFrameIndex;
        }
    }

    public boolean isObjectAnimationSupported()
    {
        return true;
    }

    public java.awt.image.BufferedImage getMediaTypeImage()
    {
        return null;
    }

    public boolean isShadowActive()
    {
        return false;
    }

    /**
     * Shadow settings are ignored, and isShadowActive always reports false.
     */
    public void setShadowActive(boolean active)
    {
    }

    public void setShadowAlpha(float alpha)
    {
    }

    public void setShadowColor(Color color)
    {
    }

    public void setShadowDiffusion(float diffusion)
    {
    }

    public void setShadowOffset(float offset)
    {
    }

    public void setShadowTheta(float theta)
    {
    }
}
