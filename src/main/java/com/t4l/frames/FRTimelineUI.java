/*
 * Lays out a horizontal timeline of visual canvases and canvas groups, draws a time header with
 * labelled tick marks, and paints each cell as a cached thumbnail. A zoom value kept as a client
 * property on the component sets the linear time-to-pixel function that
 * updateTimeFunctionAndVisualCellBounds rebuilds. getXForTime and getTimeForX convert through that
 * function, and cell layout, ticks and preferred width all use them. Property listeners scroll the
 * viewport to the selected time and revalidate on zoom changes. A document action listener evicts
 * cached thumbnails for any canvas the action touched.
 */
package com.t4l.frames;

import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.math.MathG;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.TimedReferenceMap;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.UIManager;

public class FRTimelineUI extends VisualTreeAnimationComponentUI {
  
  /**
   * Client property key holding the zoom as a Number; setZoom writes it, getZoom reads it and
   * zoomListener watches it.
   */
  protected static final String ZOOM_KEY = "FramesTimelineUI.zoomKey";
  
  /**
   * Maps pixels to time through evaluate and time to pixels through evaluateInverse. Rebuilt from
   * the zoom on each layout: at the default zoom 0.305 its third argument is 1000*0.305*0.305+5 ≈
   * 98.0, ranging from 5 at zoom 0 to 1005 at zoom 1.
   */
  LinearFunction timeFunction;
  JPopupMenu contextualMenu;
  
	PropertyChangeListener timeListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			// The margin is at most 50 pixels but never more than half the component width, so the
			// rectangle scrolled into view keeps the selected time away from the viewport edges; a
			// 60-pixel-wide component gives 30.
			int threshold = Math.min(50, comp.getWidth() / 2);

