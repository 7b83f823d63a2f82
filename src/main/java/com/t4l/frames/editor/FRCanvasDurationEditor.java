/*
 * Builds the duration controls for the inspector: a slider and a numeric field that both write the
 * duration through setDuration, plus an Object-menu item that opens a modal panel for the same
 * value. updateComponents pushes the current duration into both widgets. It enables them only when
 * a document editor exists, there are canvases or canvas groups, and the controller is not
 * playing. The shared adjusting counter keeps the widgets' own change events from feeding back
 * into setDuration while the code is setting them. A pre-change selection listener commits a
 * focused field before the selection moves, so a typed value reaches the nodes it was typed for.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CanvasDurationEditor;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Presents user with a slider to adjust the duration of the template
 * being edited;  or adjust the selected canvases duration. If the
 * application is playing or no document is being edited
 * then the fields are disabled.
 */
public class FRCanvasDurationEditor extends CanvasDurationEditor
{
   /**
    * Constructor.
    *
    * @param f The ApplicationFrame.
    */
   public FRCanvasDurationEditor(FRWindow f)
   {
      super(
         f, new ScrollablePreview.WorkspaceMode[]
            {
               ScrollablePreview.DEFAULT_MODE,
               VisualCanvasPanel.CROPPING_MODE,
               VisualCanvasPanel.FREEHAND_MODE,
               VisualCanvasPanel.POLYGON_MODE,
            }
      );

      // Replaces the panel made by the field initializer. The grid is one row: slider in column 1,
      // field in column 2, seconds label in column 3.
      controls = new JPanel(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = .2;
      c.weighty = 0;

      c.insets = normalInsets;

      // The field keeps the weightx of .2 set above, and the slider later gets .8, so spare width
      // is split 1 : 4 in the slider's favour.
      c.gridx = 2;
      c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;
      controls.add(durationField, c);

      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      // The seconds label sits in column 3 with no weight and no fill, so it keeps its preferred
      // size.
      c.gridx++;
      c.insets = new Insets(
         normalInsets.top, normalInsets.left, normalInsets.bottom, normalInsets.right
      );
      secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
      controls.add(secondsLabel, c);

      c.gridx = 1;
      c.gridy = 0;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.BOTH;
      // This weight gives the slider four fifths of any extra width; the field gets the remaining
      // fifth.
      c.weightx = .8;
      controls.add(slider, c);

      // One listener serves both widgets and tells them apart by the event source.
      slider.addChangeListener(changeListener);
      durationField.addChangeListener(changeListener);
      
      installEventKeyListeners(slider);
      installEventKeyListeners(durationField);
      installActionBufferingListeners(slider);
      
      // Background jobs are paused while the slider is held down and turned back on when the mouse
      // is released.
      slider.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            JobManager.background.setEnabled(false);
         }
         public void mouseReleased(MouseEvent e)
         {
            JobManager.background.setEnabled(true);
         }
      });

      // Let the parent background show through the field.
      durationField.setOpaque(false);
      
      // US symbols force '.' as the decimal separator whatever the locale, and "#.##" shows at
      // most two decimals: 1.234 displays as "1.23", 2.5 as "2.5".
      durationField.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)));
   }
   
   
   @Override
   public int getEditingPanelAlignment()
   {
      return 3;
   }

   @Override
   public JComponent[][] getComponents()
   {
      // A single row: the label, then the panel holding the slider, field and seconds label.
      return new JComponent[][] {{durationLabel, controls}};
   }

   @Override
   public boolean addToInspector(InspectorLayout layout)
   {
      layout.addRow(durationLabel, controls, true);
      return true;
   }
   
   @Override
   public Editor.UpdateModel createUpdateModel()
   {
      return new Editor.DefaultUpdateModel(this, new Class[] {SetDurationAction.class, Plan.PlanAction.class});
   }

   
   /**
    * The menu item exists only after updateObjectMenu has run once, hence the null check.
    */
   public void setEnabled(boolean enabled)
   {
      durationField.setEnabled(enabled);
      slider.setEnabled(enabled);
      if(durationItem != null)
         durationItem.setEnabled(enabled);
   }

   
   public void updateComponents()
   {
      // Raised so the change events fired by setFloatValueSafely and setFloat are ignored by
      // changeListener; the finally block lowers it even if a step throws.
      adjusting++;
      try
      {
         float v = getDuration();

         slider.setFloatValueSafely(v);
         durationField.setFloat(v);

         // Controls are live only with an open document editor, something whose duration can be
         // set, and playback stopped.
         boolean active =
            appFrame.getDocumentEditor() != null &&
            getCanvasesOrCanvasGroups() != null &&
            !((FRWindow)appFrame).controller.isPlaying();

         setEnabled(active);
         
         // Created lazily on the first update and kept in preListener, so it is registered with
         // the selection model only once.
         if(preListener == null)
         {
            preListener = new SelectionListener()
            {
               public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection)
               {
                  boolean doneWithLastAction;
                  try
                  {
                     // The field is committed only when no action is pending or the last one has
                     // finished; an error while asking is treated as finished.
                     doneWithLastAction =
                        lastActionID == null ||
                        appFrame.getActionManager().isActionDone(lastActionID);
                  }
                  catch(ActionHandler.ActionErrorException e)
                  {
                     doneWithLastAction = true;
                  }
                  // Committing before the selection changes applies a typed but uncommitted value
                  // to the old selection rather than the new one.
                  if(Editor.hasFocus(durationField) && doneWithLastAction)
                     durationField.commit();
               }
            };
            appFrame.getSelectionModel().addPreChangeListener(preListener);
         }
      }
      finally
      {
         adjusting--;
      }
   }

   SelectionListener preListener;
   LocalizedMenuItem durationItem;

   public void updateObjectMenu(JMenu objectMenu)
   {
      // Adds nothing to the menu when the editor is not shown.
      if(!shouldShow())
         return;

      if(objectMenu.getItemCount() > 0)
         objectMenu.addSeparator();

      // The item and its listener are built once; only the item's key is refreshed on later calls.
      if(durationItem == null)
      {
         durationItem = new LocalizedMenuItem("durationMenuItem");
         
         durationItem.addActionListener(new ActionListener()
         {
            // One MenuPanel instance is reused for every opening of the dialog.
            MenuPanel mp = new MenuPanel();
            public void actionPerformed(ActionEvent e)
            {
               DocumentNode selectedItem = appFrame.getSelectionModel().getLeadingSelection();
               // A fresh transaction ID ties the lock acquisition to its release below.
               long transactionID = Action.ActionIDGenerator.nextLong();
               Collection<? extends DocumentNodeLock.LockProperties> locks = 
                  DocumentNodeLock.lockProperties(selectedItem);
               boolean acquired = appFrame.getActionManager().acquireLocks(transactionID, locks);
               // If the locks for the leading selection cannot be acquired, no dialog is shown.
               if(acquired)
               {
                  try
                  {
                     mp.load();
                     String dialogTitle = ""; 
                     if(selectedItem instanceof TransitionCanvas)
                        dialogTitle = Strings.Get("durationDialogNameForTransitions");
                     else
                        dialogTitle = Strings.Get("durationDialogName");
                     
                     mp.showDialog(appFrame, dialogTitle);
                  }
                  finally
                  {
                     // Runs in finally so the locks are released even if loading or showing the
                     // dialog throws.
                     appFrame.getActionManager().releaseLocks(transactionID, locks);
                  }
               }
            }
         });
      }
      
      DocumentNode selectedItem = appFrame.getSelectionModel().getLeadingSelection();
      // The item's wording follows the type of the leading selection, matching the dialog title
      // chosen above.
      if(selectedItem instanceof TransitionCanvas)
         durationItem.setKey("durationMenuItemForTransitions");
      else
         durationItem.setKey("durationMenuItem");
         
      objectMenu.add(durationItem);
   }
 
   
   class MenuPanel extends SaveablePanel
   {
      LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 6, .1f, 999, 5, .1f, false);
      LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
      LocalizedLabel secondLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");  
      
      public MenuPanel()
      {
         setLayout(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 0;
         c.weighty = 0;
         c.fill = GridBagConstraints.NONE;
         // Wide outer insets: 20 pixels left of the label here and 20 right of the seconds label
         // below.
         c.insets = new Insets(3, 20, 3, 3);
         add(durationLabel, c);
         c.gridx++;
         add(durationField, c);
         c.gridx++;
         c.insets = new Insets(3, 3, 3, 20);
         add(secondLabel, c);
      }

      protected String getRevertText() { return null; }
      
      public void load()
      {
         // The locale is reapplied on each load so the dialog follows a language change made since
         // the last opening.
         durationField.setLocale(Strings.GetLocale());
         durationLabel.setLocale(Strings.GetLocale());
         secondLabel.setLocale(Strings.GetLocale());

         durationField.setFloat(getDuration());
      }
      public boolean isDirty()
      {
         // An exact float comparison, so any difference from the current duration counts as a
         // change.
         return durationField.getFloat() != getDuration();
      }
      public boolean save()
      {
         try
         {
            // A LockedException is not rethrown; its trace is printed later on the event queue,
            // and save still reports success.
            setDuration(durationField.getFloat(), null, false);
         }
         catch(LockedException e)
         {
            MiscAWT.invokeLater(new Runnable()
            {
               public void run()
               {
                  e.printStackTrace();
               }
            });
         }
         return true;
      }
   }

   
   LocalizedFloatSlider slider = new LocalizedFloatSlider(0, 0, 10, 0, 100, "DURATION_SLIDER_TIP");
   LocalizedLabel secondsLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");
   LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 3, .04f, 999, false, 2000L);
   LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
   JPanel controls = new JPanel(new GridBagLayout());
   /**
    * Counter rather than flag, so nested updates (such as updateComponents called from the
    * listener) unwind correctly.
    */
   int adjusting = 0;

   ChangeListener changeListener = new ChangeListener()
   {
      public void stateChanged(ChangeEvent e)
      {
         // Ignores events raised while the code itself is setting the widgets or already handling
         // a change.
         if(adjusting > 0)
            return;

         adjusting++;
         Object src = e.getSource();
         try
         {
            if(src == slider)
            {
               float f = slider.getFloatValue();
               // Rounds to the nearest tenth: 2.46 becomes (int)(24.6 + 0.5) = 25, then 2.5. The
               // result is floored at 0.1.
               f = (int)(f * 10 + .5f) / 10.0f;
               if(f < .1f) f = .1f;
               setDuration(f, eventKey, true);
            }
            else if(src == durationField)
            {
               float f = durationField.getFloat();
               // The typed value is floored at one thirtieth of a second (about 0.033), so 0
               // becomes 0.033.
               if(f < 1/30f) f = 1/30f;
               setDuration(f, eventKey, false);
            }
         }
         catch(Exception ex)
         {
            // Errors from setting the duration are logged, not propagated to Swing.
            ErrorManager.println(ex);
         }
         
         // Refresh once the action has finished; failures here are ignored.
         try
         {
            // Waits for the action just issued, then reloads both widgets; adjusting is still
            // raised, so the events this fires are ignored.
            appFrame.getActionManager().waitForAction(lastActionID);
            updateComponents();
         }
         catch(Exception ex) 
         {
         }
         adjusting--;
      }
   };
}
