package com.t4l.visual.animation;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A member which shows the canvases of an animation document
 * as a looping sequence of frames.
 */
public class VisualAnimatedSnippetMember extends VisualFrameBasedAnimationMember
{
	private static final long serialVersionUID = 1L;
	
	public VisualAnimatedSnippetMember(Repaintable frame, File file, Cancellable cancellable) throws IOException
	{
		super(frame, file, cancellable);
	}

	public VisualAnimatedSnippetMember(VisualAnimatedSnippetMember v)
	{
		super(v);
	}
	
	protected VisualAnimatedSnippetMember(DocumentAttributes attr, TaskDescription td) throws IOException
	{
		super(attr, td);
	}
		
	/**
	 * The source property is excluded on top of the superclass's own set.
	 */
	@Override
	protected Set<String> getDoNotMasterProperties()
	{
		return Sets.union(super.getDoNotMasterProperties(),
						  ImmutableSet.of("visualanimationmember.source"));
	}
	
	@Override
	public DocumentNode cloneNode()
	{
		return new VisualAnimatedSnippetMember(this);
	}
	
	/**
	 * Generate one frame for each canvas of the animation stored in the given file.
	 * The cancellable must be open or we will throw an UserCancelledException.
	 * 
	 * @param file where to load the animation
	 * @param cancellable may be null
	 * @return size of the animation
	 * @throws IOException a fatal error occurred
	 */
	@Override
	protected Dimension extractFrames(File file, Cancellable cancellable) throws IOException
	{
		DocumentParser parser = new DocumentParser();
		// The sub-task is bound to the caller's cancellable so that parsing can be cancelled too.
		// Cancellation is also checked before each canvas.
		TaskDescription subCancellable = new TaskDescription();
		if (cancellable != null)
			subCancellable.bind(cancellable);
		try
		{
			VisualTreeAnimation tree = (VisualTreeAnimation)parser.parse(null, file, subCancellable, false, false);
			int width = -1, height = -1;
			BufferedImage bi = null;
			List<VisualCanvas> canvases = tree.getDescendants(VisualCanvas.class);
			frames = new Frame[canvases.size()];
			for (int i = 0; i < canvases.size(); i++)
			{
				VisualCanvas vc = canvases.get(i);
				if (cancellable != null && cancellable.isCancelled())
					throw new UserCancelledException();
				vc.uncache();
				// Every frame uses the first canvas's size. One image is checked out, then cleared
				// and repainted for each canvas.
				if (bi == null)
				{
					width = vc.getWidth();
					height = vc.getHeight();
					bi = ImageUtilities.checkoutImage(width, height);
				}
				
				ImageUtilities.clearImage(bi);
				vc.paint(bi);
				vc.cache();
				// Seconds are turned into milliseconds and truncated: 0.0335 s gives 33 ms.
				frames[i] = new Frame(MiscAWT.cache(-1L, bi), //bi is reused for every frame, so cache it
						(int)(vc.getDuration()*1000), i); //duration is in seconds
			}
			setLooping(true);
			// With no canvases, frames is empty and the size is (-1, -1).
			return new Dimension(width, height);
		}
		catch (IOException e)
		{
			// I/O and runtime exceptions pass through unchanged. Other checked exceptions are
			// wrapped in an IOException.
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
	}
}