			double d = comp.getSelectedTime();
			int x = getXForTime(d);
			Rectangle r = new Rectangle(x - threshold, 0, 2 * threshold, 4);
			comp.scrollRectToVisible(r);
		}
	};
 
	PropertyChangeListener zoomListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			// Zoom changes every cell width and the preferred width, so the component is
			// invalidated and repainted, and its parent is revalidated so the scroll pane sees the
			// new size.
			buttonsDirty = true;
			comp.invalidate();
			comp.repaint();
      
			//Chain to parent. Must be somewhat the viewport of the scroll pane
			comp.getParent().invalidate();
			comp.getParent().validate();
		}
	};
	
  public FRTimelineUI(FRWindow window) {
    super(window.timeline, window.getDocumentManager());
    contextualMenu = new FRTimelineContextualMenu(window);
    
    // Each changed node is mapped to its enclosing VisualCanvas, or to itself if it is a canvas,
    // and cached thumbnails are matched by getID() rather than by reference.
    window.getDocumentManager().addActionListener(new ActionManagerListener() {

      public void actionPerformed(ActionManagerEvent event) {
        try {
          
          DocumentNode[] changedObjects = event.getSourceAction().
              getChangedObjects(event.getContext());
          
          // Matches are collected first and removed afterwards, so the key set is not changed
          // while it is being iterated.
          ArrayList<VisualCanvas> storedImagesToRemove = new ArrayList<VisualCanvas>(1);
          for (int a = 0; a < changedObjects.length; a++) {
            DocumentNode ancestorCanvas = changedObjects[a].getAncestor(VisualCanvas.class);
            if (ancestorCanvas == null && changedObjects[a] instanceof VisualCanvas) {
              ancestorCanvas = changedObjects[a];
            }
            if (ancestorCanvas != null) {
              for (VisualCanvas vc : currentImages.keySet()) {
                if (vc.getID() == ancestorCanvas.getID())
                  storedImagesToRemove.add(vc);
              }
            }
          }
          for (VisualCanvas vc : storedImagesToRemove)
            currentImages.remove(vc);
          
        } catch (Action.MissingObjectException moe) {
          // If the action cannot report its changed objects, the whole cache is dropped and every
          // thumbnail is rebuilt on the next paint.
          currentImages.clear();
        }
      }
    });
  }
  
  @Override
	public void installUI(JComponent jc) {
		super.installUI(jc);
    comp.addPropertyChangeListener(ZOOM_KEY, zoomListener);
    comp.addPropertyChangeListener("treeAnimation.selectedTime", timeListener);
    
    // Builds the initial time function and cell bounds with no drag in progress, so painting and
    // coordinate conversion have a function to use.
    updateTimeFunctionAndVisualCellBounds(null, null, null);
  }
  
  @Override
  protected void showContextualMenu(Point p) {
    contextualMenu.show(comp, p.x, p.y);
  }

  @Override
  protected void updateTimeFunctionAndVisualCellBounds(
          Edge visualDragEdge,
          List<DocumentNode> visualNodes,
          Plan plan
  ) {
    // Cells are laid end to end from time 0. During a drag, durations come from the plan, and the
    // dragged nodes' total duration is inserted as a gap before or after the target node to
    // preview the drop.
    float z = getZoom();    
    timeFunction = new LinearFunction(0.0d, 0.0d, (1000 * z * z + 5), 1.0d);
    
    double startTime = 0d;
    int h = getVisualTrackHeight();
    int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;

    double draggedDuration = 0.0d;

    // A null node list leaves draggedDuration at 0. Any node that is not a VisualCanvas is cast to
    // VisualCanvasGroup.
    Iterator<DocumentNode> i = visualNodes == null ? null : visualNodes.iterator();
    while (i != null && i.hasNext()) {
      DocumentNode t = i.next();

      if (t instanceof VisualCanvas) {
        VisualCanvas vc = (VisualCanvas) t;
        double duration = vc.getDuration();
        if (plan != null) {
          duration = plan.getDuration(vc);
        }
        draggedDuration += duration;
      } else {
        VisualCanvasGroup vcg = (VisualCanvasGroup) t;
        double duration = vcg.getDuration();
        if (plan != null) {
          duration = plan.getDuration(vcg);
        }
        draggedDuration += duration;
      }
    }

    Iterator<DocumentNode> visualTrack  = getVisualTrackIterator();
    while (visualTrack.hasNext()) {
      DocumentNode n = visualTrack.next();

      // Special case for drag onto the left edge of this element
      if (plan != null && visualDragEdge != null &&
          visualDragEdge.isLeft() &&
          visualDragEdge.node == n) {

        // Example: with A lasting 2 and B lasting 3, dragging nodes totalling 1.5 onto B's left
        // edge lays out A from 0 to 2 and B from 3.5 to 6.5.
        startTime += draggedDuration;
      }

      double endTime;
      if (n instanceof VisualCanvas) {
        VisualCanvas vc = (VisualCanvas) n;
        double duration = vc.getDuration();

        if (plan != null) {
          duration = plan.getDuration(vc);
        }
        endTime = startTime + duration;
      } else if (n instanceof VisualCanvasGroup) {
        VisualCanvasGroup vcg = (VisualCanvasGroup) n;
        double duration = vcg.getDuration();
        if (plan != null) {
          duration = plan.getDuration(vcg);
        }
        endTime = (startTime + duration);

      } else {
        // Only canvases and groups may appear on the visual track; any other node aborts the
        // layout.
        throw new RuntimeException("unexpected class " + n.getClass().getName());
      }

      int startX = getXForTime(startTime);
      int endX = getXForTime(endTime);
      // Cells start below the header when it is visible, plus the top inset, and are 60-2-2 = 56
      // pixels tall. Each end is rounded separately, so neighbouring cells share their boundary x.
      Rectangle r = new Rectangle(startX, visualInsets.top + yOffset, endX -
              startX, h - visualInsets.top - visualInsets.bottom);
      setBounds(n, r);

      startTime = endTime;
      // Special case for drag onto the right edge of this element
      if (plan != null && visualDragEdge != null &&
          visualDragEdge.isRight() &&
          visualDragEdge.node == n) {

        // A drop on the right edge opens the gap after this node, shifting every later cell right.
        startTime += draggedDuration;
      }
    }
  }
  
  @Override
	public void uninstallUI(JComponent jc) {
		super.uninstallUI(jc);
		comp.removePropertyChangeListener(ZOOM_KEY, zoomListener);
    comp.removePropertyChangeListener("treeAnimation.selectedTime", timeListener);
	}
	
	/**
	 * Tick spacings in the time units of timeFunction. currentIncrement selects the major spacing,
	 * and the entry before it is the minor spacing.
	 */
	static float[] increments = new float[] { 0.01f, 0.05f, 0.1f, 0.5f, 1.0f, 5.0f, 10.0f, 30.0f };

	static Color tickColorMajor = new Color(87, 125, 174);
	static Color tickColorMinor = new Color(110, 139, 165);

	static Font headerFont = UIManager.getFont("TableHeader.font");

	/**
	 * Set as a side effect of paintHeaderBackground, so getTickMarks reflects the spacing chosen
	 * in the last header paint.
	 */
	protected transient int currentIncrement = 1;

	@Override
	protected Set<Integer> getTickMarks() {
		// Returns x positions of minor ticks across the visible range, using the spacing just
		// below the major one, clamped to the first entry. The start is rounded down to a multiple
		// of the spacing so the ticks line up with those drawn from time 0: t0 = 1.23 with spacing
		// 0.5 gives floor(2.46)*0.5 = 1.0.
		Set<Integer> set = new HashSet<Integer>();

		// The component's parent is cast to JViewport.
		JViewport view = (JViewport) comp.getParent();
		Rectangle r = view.getViewRect();
		double t0 = getTimeForX(r.x); //TODO what about margins?
		double t1 = getTimeForX(r.x + r.width);

		int i = currentIncrement - 1;
		if (i < 0)
			i = 0;
		double x = t0 / increments[i];
		x = Math.floor(x) * increments[i];

		while (x < t1) {
			set.add(new Integer(getXForTime(x)));
			x += increments[i];
		}

		return set;
	}

	@Override
	protected void paintHeaderBackground(Graphics2D g) {
		super.paintHeaderBackground(g);

		VisualTreeAnimation anim = (VisualTreeAnimation) comp.getVisualTreeAnimation();
		if (anim == null)
			return;

		g = (Graphics2D) g.create();
		int y = getHeaderHeight() + 1;

		// Picks the first spacing that is at least 49 pixels wide on screen. At about 98 pixels
		// per time unit, 0.01, 0.05 and 0.1 are too narrow, and 0.5 gives about 49.0, so index 3
		// is chosen.
		int i = -1;
		for (int a = 0; a < increments.length && i == -1; a++) {
			double x = timeFunction.evaluateInverse(increments[a]);
			if (x >= 49) {
				i = a;
			}
		}
		currentIncrement = i;

		// Draw minor tick marks
		double t = 0;
		// Ticks run to the longer of the animation's duration or the time at the component's right
		// edge, so the empty area past the end still gets ticks.
		double d = Math.max(anim.getVisualCanvasGroup().getDuration(), timeFunction.evaluate(comp
				.getWidth()));
		g.setColor(tickColorMinor);
		g.setStroke(new BasicStroke(1));
		// No minor ticks are drawn when the major spacing is already the smallest entry.
		while (t < d && currentIncrement > 0) {
			int x = MathG.roundInt(timeFunction.evaluateInverse(t));
			g.drawLine(x, y, x, comp.getHeight());
			t += increments[currentIncrement - 1];
		}

		// Draw major tick marks
		t = 0;
		g.setStroke(new BasicStroke(2));

		JViewport viewport = (JViewport) comp.getParent();
		Rectangle viewRect = viewport.getViewRect();

		g.setFont(headerFont);
		while (t < d) {
			int x = MathG.roundInt(timeFunction.evaluateInverse(t));

			// Labels are drawn only for ticks strictly inside the visible rectangle; tick lines
			// are drawn regardless.
			if (x > viewRect.x && x < viewRect.x + viewRect.width) {
				String s = formatTime(t);
				Rectangle2D r = g.getFontMetrics().getStringBounds(s, g);
				g.setColor(Color.black);

				// The label is centred on the tick, with its baseline at its own height minus one
				// so it sits at the top of the header.
				g.drawString(s, (float) (x - r.getWidth() / 2), (float) r.getHeight() - 1);
			}

			g.setColor(tickColorMajor);
			g.drawLine(x, y, x, comp.getHeight());
			t += increments[currentIncrement];
		}

		g.dispose();
	}

	@Override
	public int getHeaderHeight() {
		// The header is the header font size plus 4 pixels.
		return headerFont.getSize() + 4;
	}

	/**
	 * Vertical padding of each cell inside the visual track; it also sets the thumbnail height.
	 */
	private Insets visualInsets = new Insets(2, 0, 2, 0);

	@Override
	protected void paintVisualTrack(Graphics2D g) {
		// Get the selection area
		Area selectedVisualCells = new Area();

		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		while (visualTrack.hasNext()) {
			DocumentNode n = visualTrack.next();
			Rectangle r = getBounds(n, true);

			if (comp.getSelectionModel().contains(n)) {
				selectedVisualCells.add(new Area(getBounds(n, true)));
			} else { // paint unselected cells directly
				paintVisualCell(g, n, r, false);
			}
		}

		// Paint the focus around the selected cells
		if (!selectedVisualCells.isEmpty()) {
			MiscAWT.paintFocus(g, selectedVisualCells);
		}
		// Paint selected cells, not focusing
		visualTrack = getVisualTrackIterator();
		while (visualTrack.hasNext()) {
			DocumentNode n = visualTrack.next();
			if (comp.getSelectionModel().contains(n)) {
				Rectangle r = getBounds(n, true);
				paintVisualCell(g, n, r, false);
			}
		}

	}

	/**
	 * Thumbnails cached per canvas. Entries cleaned from the map are passed to
	 * ImageUtilities.checkinImage, matching checkoutImage in paintVisualCell.
	 */
	private TimedReferenceMap<VisualCanvas, BufferedImage> currentImages = new
          TimedReferenceMap<VisualCanvas, BufferedImage>(10000) {
              @Override
              protected void cleanEntry(VisualCanvas key, BufferedImage value) {
                  ImageUtilities.checkinImage(value);
              }
          };

  /**
   * A group that has canvases is drawn as its first canvas, with recursiveCall set so the scene
   * overlay is added.
   */
  protected void paintVisualCell(Graphics2D g, DocumentNode node, Rectangle r, boolean recursiveCall) {
		g.setColor(Color.white);
		g.fillRect(r.x, r.y, r.width, r.height);
    
    if (node instanceof VisualCanvasGroup) {
      VisualCanvasGroup vcg = (VisualCanvasGroup) node;
      if (vcg.getCanvasCount() > 0) {
        VisualCanvas canvas = vcg.getCanvas(0);
        paintVisualCell(g, canvas, r, true);
        return;
      }
    }

		if(!isShowingNode(node)) {
			return;
		}
    
    if (!(node instanceof VisualCanvas)) throw new IllegalArgumentException(node.getClass().getName());
    
    VisualCanvas vc = (VisualCanvas) node;
    BufferedImage bi = currentImages.get(vc);
    if (bi == null) {
      // The image is the cell height, and its width keeps the canvas proportions: a 400×200 canvas
      // at height 56 gives width 112.
      int height = getVisualTrackHeight() - visualInsets.top - visualInsets.bottom;
      // Scale the width to keep the canvas aspect ratio
      int width = MathG.roundInt ((vc.getWidth() * height) / vc.getHeight());

      bi = ImageUtilities.checkoutImage(width, height);
      
      // Transition canvases get their thumbnail from loadTransitionThumbnail; other canvases
      // render into the image themselves.
      if (vc instanceof TransitionCanvas) {
        TransitionCanvas tc = (TransitionCanvas) vc;
        loadTransitionThumbnail(tc, bi);
      } else
        vc.getThumbnail(bi);
      currentImages.put(vc, bi);
    }

    int x, y;
    // Images wider than the cell are left-aligned and cropped. Narrower ones are centred: in a
    // cell 100 wide, an image 56 wide starts at r.x + 50 - 28 = r.x + 22.
    if (bi.getWidth() > r.width) {
      x = r.x;
      y = r.y;
    } else {
      x = r.x + (r.width / 2) - (bi.getWidth() / 2);
      y = r.y;
    }
    
    // The source and destination rectangles are the same size, so the image is copied unscaled and
    // clipped to r.width by r.height.
    g.drawImage(bi, 
                x, y, r.width + x, y + r.height,
                0, 0, r.width, r.height, null);

    if (recursiveCall) {
      // The overlay is pinned to the thumbnail's bottom edge and cropped to the cell width.
      int imgWidth = Math.min(sceneOverlay.getWidth(), r.width);
      g.drawImage(sceneOverlay, 
                  x, y + bi.getHeight() - sceneOverlay.getHeight(), 
                  imgWidth + x, y + bi.getHeight(),
                  0, 0, imgWidth, sceneOverlay.getHeight(), null);
    }
    
		g.setColor(Color.gray);
		g.drawRect(r.x - 0, r.y, r.width - 0, r.height);
	}

	@Override
	public double getTimeForX(int x) {
		return timeFunction.evaluate(x);
	}

	@Override
	public int getVisualTrackHeight() {
		// Fixed track height; with 2-pixel insets, thumbnails are 56 pixels tall.
		return 60;
	}

	@Override
	public int getXForTime(double time) {
		return MathG.roundInt(timeFunction.evaluateInverse(time));
	}
  
  public void setPaintingThumbTime(boolean b) {
    
  }
  
  /**
   * Zoom is limited to [0, 1]. The client property change is what notifies zoomListener; putting
   * an equal value fires no change.
   */
  public void setZoom(float d) {
    if (d < 0 || d > 1)
      throw new TechnicalException("zoom (" + d + ") must be within [0, 1]");
    comp.putClientProperty(ZOOM_KEY, new Float(d));
  }
  
  public float getZoom() {
    // Returns 0.305 until a zoom has been set.
    Number n = (Number) comp.getClientProperty(ZOOM_KEY);
    if (n == null)
      return 0.305f; //Init value
    else
      return n.floatValue();
  }

  @Override
  public int getPreferredWidth() {
    VisualTreeAnimation anim = (VisualTreeAnimation) comp.getVisualTreeAnimation();
    if(anim == null) {
      return 400;
    }
    
    // The preferred width is the pixel position of the animation's total duration, or 400 when no
    // animation is set.
    return getXForTime(anim.getVisualCanvasGroup().getDuration());    
  }
}
