/*
 * Extends the inspector sheet so that each editor refresh, after the superclass update, also
 * refreshes the window inspector's canvas duration editor.
 */
package com.t4l.frames;

import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.frames.editor.FRCanvasDurationEditor;

public class FREditorInspectorSheet extends EditorInspectorSheet
{
   private FRWindow frWindow;
   
   public FREditorInspectorSheet(FRWindow frWindow, Inspector inspector)
   {
      super(inspector);
      this.frWindow = frWindow;
   }


   public void updateEditors(boolean updateEntireSheet)
   {
      super.updateEditors(updateEntireSheet);

      // A null window, inspector or editor just skips the extra refresh.
      if (frWindow != null && frWindow.inspector != null) {
         FRCanvasDurationEditor e = frWindow.inspector.getCanvasDurationEditor();
         if (e != null) {
            e.updateComponents();
         }
      }

   }
   
}
