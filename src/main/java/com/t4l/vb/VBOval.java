/*
 * An oval keeps all of its geometry in one bounding rectangle, so the point-editing methods
 * inherited from the curve type do nothing here. Copying goes through assign, which performs the
 * field copy inside a runnable handed to VBCurve.runInEventDispatchThread and then calls
 * recalculate. Moving or resizing shifts any gradient endpoints along with the rectangle, and
 * resizing also scales the stroke width. The drawn ellipse is built from the bounds inset by half
 * the stroke and kept in cachedShape.
 */
package com.t4l.vb;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.tree.TreeNode;

/** An oval shape defined by its bounding rectangle. */
@Deprecated
public class VBOval extends VBCurve implements Serializable, TreeNode{
  private static final long serialVersionUID = -957195739775490733L;
	int npoints = 0;
	protected boolean closed = false;
  Rectangle bounds = new Rectangle( 0, 0, 100, 100 );

	/**
	 * Reports closed for every oval, regardless of the closed field.
	 */
	@Override
	public boolean isClosed(){
  	return true;
	}

  /**
   * Writes a version float and then the bounds; readObject must read back in this same order.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException {
    out.writeFloat( 2.0005f );
    out.writeObject( bounds );
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    // The version value is read and discarded, so every stream is treated alike.
    in.readFloat( ); //version
    bounds = (Rectangle)in.readObject( );
  }

	public VBOval( VBOval c ){
		// The copy goes through assign, so it uses the same event dispatch thread path as any
		// other assignment.
		assign( c );
	}

	public VBOval(){
    setValue( "FINISHED", new Boolean( true ) );
	}

  /** A constructor for the oval given its bounding rectangle. */
  public VBOval( int x, int y, int width, int height ){
    this();
    bounds.setBounds( x, y, width, height );
  }

  /** Copies the values of the given oval into this one.
   * @param who the object to copy.
   */
  @Override
  public void assign( VBFrameComponent who ){
    super.assign( who );
    Runnable runnable = new Runnable(){
  	// The type check sits inside the runnable, so super.assign has already run before a non-oval
  	// argument is rejected.
  	public void run(){
      setValue( "FINISHED", new Boolean( true ) );
      if( !( who instanceof VBOval ) ) throw new RuntimeException( "Illegal attempt to assign a " + who.getClass().getName() + " to a VBCurve." );
      VBOval c = (VBOval)who;
      setValue( "PARENT", c.getValue( "PARENT" ) );
  		// The copy takes the source's uniqueID and linkID as well, so a clone carries the same
  		// identifiers as its original.
  		uniqueID = who.getUniqueID();
      linkID = who.getLinkID();
  		fill = c.fill;
  		frame = c.frame;
  		strokeWidth = c.strokeWidth;
      bounds.setBounds( c.bounds );
      if( c.getValue( "NAME" )!=null )
        setValue( "NAME", c.getValue( "NAME" ) );
  		recalculate();
  	}};
    VBCurve.runInEventDispatchThread( runnable, true );
  }

	/** Creates a duplicate of this oval. */
	@Override
	public Object clone(){
		return new VBOval( this );
	}

  @Override
  public void translate( int dx, int dy ){
    super.translate( dx, dy );
    bounds.translate( dx, dy );
    if( fill instanceof GradientPaint ){
      GradientPaint f = (GradientPaint)fill;
      // Gradient endpoints are truncated to whole pixels before moving, e.g. an endpoint x of 10.7
      // with dx 5 becomes 15.
      Point p1 = new Point( (int)f.getPoint1().getX(), (int)f.getPoint1().getY() );
      Point p2 = new Point( (int)f.getPoint2().getX(), (int)f.getPoint2().getY() );
      p1.translate( dx, dy );
      p2.translate( dx, dy );
      fill = new GradientPaint( p1, f.getColor1(), p2, f.getColor2(), f.isCyclic() );
    }
  	recalculate();
  }

