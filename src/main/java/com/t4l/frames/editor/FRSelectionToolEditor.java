/*
 * Adds a "drop fillable" checkbox to the Object menu of the selection tool, shown only when every
 * selected node is a VisualImage or VisualShape. Clicking it performs one SetValueAction that
 * writes the checkbox state to all selected nodes. The checkbox shows ticked only when every
 * selected node has a true value, and it is refreshed on each component update and before it is
 * added to the menu. The update model reacts to the "drop fillable" property.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.SelectionToolEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetValueAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;

public class FRSelectionToolEditor
   extends SelectionToolEditor
{
   private AbstractAction toggleDropFillableAction = new AbstractAction()
   {
      public void actionPerformed(ActionEvent e)
      {
         // For a checkbox menu item bound to an Action, Swing stores the item's new selected state
         // under SELECTED_KEY before calling actionPerformed.
         Boolean selected = (Boolean)getValue(Action.SELECTED_KEY);
         DocumentNode[] selectedNodes = getSelection();
         if(selectedNodes.length > 0)
         {
            try
            {
               SetValueAction action =
               new SetValueAction(getDocumentEditor().getActionManager().newActionContext(), selectedNodes, "drop fillable", selected, null);
               getDocumentEditor().getActionManager().perform(action);
            }
            catch(LockedException ex)
            {
               // A locked node leaves all values unchanged; the trace is printed.
               ex.printStackTrace();
            }
         }
      }
   };
   
   private LocalizedCheckBoxMenuItem dropFillableMenuItem = new LocalizedCheckBoxMenuItem(toggleDropFillableAction, "FRSelectionToolEditor.dropFillable.menuItem");
   
   public FRSelectionToolEditor(ApplicationFrame<?> appFrame)
   {
      super(appFrame);
   }

   public void updateObjectMenu(JMenu objectMenu)
   {
      super.updateObjectMenu(objectMenu);
      
      // An empty selection also passes this test, but the action then does nothing.
      if(isSelectionDropFillable())
      {
         if(objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
         // Synced before adding so the checkbox shows the current selection's state.
         updateMenuItems();
         objectMenu.add(dropFillableMenuItem);
      }
   }

   public void updateComponents()
   {
      super.updateComponents();
      updateMenuItems();
   }

   private void updateMenuItems()
   {
      if(isSelectionDropFillable())
      {
         DocumentNode[] selectedNodes = getSelection();
         // Missing values count as false: nodes with true and null give an unticked box.
         boolean dropFillable = true;
         for(DocumentNode selectedNode : selectedNodes)
         {
            Boolean nodeDropFillable = (Boolean)selectedNode.getValue("drop fillable");
            if(nodeDropFillable == null)
               nodeDropFillable = false;
            dropFillable &= nodeDropFillable;
         }
         dropFillableMenuItem.setSelected(dropFillable);
      }
   }

   private boolean isSelectionDropFillable()
   {
      DocumentNode[] selection = getSelection();
      boolean allImagesOrShapes = true;
      // The loop body is empty; the update step ANDs in each node's test and the condition stops
      // at the first failure. An empty selection returns true.
      for(int i=0;
          i<selection.length && allImagesOrShapes;
          allImagesOrShapes &= (selection[i] instanceof VisualImage) || (selection[i] instanceof VisualShape),i++)
         ;
      return allImagesOrShapes;
   }

   public Editor.UpdateModel createUpdateModel()
   {
      return new Editor.DefaultUpdateModel(this, "drop fillable");
   }
}
