/*
 * Changes the fill of the Fillable nodes in a selection, as chosen by a ChangeType: it can set a
 * whole paint, one stop's color or opacity, a gradient point, the cyclic or circular setting, the
 * stop count, the paint type, or whether the fill is active. The constructors keep only Fillable
 * nodes and record each node's selection state. doWork records the original fills once, gives each
 * node a selection, applies the change, stores the resulting colors and gradient geometry as
 * transient values on the nodes, and then puts the recorded selection back. undoWork restores each
 * node from those recorded originals. The static setPaintTo*, setColor, setOpacity and
 * setNumberOfColors helpers each derive a Paint from an old one, and they read the transient
 * values so that a later conversion reuses an earlier stop count, second color, and radial bounds
 * or linear end points.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PaintUtils;
import com.t4l.doc.Assignable;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;

/** Changes the fill paint, or one aspect of it, on a selection of fillable nodes.
*<BR>The PAINT_TYPE constants are the values accepted by setPaintType and the SET_TYPE change.
*<BR>*/
public class SetFillAction extends AsynchronousAction {
	public static final int PAINT_TYPE_COLOR = 0;
	public static final int PAINT_TYPE_LINEAR_GRADIENT = 1;
	public static final int PAINT_TYPE_CIRCULAR_GRADIENT = 2;
	public static final int PAINT_TYPE_RADIAL_GRADIENT = 3;
	public static final int PAINT_TYPE_ANGULAR_GRADIENT = 4;
	public static final int PAINT_TYPE_TEXTURE = 5;
	/**
	 * The horizontal and vertical variants become linear gradients whose end points setPaintType
	 * fixes from the selection's width or height.
	 */
	public static final int PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT = 6;
	public static final int PAINT_TYPE_LINEAR_VERTICAL_GRADIENT = 7;

	/**
	 * Transient-value key under which doWork stores the stop count of the last gradient fill;
	 * adjustNumberOfColors reads it back so that a converted paint keeps that many stops.
	 */
	private static final String numberOfColorsKey = "number of colors";

	/**
	 * Sentinel stop indexes for setColor and setOpacity: FIRST maps to stop 0 and LAST to the
	 * final stop, so callers need not know the stop count.
	 */
	public static final int FIRST = -3;
	public static final int LAST = -4;

	/**
	 * Per-stop key prefix: stop k is stored under this text with k appended, for example "color1"
	 * for the second stop.
	 */
	private static final String colorKey = "color";
	/**
	 * Holds the bounds of the last radial or circular gradient; setPaintToRadialGradient reuses
	 * them when it converts a solid color.
	 */
	private static final String unitRadialRectKey = "radialUnitKey";
	/**
	 * This key and the next hold the start and end points of the last linear gradient;
	 * setPaintToLinearGradient reuses them when it converts a solid color.
	 */
	private static final String unitLinearPoint1Key = "linearUnitPoint1Key";
	private static final String unitLinearPoint2Key = "linearUnitPoint2Key";

	/**
	 * The kinds of change that doWork can make; each one carries two flags that callers read
	 * through the accessors.
	 */
	public enum ChangeType {
		SET_CIRCULAR(true,true),
		SET_POINT(true,false),
		SET_CYCLIC(false,false),
		SET_TYPE(true,true),
		SET_PAINT(true,true),
		SET_ACTIVE(true,true),
		SET_NUMBER_OF_COLORS(false,false),
		SET_COLOR(false,false),
		SET_OPACITY(false,false),
		SET_PAINT_AND_ACTIVE(true,true),
		SET_COLOR_AND_ACTIVE(true,true),;

		final boolean requiresHandleUpdate;
		final boolean requiresHandleRepaint;

		/**
		 * The first argument sets requiresHandleRepaint and the second sets requiresHandleUpdate,
		 * so SET_POINT(true,false) reports a repaint as needed and an update as not needed.
		 */
		ChangeType(boolean requiresRepaint,boolean requiresUpdate) {
			requiresHandleRepaint=requiresRepaint;
			requiresHandleUpdate=requiresUpdate;
		}

		public boolean requiresHandleUpdate() { return requiresHandleUpdate;}

		public boolean requiresHandleRepaint() { return requiresHandleRepaint;}
	}

	/**
	 * For SET_ACTIVE, SET_CIRCULAR or SET_CYCLIC, where flag is the value to apply. It passes a
	 * null event key to the private constructor.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,ChangeType type,boolean flag) throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),null);
		this.type=type;
		this.flag=flag;
	}

	/**
	 * For changes driven only by an index: SET_NUMBER_OF_COLORS reads it as the new stop count and
	 * SET_TYPE reads it as a PAINT_TYPE constant.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,ChangeType type,int index,Object eventKey) throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),eventKey);
		this.type=type;
		this.index=index;
	}

	/**
	 * SET_PAINT: doWork gives this same Paint instance to every target node.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,Paint newFill,Object eventKey) throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),eventKey);
		paint=newFill;
		type=ChangeType.SET_PAINT;
	}

	/**
	 * Delegates to the Paint constructor, which already isolates the fillables, and then replaces
	 * its SET_PAINT type so that the active flag is applied as well.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,Paint newFill,boolean flag,Object eventKey) throws IllegalArgumentException,LockedException {
		this(context,selection,newFill,eventKey);
		type=ChangeType.SET_PAINT_AND_ACTIVE;
		this.flag=flag;
	}

	/**
	 * SET_COLOR: which is a stop index or FIRST/LAST. Only the RGB of c is used, because setColor
	 * keeps each stop's existing alpha.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,int which,Color c,Object eventKey)
	 throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),eventKey);
		type=ChangeType.SET_COLOR;
		index=which;
		color=c;
	}

	/**
	 * Every public constructor funnels through here with an array that is already filtered. The
	 * selection state of each node is captured before any change, keyed by node ID, so that
	 * changeSelectionState can reapply it later.
	 */
	private SetFillAction(InitiatingActionContext context,DocumentNode[] selection,Object eventKey)
	 throws LockedException {
		super(context,selection,eventKey);
		for(int i=0;i<selection.length;++i) {
			Object o=selection[i];
			if(o instanceof HasSelectionState) {
				Serializable state=((HasSelectionState)o).getSelectionState();
				selectionState.put(new Long(selection[i].getID()),state);
			}
		}
	}

	/**
	 * super.normalize runs first. Only after it does this method pin the selection and reject an
	 * empty target list with IllegalArgumentException, so a selection holding no Fillable node
	 * fails here.
	 */
	@Override
	public void normalize(ActionContext context) throws LockedException {
		super.normalize(context);

		//the selection is the same before and after this action
		setSelectionAfterAction(getSelectionBeforeAction(context));

		//do not allow this on an empty selection
		if(getChangedObjects(context).length==0) throw new IllegalArgumentException("Cannot change the fill on an empty array.");
	}

