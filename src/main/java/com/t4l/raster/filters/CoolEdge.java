/*
 * Masks an image with the shape described by src. filterSource builds a VisualMember from src,
 * sizes it to the image, paints it into a separate image and draws that over the input with DstIn,
 * so each input pixel is scaled by the shape's alpha at that point. filterRunning is true while
 * this runs, and the editor is created on first request.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.CoolEdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class CoolEdge extends SourceFilter
{
	private static final long serialVersionUID = 1L;

	Object src = null;
	boolean filterRunning = false;

	transient CoolEdgeEditor editor;

	public CoolEdge()
	{
		this(null);
	}
	public CoolEdge(Object src)
	{
		setSrc(src);
	}

	/**
	 * A null src falls back to the editor's default edge, and a NullPointerException is thrown if
	 * that is also null.
	 */
	public void setSrc(Object src)
	{
		if(src == null)
			src = CoolEdgeEditor.getDefaultEdge();
		if(src == null)
			throw new NullPointerException();
		this.src = src;
	}

	public Object getSrc()
	{
		return src;
	}

	public String getName()
	{
		return "fxCoolEdge";
	}

	public void filterSource(BufferedImage bi)
	{
		filterRunning = true;
		VisualMember cooledge = null;

		try
		{
			// Only the first member the factory returns is used; any exception is printed and
			// leaves cooledge null, which the check below turns into an early return.
			cooledge = VisualMemberFactory.get().create(src, null, null)[0];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(cooledge == null)
		{
			System.err.println("No valid shape specified for CoolEdge filter to use.");
			filterRunning = false;
			return;
		}

		cooledge.getDocument().setValue("alt.key.state", Boolean.FALSE);
			// Sets the shape's bounds to the image size, e.g. (0,0,200,100) for a 200x100 image,
			// so the shape spans the whole image.
			Rectangle2D nrect = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
			cooledge.setBounds(nrect);
		BufferedImage edge = MiscAWT.paint(new Object[]{ cooledge }, null, false, false, true);

		ImageUtilities.prepImageForTiger(bi, true);
		ImageUtilities.prepImageForTiger(edge, true);

		Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			// DstIn multiplies bi's colour and alpha by the edge image's alpha: where the shape is
			// opaque bi is unchanged, and where it is transparent bi becomes transparent.
			g.setComposite(AlphaComposite.DstIn);
			g.drawImage(edge, 0,0, null);
		g.dispose();

		ImageUtilities.checkinImage(edge);

		filterRunning = false;
	}

	public Object clone()
	{
		return new CoolEdge(src);
	}

	public ImageFilterEditor getEditor()
	{
		if(editor == null)
			editor = new CoolEdgeEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor editor)
	{
		if(editor instanceof CoolEdgeEditor)
		{
			this.editor = (CoolEdgeEditor)editor;
			editor.setImageFilter(this);
		}
		else
		{
			editor = new CoolEdgeEditor(this);
		}
	}

	public boolean isFilterRunning()
	{
		return filterRunning;
	}

}
