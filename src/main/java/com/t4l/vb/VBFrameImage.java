package com.t4l.vb;

import com.bric.ArchiveReader;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

/** A frame component that draws an image, which is kept cached while it is not in use. */
@Deprecated
public class VBFrameImage extends VBFrameComponent implements Serializable,  TreeNode{
  private static final long serialVersionUID = -957195739775490736L;
  transient boolean updatedDimensionsYet = false;
  transient BufferedImage image; //not serialized
  private int cachedImageWidth;
  private int cachedImageHeight;
  private transient boolean needsToCache = false;
  Rectangle bounds = new Rectangle( );

  @Override
  public VisualMember convertToVisualMember( ){
    VisualImage vi = new VisualImage( getImage( ) );
    AffineTransform at = new AffineTransform( );
    vi.setTransform( getTransform(at) );
    vi.setBounds( getBounds( ) );
    vi.setName( toString() );
    cache(); //getImage() may have uncached the image
    return vi;
  }

  //just so we can see where the problem came from
  String creationTrace = null;

  /** The key in the archive used to locate the cached image file. */
  transient String zipKey;

  protected static Icon imageIcon;

  public VBFrameImage( VBFrameImage i ){
    creationTrace = ErrorManager.getStackTrace();
    assign( i );
    cache();
  }

  /** A constructor for the image object.
    * @param image the image you want to draw over the video layer
    * @param name A descriptive name of the image, mainly used so the user remembers what image this layer is.  If the name starts with "http:/", only the part after the last "/" is used.
    */
  public VBFrameImage( BufferedImage image, String name ){
    this( image, false, name );
    creationTrace = ErrorManager.getStackTrace();
  }

  /** A constructor for the image object.
   * @param image the image you want to draw over the video layer
   * @param cacheImmediately If this is true, the image is cached immediately.
   * @param name A descriptive name of the image, mainly used so the user remembers what image this layer is.  If the name starts with "http:/", only the part after the last "/" is used.
   */
  public VBFrameImage( BufferedImage image, boolean cacheImmediately, String name ){
    creationTrace = ErrorManager.getStackTrace();
    setImage( image );
    bounds.width = image.getWidth( );
    bounds.height = image.getHeight( );
    if( cacheImmediately ) cache();
    if( name != null ){
      if( name.startsWith( "http:/" ) ) name = name.substring( name.lastIndexOf( "/" ) + 1 );
      setValue( "NAME", name );
    }
  }

  /**
   * The write order here must match readObject: version float, two ints, bounds, then zipKey.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException {
    out.writeFloat( 2.0005f );
    out.writeInt( cachedImageWidth );
    out.writeInt( cachedImageHeight );
    out.writeObject( bounds );
    // zipKey must already be set when this object is serialized.
    if( zipKey == null ) throw new RuntimeException( "writeObject() was made before the call to saveImage()?" );
    out.writeObject( zipKey );
    out.writeLong( uniqueID );
    out.writeInt( linkID );
  }

  protected void setNeedsToCache( boolean b ){
    needsToCache = b;
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.readFloat( ); //version
    cachedImageWidth = in.readInt( );
    cachedImageHeight = in.readInt( );
    bounds = (Rectangle)in.readObject( );
    zipKey = (String)in.readObject( );
    // The image field is transient, so after reading it is null and is loaded from this path on
    // the first getImage().
    String cacheImagePath = ArchiveReader.getFile( zipKey ).getAbsolutePath( );
    setValue( "Cache Image Path", cacheImagePath );
    // Bounds came from the stream, so sizing must not run again.
    updatedDimensionsYet = true; //assume we already updated dimensions!
  }

  @Override
  public Icon getIcon( ){
    if( imageIcon == null )
    imageIcon = new ImageIcon( getClass().getResource( "images/fl_imageobject.png" ) );
    return imageIcon;
  }

  /** Sizes the image to fit the animation according to the preferences, and centers it. */
  public void updateDimensions( ){
    // Runs at most once per object, because the flag is set before any sizing; deserialization and
    // assign() set it too, so neither is resized again.
    if( updatedDimensionsYet ) return;
    updatedDimensionsYet = true;
    if( VBAnimation.currentInstance.prefs.getBoolean( "VideoBlender.scaleToFit", true ) ){
      if( VBAnimation.currentInstance.prefs.getBoolean( "VideoBlender.scaleProportionally", true ) ){
        // Example: a 640x480 animation with 1280x720 bounds gives ratios 0.5 and 0.667, so the
        // ratio is 0.5 and the size becomes 640x360, rounded by adding .5 before truncating.
        // Centering then gives x = 0 and y = 60.
        float widthRatio = ((float)VBAnimation.currentInstance.getEffectiveWidth( ) ) / bounds.width;
        float heightRatio = ((float)VBAnimation.currentInstance.getEffectiveHeight( ) ) / bounds.height;
        float ratio = Math.min( widthRatio, heightRatio );
        // True when the image was not in memory, so the state can be restored after reading the
        // image's real size.
        boolean wasCached = image==null;
        BufferedImage image = getImage( ); //will uncache, just in case.
        bounds.width = (int) ( image.getWidth() * ratio + .5f );
        bounds.height = (int) ( image.getHeight() * ratio + .5f );
        if( wasCached ) cache(); //back to how it was before. The getImage method is used so we have the true width and heigh to use, so we can scale it correctly.
      } else {
        bounds.width = VBAnimation.currentInstance.getEffectiveWidth( );
        bounds.height = VBAnimation.currentInstance.getEffectiveHeight( );
      }
    }
    bounds.x = VBAnimation.currentInstance.getEffectiveWidth( ) / 2 - bounds.width / 2;
    bounds.y = VBAnimation.currentInstance.getEffectiveHeight() / 2 - bounds.height / 2;
  }

