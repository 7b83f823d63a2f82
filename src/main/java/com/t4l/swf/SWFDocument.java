/*
 * Translates Flash fill, line and color records from the Flagstone transform library into Java2D
 * paints, colors and affine transforms, and keeps a table of defined objects keyed by numeric id.
 * Bitmap fills look up a BufferedImage stored earlier with put under the fill's identifier, so
 * images must be put before a fill that uses them is converted. Morph styles take a progress
 * value, and their colors and matrix elements are blended linearly between start and end.
 * Translations are divided by 20 when going to Java2D and multiplied by 20 when going back, and
 * image sizes are divided by 20 for texture anchors.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSFillStyle;
import com.flagstone.transform.FSGradient;
import com.flagstone.transform.FSGradientFill;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.FSMorphBitmapFill;
import com.flagstone.transform.FSMorphGradientFill;
import com.flagstone.transform.FSMorphSolidFill;
import com.flagstone.transform.FSMorphSolidLine;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;
import com.t4l.awt.AffineTransformUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

public class SWFDocument {
	Color bkgnd;
	/**a local buffer for defined objects, looked up by their id*/
	private final Hashtable idMap = new Hashtable();
	/**
	 * Id of the most recent Image passed to put, or -1 if no Image has been stored yet.
	 */
	int lastImageID=-1;
	
	GlobalJPEGEncodingTable jpgTable=null;
	
	/**
	 * A later put with the same id replaces the earlier value. Storing a non-image does not reset
	 * lastImageID.
	 */
	public void put(int id, Object value) {
		idMap.put(new Integer(id), value);
		if (value instanceof Image) lastImageID=id;
	}
	/**
	 * Returns null for an id that was never put.
	 */
	public Object get(int id) {
		return idMap.get(new Integer(id));
	}
	/**
	 * Chooses the conversion by the concrete style class. Progress matters only for the morph
	 * fills, where 0 gives the start state and 1 gives the end state. A null or unrecognized style
	 * prints a message to stderr and returns null.
	 */
	protected Paint getPaint(FSFillStyle style, float progress){
		
		if (style instanceof FSSolidFill) return convert(((FSSolidFill)style).getColor());
		if (style instanceof FSGradientFill) return convert((FSGradientFill)style);
		if (style instanceof FSBitmapFill){
			FSBitmapFill fill = (FSBitmapFill)style;
			int identifier = fill.getIdentifier();
			FSCoordTransform transform=fill.getTransform();
			BufferedImage img = (BufferedImage)get(identifier);
			// A stored object that is not a BufferedImage fails at the cast above with
			// ClassCastException.
			if (img==null) throw new NullPointerException("no image found for id "+identifier);
			// The image's pixel size is scaled by 1/20 and then mapped through the fill transform.
			// For example, a 200x100 image gives a 10x5 rectangle before the transform.
			java.awt.geom.Rectangle2D anchor=AffineTransformUtils.transform(
					convert(transform), new Rectangle2D.Float(0,0, img.getWidth()/20f, img.getHeight()/20f));
			TexturePaint texture = new TexturePaint(img, anchor);
			return texture;
		}
		
		if (style instanceof FSMorphSolidFill){
			FSMorphSolidFill morph = (FSMorphSolidFill) style;
			return convert(morph.getStartColor(), morph.getEndColor(), progress);
		}
		if (style instanceof FSMorphGradientFill){
			FSMorphGradientFill fill=(FSMorphGradientFill)style;
			AffineTransform t1 = convert(fill.getStartTransform());
			AffineTransform t2 = convert(fill.getEndTransform());
			// Blends the six matrix elements one by one, so the tweened transform is a straight
			// mix and not a true interpolation of rotation.
			AffineTransform t = tween(t1,t2,progress);
			return convert(fill.getType(), fill.getGradients(), t);
		}
		if (style instanceof FSMorphBitmapFill){
			FSMorphBitmapFill fill=(FSMorphBitmapFill)style;
			AffineTransform t1 = convert(fill.getStartTransform());
			AffineTransform t2 = convert(fill.getEndTransform());
			AffineTransform t = tween(t1,t2,progress);
			
			int identifier = fill.getIdentifier();
			BufferedImage img = (BufferedImage)get(identifier);
			Rectangle2D anchor=AffineTransformUtils.transform(
					t, new Rectangle2D.Float(0,0, img.getWidth()/20f, img.getHeight()/20f));
			TexturePaint texture = new TexturePaint(img, anchor);
			
			return texture;
		}
		
		if (style==null) System.err.println("null fill");
		else System.err.println("Unrecognized fill: "+style.getClass().getName());
		return null;
	}
	public static Color convert(FSColor color){
		if (color==null) return null;
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}
	
	/**
	 * Each channel is mixed as start*(1-progress)+end*progress and then truncated. For example,
	 * with red 200 to 40 at progress 0.25: 150+10 gives 160. A progress outside 0..1 can push a
	 * channel outside 0..255, and the Color constructor then throws IllegalArgumentException.
	 */
	public static Color convert(FSColor color1, FSColor color2, float progress){
		return new Color(
				(int)(color1.getRed()*(1-progress)+color2.getRed()*progress),
				(int)(color1.getGreen()*(1-progress)+color2.getGreen()*progress),
				(int)(color1.getBlue()*(1-progress)+color2.getBlue()*progress),
				(int)(color1.getAlpha()*(1-progress)+color2.getAlpha()*progress));
	}
	
	/**
	 * Keeps the line widths and replaces only the colors. Any other line style is returned
	 * unchanged after a warning.
	 */
	private static FSLineStyle transform(FSColorTransform transform, FSLineStyle style){
		if (style instanceof FSSolidLine) {
			FSSolidLine solid=(FSSolidLine)style;
			FSLineStyle newStyle = new FSSolidLine(solid.getWidth(), transform(transform, solid.getColor()));
			return newStyle;
		}
		if (style instanceof FSMorphSolidLine) {
			FSMorphSolidLine morph=(FSMorphSolidLine)style;
			FSColor color1=transform(transform, morph.getStartColor());
			FSColor color2=transform(transform, morph.getEndColor());
			return new FSMorphSolidLine(morph.getStartWidth(), morph.getEndWidth(), color1, color2);
		}
		
		System.err.println("warning: unrecognized linestyle: "+style.getClass().getName());
		return style;
	}
	/**
	 * Each channel becomes value*multiply+add, truncated to int and clamped to 0..255. For
	 * example, red 100 with multiply 1.5 and add 30 gives 180, while red 200 gives 330, which is
	 * clamped to 255.
	 */
	private static Color transform(FSColorTransform transform, Color c){
		int r=c.getRed();int g=c.getGreen();int b=c.getBlue();int alpha=c.getAlpha();
		
		r=(int)(r*transform.getMultiplyRed()+transform.getAddRed());
		g=(int)(g*transform.getMultiplyGreen()+transform.getAddGreen());
		b=(int)(b*transform.getMultiplyBlue()+transform.getAddBlue());
		alpha=(int)(alpha*transform.getMultiplyAlpha()+transform.getAddAlpha());
		if (r<0) r=0;if (r>255) r=255;
		if (g<0) g=0;if (g>255) g=255;
		if (b<0) b=0;if (b>255) b=255;
		if (alpha<0) alpha=0;if (alpha>255) alpha=255;
		
		return new Color(r, g, b,alpha);
		
	}
	private static FSColor transform(FSColorTransform transform, FSColor c){
		// A null transform or color returns the input as is, so no color transform means the color
		// is unchanged.
		if (transform==null||c==null) return c;
		int r=c.getRed();int g=c.getGreen();int b=c.getBlue();int alpha=c.getAlpha();
		
		r=(int)(r*transform.getMultiplyRed()+transform.getAddRed());
		g=(int)(g*transform.getMultiplyGreen()+transform.getAddGreen());
		b=(int)(b*transform.getMultiplyBlue()+transform.getAddBlue());
		alpha=(int)(alpha*transform.getMultiplyAlpha()+transform.getAddAlpha());
		if (r<0) r=0;if (r>255) r=255;
		if (g<0) g=0;if (g>255) g=255;
		if (b<0) b=0;if (b>255) b=255;
		if (alpha<0) alpha=0;if (alpha>255) alpha=255;
		
		return new FSColor(r, g, b,alpha);
		
	}
	/**
	 * Only solid fills are recolored. Gradient, bitmap and morph fills pass through without
	 * change.
	 */
	public static FSFillStyle transform(FSColorTransform transform, FSFillStyle style){
		if (style instanceof FSSolidFill) {
			return new FSSolidFill(transform(transform,((FSSolidFill) style).getColor()));
		}
		return style;
	}
	/**
	 * A null or identity transform returns the same fill object. For a bitmap fill, preConcatenate
	 * applies the given transform after the fill's own matrix. Other fill types are returned
	 * unchanged.
	 */
	public static FSFillStyle transform(FSFillStyle fill, AffineTransform transform){
		if (transform==null||transform.isIdentity()) return fill;
		if (fill instanceof FSBitmapFill){
			FSBitmapFill bitmap=(FSBitmapFill)fill;
			AffineTransform t2=convert(bitmap.getTransform());
			t2.preConcatenate(transform);
			return new FSBitmapFill(bitmap.getType(), bitmap.getIdentifier(), convert(t2));
		}
		return fill;
	}
	
	private static Paint convert(FSGradientFill f){
		return convert(f.getType(), f.getGradients(), convert(f.getTransform()));
	}
	private static Paint convert(int gradientType, ArrayList gradients, AffineTransform transform){
		// The gradient axis runs from -size to size on x, and the radial radius is size, both
		// before the fill transform is applied.
		float size = 16384;
		Color[] colors = new Color[gradients.size()];
		// One fraction per color: its stop's ratio (0 to 255) over 255. An empty gradient list
		// throws.
		float[] intervals = new float[gradients.size()];
		for (int i = 0; i<gradients.size(); i++){
			FSGradient g=(FSGradient)gradients.get(i);
			colors[i]=convert(g.getColor());
			intervals[i]=g.getRatio()/255f;
		}
		
		// A null transform is replaced by the identity. Any type other than 16 or 18 throws
		// IllegalArgumentException.
		if (gradientType==16){ //linear gradient
			if (transform==null) transform=new AffineTransform();
			
			LinearGradientPaint p = new LinearGradientPaint(
					new Point2D.Double(-size,0),
					new Point2D.Double(size,0),
					intervals, colors,
					MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, transform);
			
			return p;
		}else if (gradientType==18){ //radial gradients
			if (transform==null) transform=new AffineTransform();
			Point2D.Double center=new Point2D.Double(0,0);
			// The focus equals the center, so the radial gradient is always centered at its
			// origin.
			RadialGradientPaint p = new RadialGradientPaint(center, size, center, intervals, colors,
							MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, transform);
			return p;
		}else throw new IllegalArgumentException("Unsupported fill type: "+gradientType);
		
	}
	private static AffineTransform tween(AffineTransform t1, AffineTransform t2, float progress){
		double[] d1=new double[6];
		double[] d2=new double[6];
		t1.getMatrix(d1);t2.getMatrix(d2);
		double[] d3=tween(d1,d2,progress);
		return new AffineTransform(d3);
	}
	/**
	 * Mixes element by element. d2 must be at least as long as d1.
	 */
	private static double[] tween(double[] d1, double[] d2, float progress){
		double[] d=new double[d1.length];
		for (int i = 0; i<d.length; i++)
			d[i]=d1[i]*(1-progress)+d2[i]*progress;
		return d;
	}
	
	/**
	 * Reads m as [row][column] and passes it in AffineTransform's order m00, m10, m01, m11, m02,
	 * m12. Translation is divided by 20, so a translate of 400 becomes 20.
	 */
	public static AffineTransform convert(FSCoordTransform t){
		if (t==null) return null;
		float[][] m = t.getMatrix();
		return new AffineTransform(
			m[0][0], m[1][0],
			m[0][1], m[1][1],
			m[0][2]/20d, m[1][2]/20d);
	}
	/**
	 * This is the inverse of the method above: translation is multiplied by 20, and the bottom row
	 * is fixed at 0,0,1. Values pass through float, so a round trip can lose precision.
	 */
	private static FSCoordTransform convert(AffineTransform t){
		if (t==null) return null;
		float[][] m = new float[][] {
				{(float)t.getScaleX(), (float)t.getShearX(), 20*(float)t.getTranslateX()},
				{(float)t.getShearY(), (float)t.getScaleY(), 20*(float)t.getTranslateY()},
				{0,0,1}};
		return new FSCoordTransform(m);
	}
	
	/**
	 * A null or unrecognized style prints a warning and falls back to black, unlike getPaint,
	 * which returns null.
	 */
	protected static Color getColor(FSLineStyle style, float progress){

		if (style instanceof FSSolidLine) {
			FSSolidLine solid=(FSSolidLine)style;
			return convert(solid.getColor());
		}
		if (style instanceof FSMorphSolidLine) {
			FSMorphSolidLine morph=(FSMorphSolidLine)style;
			return convert(morph.getStartColor(), morph.getEndColor(), progress);
		}
		System.err.println("warning: unrecognized line style: "+style);
		return Color.black;
	}
	
	
}
