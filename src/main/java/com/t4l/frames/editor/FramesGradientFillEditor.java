/*
 * Gradient fill editor that narrows where fill controls appear. It rejects text, text bubbles,
 * transition canvases and clip-art groups. It hides itself in capture mode, with no canvas panel,
 * or in freehand, polygon or shape mode. It drops the opacity control when any canvas or canvas
 * group is selected. The color row and preview row are included only when the color and preview
 * labels are visible. In an InspectorGridBagLayout, the preview row is added with no row gap and
 * no vertical border insets, and the earlier spacing is then restored.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;

@SuppressWarnings("unchecked")
public class FramesGradientFillEditor
   extends BasicGradientFillableEditor
{
   public FramesGradientFillEditor(ApplicationFrame appFrame)
   {
      super(appFrame, true, true);
   }

   

   
   public boolean acceptsObject(DocumentNode o)
   {
      // Each rejection here runs before the superclass check, so these types are refused whatever
      // the superclass accepts.
      if(VisualMemberUtils.isTextOrTextBubble(o))
         return false;
      
      if(o instanceof TransitionCanvas)
         return false;
   
      if(o instanceof VisualGroup && ((VisualGroup)o).isClipArt())
         return false;
      
      return super.acceptsObject(o);
   }
   
   

   public boolean shouldShow()
   {
      if(appFrame.isCaptureMode())
         return false;

      // The fill controls are hidden while drawing in freehand, polygon or shape mode.
      if(
         appFrame.getVisualCanvasPanel() == null ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
      )
         return false;

      // The selection is expanded through non-clip-art groups, so every member, not only the
      // group, must be accepted.
      if(!acceptsAllObjects(
         VisualGroup.expandNonClipArt(getSelection(), true), true)
      ) return false;
      
      return super.shouldShow();
   }
  




   protected boolean allowOpacityControl()
   {
      DocumentNode[] nodes = getSelection();
      for(int i = 0; i < nodes.length; i++)
      {
         // One canvas or canvas group anywhere in the selection is enough to drop the opacity
         // control.
         if(nodes[i] instanceof VisualCanvas || nodes[i] instanceof VisualCanvasGroup)
            return false;
      }

      return super.allowOpacityControl();
   }








   public JComponent[][] getComponents()
   {
      // Two rows are always present; the color and preview rows are added only while their labels
      // are visible.
      ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();
      rows.add(new JComponent[]{fillLabel, comboBox1});
      rows.add(new JComponent[]{fillCheckbox, comboBox2});
      if(colorLabel.isVisible())
         rows.add(new JComponent[]{colorWellLabel, colorWellPanel, editButton});
      if(previewLabel.isVisible())
         rows.add(new JComponent[]{previewLabel, previewPanel, changeFileButton});
      return rows.toArray(new JComponent[rows.size()][]);
   }



   public boolean addToInspector(InspectorLayout l)
   {
      l.addRow(fillLabel, comboBox1, true);
      l.addRow(fillCheckbox, comboBox2, true);
      l.addRow(colorWellLabel, colorWellPanel, false, editButton);
      int gap = 0;
      Insets i = null;
      // Row gap and vertical border insets are zeroed so the preview row sits directly under the
      // color row. i is set here and used only under the same instanceof test below.
      if(l instanceof InspectorGridBagLayout)
      {
         InspectorGridBagLayout l2 = (InspectorGridBagLayout)l;
         gap = l2.getRowGap();
         i = l2.getBorderInsets();
         l2.setRowGap(0);
         l2.setBorderInsets(0, i.left, 0, i.right);
      }
      l.addRow(previewLabel, previewPanel, false, changeFileButton);
      if(l instanceof InspectorGridBagLayout)
      {
         InspectorGridBagLayout l2 = (InspectorGridBagLayout)l;
         // Restores the gap and insets saved above so rows added later use the normal spacing.
         l2.setRowGap(gap);
         l2.setBorderInsets(i.top, i.left, i.bottom, i.right);
      }
      return true;
   }
}