	/**
	 * SET_COLOR_AND_ACTIVE: it sets a stop color the way SET_COLOR does and then sets the
	 * fill-active flag on nodes that have an optional fill.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,int whichStop,Color newColor,boolean fillActive,Object eventKey)
	 throws IllegalArgumentException, LockedException {
		this(context,isolateFillables(selection),eventKey);
		type=ChangeType.SET_COLOR_AND_ACTIVE;
		index=whichStop;
		color=newColor;
		flag=fillActive;
	}

	/**
	 * SET_POINT: originalPaint is the focus object's paint before the drag, and it supplies both
	 * the point count and the unmoved points. focusObject must not be null, because its ID is read
	 * here. The point is copied into a serializable form.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,int which,Point2D p,Paint originalPaint,DocumentNode focusObject,Object eventKey)
	 throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),eventKey);
		type=ChangeType.SET_POINT;
		paint=originalPaint;
		this.focusObjectID=focusObject.getID();
		index=which;
		point=new SerializablePoint2D(p);
	}

	/**
	 * SET_OPACITY: alpha is in the range 0 to 1 and is scaled to 0 to 255 by setOpacity, where
	 * which picks the stop.
	 */
	public SetFillAction(InitiatingActionContext context,DocumentNode[] selection,int which,float alpha,Object eventKey)
	 throws IllegalArgumentException,LockedException {
		this(context,isolateFillables(selection),eventKey);
		type=ChangeType.SET_OPACITY;
		index=which;
		opacity=alpha;
	}

	/**
	 * Uses two passes: it counts first so that the result array has exactly the right length, then
	 * copies in the original order. For example, [A fillable, B not, C fillable] gives [A, C].
	 * Null entries fail instanceof and are dropped, and an empty input yields an empty array.
	 */
	public static DocumentNode[] isolateFillables(DocumentNode[] array) {
		int ctr=0;
		for(int i=0;i<array.length;++i) if(array[i] instanceof Fillable) ++ctr;
		DocumentNode[] fillables=new DocumentNode[ctr];
		ctr=0;
		for(int i=0;i<array.length;++i) if(array[i] instanceof Fillable) fillables[ctr++]=array[i];
		return fillables;
	}

	/**
	 * nextAction must be a SetFillAction, since the cast throws ClassCastException otherwise. The
	 * merge is accepted only when both actions have the same ChangeType, and this action then
	 * takes over the other action's originals table.
	 */
	@Override
	public boolean concatenateAfter(ActionContext context, Action nextAction) {
		SetFillAction other=(SetFillAction)nextAction;
		if(other.type!=type) return false;

		originals=other.originals;
		return true;
	}


	/**
	 * Unions the bounds of every HasBounds object. VisualComponents contribute their bounds
	 * without effects. For example, (0,0,10,10) and (20,5,10,10) give (0,0,30,15). It returns null
	 * when no object has bounds.
	 */
	public static Rectangle2D getSelectionRectangle(Object[] objects) {
		Rectangle2D r=null;
		for(int i=0;i<objects.length;++i) {
			if(!(objects[i] instanceof HasBounds)) continue;
			Rectangle2D r2;
			if(objects[i] instanceof VisualComponent) {
				r2=VisualMember.getBoundsWithoutEffects((VisualComponent)objects[i]);
			}
			else r2=((HasBounds)objects[i]).getBounds();
			if(r==null) r=r2;
			else r=r.createUnion(r2);
		}
		return r;
	}

	/**
	 * Non-Fillable nodes read as solid white, so the per-type helpers always receive a paint.
	 */
	public Paint getFill(Object node) {
		if(node instanceof Fillable) { return ((Fillable)node).getFill(); }

		return Color.white;
	}

	/**
	 * Selection state captured at construction, keyed by node ID; only nodes that implement
	 * HasSelectionState have an entry.
	 */
	Hashtable<Long,Serializable> selectionState=new Hashtable<Long,Serializable>();

	ChangeType type;

	public ChangeType getChangeType() { return type; }