  @Override
  public void setBounds( Rectangle r ){
    Rectangle oldR = getBounds();
    bounds.setBounds( r );
    if( fill instanceof GradientPaint ){
      Point p1 = new Point( (int)( .5 + (double)((GradientPaint)fill).getPoint1().getX() ), (int)( .5 + (double)((GradientPaint)fill).getPoint1().getY() ) );
      Point p2 = new Point( (int)( .5 + (double)((GradientPaint)fill).getPoint2().getX() ), (int)( .5 + (double)((GradientPaint)fill).getPoint2().getY() ) );
      // Each endpoint keeps its relative place inside the rectangle, rounded; with old bounds
      // 0,0,100,100 and new 0,0,200,50, an endpoint at (50,40) moves to (100,20).
      p1.x = (int)( .5 + ( (float)p1.x - oldR.x ) * r.width / oldR.width + r.x );
      p1.y = (int)( .5 + ( (float)p1.y - oldR.y ) * r.height / oldR.height + r.y );
      p2.x = (int)( .5 + ( (float)p2.x - oldR.x ) * r.width / oldR.width + r.x );
      p2.y = (int)( .5 + ( (float)p2.y - oldR.y ) * r.height / oldR.height + r.y );
      GradientPaint old = (GradientPaint)fill;
      fill = new GradientPaint( p1, old.getColor1(), p2, old.getColor2(), old.isCyclic() );
    }
    // The stroke scales by the square root of the product of the width and height ratios; for the
    // same change, 4 * sqrt( 200 / 100 * 50 / 100 ) stays 4.
    strokeWidth = (float)( strokeWidth * Math.sqrt( (double)r.width / oldR.width * r.height / oldR.height ) );
    recalculate();
  }

  /**
   * Nothing is stored, because the rectangle alone defines the oval.
   */
  @Override
  public void addPoint( int x, int y ){
    //this method is not needed!
  }

	@Override
	public int getHeight( ) {
		return bounds.height;
	}

	@Override
	public int getWidth( ) {
		return bounds.width;
	}

	@Override
	public boolean equals( Object obj ){
		// Bounds, fill, frame and stroke width decide equality; the identifiers are not compared.
		if( !( obj instanceof VBOval ) ) return false;
		VBOval c = (VBOval)obj;
    if( !bounds.equals( c.bounds ) ) return false;

  	if( fill instanceof Color && c.fill instanceof Color ) {
  		if( !fill.equals(c.fill)) return false;
  	}
  	else if( fill instanceof GradientPaint && c.fill instanceof GradientPaint ){
  		GradientPaint g1 = (GradientPaint)fill;
  		GradientPaint g2 = (GradientPaint)c.fill;
  		if( !g1.getColor1().equals( g2.getColor1() ) ) return false;
  		if( !g1.getColor2().equals( g2.getColor2() ) ) return false;
  		if( !g1.getPoint1().equals( g2.getPoint1() ) ) return false;
  		if( !g1.getPoint2().equals( g2.getPoint2() ) ) return false;
  	}
  	else if( fill != c.fill ) return false;

  	if( !frame.equals( c.frame ) ) return false;
  	if( strokeWidth != c.strokeWidth ) return false;
  	return true;
  }

  /**
   * Nothing is stored, for the same reason as addPoint.
   */
  @Override
  public void setPoint( int node, int x, int y ){
    //this method is not needed!
  }

  /**
   * Returns the shape of the oval, creating and caching it if needed.
   */
  @Override
  public Shape getShape(){
    // The cached shape is reused for as long as cachedShape stays set.
    if( cachedShape != null ) return cachedShape;
    cachedBounds = null;
    // Example: bounds 0,0,100,100 with stroke 4 give an ellipse at 2,2 sized 96x96.
    cachedShape = new Ellipse2D.Float( bounds.x + strokeWidth / 2f, bounds.y + strokeWidth / 2f, bounds.width - strokeWidth, bounds.height - strokeWidth );
    return cachedShape;
  }

}
