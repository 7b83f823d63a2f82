/*
 * Static helpers for the fill-editing code: they compare paints, expose and move the draggable
 * control handles of gradient and texture paints, convert and resize gradients, and build texture
 * paints from files or images. Editing runs as a loop. getPointCount gives the number of handles
 * for a paint, and getPoint maps a handle index to a location through the paint transform and,
 * unless raw, the object transform. setPoint takes a moved handle, undoes the paint transform and
 * returns a newly built paint. No method mutates the paint it is given; each change returns a new
 * instance. The class holds no state.
 */
package com.t4l.awt;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class PaintUtils {
   
   /**
    * Returns true for the same instance, including two nulls; a single null fails every instanceof
    * test and falls through to false. Paints of different kinds also end up false.
    */
   public static boolean paintsEqual(Paint paint1, Paint paint2) {
      
      // Identity is checked first so two nulls compare equal before any cast is attempted.
      if ( paint1==paint2 ) return true;
      if ( paint1 instanceof Color && paint2 instanceof Color )
         return paint1.equals(paint2);
      
      // non-texture gradient paint checks
      
      if ( paint1 instanceof LinearGradientPaint && paint2 instanceof LinearGradientPaint ) {
         LinearGradientPaint pp1 = (LinearGradientPaint)paint1;
         LinearGradientPaint pp2 = (LinearGradientPaint)paint2;
         // Point2D and AffineTransform equality is by value, so two gradients built separately
         // with the same geometry, stops and transform count as equal.
         boolean equals = pp1.getStartPoint().equals(pp2.getStartPoint());
         equals &= pp1.getEndPoint().equals(pp2.getEndPoint());
         equals &= pp1.getCycleMethod() == pp2.getCycleMethod();
         equals &= Arrays.equals(pp1.getFractions(), pp2.getFractions());
         equals &= Arrays.equals(pp1.getColors(), pp2.getColors());
         equals &= pp1.getTransform().equals(pp2.getTransform());
         return equals;
      }
            
      if ( paint1 instanceof RadialGradientPaint && paint2 instanceof RadialGradientPaint ) {
         RadialGradientPaint pp1 = (RadialGradientPaint)paint1;
         RadialGradientPaint pp2 = (RadialGradientPaint)paint2;
         boolean equals = pp1.getCenterPoint().equals(pp2.getCenterPoint());
         equals &= pp1.getFocusPoint().equals(pp2.getFocusPoint());
         // The radius is compared with exact float equality, so any rounding difference in a
         // rebuilt gradient makes the two paints differ.
         equals &= pp1.getRadius()==pp2.getRadius();
         equals &= pp1.getCycleMethod() == pp2.getCycleMethod();
         equals &= Arrays.equals(pp1.getFractions(), pp2.getFractions());
         equals &= Arrays.equals(pp1.getColors(), pp2.getColors());
         equals &= pp1.getTransform().equals(pp2.getTransform());
         return equals;
      }
      
      if ( paint1 instanceof CircularGradientPaintExt && paint2 instanceof CircularGradientPaintExt ) {
         // equals() in CircularGradientPaintExt is already deep enough
         return paint1.equals(paint2);
      }
      if ( paint1 instanceof AngularGradientPaint && paint2 instanceof AngularGradientPaint ) {
         // equals() in AngularGradientPaint is already deep enough
         return paint1.equals(paint2);
      }
            
      // texture paint checks

      if ( paint1 instanceof IsTexturePaint && paint2 instanceof IsTexturePaint ) {
         IsTexturePaint pp1 = (IsTexturePaint)paint1;
         IsTexturePaint pp2 = (IsTexturePaint)paint2;
         // Objects.equals is used here so that a null transform, anchor rectangle or image on both
         // sides counts as a match instead of throwing.
         boolean equals = Objects.equals(pp1.getTransform(), pp2.getTransform());
         equals &= Objects.equals(pp1.getAnchorRect(), pp2.getAnchorRect());
         equals &= pp1.getTransparency()==pp2.getTransparency();
         equals &= Objects.equals(pp1.getImage(), pp2.getImage());
         return equals;
      }

      return false;
   }
   
   /**
    * Spreads count stops evenly from 0 to 1, e.g. count 5 gives 0, 0.25, 0.5, 0.75, 1. A count of
    * 0 gives an empty array.
    */
   public static float[] getEquallyDistributedFractions(final int count) {
      float[] fractions = new float[count];
      for ( int i=0; i<fractions.length; ++i ) {
         fractions[i] = i/(float)(fractions.length-1);
      }
      return fractions;
   }
   
   /**
    * Returns 60% of half the shorter side of r, e.g. a 100x50 rectangle uses 50/2 = 25 and gives
    * 15. A zero result is replaced by 1.
    */
   public static float getRadius(Rectangle2D r) {
      float radius = 1;
      // |x - centerX| is half the width and |y - centerY| is half the height, so this branch picks
      // the smaller half-extent.
      if ( r.getWidth()<r.getHeight() ) {
         radius = (float)Math.abs(r.getX()-r.getCenterX());
      } else {
         radius = (float)Math.abs(r.getY()-r.getCenterY());
      }
      radius = (float)(radius*0.6);
      // The abs calls keep the radius non-negative, so this only catches a zero radius from a
      // degenerate rectangle.
      if ( radius<=0 ) radius = 1;
      return radius;
   }
         
   /**
    * Counts the handles that getPoint and setPoint accept. Radial and texture paints have 5 (four
    * edge midpoints plus the centre), two-point gradients have 2, a Color has none, and -1 marks a
    * paint kind with no handle support.
    */
   public static int getPointCount(Paint p) {
      if ( p instanceof Color )
         return 0;
      if ( p instanceof IsTexturePaint )
         return 5;
      if ( p instanceof RadialGradientPaint )
         return 5;
      if ( p instanceof LinearGradientPaint )
         return 2;
      if ( p instanceof CircularGradientPaintExt )
         return 2;
      if ( p instanceof AngularGradientPaint )
         return 2;
      return -1;
   }
   
   /**
    * Starts from an identity transform, so a Color or an unknown paint reports no transformation.
    * The order of the checks decides which getter is used when a paint matches more than one type.
    */
   public static AffineTransform getTransformForPaint(Paint paint) {
      AffineTransform paintTransform = new AffineTransform();
      if ( paint instanceof CircularGradientPaintExt )
         paintTransform = ((CircularGradientPaintExt)paint).getTransform();
      else if ( paint instanceof AngularGradientPaint )
         paintTransform = ((AngularGradientPaint)paint).getTransform();
      else if ( paint instanceof RadialGradientPaint )
         paintTransform = ((RadialGradientPaint)paint).getTransform();
      else if ( paint instanceof LinearGradientPaint )
         paintTransform = ((LinearGradientPaint)paint).getTransform();
      else if ( paint instanceof IsTexturePaint )
         paintTransform = ((IsTexturePaint)paint).getTransform();
      return paintTransform;
   }
   
   /**
    * pointIndex follows the numbering of getPoint. Only the paint transform is undone here, so a
    * point taken from getPoint with raw false still carries the object's own transform, and the
    * caller must remove it first.
    */
   public static Paint setPoint(int pointIndex, Point2D p, Paint startingPaint) {
      
      // Note that this is done when startingPaint
      // has an active transform.
      
      // The specification of Point2D for various
      // paints is done assuming there
      // is no transform in effect.
      // So in the case of transform being active,
      // the specification of new point coordinates
      // needs to go in "backwards", i.e.
      // accounting for the active transform
      // when specifying the new point 'p'.
      
      AffineTransform paintTransform = getTransformForPaint(startingPaint);
      // The point is cloned so the caller's Point2D is left untouched by the in-place inverse
      // transform below.
      Point2D point = (Point2D)p.clone();
      if ( paintTransform!=null ) {
         try {
            // If the transform cannot be inverted, the stack trace is printed and the point is
            // used as given, in paint space unchanged.
            paintTransform.inverseTransform(point, point);
         } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
         }
      }
      
      if (startingPaint instanceof CircularGradientPaintExt) {
         CircularGradientPaintExt g = (CircularGradientPaintExt) startingPaint;
         if (pointIndex == 0) {
            if ( point.equals(g.getPoint1()) ) point.setLocation(point.getX()-1,point.getY());
            return new CircularGradientPaintExt(point, g.getPoint2(), g
                  .getColors(), g.getIntervals(), g.getTransform());
         }
         if (pointIndex == 1) {
            if ( point.equals(g.getPoint2()) ) point.setLocation(point.getX()-1,point.getY());
            return new CircularGradientPaintExt(g.getPoint1(), point, g
                  .getColors(), g.getIntervals(), g.getTransform());
         }
      } else if (startingPaint instanceof LinearGradientPaint) {
         LinearGradientPaint g = (LinearGradientPaint) startingPaint;
         if (pointIndex == 0) {
            // LinearGradientPaint rejects equal start and end points, so a handle dropped on the
            // other endpoint is shifted one unit left to keep the constructor from throwing.
            if ( point.equals(g.getEndPoint()) ) point.setLocation(point.getX()-1,point.getY());
            return new LinearGradientPaint(point, g.getEndPoint(), g.getFractions(), g.getColors(), g
                  .getCycleMethod(), g.getColorSpace(), g.getTransform());
         }
         if (pointIndex == 1) {
            if ( point.equals(g.getStartPoint()) ) point.setLocation(point.getX()-1,point.getY());
            return new LinearGradientPaint(g.getStartPoint(), point, g.getFractions(), g.getColors(), g
                  .getCycleMethod(), g.getColorSpace(), g.getTransform());
         }
      } else if (startingPaint instanceof AngularGradientPaint) {
         AngularGradientPaint g = (AngularGradientPaint) startingPaint;
         Point2D center = g.getCenter();
         Point2D point2 = g.getPoint2();
         // Index 0 moves the centre and index 1 moves the second point. Any other index keeps both
         // and still returns a derived copy.
         if (pointIndex == 0) {
            center = point;
         }
         if (pointIndex == 1) {
            point2 = point;
         }
         return g.deriveAngularGradientPaint(center, point2);
      } else if (startingPaint instanceof RadialGradientPaint) {
         RadialGradientPaint radialPaint = (RadialGradientPaint) startingPaint;
         // The handles are laid out on the transformed bounds, so the new rectangle is built in
         // those same coordinates.
         Rectangle2D oldTransformedBounds =
            getRadialGradientPaintBounds(radialPaint);
         float oldLeft =
            (float)oldTransformedBounds.getX();
         float oldTop =
            (float)oldTransformedBounds.getY();
         float oldRight =
            (float)oldTransformedBounds.getMaxX();
         float oldBottom =
            (float)oldTransformedBounds.getMaxY();
         Point2D center = radialPaint.getCenterPoint();
         Rectangle2D r = null;
         // These distances use the caller's p, not the inverse-transformed point, because the
         // bounds above are already in transformed space.
         float dx = (float)Math.abs(center.getX()-p.getX());
         float dy = (float)Math.abs(center.getY()-p.getY());
         // Left and right handles resize the width symmetrically about the centre. For example,
         // centre (50,50) with p at (80,40) gives dx 30, so x runs 20..80 while the top and bottom
         // stay put.
         if (pointIndex == 0 || pointIndex==1) {
            r = new Rectangle2D.Float((float)(center.getX()-dx),oldTop,dx*2,oldBottom-oldTop);
         } else if (pointIndex == 2 || pointIndex==3) {
            r = new Rectangle2D.Float(oldLeft,(float)(center.getY()-dy),oldRight-oldLeft,dy*2);
         } else if (pointIndex == 4) {
            r = (Rectangle2D)oldTransformedBounds.clone();
            r = (Rectangle2D)MiscAWT.translate(r,p.getX()-center.getX(),p.getY()-center.getY());
         }
         // This RadialGradientPaint constructor derives its own centre, radius and transform from
         // r, so the old transform is replaced rather than carried over.
         return new RadialGradientPaint(r, radialPaint.getFractions(), radialPaint.getColors(), radialPaint.getCycleMethod());
      } else  if (startingPaint instanceof IsTexturePaint) {
         // The same edge-and-centre scheme as the radial case, here applied to the anchor
         // rectangle using the inverse-transformed point. derive is used so the texture keeps its
         // other settings.
         Rectangle2D r = ((IsTexturePaint)startingPaint).getAnchorRect();
         Point2D center = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()+r.getHeight()/2));
         float oldLeft = (float)r.getX();
         float oldTop = (float)r.getY();
         float oldRight = (float)(r.getX()+r.getWidth());
         float oldBottom = (float)(r.getY()+r.getHeight());
         float dx = (float)Math.abs(center.getX()-point.getX());
         float dy = (float)Math.abs(center.getY()-point.getY());
         if (pointIndex == 0 || pointIndex==1) {
            r = new Rectangle2D.Float((float)(center.getX()-dx),oldTop,dx*2,oldBottom-oldTop);
         } else if (pointIndex == 2 || pointIndex==3) {
            r = new Rectangle2D.Float(oldLeft,(float)(center.getY()-dy),oldRight-oldLeft,dy*2);
         } else if (pointIndex == 4) {
            r = (Rectangle2D)MiscAWT.translate(r,point.getX()-center.getX(),point.getY()-center.getY());
         }
         return ((IsTexturePaint)startingPaint).derive(r);
         
      }
      // Reached for a Color, an unsupported paint kind, or an index outside 0..1 for a circular or
      // linear gradient.
      throw new RuntimeException("Couldn't define point "+pointIndex+" for a "+startingPaint.getClass().getName());
   }
   
   /**
    * Same as the four-argument form with raw false, so the result includes the object's transform.
    */
   public static Point2D getPoint(int n, Object obj, Paint p) {
      return getPoint(n, obj, p, false);
   }
   

   /**
    * Returns null when obj has no fill or its optional fill is switched off. When p is null, the
    * object's current fill is used.
    */
   public static Point2D getPoint(int n, Object obj, Paint p, boolean raw) {
      Point2D result = null;
      AffineTransform paintTransform = null;
      if ( !(obj instanceof Fillable) )
         return null;
      if ( obj instanceof HasOptionalFill ) {
         if ( !((HasOptionalFill)obj).isFillActive() )
            return null;
      }
      if (p == null)
         p = ((Fillable)obj).getFill();
      if (p instanceof CircularGradientPaintExt) {
         paintTransform = ((CircularGradientPaintExt) p).getTransform();
         if (n == 0)
            result = ((CircularGradientPaintExt) p).getPoint1();
         if (n == 1)
            result = ((CircularGradientPaintExt) p).getPoint2();
      } else if (p instanceof LinearGradientPaint) {
         paintTransform = ((LinearGradientPaint) p).getTransform();
         if (n == 0)
            result = ((LinearGradientPaint) p).getStartPoint();
         if (n == 1)
            result = ((LinearGradientPaint) p).getEndPoint();
      } else if (p instanceof AngularGradientPaint) {
         paintTransform = ((AngularGradientPaint) p).getTransform();
         if (n == 0)
            result = ((AngularGradientPaint) p).getCenter();
         if (n == 1)
            result = ((AngularGradientPaint) p).getPoint2();
      } else if (p instanceof RadialGradientPaint) {
         // Radial handles lie on the square around the circle. For centre (10,20) and radius 5,
         // indexes 0..4 give (5,20), (15,20), (10,15), (10,25) and the centre (10,20).
         paintTransform = ((RadialGradientPaint) p).getTransform();
         Point2D center = ((RadialGradientPaint) p).getCenterPoint();
         float radius =  ((RadialGradientPaint) p).getRadius();
         Rectangle2D r = new Rectangle2D.Float((float)center.getX()-radius,(float)center.getY()-radius,2*radius,2*radius);
         if ( n==0 ) result = new Point2D.Float((float)r.getX(),(float)(r.getY()+r.getHeight()/2));
         if ( n==1 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()),(float)(r.getY()+r.getHeight()/2));
         if ( n==2 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()));
         if ( n==3 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()+r.getHeight()));
         if ( n==4 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()+r.getHeight()/2));
      } else if ( p instanceof IsTexturePaint ) {
         Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
         if ( n==0 ) result = new Point2D.Float((float)r.getX(),(float)(r.getY()+r.getHeight()/2));
         if ( n==1 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()),(float)(r.getY()+r.getHeight()/2));
         if ( n==2 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()));
         if ( n==3 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()+r.getHeight()));
         if ( n==4 ) result = new Point2D.Float((float)(r.getX()+r.getWidth()/2),(float)(r.getY()+r.getHeight()/2));
         paintTransform = ((IsTexturePaint) p).getTransform(); 
      }
      // Any index not set above, or a paint with no handles such as a Color, leaves result null
      // and ends here.
      if (result == null)
         throw new IllegalArgumentException("Point " + n
               + " does not exist for a " + p.getClass().getName());
      // The handle is first taken from paint space into the object's space by the paint's
      // transform.
      if ( paintTransform!=null ) 
         paintTransform.transform(result,result);
      if ( !raw ) {
         // For a group, the transform of its last child is used, which assumes the group has at
         // least one child.
         if ( obj instanceof VisualGroup ) {
            VisualMember lastChild = (VisualMember)((VisualGroup)obj).getChildArray()[((VisualGroup)obj).getChildArray().length-1];
            AffineTransform t = lastChild.getTransform();
            t.transform(result,result);
         } else if ( obj instanceof VisualMember ) {
            AffineTransform t = ((VisualMember)obj).getTransform();
            t.transform(result,result);
         }
      }
      return result;
   }
   
   /**
    * When the size is unchanged, the same array instance is returned, not a copy. In fraction mode
    * the new entries are spaced evenly from 0 to 1.
    */
   public static float[] adjustIntervals(float[] originalArray, int newArraySize, boolean asFractions) {
      
      if ( newArraySize==originalArray.length )
         return originalArray;
      
      float[] newArray = new float[newArraySize];
      
      float increment = 0;

      if ( asFractions ) {
         
         increment = 1f/((float)newArraySize-1f);
         for ( int i=0; i<newArray.length; ++i ) {
            newArray[i] = i*increment;
         }
         
      }
      else {
         
         // The span is divided by the new size, not by size - 1. For example, [0,10] resized to 4
         // gives 0, 2.5, 5 and 7.5.
         increment = (originalArray[originalArray.length-1]-originalArray[0])/newArraySize;
         for ( int i=0; i<newArray.length; ++i ) {
            newArray[i] = increment*i+originalArray[0];
         }
         
      }
      
      return newArray;
      
   }
   
   /**
    * Shifts the brightness by 0.3 toward the other half of the range: a brightness of 0.8 becomes
    * 0.5, and 0.2 becomes 0.5. Hue and saturation are kept, and new Color(int) makes the result
    * fully opaque.
    */
   public static Color getSecondColor(Color c1) {
      float[] f = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
      if ( f[2]>0.5 )
         f[2] = f[2]-0.3f;
      else
         f[2] = f[2]+0.3f;
      return new Color(Color.HSBtoRGB(f[0],f[1],f[2]));
   }

   /**
    * Builds the square of side 2 x radius around the centre, maps it through the paint's transform
    * and returns the axis-aligned bounds. For example, centre (50,50), radius 10 and an x-scale of
    * 2 give x from 80 to 120.
    */
   public static Rectangle2D getRadialGradientPaintBounds(
         RadialGradientPaint radialPaint) {
      Point2D center = radialPaint.getCenterPoint();
      float radius = radialPaint.getRadius();
      float oldLeft = (float)center.getX()-radius;
      float oldTop = (float)center.getY()-radius;
      float oldRight = (float)center.getX()+radius;
      float oldBottom = (float)center.getY()+radius;
      Rectangle2D untransformedBounds = 
         new Rectangle2D.Float(oldLeft,oldTop,oldRight-oldLeft,oldBottom-oldTop);
      Rectangle2D transformedBounds = 
         radialPaint.getTransform().createTransformedShape(untransformedBounds).getBounds2D();
      return transformedBounds;
   }

   /**
    * A null file makes the user choose one. Cancelling the dialog, or cancelling the progress
    * task, throws UserCancelledException.
    */
   public static Paint getTexturePaint(
         File file, 
         Paint p, 
         Rectangle2D r, 
         final Component component, 
         boolean stretchToR, 
         int maxWidth, 
         int maxHeight) {
      
      TaskDescription taskDescription = null;
      if ( file==null ) {
            
         // A one-element array lets the anonymous Runnable pass the chosen file back to this
         // thread.
         final File[] chosenFile = new File[1];
         
         Runnable openDialog = new Runnable() {
            public void run() {
               File chosen = MiscFileDialog.openFileDialog(
                     null,
                     component,
                     Tech4Learning.getGraphicImageFileFilter(),
                     "Supported Images");
               chosenFile[0] = chosen;
            }
         };
         // The file dialog is shown in the event dispatch thread,
         // waiting until the user has made a choice.
         MiscAWT.runInEventDispatchThread(true, openDialog);
         file = chosenFile[0];
         
         // check if the chosen file is null, meaning the user cancelled
         // the file dialog
         if ( file==null ) {
            throw new UserCancelledException();
         }
         
         Frame frame = null;
         if ( component instanceof Frame ) {
            frame = (Frame)component;
         } else {
            frame = (Frame)SwingUtilities.getWindowAncestor(component);
         }
         // A progress task is only created off the event dispatch thread and only for an
         // ApplicationFrame, so loading from the UI thread shows no progress.
         if ( !SwingUtilities.isEventDispatchThread() &&
               frame instanceof ApplicationFrame ) {
            taskDescription = ((ApplicationFrame)frame).createTaskDescription(Strings.Get("LoadingFile"), Strings.Get("LoadingFileDialogTitle"));
         }
         
         
      }
      
      try {
         if ( taskDescription!=null ) {
            // Cancellation is checked between each slow step, so a user who cancels stops the work
            // at the next checkpoint.
            if ( taskDescription.isCancelled() || taskDescription.isFinished() ) {
               throw new UserCancelledException();
            }
         }
         if ( ImageUtilities.accepts(file) ) {
            Rectangle2D anchorRect = null;
            // Without stretching, the anchor stays null and the texture paint decides its own
            // placement.
            if ( stretchToR ) {
               anchorRect = r;
            };
            CachingTexturePaint cachingPaint = new CachingTexturePaint(file,anchorRect,maxWidth,maxHeight);
            if ( taskDescription!=null ) {
               if ( taskDescription.isCancelled() || taskDescription.isFinished() ) {
                  throw new UserCancelledException();
               } 
            }
            return cachingPaint;
         } else {
            BufferedImage bi = ImageUtilities.createBufferedImage(file);
            if ( taskDescription!=null ) {
               if ( taskDescription.isCancelled() || taskDescription.isFinished() ) {
                  throw new UserCancelledException();
               }
            }
            // If plain image decoding fails, the file is loaded as visual members and rendered to
            // an image. Any failure there is swallowed, so bi can stay null.
            if ( bi==null ) {
               try {
                  VisualMember[] m = VisualMemberFactory.get().create(file, null, null);
                  bi = MiscAWT.paint(m, null, false, false, true);
               } catch (Exception e){}
            }
            if ( taskDescription!=null ) {
               if ( taskDescription.isCancelled() || taskDescription.isFinished() ) {
                  throw new UserCancelledException();
               }
            }
            // A null image makes the overload return p unchanged.
            return getTexturePaint(bi, p, r, stretchToR, maxWidth, maxHeight);
         }
      } finally {
         // The task is finished in every path, including cancellation and exceptions, so its
         // progress display is always closed.
         if ( taskDescription!=null )
            taskDescription.finish();
      }
         
   }

   /**
    * Returns p unchanged when image is null. With stretchToR, the image fills r exactly.
    */
   public static Paint getTexturePaint(
         Image image, 
         Paint p, 
         Rectangle2D r, 
         boolean stretchToR, 
         int maxWidth, 
         int maxHeight) {
      if ( image!=null ) {
         Rectangle2D rect = r;
         // Without stretching, the image keeps its natural size and is centred on the existing
         // texture's anchor, else on r, else on its own half-size. For example, a 200x100 image
         // centred on (50,50) gets the rectangle (-50,0,200,100).
         if ( !stretchToR ) {
            Point2D center = null;
            double hw = image.getWidth(null)*0.5;
            double hh = image.getHeight(null)*0.5;
            if ( p instanceof IsTexturePaint ) {
               r = ((IsTexturePaint)p).getAnchorRect();
               center = new Point2D.Double(r.getCenterX(),r.getCenterY());
            }
            if ( center==null && r!=null ) {
               center = new Point2D.Double(r.getCenterX(),r.getCenterY());
            } else if ( center==null ) {
               center = new Point2D.Double(hw,hh);
            }
            rect = new Rectangle2D.Float((float)(center.getX()-hw),(float)(center.getY()-hh),(float)(hw*2),(float)(hh*2));
         }
         CachingTexturePaint texturePaint = new CachingTexturePaint(ImageUtilities.createBufferedImage(image),rect);   
         return texturePaint;
      }
      return p;
   }
   
   /**
    * Collapses a paint to one colour: the first stop of a gradient, the colour itself, or white
    * for anything else such as a texture.
    */
   public static Color setPaintToColor(Paint p) {
      if (p instanceof LinearGradientPaint) {
         return ((LinearGradientPaint)p).getColors()[0];
      }
      if (p instanceof RadialGradientPaint) {
         return ((RadialGradientPaint)p).getColors()[0];
      }
      if (p instanceof CircularGradientPaintExt) {
         return ((CircularGradientPaintExt)p).getColors()[0];
      }
      if (p instanceof AngularGradientPaint) {
         return ((AngularGradientPaint)p).getColors()[0];
      }
      if (p instanceof Color) {
         return (Color)p;
      }
      return Color.white;
   }

   /**
    * true turns a radial gradient into a circular one, and false turns a circular one back into a
    * radial. Any other combination returns p as is.
    */
   public static Paint setCircular(boolean b, Paint p) {
      if (b && p instanceof RadialGradientPaint) {
         RadialGradientPaint g = (RadialGradientPaint)p;
         Rectangle2D r = getRadialGradientPaintBounds(g);
         // The points come from already-transformed bounds, which is why the new paint gets an
         // identity transform.
         Point2D p1 = new Point2D.Double(r.getCenterX(),r.getY());
         Point2D p2 = new Point2D.Double(r.getCenterX(),r.getCenterY());
         return  new CircularGradientPaintExt(p1, p2, g.getColors(), g.getFractions(), 
               new AffineTransform());
      }
      if (!b && p instanceof CircularGradientPaintExt) {
         CircularGradientPaintExt g = (CircularGradientPaintExt)p;
         Point2D p1 = g.getPoint1();
         Point2D centerPoint = g.getPoint2();
         // The distance between the two points becomes the radius. The focus is placed on the
         // centre, and cycling is fixed to NO_CYCLE.
         float radius = (float)p1.distance(centerPoint);
         return new RadialGradientPaint(centerPoint, radius, centerPoint, g.getIntervals(), g.getColors(), 
               MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
               g.getTransform());
      }
      return p;
   }

   /**
    * Only linear gradients are affected. REPEAT counts as cyclic and every other method as not
    * cyclic, so asking for false on a REFLECT gradient leaves it unchanged.
    */
   public static Paint setCyclic(boolean b, Paint p) {
      if ( p instanceof LinearGradientPaint ) {
         MultipleGradientPaint.CycleMethod cycleMethod = ((LinearGradientPaint)p).getCycleMethod();
         boolean isCyclic = cycleMethod==MultipleGradientPaint.CycleMethod.REPEAT; 
         if ( b!=isCyclic ) {
            LinearGradientPaint g = (LinearGradientPaint) p;
            return new LinearGradientPaint(g.getStartPoint(), g.getEndPoint(),
                  g.getFractions(), g.getColors(),
                  b?MultipleGradientPaint.CycleMethod.REPEAT:
                     MultipleGradientPaint.CycleMethod.NO_CYCLE,
                  g.getColorSpace(), g.getTransform());
         }
      }
      return p;
   }

   /**
    * Fits a gradient's geometry to r while keeping its stops, colours and transform. Textures,
    * colours and unknown paints are returned untouched.
    */
   public static Paint resize(Paint paint, Rectangle2D r) {
      if (paint instanceof LinearGradientPaint) {
         Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
         Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
         // dx and dy are a quarter of the width and height, so for r = (0,0,100,80) the gradient
         // runs from (25,20) to (75,60).
         double dx = Math.abs(upperLeft.getX()-center.getX())/2;
         double dy = Math.abs(upperLeft.getY()-center.getY())/2;
         Point2D startPoint =
            new Point2D.Float((float)(upperLeft.getX()+dx), (float)(upperLeft.getY()+dy));
         Point2D endPoint =
            new Point2D.Float((float)(center.getX()+dx), (float)(center.getY()+dy));
         LinearGradientPaint g = (LinearGradientPaint) paint;
         g = new LinearGradientPaint(startPoint, endPoint, g.getFractions(),
               g.getColors(), g.getCycleMethod(), g.getColorSpace(), g
               .getTransform());
         return g;
      }
      if (paint instanceof CircularGradientPaintExt) {
         CircularGradientPaintExt g = (CircularGradientPaintExt) paint;
         // The first point sits one third into r and the second at its centre.
         CircularGradientPaintExt gradientPaint =
            new CircularGradientPaintExt(new Point2D.Double(r.getX()+r.getWidth()/3,r.getY()+r.getHeight()/3),
                  new Point2D.Double(r.getCenterX(),r.getCenterY()),
                  g.getColors(), g.getIntervals(), g.getTransform());
         return gradientPaint;
      }
      if (paint instanceof RadialGradientPaint) {
         RadialGradientPaint g = (RadialGradientPaint) paint;
         Point2D.Double center = new Point2D.Double(r.getCenterX(),r.getCenterY());
         float radius = 1;
         // The radius is 60% of half the shorter side, e.g. 100x80 gives 40 x 0.6 = 24, which
         // matches getRadius.
         if ( r.getWidth()<r.getHeight() ) {
            radius = (float)r.getWidth()/2;
         } else {
            radius = (float)r.getHeight()/2;
         }
         radius*=0.6f;
         g = new RadialGradientPaint(center, radius, center,
               g.getFractions(), g.getColors(), g.getCycleMethod(), g
               .getColorSpace(), g.getTransform());
         return g;
      }
      return paint;
   }

}