	/**
	 * The order of steps matters. The originals are recorded before anything changes, the
	 * selection is forced before fills are set, every node is converted to one paint class before
	 * the per-type change, transient values are written after the new fills exist, and the finally
	 * block always restores the recorded selection.
	 */
	@Override
	public void doWork(ActionContext context,TaskDescription taskDescription) {
		DocumentNode[] changed=getChangedObjects(context);
		// focusObjectID is only set by the SET_POINT constructor; the looked-up node is used only
		// in the SET_POINT branch.
		DocumentNode focusObject=changed[0].getDocument().getObjectByID(focusObjectID);

		//store the originals so we don't have to keep cloning here
		if(originals==null) {
			// Filled only on the first run, so a redo after undo keeps the state from before the
			// very first change rather than recapturing it.
			originals=new Hashtable<Long,Object>();
			for(int i=0;i<changed.length;++i) {
				if(!(changed[i] instanceof DocumentNode)) continue;
				DocumentNode n=(DocumentNode)changed[i];
				// HasMultipleFills nodes are cloned whole and restored through Assignable.assign
				// in undoWork, while other nodes keep only their one fill and active flag in a
				// PreviousFillState.
				if(changed[i] instanceof HasMultipleFills) originals.put(new Long(n.getID()),changed[i].cloneNode());
				else originals.put(new Long(n.getID()),new PreviousFillState((Fillable)changed[i]));
			}
		}

		// Nodes with no selection get selectAll here, and the finally block below reverts this.
		changeSelectionState(context,SelectionMode.SOMETHING);

		try {
			// From here on, the list is what VisualGroup.expandNonClipArt returns for the targets,
			// so every later step and the transient values apply to that list; undoWork still
			// walks the unexpanded targets.
			changed=VisualGroup.expandNonClipArt(changed,true);

			//set the fills
			if(changed.length>1 && !ChangeType.SET_ACTIVE.equals(type) ) {
				//if an instance is NOT the same type as the last instance, then give it a copy of the fill of the last

				Paint fill=((Fillable)changed[changed.length-1]).getFill();
				// The last node's fill class is the reference. For example, if the fills are
				// [Color, LinearGradientPaint, RadialGradientPaint], the first two nodes each
				// receive a clone of the last radial fill, so that the per-type change below sees
				// one kind of paint.
				Class<? extends Paint> fillClass=fill.getClass();
				for(int i=0;i<changed.length-1;++i) if(!fillClass.isInstance(((Fillable)changed[i]).getFill()))
					((Fillable)changed[i]).setFill(MiscAWT.clonePaint(fill));
			}

			// SET_ACTIVE touches only the active flag, which is why it skips the fill conversion
			// above. Nodes without HasOptionalFill are left as they are.
			if(ChangeType.SET_ACTIVE.equals(type)) {
				for(int i=0;i<changed.length;++i)
					if(changed[i] instanceof HasOptionalFill) ((HasOptionalFill)changed[i]).setFillActive(flag);
			}
			else if(ChangeType.SET_CIRCULAR.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					// Each node's own fill is changed in turn, so stop colors that differ between
					// nodes survive SET_CIRCULAR.
					Paint p=getFill(changed[i]);
					p=PaintUtils.setCircular(flag,p);
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_COLOR.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					// index may be FIRST or LAST; setColor resolves these against each paint's own
					// stop count.
					p=setColor(color,index,p);
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_POINT.equals(type)) {
				// The count comes from the pre-drag paint passed to the constructor, not from each
				// node's current fill.
				int pointCount=PaintUtils.getPointCount(paint);
				//all points are set against the focus object; if it is a VisualGroup,
				//then they are set against its last child

				if(focusObject instanceof VisualGroup) {
					// The last child stands in for a group because only a VisualMember has the
					// transforms needed for mapping.
					focusObject=((VisualGroup)focusObject).getChildArray()[((VisualGroup)focusObject).getChildCount()-1];
				}
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					for(int pointIndex=0;pointIndex<pointCount;++pointIndex) {
						if(pointIndex==index) {
							// The dragged point is placed on the focus node as given. Every other
							// node gets it mapped through the focus transform and then that node's
							// inverse transform. For example, if the focus is translated by (10,0)
							// and the node by (30,0), then (5,5) becomes (15,5) and then (-15,5).
							if(changed[i]==focusObject) p=PaintUtils.setPoint(pointIndex,point,p);
							else {
								//map the point from the focus object's space into this object's space
								Point2D otherPoint=((VisualMember)focusObject).getTransform().transform(point,null);
								((VisualMember)changed[i]).getInverseTransform().transform(otherPoint,otherPoint);
								p=PaintUtils.setPoint(pointIndex,otherPoint,p);
							}
						}
						else if(changed[i]!=focusObject && !(focusObject instanceof VisualGroup)) {
							Point2D otherPoint=PaintUtils.getPoint(pointIndex,focusObject,paint,true);
							((VisualMember)focusObject).getTransform().transform(otherPoint,otherPoint);
							((VisualMember)changed[i]).getInverseTransform().transform(otherPoint,otherPoint);
							p=PaintUtils.setPoint(pointIndex,otherPoint,p);
						}
					}
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_CYCLIC.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					// Like SET_CIRCULAR, this keeps each node's own paint and changes only its
					// cycle setting.
					p=PaintUtils.setCyclic(flag,p);
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_NUMBER_OF_COLORS.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					// index is the target stop count here. Stops added are taken from colors
					// stored earlier where possible (see adjustColors).
					p=setNumberOfColors(p,index,changed[i]);
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_OPACITY.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					// The same stop index is changed on every node, and LAST resolves per paint.
					p=setOpacity(opacity,index,p);
					((Fillable)changed[i]).setFill(p);
				}
			}
			else if(ChangeType.SET_PAINT.equals(type)) {
				// Every node shares the single Paint instance given to the constructor.
				for(int i=0;i<changed.length;++i) {
					((Fillable)changed[i]).setFill(paint);
				}
			}
			else if(ChangeType.SET_PAINT_AND_ACTIVE.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					((Fillable)changed[i]).setFill(paint);
					if(changed[i] instanceof HasOptionalFill) ((HasOptionalFill)changed[i]).setFillActive(flag);
				}
			}
			else if(ChangeType.SET_COLOR_AND_ACTIVE.equals(type)) {
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					p=setColor(color,index,p);
					((Fillable)changed[i]).setFill(p);
					if(changed[i] instanceof HasOptionalFill) ((HasOptionalFill)changed[i]).setFillActive(flag);
				}
			}
			else if(ChangeType.SET_TYPE.equals(type)) {
				// The union of all targets' bounds is computed once, so that each node's new
				// gradient is built from the same rectangle.
				Rectangle2D r=getSelectionRectangle(changed);
				System.out.println("selectionRect: "+r);
				for(int i=0;i<changed.length;++i) {
					Paint p=getFill(changed[i]);
					// index is a PAINT_TYPE constant. The node is passed in so that stored
					// transient values and its transform shape the result.
					p=setPaintType(p,index,changed[i],r);
					((Fillable)changed[i]).setFill(p);
				}
			}

			//store the number of colors and the colors here because this has to work for all change types which modify the fills
			for(int i=0;i<changed.length;++i) {
				if(changed[i] instanceof VisualMember) {
				}
				// Runs after any change type, so that whatever gradient now fills a node becomes
				// the remembered stop count, colors and geometry for later conversions.
				Paint p=getFill(changed[i]);
                Color[] colors=null;
                //store the color count for later use in displaying and editing the fill
                if(p instanceof LinearGradientPaint) colors=((LinearGradientPaint)p).getColors();
                else if(p instanceof RadialGradientPaint) colors=((RadialGradientPaint)p).getColors();
                else if(p instanceof CircularGradientPaintExt) colors=((CircularGradientPaintExt)p).getColors();
                else if(p instanceof AngularGradientPaint) colors=((AngularGradientPaint)p).getColors();
                if(colors!=null) {
                	// Writes go to every node, not just node i, so the last node in the list whose
                	// fill is a gradient decides the values that all nodes keep. A solid color
                	// stores nothing and leaves earlier values in place.
                	for(int j=0;j<changed.length;++j) {
                		if(!(changed[j] instanceof DocumentNode)) continue;
                		// Stop colors are stored under "color0", "color1" and so on. Entries
                		// beyond the current count are not cleared, so colors from a longer
                		// earlier gradient stay available to adjustColors.
                		changed[j].setTransientValue(numberOfColorsKey,new Integer(colors.length));
                		for(int k=0;k<colors.length;++k) changed[j].setTransientValue(colorKey+k,colors[k]);
                		//store the gradient bounds or end points for later use
                		if(p instanceof RadialGradientPaint) {
                			RadialGradientPaint r=(RadialGradientPaint)p;
    						Rectangle2D gradientBounds=PaintUtils.getRadialGradientPaintBounds(r);
    						changed[j].setTransientValue(unitRadialRectKey,gradientBounds);
						}
						else if(p instanceof CircularGradientPaintExt) {
			                CircularGradientPaintExt circular=(CircularGradientPaintExt)p;
							Rectangle2D gradientBounds=PaintUtils.getRadialGradientPaintBounds(circular.getPaint());
    						changed[j].setTransientValue(unitRadialRectKey,gradientBounds);
						}
						else if(p instanceof LinearGradientPaint) {
							LinearGradientPaint l=(LinearGradientPaint)p;
							Point2D p1=l.getStartPoint();
							Point2D p2=l.getEndPoint();
							changed[j].setTransientValue(unitLinearPoint1Key,p1);
							changed[j].setTransientValue(unitLinearPoint2Key,p2);
						}
                	}
                }
			}
		}
		finally {
			//restore the original selection
			changeSelectionState(context,SelectionMode.ORIGINAL);
		}
	}

	/**
	 * SOMETHING guarantees a selection while fills change, and ORIGINAL puts back what was
	 * captured at construction.
	 */
	enum SelectionMode { SOMETHING , ORIGINAL };

	/**
	 * Reapplies the captured state to each HasSelectionState node. A node with no captured entry
	 * receives null. Any exception is printed and stops the loop, so later nodes keep their
	 * current selection.
	 */
	private void changeSelectionState(ActionContext context,SelectionMode mode) {
		DocumentNode[] changed=getChangedObjects(context);

		//restore the stored selection state; in SOMETHING mode select everything in objects that have no selection
		try { for(int i=0;i<changed.length;++i) {
			if(!(changed[i] instanceof HasSelectionState)) continue;

			HasSelectionState hss=((HasSelectionState)changed[i]);
			Serializable state=selectionState.get(new Long(changed[i].getID()));
			hss.setSelectionState(state);
			// Only in SOMETHING mode is a node with an empty selection fully selected.
			if(mode==SelectionMode.SOMETHING && !hss.hasSelection()) hss.selectAll();
		}} catch(Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Brackets the restore with the same selection forcing and restoring that doWork uses. It
	 * requires that doWork has run, because originals is read without a null check.
	 */
	@Override
	public void undoWork(ActionContext context,TaskDescription taskDescription) {
		Object[] changed=getChangedObjects(context);

		try {
			changeSelectionState(context,SelectionMode.SOMETHING);
			for(int i=0;i<changed.length;++i) {
				// The lookup uses the same node IDs under which doWork stored the originals.
				Object previous=originals.get(new Long(((DocumentNode)changed[i]).getID()));
				if(previous instanceof PreviousFillState) {
					PreviousFillState state=(PreviousFillState)previous;
					// Puts back both the fill and the active flag; active is true for nodes
					// without an optional fill.
					state.restoreTo((Fillable)changed[i]);
				}
				else ((Assignable)changed[i]).assign(previous);
			}
		}
		finally {
			//restore the original selection
			changeSelectionState(context,SelectionMode.ORIGINAL);
		}
	}

	/**
	 * Shrinks by truncating and grows by filling the new slots. A color stored earlier under
	 * colorKey plus the index is used first; otherwise the slot alternates between stops 0 and 1.
	 * For example, [A,B,C] grown to 5 with nothing stored gives [A,B,C,B,A].
	 */
	protected static Color[] adjustColors(Color[] originalArray,int newArraySize,Object node) {
		if(newArraySize==originalArray.length) return originalArray;//if the array is already the correct size, don't allocate another copy
		Color[] newArray=new Color[newArraySize];
		System.arraycopy(originalArray,0,newArray,0,Math.min(originalArray.length,newArray.length));
		for(int i=0;i<newArray.length;++i) {
			if(newArray[i]==null && node instanceof DocumentNode) {
				//see if we have color for i previously
				//if so use it
				if(((DocumentNode)node).getTransientValue(colorKey+i)!=null) {
					newArray[i]=(Color)((DocumentNode)node).getTransientValue(colorKey+i);
				}
			}
			if(newArray[i]==null) {
				if(i%2==0) newArray[i]=originalArray[0];
				else newArray[i]=originalArray[1];
			}
		}
		return newArray;
	}

    /**
     * Reapplies the stop count that doWork stored on the node. A null node, or no stored count,
     * returns the paint unchanged. Every setPaintTo* result passes through here.
     */
    public static Paint adjustNumberOfColors(DocumentNode node,Paint oldPaint) {
		if(node==null) return oldPaint;

		Object newValue=node.getTransientValue(numberOfColorsKey);

		if(newValue instanceof Integer) {
			Integer i=(Integer)newValue;
			if(i!=null) return setNumberOfColors(oldPaint,i.intValue(),node);
		}

		return oldPaint;
	}

	/**
	 * A solid color has no stops and is returned as is, as are paints of any type not listed. A
	 * paint that already has n stops is returned as the same instance.
	 */
	public static Paint setNumberOfColors(Paint p,int n,Object node) {
		if(p instanceof Color) return p;
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Color[] colors=g.getColors();
			if(colors.length==n) return g;//do nothing if the colors are already the desired value
			colors=adjustColors(colors,n,node);

			// Fractions are resized alongside the colors so that both arrays have n entries, as
			// LinearGradientPaint requires.
			float[] intervals=PaintUtils.adjustIntervals(g.getFractions(),n,true);

			LinearGradientPaint lgp=new LinearGradientPaint(g.getStartPoint(),g.getEndPoint(),intervals,
				colors,g.getCycleMethod(),g.getColorSpace(),g.getTransform());
			return lgp;
		}
		else if(p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;
			Color[] colors=r.getColors();
			if(colors.length==n) return r;//do nothing if the colors are already the desired value
			colors=adjustColors(colors,n,node);

			float[] intervals=PaintUtils.adjustIntervals(r.getFractions(),n,true);

			// The rebuilt radial gradient uses its center as its focus.
			return new RadialGradientPaint(r.getCenterPoint(),r.getRadius(),r.getCenterPoint(),
				intervals,colors,r.getCycleMethod(),r.getColorSpace(),r.getTransform());
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g=(CircularGradientPaintExt)p;
			Color[] colors=g.getColors();
			if(colors.length==n) return g;//do nothing if the colors are already the desired value
			colors=adjustColors(colors,n,node);

			float[] intervals=PaintUtils.adjustIntervals(g.getIntervals(),n,true);
			return new CircularGradientPaintExt(g.getPoint1(),g.getPoint2(),colors,intervals,g.getTransform());
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;
			Color[] colors=g.getColors();
			if(colors.length==n) return g;//do nothing if the colors are already the desired value
			colors=adjustColors(colors,n,node);

			//angular gradients use one interval fewer than colors
			float[] intervals=PaintUtils.adjustIntervals(g.getIntervals(),n-1,false);

			return new AngularGradientPaint(g.getCenter(),g.getPoint2(),colors,intervals,g.getTransform());
		}
		return p;
	}

	/**
	 * Converts one node's paint to the requested kind. selectionRectangle seeds the geometry when
	 * the source paint has none, as a solid color does. TEXTURE always throws, because no image is
	 * available here, and unknown values throw IllegalArgumentException.
	 */
	public static Paint setPaintType(Paint p,int type,DocumentNode node,Rectangle2D selectionRectangle) {
		if(type==PAINT_TYPE_ANGULAR_GRADIENT) {
			p=setPaintToAngularGradient(p,node,selectionRectangle);
			return p;
		}
		else if(type==PAINT_TYPE_CIRCULAR_GRADIENT) {
			p=setPaintToCircularGradient(p,node,selectionRectangle);
			return p;
		}
		else if(type==PAINT_TYPE_COLOR) {
			p=PaintUtils.setPaintToColor(p);
			return p;
		}
		else if(type==PAINT_TYPE_LINEAR_GRADIENT || type==PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT || type==PAINT_TYPE_LINEAR_VERTICAL_GRADIENT) {
			Point2D[] points=null;

			//the gradient orientation is taken from the selection's width and height
			if(type==PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT) {
				// The points start at the origin, not at the rectangle's corner. For example, a
				// width of 200 gives (0,0) to (200,0). setPaintToLinearGradient uses these points
				// instead of any it would derive itself.
				points=new Point2D[] {
					new Point2D.Float(0,0),
					new Point2D.Float((float)selectionRectangle.getWidth(),0),
					};
			}
			else if(type==PAINT_TYPE_LINEAR_VERTICAL_GRADIENT) {
				points=new Point2D[] {
					new Point2D.Float(0,0),
					new Point2D.Float(0,(float)selectionRectangle.getHeight()),
					};
			}

			p=setPaintToLinearGradient(p,node,selectionRectangle,points);
			return p;
		}
		else if(type==PAINT_TYPE_RADIAL_GRADIENT) {
			p=setPaintToRadialGradient(p,node,selectionRectangle);
			return p;
		}
		else if(type==PAINT_TYPE_TEXTURE) {
			throw new RuntimeException("Must specify the TexturePaint or its source image before invoking this action.");
		}
		else {
			throw new IllegalArgumentException("unrecognized type "+type);
		}
	}

	/**
	 * Replaces the RGB of one stop while keeping that stop's alpha. For example, red (255,0,0,255)
	 * applied to a stop with alpha 64 gives (255,0,0,64). An index outside the stop range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Paint setColor(Color c,int which,Paint p) {
		if(which==FIRST) which=0;

		if(p instanceof Color) {
			// For a solid color, which is ignored and the existing alpha is kept.
			Color newColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),((Color)p).getAlpha());
			return newColor;
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			Color newColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),colors[which].getAlpha());
			colors[which]=newColor;

			return new LinearGradientPaint(g.getStartPoint(),g.getEndPoint(),g.getFractions(),
				colors,g.getCycleMethod(),g.getColorSpace(),g.getTransform());
		}
		else if(p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;
			Color[] colors=r.getColors();
			if(which==LAST) which=colors.length-1;
			Color newColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),colors[which].getAlpha());
			colors[which]=newColor;

			return new RadialGradientPaint(r.getCenterPoint(),r.getRadius(),
				r.getCenterPoint(),r.getFractions(),colors,r.getCycleMethod(),
				r.getColorSpace(),r.getTransform());
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g=(CircularGradientPaintExt)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			colors[which]=new Color(c.getRed(),c.getGreen(),c.getBlue(),colors[which].getAlpha());

			return new CircularGradientPaintExt(g.getPoint1(),g.getPoint2(),
				colors,g.getIntervals(),g.getTransform());
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			Color newColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),colors[which].getAlpha());
			colors[which]=newColor;

			return g.deriveAngularGradientPaint(colors);
		}
		return p;
	}

	/**
	 * Returns an existing angular gradient unchanged; any other paint is rebuilt with its colors
	 * and geometry carried over, and each result passes through adjustNumberOfColors.
	 */
	public static AngularGradientPaint setPaintToAngularGradient(Paint p,DocumentNode node,Rectangle2D selectionRectangle) {
		if(p instanceof Color) {
			Color c=(Color)p;
			Rectangle2D r=selectionRectangle;
			Color c2=PaintUtils.getSecondColor(c);
			if(node!=null && node.getTransientValue(colorKey+1)!=null) c2=(Color)node.getTransientValue(colorKey+1);

			AffineTransform transform=null;
			if(node instanceof VisualMember) {
				try { transform=((VisualMember)node).getTransform().createInverse(); }
				catch(Exception ex) { transform=null; }
			}
			// From a solid color, the center is the selection center and the second point lies one
			// third across at the center height. For example, (0,0,90,60) gives (45,30) and
			// (30,30). The second color is the stored "color1" when one exists.
			return (AngularGradientPaint)adjustNumberOfColors(node,
				new AngularGradientPaint(new Point2D.Float((float)r.getCenterX(),(float)r.getCenterY()),
				new Point2D.Float((float)(r.getX()+r.getWidth()/3.0),(float)r.getCenterY()),
				new Color[] { c,c2 },new float[] { 1 },transform)
			);
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt r=(CircularGradientPaintExt)p;
			Point2D p1=r.getPoint1();
			Point2D p2=r.getPoint2();
			Color[] colors=r.getColors();

			return (AngularGradientPaint)adjustNumberOfColors(node,
				new AngularGradientPaint(p1,p2,colors,r.getIntervals(),r.getTransform())
			);
		}
		else if(p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;

			Rectangle2D rect=PaintUtils.getRadialGradientPaintBounds(r);

			Point2D p1=new Point2D.Double(rect.getCenterX(),rect.getCenterY());
			Point2D p2=new Point2D.Double(rect.getCenterX(),rect.getY());
			Color[] colors=r.getColors();
			// A radial gradient's n fractions become n-1 intervals by dropping the last fraction.
			float[] intervals=new float[colors.length-1];
			for(int i=0;i<intervals.length;++i) intervals[i]=r.getFractions()[i];

			return (AngularGradientPaint)adjustNumberOfColors(node,
				new AngularGradientPaint(p1,p2,colors,intervals,r.getTransform())
			);
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Color[] colors=g.getColors();

			return (AngularGradientPaint)adjustNumberOfColors(node,
				new AngularGradientPaint(g.getStartPoint(),g.getEndPoint(),colors,g.getFractions(),
				g.getTransform())
			);
		}
		else if(p instanceof AngularGradientPaint) {
			return (AngularGradientPaint)p;
		}
		// Paints of other kinds, for example a texture, fall back to a white-to-gray gradient with
		// the solid-color geometry and no transform.
		Rectangle2D r=selectionRectangle;
		return (AngularGradientPaint)adjustNumberOfColors(node,
			new AngularGradientPaint(new Point2D.Float((float)r.getCenterX(),(float)r.getCenterY()),
			new Point2D.Float((float)(r.getX()+r.getWidth()/3.0),(float)r.getCenterY()),
			new Color[] { Color.white,Color.gray },new float[] { 1 })
		);
	}

	/**
	 * Returns an existing CircularGradientPaintExt unchanged; any other paint is converted, and
	 * each result passes through adjustNumberOfColors.
	 */
	public static CircularGradientPaintExt setPaintToCircularGradient(Paint p,DocumentNode node,Rectangle2D selectionRectangle) {
		if(p instanceof Color) {
			Color c=(Color)p;
			Rectangle2D r=selectionRectangle;
			Color c2=PaintUtils.getSecondColor(c);
			if(node!=null && node.getTransientValue(colorKey+1)!=null) c2=(Color)node.getTransientValue(colorKey+1);

			AffineTransform transform=null;
			if(node instanceof VisualMember) {
				try { transform=((VisualMember)node).getTransform().createInverse(); }
				catch(Exception ex) { transform=null; }
			}

			// Point 1 lies one third into the selection and point 2 at its center. For example,
			// (0,0,90,60) gives (30,20) and (45,30). The inverse node transform is null when
			// inversion fails.
			return (CircularGradientPaintExt)adjustNumberOfColors(node,
				new CircularGradientPaintExt(new Point2D.Double(r.getX()+r.getWidth()/3.0,r.getY()+r.getHeight()/3.0),
				new Point2D.Double(r.getCenterX(),r.getCenterY()),new Color[] { c,c2 },new float[] { 0,1 },transform)
			);
		}
		else if(p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;

			Rectangle2D rect=PaintUtils.getRadialGradientPaintBounds(r);

			Point2D centerPoint=new Point2D.Float((float)rect.getCenterX(),(float)rect.getCenterY());
			// The top-middle of the radial bounds becomes point 1 and the center becomes point 2.
			Point2D outerPoint=new Point2D.Float((float)rect.getCenterX(),(float)rect.getY());

			return (CircularGradientPaintExt)adjustNumberOfColors(node,new CircularGradientPaintExt(outerPoint,centerPoint,
				r.getColors(),r.getFractions(),r.getTransform()));
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Color[] colors=g.getColors();
			Color[] colors2=new Color[colors.length];
			// Colors are reversed, so [A,B,C] becomes [C,B,A], while the start and end points
			// carry over as points 1 and 2.
			for(int z=0;z<colors.length;++z) colors2[colors.length-1-z]=colors[z];

			return (CircularGradientPaintExt)adjustNumberOfColors(node,
				new CircularGradientPaintExt(g.getStartPoint(),g.getEndPoint(),colors2,g.getFractions(),
				g.getTransform()));
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;
			Color[] colors=g.getColors();

			return (CircularGradientPaintExt)adjustNumberOfColors(node,
				new CircularGradientPaintExt(g.getCenter(),g.getPoint2(),colors,PaintUtils.getEquallyDistributedFractions(colors.length),g.getTransform())
			);
		}
		else if(p instanceof CircularGradientPaintExt) return (CircularGradientPaintExt)p;
		Rectangle2D r=selectionRectangle;
		return (CircularGradientPaintExt)adjustNumberOfColors(node,
			new CircularGradientPaintExt(new Point2D.Double(r.getX()+r.getWidth()/3.0,r.getY()+r.getHeight()/3.0),
			new Point2D.Double(r.getX()+r.getWidth()/2.0,r.getY()+r.getHeight()/2.0),
			new Color[] { Color.white,Color.gray },new float[] { 0,1 })
		);
	}

	/**
	 * Maps a rectangle given as fractions onto source. For example, unit (0.25,0.5,0.5,0.2) on
	 * source (10,20,100,50) gives (35,45,50,10).
	 */
	private static Rectangle2D applyUnitRect(Rectangle2D source,Rectangle2D unitRect) {
		double w=source.getWidth();
		double h=source.getHeight();
		double x=source.getX();
		double y=source.getY();
		return new Rectangle2D.Double(
			x+w*unitRect.getX(),y+h*unitRect.getY(),w*unitRect.getWidth(),h*unitRect.getHeight());
	}

	/**
	 * The same mapping for a point: (0.5,0.5) on (10,20,100,50) gives (60,45).
	 */
	private static Point2D applyUnitPoint(Rectangle2D source,Point2D unitPoint) {
		double w=source.getWidth(); double h=source.getHeight();
		double x=source.getX(); double y=source.getY();

		return new Point2D.Double(
			x+w*unitPoint.getX(),y+h*unitPoint.getY());
	}

	/**
	 * The inverse of applyUnitRect: bounds (35,45,50,10) measured against (10,20,100,50) give
	 * (0.25,0.5,0.5,0.2). A zero width or height divides by zero.
	 */
	private static Rectangle2D calculateUnitRect(Rectangle2D gradientBounds,Rectangle2D unitRect) {
		double w=unitRect.getWidth();
		double h=unitRect.getHeight();
		double x=unitRect.getX();
		double y=unitRect.getY();
		return new Rectangle2D.Double(
			(gradientBounds.getX()-x)/w,(gradientBounds.getY()-y)/h,gradientBounds.getWidth()/w,gradientBounds.getHeight()/h);
	}

	/**
	 * The inverse of applyUnitPoint: (60,45) against (10,20,100,50) gives (0.5,0.5).
	 */
	private static Point2D calculateUnitPoint(Point2D p1,Rectangle2D unitRect) {
		double w=unitRect.getWidth();
		double h=unitRect.getHeight();
		double x=unitRect.getX();
		double y=unitRect.getY();
		return new Point2D.Double((p1.getX()-x)/w,(p1.getY()-y)/h);
	}

	/**
	 * Replaces the alpha of one stop, or of a solid color, while keeping its RGB.
	 */
	public static Paint setOpacity(float opacityValue,int which,Paint p) {
		if(which==FIRST) which=0;

		// Rounds to the nearest 0 to 255 value and clamps it. For example, 0.5 gives 128, and 1.2
		// gives 306, which clamps to 255.
		int z=(int)((255)*opacityValue+.5f);
		z=Math.min(255,z);
		z=Math.max(0,z);

		if(p instanceof Color) {
			Color c=(Color)p;
			return new Color(c.getRed(),c.getGreen(),c.getBlue(),z);
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			colors[which]=new Color(colors[which].getRed(),colors[which].getGreen(),colors[which].getBlue(),z);

			return new LinearGradientPaint(g.getStartPoint(),g.getEndPoint(),g.getFractions(),
				colors,g.getCycleMethod(),g.getColorSpace(),g.getTransform());
		}
		else if(p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;
			Color[] colors=r.getColors();
			if(which==LAST) which=colors.length-1;
			colors[which]=new Color(colors[which].getRed(),colors[which].getGreen(),colors[which].getBlue(),z);

			return new RadialGradientPaint(r.getCenterPoint(),r.getRadius(),
				r.getCenterPoint(),r.getFractions(),colors,r.getCycleMethod(),
				r.getColorSpace(),r.getTransform());
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g=(CircularGradientPaintExt)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			colors[which]=new Color(colors[which].getRed(),colors[which].getGreen(),colors[which].getBlue(),z);

			return new CircularGradientPaintExt(g.getPoint1(),g.getPoint2(),
				colors,g.getIntervals(),g.getTransform());
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;
			Color[] colors=g.getColors();
			if(which==LAST) which=colors.length-1;
			colors[which]=new Color(colors[which].getRed(),colors[which].getGreen(),colors[which].getBlue(),z);

			return g.deriveAngularGradientPaint(colors);
		}
		return p;
	}

	/**
	 * Returns an existing radial gradient unchanged; any other paint is converted, and each result
	 * passes through adjustNumberOfColors.
	 */
	public static RadialGradientPaint setPaintToRadialGradient(Paint p,DocumentNode node,Rectangle2D selectionRectangle) {
		//get the previously stored gradient bounds
		Rectangle2D existingRect=(node==null ? null : ((Rectangle2D)(node.getTransientValue(unitRadialRectKey))));

		if(p instanceof Color) {
			Color c=(Color)p;
			Color c2=PaintUtils.getSecondColor(c);
			if(node!=null && node.getTransientValue(colorKey+1)!=null) c2=(Color)node.getTransientValue(colorKey+1);

			//if there's no existing rect, just apply the selection rect
			Rectangle2D r;
			if(existingRect==null) {
				AffineTransform transform=new AffineTransform();
				if(node instanceof VisualMember) {
					try { transform=((VisualMember)node).getTransform().createInverse(); }
					catch(Exception ex) { transform=new AffineTransform(); }
				}

				// The selection is mapped into the node's own space and bounded. The
				// rectangle-bounded RadialGradientPaint constructor then fits the gradient to it.
				r=transform.createTransformedShape(selectionRectangle).getBounds2D();
			}
			else {
				//otherwise, use the existing rect
				r=existingRect;
			}

			return (RadialGradientPaint)adjustNumberOfColors(node,
				new RadialGradientPaint(r,new float[] { 0,1 },new Color[] { c,c2 },MultipleGradientPaint.CycleMethod.NO_CYCLE)
			);
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt r=(CircularGradientPaintExt)p;
			Point2D p1=r.getPoint1();
			Point2D p2=r.getPoint2();

			// The center becomes point 2 and the radius is its distance to point 1. For example,
			// (0,0) and (3,4) give a radius of 5.
			double d=p1.distance(p2);
			Color[] colors=r.getColors();
			return (RadialGradientPaint)adjustNumberOfColors(node,
				new RadialGradientPaint(p2,(float)d,p2,r.getIntervals(),colors,
				MultipleGradientPaint.CycleMethod.NO_CYCLE,MultipleGradientPaint.ColorSpaceType.SRGB,r.getTransform())
			);
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint g=(LinearGradientPaint)p;
			Point2D p1=g.getStartPoint();
			Point2D p2=g.getEndPoint();
			// Integer bounds of start and end, so fractions are truncated. For example, start
			// (0,0) and end (100,40) give center (50,20) and a radius of 50, which is half the
			// width.
			Rectangle r=new Rectangle((int)p1.getX(),(int)p1.getY(),0,0);
			r.add(p2);

			Point2D upperLeft=new Point2D.Double(r.getX(),r.getY());
			Point2D center=new Point2D.Double(r.getCenterX(),r.getCenterY());

			double dx=Math.abs(upperLeft.getX()-center.getX());
			double dy=Math.abs(upperLeft.getY()-center.getY());

			Rectangle2D r2=new Rectangle2D.Float((float)(p1.getX()-dx),(float)(p1.getY()-dy),0,0);
			r2.add(p2.getX()+dx,p2.getY()+dy);

			return (RadialGradientPaint)adjustNumberOfColors(node,
				new RadialGradientPaint(center,(float)dx,center,
				g.getFractions(),g.getColors(),g.getCycleMethod(),
				g.getColorSpace(),g.getTransform())
			);
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;
			Color[] colors=g.getColors();
			Point2D p1=g.getCenter();
			Point2D p2=g.getPoint2();

			// The radius is the distance from the center to the second point, and the stops are
			// spread evenly.
			double radius=p1.distance(p2);

			Point2D p3=new Point2D.Double();
			Rectangle2D r=new Rectangle2D.Float((float)p1.getX(),(float)p1.getY(),0,0);
			p3.setLocation(p1.getX()-radius,p1.getY());
			r.add(p3);
			p3.setLocation(p1.getX()+radius,p1.getY());
			r.add(p3);
			p3.setLocation(p1.getX(),p1.getY()-radius);
			r.add(p3);
			p3.setLocation(p1.getX(),p1.getY()+radius);
			r.add(p3);

			return (RadialGradientPaint)adjustNumberOfColors(node,
				new RadialGradientPaint(p1,(float)radius,p1,PaintUtils.getEquallyDistributedFractions(colors.length),colors,MultipleGradientPaint.CycleMethod.NO_CYCLE,
				MultipleGradientPaint.ColorSpaceType.SRGB,g.getTransform())
			);
		}
		else if(p instanceof RadialGradientPaint) return (RadialGradientPaint)p;

		Rectangle2D r=selectionRectangle;

		AffineTransform transform=new AffineTransform();
		if(node instanceof VisualMember) {
			try { transform=((VisualMember)node).getTransform().createInverse(); }
			catch(Exception ex) { transform=new AffineTransform(); }
		}

		Point2D.Float center=new Point2D.Float((float)r.getCenterX(),(float)r.getCenterY());
		// The radius is half the selection width.
		float radius=(float)Math.abs(r.getX()-r.getCenterX());
		return (RadialGradientPaint)adjustNumberOfColors(node,
			new RadialGradientPaint(center,radius,center,new float[] { 0,1 },new Color[] { Color.white,Color.gray },
			MultipleGradientPaint.CycleMethod.NO_CYCLE,MultipleGradientPaint.ColorSpaceType.SRGB,transform)
		);
	}

	/**
	 * Returns a LinearGradientPaint built from p. Explicit points are used only when exactly two
	 * are given, and they replace any points derived from p.
	 */
	public static LinearGradientPaint setPaintToLinearGradient(Paint p,DocumentNode node,Rectangle2D selectionRectangle,Point2D[] points) {
		Point2D p0=null,p1=null;

		if(points!=null && points.length==2) { p0=points[0]; p1=points[1]; }

		// see if we have LinearGradientPaint points from a previous gradient
		Point2D linearUnitPoint1 = (node == null ? null : ((Point2D) (node.getTransientValue(unitLinearPoint1Key))));
		Point2D linearUnitPoint2 = (node == null ? null : ((Point2D) (node.getTransientValue(unitLinearPoint2Key))));

		if (p instanceof Color)
		{
			Color c = (Color) p;
			Rectangle2D r = selectionRectangle;

			Color c2 = PaintUtils.getSecondColor(c);
			if (node != null && node.getTransientValue(colorKey + 1) != null) c2 = (Color) node.getTransientValue(colorKey
					+ 1);


			// When no explicit points are given, the end points stored from an earlier linear
			// gradient are used as they are, with no transform applied.
			if( p0==null && p1==null && linearUnitPoint1 != null && linearUnitPoint2 != null)
			{
				//reuse the end points of the previous linear gradient
				p0=linearUnitPoint1;
				p1=linearUnitPoint2;
			}

			if (p0 == null && p1 == null)
			{
				Point2D upperLeft = new Point2D.Double(r.getX(), r.getY());
				Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());

				// dx and dy are a quarter of the width and height. For example, (0,0,100,60) gives
				// p0 (25,15) and p1 (75,45), which are then mapped into the node's space.
				double dx = Math.abs(upperLeft.getX() - center.getX()) / 2.0;
				double dy = Math.abs(upperLeft.getY() - center.getY()) / 2.0;

				p0=new Point2D.Float((float) (upperLeft.getX() + dx), (float) (upperLeft.getY() + dy));
				p1 = new Point2D.Float((float) (center.getX() + dx), (float) (center.getY() + dy));

				AffineTransform transform = new AffineTransform();
				if (node instanceof VisualMember)
				{
					try
					{
						transform = ((VisualMember) node).getTransform().createInverse();
					}
					catch (Exception ex)
					{
						transform = new AffineTransform();
					}
				}

				p0 = transform.transform(p0, p0);
				p1 = transform.transform(p1, p1);

			}

			return (LinearGradientPaint) adjustNumberOfColors(node, new LinearGradientPaint(p0, p1, new float[]
			{ 0, 1 }, new Color[]
			{ c, c2 }, MultipleGradientPaint.CycleMethod.NO_CYCLE));
		}
		else if (p instanceof RadialGradientPaint) {
			RadialGradientPaint r=(RadialGradientPaint)p;

			Rectangle2D rect=PaintUtils.getRadialGradientPaintBounds(r);

			// From the radial bounds, the points span the middle half of the diagonal. For
			// example, bounds (0,0,100,60) give (25,15) to (75,45).
			if( p0!=null || p1!=null ) ;//use the optional argument
			else {
				Point2D upperLeft=new Point2D.Double(rect.getX(),rect.getY());
				Point2D center=new Point2D.Double(rect.getCenterX(),rect.getCenterY());

				double dx=Math.abs(upperLeft.getX()-center.getX())/2;
				double dy=Math.abs(upperLeft.getY()-center.getY())/2;

				p0=new Point2D.Float((float)(center.getX()-dx),(float)(center.getY()-dy));
				p1=new Point2D.Float((float)(center.getX()+dx),(float)(center.getY()+dy));
			}

			return (LinearGradientPaint)adjustNumberOfColors(node,
				new LinearGradientPaint(p0,p1,r.getFractions(),r.getColors(),MultipleGradientPaint.CycleMethod.NO_CYCLE));
		}
		else if(p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g=(CircularGradientPaintExt)p;
			Color[] colors=g.getColors();
			Color[] colors2=new Color[colors.length];
			for(int z=0;z<colors.length;++z) colors2[colors.length-1-z]=colors[z];

			if( p0!=null || p1!=null ) ;//use the optional argument
			else {
				p0=g.getPoint1();
				p1=g.getPoint2();
			}

			return (LinearGradientPaint)adjustNumberOfColors(node,
				new LinearGradientPaint(p0,p1,g.getIntervals(),colors2,MultipleGradientPaint.CycleMethod.NO_CYCLE,MultipleGradientPaint.ColorSpaceType.SRGB,g.getTransform())
			);
		}
		else if(p instanceof AngularGradientPaint) {
			AngularGradientPaint g=(AngularGradientPaint)p;

			if( p0!=null || p1!=null ) ;//use the optional argument
			else {
				p0=g.getCenter();
				p1=g.getPoint2();
			}

			// Angular intervals are replaced by equally spaced fractions, one per color.
			float[] fractions = PaintUtils.getEquallyDistributedFractions(g.getColors().length);
			return (LinearGradientPaint)adjustNumberOfColors(node,
				new LinearGradientPaint(p0,p1,fractions,
				g.getColors(),MultipleGradientPaint.CycleMethod.NO_CYCLE,MultipleGradientPaint.ColorSpaceType.SRGB,g.getTransform())
			);
		}
		else if(p instanceof LinearGradientPaint) {
			LinearGradientPaint gp=(LinearGradientPaint)p;

			if( p0!=null || p1!=null ) ;//use the optional argument
			else {
				p0=gp.getStartPoint();
				p1=gp.getEndPoint();
			}

			// An existing linear gradient keeps its stops, cycle, color space and transform, with
			// only the points replaced. It skips adjustNumberOfColors.
			return new LinearGradientPaint(p0,p1,gp.getFractions(),gp.getColors(),gp.getCycleMethod(),gp.getColorSpace(),gp.getTransform());
		}

		Rectangle2D r=selectionRectangle;

		AffineTransform transform=null;
		if(node instanceof VisualMember) {
			try { transform=((VisualMember)node).getTransform().createInverse(); }
			catch(Exception ex) { transform=null; }
		}

		// Fallback points use the same quarter-size offsets as the solid-color case but are not
		// transformed here; the inverse transform is passed to the constructor instead.
		if(p0==null && p1==null) {
			Point2D upperLeft=new Point2D.Double(r.getX(),r.getY());
			Point2D center=new Point2D.Double(r.getCenterX(),r.getCenterY());

			double dx=Math.abs(upperLeft.getX()-center.getX())/2;
			double dy=Math.abs(upperLeft.getY()-center.getY())/2;

			p0=new Point2D.Float((float)(upperLeft.getX()+dx),(float)(upperLeft.getY()+dy));
			p1=new Point2D.Float((float)(center.getX()+dx),(float)(center.getY()+dy));
		}

		return (LinearGradientPaint)adjustNumberOfColors(node,
			new LinearGradientPaint(p0,p1,
			new float[] { 0,1},new Color[] { Color.white,Color.gray },MultipleGradientPaint.CycleMethod.NO_CYCLE,
			MultipleGradientPaint.ColorSpaceType.SRGB,transform)
		);
	}


	/**
	 * SET_OPACITY alpha, in the range 0 to 1.
	 */
	float opacity;
	/**
	 * The dragged point in the focus object's space, used by SET_POINT.
	 */
	SerializablePoint2D point;
	int index;//index has a different meaning depending on the ChangeType (ex. index of stop for changing color)
	boolean flag;//generic
	/**
	 * The new paint for SET_PAINT and SET_PAINT_AND_ACTIVE, or the focus object's pre-drag paint
	 * for SET_POINT.
	 */
	Paint paint;

	/**
	 * Undo record for a node with a single fill: the fill as getFill reads it, plus the active
	 * flag.
	 */
	class PreviousFillState implements Serializable {
		private static final long serialVersionUID = 1L;

		Paint fill;
		boolean active=true;

		public PreviousFillState(Fillable fillable) {
			fill=getFill(fillable);
			// Nodes without an optional fill keep the default of true, and restoreTo applies it
			// only to nodes that have one.
			if(fillable instanceof HasOptionalFill) active=((HasOptionalFill)fillable).isFillActive();
		}

		public void restoreTo(Fillable target) {
			target.setFill(fill);
			if(target instanceof HasOptionalFill) ((HasOptionalFill)target).setFillActive(active);
		}
	}

	//the original state of each changed object, keyed by its ID: a clone or a PreviousFillState
	Hashtable<Long,Object> originals;

	/**
	 * The RGB source for SET_COLOR and SET_COLOR_AND_ACTIVE.
	 */
	Color color;
	/**
	 * Zero unless the SET_POINT constructor set it; doWork looks it up on every run.
	 */
	long focusObjectID;
}