  /** Returns true if the image is not currently held in memory. */
  public boolean isCached( ){
    return image == null;
  }

  @Override
  public int getWidth( ) {
    return bounds.width;
  }

  @Override
  public int getHeight( ){
    return bounds.height;
  }

  /** Caches the image if needed and releases it from memory. */
  public void cache( ){
    // The image must either be in memory or already have a cache path; otherwise this throws.
    if( image == null && getValue( "Cache Image Path" ) == null ) throw new NullPointerException( "I needed to cache " + this + " but there was no iamge to cache." );
    if( image == null ) return; //already cached!
    // The two-argument cache is called only when the image changed since it was last loaded or has
    // never been given a cache path; otherwise the in-memory copy is just dropped.
    if( needsToCache || getValue( "Cache Image Path" )==null ){
      // Dimensions are settled before the image leaves memory, since updateDimensions needs the
      // image's real size.
      if( !updatedDimensionsYet ) updateDimensions();
      cache( image, null );
    }
    if( image != null )
    if( image.getProperty( "recycle" )==null || image.getProperty( "recycle" ).toString().equals( "false" ) ){
      image.flush();
    }
    image = null;
  }

  /** Assigns one frame image to this one. */
  @Override
  public void assign( VBFrameComponent c ){
    // The type is checked before super.assign, so a wrong type changes nothing.
    if( !( c instanceof VBFrameImage ) ) throw new RuntimeException( "Illegal attempt to assign a " + c.getClass().getName() + " to a VBFrameImage." );
    super.assign(c);
    Runnable runnable = new Runnable( ){
      public void run( ){
        VBFrameImage i = (VBFrameImage)c;
        updatedDimensionsYet = true; //no need to!  Copying everything.
        setValue( "PARENT", c.getValue( "PARENT" ) );
        if( i.getValue( "NAME" )!=null )
        setValue( "NAME", i.getValue( "NAME" ) );
        // The path is shared only when the source's image is current on disk; otherwise the image
        // is copied, which loads it into the source's memory and marks this one as needing
        // caching.
        if( i.getValue( "Cache Image Path" ) != null && !i.needsToCache ){
          setValue( "Cache Image Path", c.getValue( "Cache Image Path" ) );
        }else setImage( i.getImage() );
        linkID = i.linkID;
        bounds.setBounds( i.bounds );
        linkID = c.getLinkID();
      }
    };
    VBCurve.runInEventDispatchThread( runnable, true );
  }

  /** Simply changes the values of the bounds. */
  @Override
  public void setBounds( Rectangle r ){
    bounds.setBounds( r );
  }

  /** Creates a copy of this frame object. */
  @Override
  public Object clone( ){
    return new VBFrameImage( this );
  }

  public int getImageWidth( ){
    return cachedImageWidth;
  }

  public int getImageHeight( ){
    return cachedImageHeight;
  }

  /** Returns the buffered image of this object.  If the image was cached, it automatically uncaches it. */
  public BufferedImage getImage( ){
    try{
      if( image == null ){
        // Loaded under the key "frameImage" plus uniqueID, and it matches what is stored, so no
        // write-back is needed.
        image = uncache( null, "frameImage" + uniqueID );
        setNeedsToCache( false );
      }
      return image;
    }catch( Exception e ){
      e.printStackTrace();
      throw new RuntimeException( "The image could not be uncached correctly.  See the error log for more details." );
    }
  }

  public void setImage( BufferedImage i ){
    // Setting the same instance again changes nothing, including the needs-to-cache flag. The
    // image must not be null.
    if( image == i ) return;
    image = i;
    // The size stays readable through getImageWidth/getImageHeight after the image is released.
    cachedImageWidth = i.getWidth(); //so we can read it now.
    cachedImageHeight = i.getHeight(); //so we can read it now.
    setNeedsToCache( true );
  }

  public VBFrameImage( BufferedImage image, int id ){
    this( image, null );
    linkID = id;
  }

  /** Draws the image onto the given Graphics context.
   * @param graphics the Graphics context to draw on
   * @param topleft if true, the image is drawn at its own size translated to the top left; otherwise it is drawn with this component's transform at the size of its bounds.
   */
  @Override
  public void paint( Graphics graphics, boolean topleft ){
    // The first paint triggers sizing and centering.
    if( !updatedDimensionsYet ) updateDimensions();
    Graphics2D g = (Graphics2D)graphics;
    AffineTransform oldTransform = g.getTransform();
    // If the image was not in memory before painting, it is released again afterwards.
    boolean wasCachedBefore = image==null;
    if( topleft ){
      // The translation cancels the bounds offset, so the image lands at the origin at its natural
      // size.
      g.setTransform( AffineTransform.getTranslateInstance( -bounds.x, -bounds.y ) );
      g.drawImage( getImage(), bounds.x, bounds.y, getImage( ).getWidth( ), getImage( ).getHeight( ), null );
    }
    else {
      g.setTransform( getTransform( g.getTransform() ) );
      // The image is stretched to the bounds under the component's transform.
      g.drawImage( getImage(), bounds.x, bounds.y, bounds.width, bounds.height, null );
    }
    if( wasCachedBefore ) cache();
    // The caller's transform is restored so later drawing on the same Graphics is unaffected.
    g.setTransform( oldTransform );
  }

  /** Returns the bounds of this image. */
  @Override
  public Shape getOutline(){
    return bounds;
  }

  @Override
  public Rectangle getBounds( ){
    // The live rectangle is returned, so a caller's changes alter this component.
    return bounds;
  }

  @Override
  public void translate( int dx, int dy ){
    super.translate( dx, dy );
    bounds.translate( dx, dy );
  }

}
