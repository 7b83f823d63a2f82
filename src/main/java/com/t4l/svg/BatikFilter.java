package com.t4l.svg;

import com.t4l.visual.graphics.VGFilter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;

/**
 * Filter paint objects from the batik-implemented classes to the reference java classes
 * of known translational equivalence.
 */
class BatikFilter implements VGFilter{
	boolean bestGuess;
	public BatikFilter(boolean bestGuess){
		this.bestGuess=bestGuess;
	}
	public Object filter(Object obj, Rectangle2D bounds){
		if (obj instanceof LinearGradientPaint){
			LinearGradientPaint p = (LinearGradientPaint) obj;
			Point2D p1 = p.getStartPoint();
			Point2D p2 = p.getEndPoint();
			Color[] c = p.getColors();
			float[] f = p.getFractions();
			boolean isCyclic;
			// NO_CYCLE stays NO_CYCLE. REFLECT converts only when bestGuess is set; otherwise the
			// Batik paint is returned unchanged. Any other cycle method becomes REPEAT.
			if (p.getCycleMethod().equals(MultipleGradientPaint.NO_CYCLE)){
				isCyclic=false;
			}else if (p.getCycleMethod().equals(MultipleGradientPaint.REFLECT)){
				if (bestGuess) isCyclic=true;
				else return obj;
			}else isCyclic=true;
			
			return new java.awt.LinearGradientPaint(p1,p2,f,c,
				isCyclic?java.awt.MultipleGradientPaint.CycleMethod.REPEAT:java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE,
				java.awt.MultipleGradientPaint.ColorSpaceType.SRGB, p.getTransform());
			
		}
		if (obj instanceof RadialGradientPaint){
			RadialGradientPaint p = (RadialGradientPaint) obj;
			Point2D c = p.getCenterPoint();
			// With bestGuess, a focus away from the center is dropped. The result uses the center
			// as its focus and is always NO_CYCLE.
			if (!c.equals(p.getFocusPoint()) && !bestGuess) return obj;
			float r = p.getRadius();
			Color[] C = p.getColors();
			float[] f = p.getFractions();
			return new java.awt.RadialGradientPaint(c,r,c,f,C,
				java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE, 
				java.awt.MultipleGradientPaint.ColorSpaceType.SRGB, p.getTransform());
		}
		return obj;
	}
}
