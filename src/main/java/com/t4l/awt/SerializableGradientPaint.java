package com.t4l.awt;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The primary purpose of this class is to store variations of the
 * Paint interface in a serializable object.
 */
public class SerializableGradientPaint implements Paint, Serializable {

    /**
     * The only Paint kinds this class can write and rebuild.
     */
    public enum Type {
        RADIAL, LINEAR
    }
    
    private Type type;
    private Paint paint;

    /**
     * Only radial and linear gradients are supported. Any other Paint leaves type null, and
     * writeObject then fails on type.toString().
     */
    public SerializableGradientPaint(Paint p) {

        // The paint is either a linear gradient paint or radial gradient paint.
        if (p instanceof RadialGradientPaint) {
            type = Type.RADIAL;
        } else if (p instanceof LinearGradientPaint) {
            type = Type.LINEAR;
        }
        paint = p;
    }

    /**
     * Returns the Paint's translucency value.
     * @return the Paint's translucency value.
     */
    public int getTransparency() {
        return paint.getTransparency();
    }

    
    /**
     * Creates and returns a PaintContext used to generate a color pattern.
     * @param cm the color model to use.
     * @param deviceBounds the device bounds of the context.
     * @param userBounds the user bounds of the context.
     * @param xform the transform for the context.
     * @param hints the hints for the paint.
     * @return the requested PaintContext.
     */
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public Paint getPaint() {
        return paint;
    }

    // Serializable methods ------------------------------------------------------------------------

    /**
     * Write the object's state to the serial stream.
     * @param out the output stream.
     * @throws IOException on serialization failure.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The fields are written by hand because the gradient paints themselves are not
        // Serializable. Enums are written as their names. The order of writes here must match the
        // order of reads in readObject exactly.
        out.writeObject(type.toString());
        if (type == Type.RADIAL) {
            RadialGradientPaint r = (RadialGradientPaint)paint;
            out.writeObject(r.getCenterPoint());
            // The radius is a primitive float and is read back with readFloat at the same
            // position.
            out.writeFloat(r.getRadius());
            out.writeObject(r.getFocusPoint());
            out.writeObject(r.getFractions());
            out.writeObject(r.getColors());
            out.writeObject(r.getCycleMethod().toString());
            out.writeObject(r.getColorSpace().toString());
            out.writeObject(r.getTransform());   
        } else if (type == Type.LINEAR) {
            LinearGradientPaint r = (LinearGradientPaint)paint;
            out.writeObject(r.getStartPoint());
            out.writeObject(r.getEndPoint());
            out.writeObject(r.getFractions());
            out.writeObject(r.getColors());
            out.writeObject(r.getCycleMethod().toString());
            out.writeObject(r.getColorSpace().toString());
            out.writeObject(r.getTransform());   
        }
    }

    /**
     * Reads the object's state from the serial stream.
     * @param in the input stream.
     * @throws IOException on serialization failure.
     * @throws ClassNotFoundException on serialization failure.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        
        // valueOf throws IllegalArgumentException for a name that is not a Type constant.
        type = Type.valueOf((String)in.readObject());
        
        if (type == Type.RADIAL) {
            Point2D centerPoint = (Point2D)in.readObject();
            float radius = in.readFloat();
            Point2D focusPoint = (Point2D)in.readObject();
            float[] fractions = (float[])in.readObject();
            Color[] colors = (Color[])in.readObject();
            MultipleGradientPaint.CycleMethod cycle = MultipleGradientPaint.CycleMethod.valueOf((String)in.readObject());
            MultipleGradientPaint.ColorSpaceType colorSpace = MultipleGradientPaint.ColorSpaceType.valueOf((String)in.readObject());
            AffineTransform transform = (AffineTransform)in.readObject();
            
            // The constructor re-checks fractions and colors, so an inconsistent stream fails here
            // rather than when painting.
            paint = new RadialGradientPaint(centerPoint, radius, focusPoint, fractions, colors, cycle, colorSpace, transform);
        } else if (type == Type.LINEAR) {
            Point2D startPoint = (Point2D)in.readObject();
            Point2D endPoint = (Point2D)in.readObject();
            float[] fractions = (float[])in.readObject();
            Color[] colors = (Color[])in.readObject();
            MultipleGradientPaint.CycleMethod cycle = MultipleGradientPaint.CycleMethod.valueOf((String)in.readObject());
            MultipleGradientPaint.ColorSpaceType colorSpace = MultipleGradientPaint.ColorSpaceType.valueOf((String)in.readObject());
            AffineTransform transform = (AffineTransform)in.readObject();
            
            paint = new LinearGradientPaint(startPoint, endPoint, fractions, colors, cycle, colorSpace, transform);
        }
    }

    // Object methods ---------------------------------------------------------------------
    
    /**
     * Returns a String representation of the object.
     * @return a String representation of the object.
     */
    @Override
    public String toString() {
        
        return "SerializableGradientPaint[ " + 
            "paint=\"" + paint + "\"" +
        "]";
    }  
}
