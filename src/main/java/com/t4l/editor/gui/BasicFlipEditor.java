/*
 * Supplies a flip tool made of two icon buttons in a fixed toolbar, shown beside a label as the
 * editor's single row of components. Clicks reach the inherited flipHorizontal and flipVertical
 * through one shared listener. acceptsObject decides whether a node can be flipped: a group is
 * expanded and every member is checked with acceptsVisualMember. The same member check gates the
 * contextual menu. Both constructors run setUpGUI, and until it runs the two button fields are
 * null.
 */
package com.t4l.editor.gui;

import com.t4l.awt.CanTransform;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class BasicFlipEditor extends FlippableEditor
{        
    /**
     * These icons load for every instance, even when the three-argument constructor supplies its
     * own, because field initializers run before the constructor body.
     */
    ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horizontal.png"));
    ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vertical.png"));
    
    LocalizedLabel flipLabel = new LocalizedLabel("FLIP_LABEL");
    protected LocalizedButton horizontalButton;
    protected LocalizedButton verticalButton;
    JToolBar weeToolbar = new JToolBar();
    /**
     * One listener serves both buttons and tells them apart by comparing the event source by
     * identity. A source that is neither button is ignored.
     */
    ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            if (src == horizontalButton)
                flipHorizontal();
            else if (src == verticalButton)
                flipVertical();
        }
    };

    public BasicFlipEditor(ApplicationFrame f)
    {
        super(f, true);
        setUpGUI(flipHIcon, flipVIcon);
    }

    /**
     * Both constructors produce the same layout and behaviour. Only the two button icons differ.
     */
    public BasicFlipEditor(ApplicationFrame f, ImageIcon newFlipHIcon, ImageIcon newFlipVIcon)
    {
        super(f, true);
        setUpGUI(newFlipHIcon, newFlipVIcon);
    }

    private void setUpGUI(ImageIcon theFlipHIcon, ImageIcon theFlipVIcon)
    {
        // The buttons are created here rather than as field initializers so that the icons chosen
        // by the constructor can be passed in.
        horizontalButton = new LocalizedButton(theFlipHIcon);
        verticalButton = new LocalizedButton(theFlipVIcon);
        
        horizontalButton.setOpaque(false);
        verticalButton.setOpaque(false);
        
        weeToolbar.setFloatable(false);
        weeToolbar.add(horizontalButton);
        weeToolbar.add(verticalButton);
        horizontalButton.setToolTipText(new LocalizedString.Basic("FLIP_HORIZONTAL_TIP"));
        verticalButton.setToolTipText(new LocalizedString.Basic("FLIP_VERTICAL_TIP"));
        horizontalButton.addActionListener(actionListener);
        verticalButton.addActionListener(actionListener);
        horizontalButton.setBorderPainted(false);
        verticalButton.setBorderPainted(false);
        horizontalButton.setContentAreaFilled(true);
        verticalButton.setContentAreaFilled(true);
    }
    
    public JToolBar getWeeToolbar()
    {
        return this.weeToolbar;
    }
    
    public LocalizedButton getFlipHorizontalButton()
    {
    	return horizontalButton;
    }
    
    public LocalizedButton getFlipVerticalButton()
    {
    	return verticalButton;
    }
   
    @Override
    public boolean acceptsObject(DocumentNode obj)
    {
        if (obj instanceof VisualMember)
        {
            if (obj instanceof VisualGroup)
            {
                // A group is accepted only if every expanded member passes, so one rejected member
                // rejects the whole group, and an empty expansion is accepted. Each expanded node
                // is cast to VisualMember, so the expansion must yield only such nodes.
                DocumentNode[] groupMembers = VisualGroup.expandNonClipArt(obj, true);
                for (DocumentNode groupMember : groupMembers)
                {
                    if (!acceptsVisualMember((VisualMember) groupMember))
                        return false;
                }
                return true;
            }
            

            return acceptsVisualMember((VisualMember) obj);
        }
        else
            return false;
    }
    
    private boolean acceptsVisualMember(VisualMember obj)
    {        
        // A scroll pane is judged by the member it wraps.
        if (obj instanceof VisualScrollPane)
            obj = (VisualMember) ((VisualScrollPane) obj).getChildAt(0);
        
        // The unwrapped child, not the scroll pane, goes through each check from here on. Tables,
        // netcast items, animation members and text are refused even if they implement
        // CanTransform.
        if (obj instanceof VisualTable)
            return false;       
        
        if (obj instanceof VisualNetcast 
                || obj instanceof VisualNetcastChannel 
                || obj instanceof VisualNetcastEpisode)
            return false;
        
        if (obj instanceof VisualAnimationMember)
            return false;
        
        if (VisualMemberUtils.isTextOrTextBubble(obj))
            return false;
        
        // Anything that survives the exclusions must still implement CanTransform to be flippable.
        if (!(obj instanceof CanTransform))
            return false;
        
        return true;
    }

    @Override
    public JComponent[][] getComponents()
    {
        // One row holding the label and the toolbar with both buttons.
        return new JComponent[][]{new JComponent[]{flipLabel, weeToolbar}};
    }
    
    @Override
    public boolean isIncludingContextualMenuSeparator()
    {
        return true;
    }
    
    @Override
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
    {
        // While a text box is being edited, no flip items are added to the menu.
        if(appFrame.isTextBoxInEditingMode())
            return;
        
        // This uses the single-member check rather than acceptsObject, so a group is judged as
        // itself and not by its expanded members. A node that is not a VisualMember, null
        // included, skips the check and goes straight to the superclass.
        if(clickedObject instanceof VisualMember)
            if(!acceptsVisualMember((VisualMember) clickedObject))
                return;

        super.updateContextualMenu(menu, clickedObject, p);
    }
    

}
