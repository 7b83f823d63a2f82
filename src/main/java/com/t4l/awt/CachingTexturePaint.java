package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper over TexturePaint which supports file-based caching to keep heap use low and to support persisting these patterns.
 * NOTE: we avoid serializing the TexturePaint class directly as it's not serializable, so this class
 * writes its own serialized form.
 */
public class CachingTexturePaint implements Paint, IsTexturePaint, Serializable
{
	//Id
	static final long serialVersionUID = 7472684760983368502L;

	//
	//Instance data
	//

	//bits needed to reconstruct the CachingTexturePaint from the cacheFile
	transient File cacheFile; //this is always cached in app-controlled tmp
	transient File orgFile; //this can be a file in the user's space that someone else might delete, so make a tmp copy

	transient String orgName = "pattern.png";
	transient int imageW, imageH; //saved so we don't have to read the image for all operations
	transient Rectangle2D anchor;

	//the actual image for painting patterns.  Not serialized; released when cached.
	transient BufferedImage txtr;
	transient CachingPaintContext lastContext;

	private transient AffineTransform transform;

	//
	//Methods
	//

	/**
	 * Create the pattern, pull the source into a file, cache it as a file temporarily.
	 * 
	 * @param txtr
	 *            Matrix of colors to tile with.
	 * @param anchorRect
	 *            Coordinates to use to position the texture. Texture repeats as necessary.
	 */
	public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect)
	{
		// Negative limits switch off the size cap, so the image is stored at its own size.
		this(txtr, anchorRect, -1, -1);
	}

	/**
	 * Create the pattern, pull the source into a file, cache it as a file temporarily.
	 * 
	 * @param txtr
	 *            Matrix of colors to tile with.
	 * @param anchorRect
	 *            Coordinates to use to position the texture. Texture repeats as necessary.
	 */
	public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect, int maxWidth, int maxHeight)
	{
		if (txtr == null)
			throw new NullPointerException();

		// Scales down only when both limits are positive and the image is larger on either axis;
		// smaller images are never enlarged.
		if (maxWidth > 0 && maxHeight > 0 && (txtr.getWidth() > maxWidth || txtr.getHeight() > maxHeight))
			txtr = ImageUtilities.createScaledImage(txtr, maxWidth, maxHeight, true, true);

		// Taken after scaling, so imageW and imageH always match the stored image rather than the
		// caller's original.
		imageW = txtr.getWidth();
		imageH = txtr.getHeight();

		this.txtr = txtr;

		// A null anchor means one tile at the origin, the size of the image, e.g. a 64x32 image
		// gives (0, 0, 64, 32).
		if (anchorRect == null)
			anchor = new Rectangle2D.Double(0.0, 0.0, txtr.getWidth(), txtr.getHeight());
		else
			anchor = (Rectangle2D) anchorRect.clone();

		//create tmp-based copy of the original file for long-term temporary caching
		try
		{
			// The image is written to an application temp PNG, so orgFile does not depend on any
			// file the caller owns.
			orgFile = FileManager.createTempFile(-1, null, "image", "png", true);
			PngImageToolkit.exportPNG(txtr, orgFile);
		}
		catch (Exception e)
		{
			// Runtime exceptions pass through unchanged; checked ones are logged and rethrown with
			// only their message.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());

		}

		// Writes the cache file but keeps the image in memory, since the caller has just supplied
		// it.
		cache(false);

		transform = new AffineTransform();
	}

	/**
	 * Get the image data associated with this TexturePaint as an int array. The array is kept
	 * in the Closet for a while so repeated calls can reuse it.
	 * 
	 * @return the image data as an int array.
	 */
	protected int[] getSourceArray()
	{
		// Keyed by cacheFile path, so paints sharing a cacheFile share one pixel array.
		String key = "CachingTexturePaint int[] " + cacheFile.getAbsolutePath();
		int[] array = (int[]) Closet.get(key);

		try
		{
			if (array == null)
			{
				// One int per pixel, e.g. a 64x32 texture needs 2048 entries.
				array = Closet.getIntArray(imageH * imageW);
				MiscAWT.uncache(cacheFile, array);
			}
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}

		// Stored on every call, so each use renews the array's time in the Closet.
		Closet.put(key, array, 6000, false);

		return array;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Construction/Utilities

	/**
	 * Create the pattern from the image and anchor of a TexturePaint.
	 * 
	 * @param tp
	 *            TexturePaint to copy.
	 */
	public CachingTexturePaint(TexturePaint tp)
	{
		this(tp.getImage(), tp.getAnchorRect());
	}

	public CachingTexturePaint(CachingTexturePaint source, Rectangle2D newAnchorRect)
	{
		this(source, newAnchorRect, source.getTransform());
	}

	/**
	 * Copy the pattern.  The AnchorRect is passed in so we can create new objects that refer to internal
	 * pattern data only.
	 * 
	 * @param source
	 *            CachingTexturePaint to copy.
	 * @param newAnchorRect
	 *            Coordinates to use to position the texture. Texture repeats as necessary.
	 */
	public CachingTexturePaint(CachingTexturePaint source, Rectangle2D newAnchorRect, AffineTransform newTransform)
	{
		// Shares the source's in-memory image reference; the pixels are not copied.
		txtr = source.txtr;

		// Files already in application temp are reused as they are; any others are copied there
		// first.
		cacheFile = ensureApplicationTempFile(source.cacheFile);
		orgFile = ensureApplicationTempFile(source.orgFile);
		orgName = source.orgName;

		anchor = (Rectangle2D) newAnchorRect.clone();
		imageW = source.imageW;
		imageH = source.imageH;

		// A null transform becomes identity, so transform is never null.
		if (newTransform == null)
			transform = new AffineTransform();
		else
			transform = (AffineTransform) newTransform.clone();
	}

	public CachingTexturePaint(CachingTexturePaint source)
	{
		this(source, source.getAnchorRect(), source.getTransform());
	}

	/**
	 * Create the pattern from a file (say, from the library) without altering the source.
	 * Cache it as file to save memory.
	 * 
	 * @param file
	 *            File to read.  Can be of any type Java can read.
	 * @param anchorRect
	 *            Coordinates to use to position the texture. Texture repeats as necessary.
	 */
	public CachingTexturePaint(File file, Rectangle2D anchorRect)
	{
		this(file, anchorRect, -1, -1);
	}

	//paints already created per source file, shared so the image data is kept only once
	private static transient HashMap<File, CachingTexturePaint> uniquePaints = new HashMap<File, CachingTexturePaint>();

	/**
	 * Create the pattern from a file (say, from the library) without altering the source.
	 * Cache it as file to save memory.
	 * 
	 * @param file
	 *            File to read.  Can be of any type Java can read.
	 * @param anchorRect
	 *            Coordinates to use to position the texture. Texture repeats as necessary.
	 */
	public CachingTexturePaint(File file, Rectangle2D anchorRect, int maxWidth, int maxHeight)
	{
		// The name comes from the source file on both branches below.
		setName(file.getName());

		// A file seen before reuses the first paint's files and size; its anchor comes from the
		// given rectangle or the limits, and txtr stays null until loaded through it.
		if (uniquePaints.keySet().contains(file))
		{
			CachingTexturePaint other = uniquePaints.get(file);

			imageW = other.imageW;
			imageH = other.imageH;

			if (anchorRect == null)
				anchor = new Rectangle2D.Float(0, 0, maxWidth > 0 ? Math.min(maxWidth, imageW) : imageW,
						maxHeight > 0 ? Math.min(maxHeight, imageH) : imageH);
			else
				anchor = (Rectangle2D) anchorRect.clone();
			orgFile = other.orgFile;
			transform = new AffineTransform();

			cacheFile = other.cacheFile;
		}
		else
		{
			try
			{
				BufferedImage bi = ImageUtilities.createBufferedImage(file);

				// Files the image reader cannot decode are rendered through VisualMembers, which
				// are cached once painted.
				if (bi == null)
				{
					VisualMember[] m = VisualMemberFactory.get().create(file, null, null);

					bi = MiscAWT.paint(m, null, false, false, true);

					for (int z = 0; z < m.length; z++)
						m[z].cache();
				}

				txtr = bi;

				imageW = txtr.getWidth();
				imageH = txtr.getHeight();

				// With no anchor given, the tile is clipped to positive limits, e.g. an 800x600
				// image with limits 256x256 gives a 256x256 anchor.
				if (anchorRect == null)
					anchor = new Rectangle2D.Float(0, 0, maxWidth > 0 ? Math.min(maxWidth, bi.getWidth()) : bi.getWidth(),
							maxHeight > 0 ? Math.min(maxHeight, bi.getHeight()) : bi.getHeight());
				else
					anchor = (Rectangle2D) anchorRect.clone();

				//If we don't scale original, just use it.  Else it's created in scaleToSize
				if (!scaleToSize(maxWidth, maxHeight, MiscIO.getSuffix(file)))
					orgFile = ensureApplicationTempFile(file);
			}
			catch (Exception e)
			{
				if (e instanceof RuntimeException)
					throw (RuntimeException) e;

				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}

			// Writes the cache file if needed and releases the in-memory image.
			cache();
			transform = new AffineTransform();

			// Registered only after caching, so later paints for this file find cacheFile already
			// set.
			uniquePaints.put(file, this);
		}
	}

	public AffineTransform getTransform()
	{
		return (AffineTransform) transform.clone(); //so it doesn't get clobbered
	}

	/**
	 * If the image source is larger than we want to store, scale it to the maximum width/height now.
	 * The scaled image replaces this source's image and is written to a new temp file.
	 * 
	 * @param w
	 *            Maximum width of image. If not positive, not enforced.
	 * @param h
	 *            Maximum height of image. If not positive, not enforced.
	 * @param fileType
	 *            The file type we will cache as if scaling.
	 * @return True if new image was created.
	 */
	private boolean scaleToSize(int w, int h, String fileType)
	{
		// A file without a suffix is treated as PNG.
		if (fileType == null)
			fileType = "png";

		//GIF images are not scaled
		if (w > 0 && h > 0 && txtr != null && !fileType.equalsIgnoreCase("gif"))
		{
			// Only downscales; an image within both limits is kept as it is.
			if (txtr.getWidth() > w || txtr.getHeight() > h)
			{
				txtr = ImageUtilities.createScaledImage(txtr, w, h, true, true);
				imageW = txtr.getWidth();
				imageH = txtr.getHeight();

				try
				{
					//NOTE: now we always write it if we have a new orgFile.
					if (fileType != null && fileType.equalsIgnoreCase("jpg"))
					{
						// Only a "jpg" suffix is written as JPEG; every other non-GIF type is
						// written as PNG.
						orgFile = FileManager.createTempFile(-1, null, "image", "jpg", true);

						JpegImageToolkit.exportJPEG(txtr, orgFile, false);
					}
					else
					{
						orgFile = FileManager.createTempFile(-1, null, "image", "png", true);

						PngImageToolkit.exportPNG(txtr, orgFile);
					}

					// Caches from the scaled image and releases it, so the constructor's later
					// cache() finds txtr null and does nothing.
					cache();
				}
				catch (Exception e)
				{
					// On failure the error is logged and false returned, so the caller falls back
					// to copying the source file.
					ErrorManager.println(e);
					return false;
				}

				return true; //created new one
			}
		}

		return false; //kept org
	}

	/**
	 * Internal copies of TexturePaints need to be copied to local filesystem copies so they will not
	 * be modified or deleted by user
	 */
	private File ensureApplicationTempFile(File file)
	{
		// Temp files are returned unchanged, so copies of a paint share the same files rather than
		// copying again.
		if (FileManager.isTempFile(file))
			return file;

		try
		{
			File tempFile =
					FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(file.getName()), MiscIO.getSuffix(file), true);
			MiscIO.copyFile(file, tempFile);

			return tempFile;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public File getFile()
	{
		// orgFile is created lazily from the in-memory image; the name then becomes the temp
		// file's name.
		if (orgFile == null)
		{
			try
			{
				orgFile = FileManager.createTempFile(-1, null, "pattern", "png", true);
				this.setName(orgFile.getName());

				PngImageToolkit.exportPNG(txtr, orgFile);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e.getMessage());
			}
		}

		return orgFile;
	}

	public File getCacheFile()
	{
		return cacheFile;
	}

	public String getName()
	{
		return orgName;
	}

	public void setName(String name)
	{
		orgName = name;
	}

	@Override
	public String toString()
	{
		return "CachingTexturePaint[ id=" + id + " orgFile=" + orgFile.getAbsolutePath() + " anchor=" + getAnchorRect() + "]";
	}

	//
	//Efficient storage while not being used
	//

	/**
	 * Cache temp version in the application-owned temp directory and release the image.
	 */
	public void cache()
	{
		cache(true);
	}

	/**
	 * Cache temp version in the application-owned temp directory.
	 * If another paint for the same file exists, that one is cached instead.
	 * 
	 * @param release
	 *            true to release the in-memory image after caching.
	 */
	protected void cache(boolean release)
	{
		try
		{
			if (txtr != null)
			{

				// Lookup is keyed by orgFile; when another paint is registered under it, that
				// paint owns the cache and this one only drops its reference.
				CachingTexturePaint other = uniquePaints.get(orgFile);

				if (other != null && other != this)
				{
					other.cache(release);
					txtr = null;
				}
				else
				{
					//NOTE: we only write this file once.
					if (cacheFile == null)
					{
						cacheFile = FileManager.createTempFile(-1, null, "cvc", MiscAWT.getTempImageExt(), true);
						MiscAWT.cache(txtr, cacheFile);
					}

					if (release)
					{
						// Hands the image back to ImageUtilities before the reference is cleared.
						ImageUtilities.checkinImage(txtr);
						txtr = null;
					}
				}

				//clean up the last PaintContext
				if (lastContext != null)
					lastContext.clean_up();
			}
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public void uncache()
	{
		//the image is loaded on demand by getImage()
	}

	/**
	 * Uncache temp version in the application-owned temp directory.
	 */
	protected void uncacheImage()
	{
		if (txtr == null)
		{

			CachingTexturePaint other = uniquePaints.get(orgFile);

			if (other != null && other != this)
			{
				other.uncacheImage();
				txtr = other.txtr;
			}
			else
			{
				BufferedImage bi;

				try
				{
					// Reads the MiscAWT cache format first; a plain image read of the same file is
					// the fallback.
					bi = MiscAWT.uncache(null, cacheFile);
				}
				catch (Exception e)
				{
					ErrorManager.printOnce(e);

					//if we fail in MiscAWT, try reading the file as a plain image
					bi = ImageUtilities.createBufferedImage(cacheFile);
				}

				// Both reads failed: file details go to stderr before the exception.
				if (bi == null)
				{
					System.err.println("cacheFile = " + cacheFile);
					System.err.println("exists = " + cacheFile.exists());
					System.err.println("length = " + cacheFile.length());
					throw new NullPointerException();
				}

				txtr = bi;
			}
		}
	}

	//
	//Paint patterns for use when creating images
	//

	/**
	 * Override default paint context creation method to provide caching version from the Closet.
	 * If the same paint is used often this is a huge boost to performance.
	 */
	public PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform at, RenderingHints rh)
	{
		// at is the caller's device transform; concatenating applies this paint's own transform to
		// user coordinates first.
		AffineTransform newTransform = new AffineTransform(at);
		newTransform.concatenate(transform);

		if (txtr == null)
			uncache();

		//TODO: need to incorporate other RenderingHints in key.  Just using Antialias so far.
		Object t = (rh != null) ? rh.get(RenderingHints.KEY_ANTIALIASING) : null;
		boolean antialias;

		// A missing antialias hint counts as antialiasing on.
		if (t == null)
			antialias = true;
		else
			antialias = t.equals(RenderingHints.VALUE_ANTIALIAS_ON);

		// The id makes contexts per paint instance, so two paints on the same file and transform
		// never share one.
		String key = "CachingTexturePaintContext " + orgFile.getAbsolutePath() + " " + newTransform + " " + antialias + " " + id;
		PaintContext context = (PaintContext) Closet.get(key);

		if (context == null)
		{
			// Only the newest context is tracked; the previous one is cleaned up before being
			// replaced.
			context = new CachingPaintContext(this, newTransform, antialias);

			if (lastContext != null)
				lastContext.clean_up();
			lastContext = (CachingPaintContext) context;
		}

		// Stored on every call, renewing the context's time in the Closet.
		Closet.put(key, (Object) context, 30000, false);

		return context;
	}

	public int getTransparency()
	{
		// Always reported translucent, whatever the image holds.
		return TRANSLUCENT;
	}

	public Rectangle2D getAnchorRect()
	{
		return (Rectangle2D) anchor.clone();
	}

	/**
	 * Unique id of this paint, used in the keys of cached PaintContexts.
	 */
	static int idCtr = -1;
	/**
	 * Ids count down from -1, so each instance created through a constructor gets a distinct
	 * negative value.
	 */
	int id = idCtr--;

	public BufferedImage getImage()
	{
		if (txtr == null)
			uncacheImage();

		return txtr;
	}

	/**
	 * Return if cache is being used or not.
	 * 
	 * @return true if the image is not held in memory.
	 */
	public boolean isCached()
	{
		return (txtr == null);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality uses only anchor and orgFile; transform, name and id are ignored.
		if (obj == this)
			return true;
		if (!(obj instanceof CachingTexturePaint))
			return false;

		CachingTexturePaint o = (CachingTexturePaint) obj;

		if (!anchor.equals(o.anchor))
			return false;
		//only the main image MUST be the same or they're different
		if (!orgFile.equals(o.orgFile))
			return false;

		return true;
	}

	@SuppressWarnings("all")
	@Override
	public Object clone()
	{
		return new CachingTexturePaint(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The first object written is a tag that selects the file layout; readObject branches on
		// the same strings.
		if (out instanceof BytesOnlyObjectOutputStream)
		{
			out.writeObject("bytes");
			out.writeObject(new SerializableFile(cacheFile, true));
			out.writeObject(new SerializableFile(orgFile, true));
		}
		else if (out instanceof ResourceAwareOutputStream)
		{
			out.writeObject("resource");

			ResourceAwareOutputStream rOut = (ResourceAwareOutputStream) out;
			ResourceManager rsrcMgr = rOut.getResourceManager();

			if (cacheFile != null)
			{
				String resourceName = rsrcMgr.addResource("CachingTexturePaint.cacheFile", new FileResourceWriter(cacheFile));
				out.writeObject(resourceName);
			}
			else
				out.writeObject(null);
			if (orgFile != null)
			{
				String resourceName = rsrcMgr.addResource("CachingTexturePaint.orgFile", new FileResourceWriter(orgFile));
				out.writeObject(resourceName);
			}
			else
				out.writeObject(null);
		}
		else
		{
			out.writeObject("other");
			out.writeObject(cacheFile);
			out.writeObject(orgFile);
		}
		// Field order after the files must match readObject exactly; writeUTF rejects a null
		// orgName.
		out.writeUTF(orgName);
		out.writeInt(imageW);
		out.writeInt(imageH);
		out.writeDouble(anchor.getX());
		out.writeDouble(anchor.getY());
		out.writeDouble(anchor.getWidth());
		out.writeDouble(anchor.getHeight());
		out.writeObject(transform);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		String type = (String) in.readObject();

		if ("bytes".equals(type))
		{
			SerializableFile serializedCache = (SerializableFile) in.readObject();
			cacheFile = serializedCache.getFile();

			SerializableFile serializedOrg = (SerializableFile) in.readObject();
			orgFile = serializedOrg.getFile();
		}
		else if ("resource".equals(type))
		{
			if (!(in instanceof ResourceAwareInputStream))
				throw new IOException("this CachingTexturePaint was encoded with a resource manager, "
							+ "but decoded without one");

			ResourceAwareInputStream rIn = (ResourceAwareInputStream) in;
			Map<String, File> resources = rIn.getResources();

			// Resource names are read in the order written: cacheFile, then orgFile; a null name
			// means no file.
			String cacheFileName = (String) in.readObject();
			String orgFileName = (String) in.readObject();

			if (cacheFileName != null)
				cacheFile = resources.get(cacheFileName);
			else
				cacheFile = null;
			if (orgFileName != null)
				orgFile = resources.get(orgFileName);
			else
				orgFile = null;
		}
		else
		{
			cacheFile = (File) in.readObject();
			orgFile = (File) in.readObject();
		}

		orgName = in.readUTF();
		imageW = in.readInt();
		imageH = in.readInt();
		double x = in.readDouble();
		double y = in.readDouble();
		double w = in.readDouble();
		double h = in.readDouble();
		// The anchor is rebuilt as Rectangle2D.Double whatever subclass was written.
		anchor = new Rectangle2D.Double(x, y, w, h);
		// txtr and lastContext stay null, and field initializers do not run on deserialization, so
		// id is 0 and the image is loaded from cacheFile on first use.
		transform = (AffineTransform) in.readObject();
	}

	/**
	 * Derive a new pattern, plugging in the anchor rect to create a new object
	 * with new points only.
	 * 
	 * @param newAnchorRect
	 * @return new pattern object
	 */
	public IsTexturePaint derive(Rectangle2D newAnchorRect)
	{
		return new CachingTexturePaint(this, newAnchorRect);
	}

	/**
	 * Derive a new pattern for use as draw paint, transforming the image data.
	 * 
	 * @param newTransform
	 * @param replace
	 *            if false, the new transform is combined with this pattern's transform.
	 * @return new pattern object
	 */
	public IsTexturePaint derive(AffineTransform newTransform, boolean replace)
	{
		// Cloned so the caller's transform is not modified.
		AffineTransform transform = (AffineTransform) newTransform.clone();

		if (!replace)
			transform.preConcatenate(getTransform());

		BufferedImage image = getImage();
		BufferedImage newImage = MiscAWT.transform(image, transform);

		//apply new transform
		return (new CachingTexturePaint(newImage, getAnchorRect()));
	}

	/**
	 * In place transform a pattern.
	 * 
	 * @param newTransform
	 */
	public void transform(AffineTransform newTransform)
	{
		// Changes this paint in place; the transformed image stays in memory after cache(false).
		BufferedImage image = getImage();
		image = MiscAWT.transform(image, newTransform);

		imageW = image.getWidth();
		imageH = image.getHeight();

		txtr = image;

		// A new cache file is written, leaving any file shared with other paints untouched.
		cacheFile = null;
		cache(false);
	}
}
