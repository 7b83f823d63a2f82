/*
 * Normalizes fill objects so that each painted area becomes either a plain color, a gradient paint
 * or a cached texture. The instanceof chain picks the first matching type, so the more specific
 * types are tested before the general Paint case. Any other Paint is rasterized once over the
 * target rectangle into an image. That image is then wrapped with its pixel rectangle as a
 * CachingTexturePaint.
 */
package com.t4l.visual.graphics;

import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.IsTexturePaint;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 *
 * TexturePaintFilter converts other Paints to caching texture paints;
 * colors, gradient paints and IsTexturePaint instances are left unchanged,
 * and GradientPaints become LinearGradientPaints.
 */

public class TexturePaintFilter implements VGFilter {
     /**
      * IsTexturePaint is tested before TexturePaint so that objects already marked as textures are
      * not wrapped a second time. Objects that are not Paints fall through to the final branch
      * unchanged.
      */
     public Object filter( Object obj, Rectangle2D r ) {
          if ( obj instanceof Color ) {
               return obj; // no change
          } else if ( obj instanceof AngularGradientPaint ) {
               return obj; 
          } else if ( obj instanceof CircularGradientPaintExt ) {
               return obj; 
          } else if ( obj instanceof LinearGradientPaint ) {
               return obj; 
          } else if ( obj instanceof RadialGradientPaint ) {
               return obj; 	    
          } else if ( obj instanceof IsTexturePaint ) {
               return obj;
          } else if ( obj instanceof TexturePaint ) {
               return new CachingTexturePaint( (TexturePaint)obj );
          } else if ( obj instanceof GradientPaint ) {
               GradientPaint p = (GradientPaint)obj;
               // The two colors become stops at fractions 0 and 1. A cyclic paint maps to REFLECT
               // and any other to NO_CYCLE.
               return new LinearGradientPaint( p.getPoint1(), p.getPoint2(), 
                                               new float[] { 0.0F, 1.0F }, new Color[] { p.getColor1(), p.getColor2() }, 
                                               p.isCyclic() ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE );
          } else if ( obj instanceof Paint ) {

               // Integer pixel rectangle that covers r, with the far edge padded by one. For
               // example, x 2.5 and width 10 give x1 2 and x2 13, so the width is 11.
               int x1 = (int)r.getX();
               int x2 = (int)(r.getX()+r.getWidth()+1);
               int y1 = (int)r.getY();
               int y2 = (int)(r.getY()+r.getHeight()+1);
               Rectangle r2 = new Rectangle( x1, y1, x2-x1, y2-y1 );

               Paint p = (Paint)obj;
               BufferedImage bi;
               // Opaque paints get an image with no alpha channel, while all others keep alpha.
               if ( p.getTransparency() == Transparency.OPAQUE )
                    bi = new BufferedImage( r2.width, r2.height, BufferedImage.TYPE_INT_RGB );
               else
                    bi = new BufferedImage( r2.width, r2.height, BufferedImage.TYPE_INT_ARGB );
               Graphics2D g = bi.createGraphics();
               // Shifting by -r2's origin lands the fill at r2 on the image origin, and the paint
               // is still evaluated in its own user-space coordinates. The texture therefore
               // matches what filling r2 directly would draw.
               g.translate( -r2.x, -r2.y );
               g.setPaint( p );
               g.fillRect( r2.x, r2.y, r2.width, r2.height );
               g.dispose();
               
               return new CachingTexturePaint( bi, r2 );
          } else {
               return obj;
          }
     }
}
