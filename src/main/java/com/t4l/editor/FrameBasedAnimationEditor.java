/*
 * Reads and changes playback settings of the selected frame-based animation members. Getters look
 * only at the leading selection and return null, or 0 for numeric results, when there is no
 * selection model or the lead is not such a member. Each setter applies one SetValueAction to
 * every selected animation member through the document's action manager, so the change goes
 * through that manager. Setters do nothing when there is no document editor or action manager. The
 * value keys "looping", "rate-multiplier" and "playback-delay" are shared between the setters and
 * createUpdateModel.
 */
package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.animation.VisualFrameBasedAnimationMember;

public abstract class FrameBasedAnimationEditor extends Editor 
{
  public FrameBasedAnimationEditor(ApplicationFrame<?> appFrame) {
    super(appFrame);
  }

  public boolean acceptsSelection() {
    return acceptsAllInSelection(true);
  }

  public boolean acceptsObject(DocumentNode obj) {
    return obj instanceof VisualFrameBasedAnimationMember;
  }

  /**
   * These are the same key strings the setters write through SetValueAction.
   */
  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, 
      "looping",
      "rate-multiplier",
      "playback-delay"
    );
  }

  public VisualFrameBasedAnimationMember getLeadAnimationMember() {
    SelectionModel model = getSelectionModel();
    if (model != null) {
      DocumentNode node = model.getLeadingSelection();
      if (node instanceof VisualFrameBasedAnimationMember) {
        return (VisualFrameBasedAnimationMember)node;
      }
    }
    return null;
  }

  /**
   * Without a selection model this returns an empty array rather than null.
   */
  public VisualFrameBasedAnimationMember[] getAnimationMembers() {
    SelectionModel model = getSelectionModel();
    if (model != null) {
      return (VisualFrameBasedAnimationMember[])
             model.getSelection(
                VisualFrameBasedAnimationMember.class);
    }
    return new VisualFrameBasedAnimationMember[0];
  }

  public Float getRateMultiplier() {
    VisualFrameBasedAnimationMember lead = getLeadAnimationMember();
    if (lead == null) {
      return null;
    }
    return lead.getRateMultiplier();
  }

  /**
   * Zero or negative multipliers are rejected before any action is built; getDuration divides by
   * this value. eventKey is passed through to the action unchanged.
   */
  public void setRateMultiplier(float rateMultiplier, Object eventKey) 
    throws LockedException {
    if (rateMultiplier <= 0) {
      throw new IllegalArgumentException("the rate multiplier ("
            +rateMultiplier+") must be a positive value");
    }
    DocumentEditor docEditor = getDocumentEditor();
    ActionManager actionManager =
      (docEditor == null) ? null : docEditor.getActionManager();

    // With no action manager the call returns without changing anything or reporting it.
    if (actionManager != null) {
      VisualFrameBasedAnimationMember[] members = getAnimationMembers();
      actionManager.perform(
          new SetValueAction(
            actionManager.getActionContext(),
            members,
            "rate-multiplier",
            new Float(rateMultiplier),
            eventKey));
    }
  }


  public Float getPlaybackDelay() {
    VisualFrameBasedAnimationMember lead = getLeadAnimationMember();
    if (lead == null) {
      return null;
    }
    return lead.getPlaybackDelay();
  }

  /**
   * Unlike the rate multiplier, the delay is not range-checked: any float is passed on to the
   * action.
   */
  public void setPlaybackDelay(float playbackDelay, Object eventKey) 
    throws LockedException {
    DocumentEditor docEditor = getDocumentEditor();
    ActionManager actionManager =
      (docEditor == null) ? null : docEditor.getActionManager();

    if (actionManager != null) {
      VisualFrameBasedAnimationMember[] members = getAnimationMembers();
      actionManager.perform(
          new SetValueAction(
            actionManager.getActionContext(),
            members,
            "playback-delay",
            new Float(playbackDelay),
            eventKey));
    }
  }

  /** If this method returns {@code null} then no selection model 
   * is installed or the leading selection is not a 
   * frame-based animation member. */
  public Boolean getLooping() {
    VisualFrameBasedAnimationMember lead = getLeadAnimationMember();
    if (lead == null) {
      return null;
    }
    return lead.isLooping();
  }

  /** @param multiplyByPlaybackRate if {@code true} this value will 
   * be modified based on the playback rate.
   * @see #getLeadAnimationMember() */
  public double getDuration(boolean multiplyByPlaybackRate) {
    VisualFrameBasedAnimationMember lead = getLeadAnimationMember();
    if (lead == null) {
      return 0.0;
    } else if (multiplyByPlaybackRate) {
      return lead.getDuration() / lead.getRateMultiplier();
    } else {
      return lead.getDuration();
    }
  }

  /** Returns the number of animation frames.
   * @see #getLeadAnimationMember() */
  public int getFrameCount() {
    VisualFrameBasedAnimationMember lead = getLeadAnimationMember();
    if (lead == null) {
      return 0;
    } else {
      return lead.getFrameCount();
    }
  }

  /**
   * setLooping passes a null event key, while the other setters take one from the caller.
   */
  public void setLooping(boolean looping) throws LockedException {
    DocumentEditor docEditor = getDocumentEditor();
    ActionManager actionManager =
      (docEditor == null) ? null : docEditor.getActionManager();

    if (actionManager != null) {
      VisualFrameBasedAnimationMember[] members = getAnimationMembers();
      actionManager.perform(
          new SetValueAction(
            actionManager.getActionContext(),
            members,
            "looping",
            new Boolean(looping),
            null));
    }
  }
}
