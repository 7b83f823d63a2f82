/*
 * Animation sequence editor that pins relativeTime to true and duration to 1.0, both in its
 * defaults and on every setValues call. It turns action triggers off and hides the duration, delay
 * and timing controls after each update. Preview slider positions are turned into canvas time by
 * scaling with the live canvas duration.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicObjectAnimationSequenceEditor;
import com.t4l.frames.FRWindow;

import java.util.Hashtable;

/**
 * Just like the super class, except that it forces relative timing and a
 * duration of 1, and hides the timing controls.
 */
public class FRObjectAnimationSequenceEditor extends BasicObjectAnimationSequenceEditor
{
   public FRObjectAnimationSequenceEditor(ApplicationFrame<?> in_appFrame)
   {
      super(in_appFrame, true);
   }


   public Hashtable<String, Object> getDefaultValues()
   {
      Hashtable<String, Object> values = super.getDefaultValues();
      values.put("relativeTime", Boolean.TRUE);
      values.put("duration", new Float(1.0f));
      return values;
   }
   
   
   protected boolean allowsActionTriggers()
   {
      return false;
   }
   
   
   public void setValues(Hashtable<String, Object> values, boolean replace, Object eventKey)
   {
      // These keys are written into the caller's table before it is passed on, so they hold
      // whether or not replace is set.
      values.put("relativeTime", Boolean.TRUE);
      values.put("duration", new Float(1.0f));
     
      super.setValues(values, replace, eventKey);
   }
   
   
   @Override
   public void updateComponents ()
   {
      super.updateComponents();

      // Hidden again after every superclass update, so the timing controls never show.
      detailedPanel.durationPanel.setVisible(false);
      detailedPanel.durationLabel.setVisible(false);
      detailedPanel.delayPanel.setVisible(false);
      detailedPanel.delayLabel.setVisible(false);
      detailedPanel.timingComboBox.setVisible(false);
      detailedPanel.timingLabel.setVisible(false);
   }
   
   
   /**
    * Example: slider 50 of max 100, sequence duration 1 and canvas duration 4 s give 0.5 × 1 × 4 =
    * 2 s.
    */
   @Override
   protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax)
   {
      FRWindow frWindow = (FRWindow) appFrame;
      try
      {
         float canvasDuration = frWindow.getVisualCanvasPanel().getCanvas().getDuration();
         float sliderFraction = ((float) sliderValue / (float) sliderMax);
         float animationFraction = (float) (sliderFraction * getDuration());
         float time = animationFraction * canvasDuration;
         return time;
      }
      catch(NullPointerException npe)
      {
         // No panel or canvas to measure against; report the start.
      }
      return 0.0f;      
   }
   
}
