/*
 * Builds a frame-based animation from a GIF file. extractFrames renders each GIF frame in order,
 * passing the previous rendered frame along, writes every result to a cache file, and records its
 * delay. A loop count of 0 turns looping on. The stream is always closed, and cancellation is
 * checked before each frame and again at the end.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VisualGIFAnimationMember 
    extends VisualFrameBasedAnimationMember
{
    public static final long serialVersionUID = 1L;

    public VisualGIFAnimationMember(Repaintable frame, File file,
        Cancellable cancellable)
        throws IOException
    {
        super(frame, file, cancellable);
    }

    public VisualGIFAnimationMember(VisualGIFAnimationMember v)
    {
        super(v);
    }

    protected VisualGIFAnimationMember(DocumentAttributes attr,
        TaskDescription td) throws IOException
    {
        super(attr, td);
    }

    /**
     * The copy shares this member's frames array.
     */
    public DocumentNode cloneNode()
    {
        return new VisualGIFAnimationMember(this);
    }

    protected Dimension extractFrames(File file, Cancellable cancellable)
        throws IOException
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            Gif gif = new Gif(in);
            int loops = gif.getLoopCount();
            if (loops == 0)
            {
                setLooping(true);
            }
            Dimension size = gif.getSize();
            int count = gif.getFrameCount();
            frames = new Frame[count];
            BufferedImage lastFrame = null;
            for (int i = 0; i < count; i++)
            {
                if (cancellable != null && cancellable.isCancelled())
                {
                    throw new UserCancelledException();
                }
                // The GIF delay is multiplied by 10 and kept at a minimum of 10. Example: a delay
                // of 0 gives 10 and a delay of 5 gives 50.
                int d = Math.max(10, gif.getFrameAt(i).getDelay() * 10);
                // Each frame is rendered with the previous rendered frame passed in.
                BufferedImage bi = gif.renderFrame(i, lastFrame, false);
                File f = MiscAWT.cache(-1L, bi);
                frames[i] = new Frame(f, d, i);
                lastFrame = bi;
            }
            this.uncache();
            if (cancellable != null && cancellable.isCancelled())
            {
                throw new UserCancelledException();
            }
            return size;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }
}
