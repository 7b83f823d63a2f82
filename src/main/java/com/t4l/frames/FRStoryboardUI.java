/*
 * Lays out the storyboard's visual track as a left-to-right row of thumbnail cells and paints
 * them, with transitions narrower than other canvases. Each layout pass in
 * updateTimeFunctionAndVisualCellBounds also rebuilds timeFunctions, a left-to-right chain of
 * linear x-to-time segments. getXForTime, getTimeForX and isFocused read that chain. Thumbnails
 * are cached per canvas in currentImages. The document-manager listener drops the cached entries
 * of changed canvases, and discarded images are checked back in to ImageUtilities. While playing,
 * repaintThumb uses lastCanvas to repaint only the cells whose canvas changed under the playhead.
 */
package com.t4l.frames;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.math.MathG;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.TimedReferenceMap;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.ReorderVisualElementsPlan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListModel;

/**
 * The user interface delegate for FRStoryboard.  Supports a row of
 * visual elements and a record of audio elements.
 */
public class FRStoryboardUI
         extends VisualTreeAnimationComponentUI {
   //
   // Progress and scrubbing
   //

   static class XtoTFunction {
      /**
       * Endpoints of one straight segment mapping pixels to time, from (x1, t1) to (x2, t2).
       */
      double t1, t2;
      int x1, x2;

      public void define(int x1, double t1, int x2, double t2) {
         this.x1 = x1;
         this.x2 = x2;
         this.t1 = t1;
         this.t2 = t2;
      }

      public String toString() {
         return "XtoT[ (" + x1 + ", " + t1 + ") -> (" + x2 + ", " + t2 + ")]";
      }

      /**
       * Linear interpolation, extrapolating outside [t1, t2]; e.g. for (0, 0.0) to (160, 4.0), t =
       * 1.0 gives p = 0.25 and x = 40.
       */
      int getXForT(double t) {
         double p = (t - t1) / (t2 - t1);
         double x = (x2 - x1) * p;
         return MathG.roundInt(x) + x1;
      }

      /**
       * Inverse of getXForT on the same line; with the segment above, x = 40 gives p = 0.25 and t
       * = 1.0.
       */
      double getTForX(int x) {
         double p = (double) (x - x1) / (x2 - x1);
         double t = (t2 - t1) * p;
         return t + t1;
      }
   }

   //
   // The size of thumbnails
   //

   Dimension imageSize = new Dimension(150, 60);
   /**
    * Fixed size of transition thumbnails, while imageSize is recomputed from the default canvas.
    */
   Dimension transitionSize = new Dimension(60, 45);

   /**
    * Padding around every thumbnail, counted into each cell's width and into the visual track
    * height.
    */
   Insets imageInsets = new Insets(5, 5, 5, 5);
   /**
    * One segment per visual node, plus one per drag gap, in track order; entries are reused across
    * layout passes rather than reallocated.
    */
   List<XtoTFunction> timeFunctions = new Vector();

   JPopupMenu contextualMenu;
   FRWindow window;

   public FRStoryboardUI(FRWindow window) {
      super(window.storyboard, window.getDocumentManager());

      // --- Instance variables ---
      this.window = window;
      // Run before any layout so that imageSize already follows the default canvas's aspect ratio.
      updateThumbnailSize();

      // --- Contextual menu ---
      contextualMenu = new FRTimelineContextualMenu(window);

      // --- Component ---
      setHeaderVisible(false);

      // Invalidates cached thumbnails whenever an action changes the document.
      window.getDocumentManager().addActionListener(
         new ActionManagerListener() {
            @Override
            public void actionPerformed(ActionManagerEvent event) {
               //
               // This UI keeps a map of thumbnails that it has already
               // generated.  Drop the thumbnails of canvases that changed,
               // or the whole map if the changed objects can't be found.
               //

               try {
                  // If the changed objects can't be resolved, MissingObjectException is thrown and
                  // the catch below empties the whole cache.
                  DocumentNode[] changedObjects = event.getSourceAction().getChangedObjects(event.getContext());
                  // Keys are collected first and removed afterwards, so the key set isn't modified
                  // while it is being iterated.
                  ArrayList<VisualCanvas> storedImagesToRemove = new ArrayList(1);
                  for (DocumentNode changedObject : changedObjects) {
                     // Anything inside a canvas invalidates that canvas; a changed canvas with no
                     // canvas ancestor invalidates itself.
                     DocumentNode ancestorCanvas = changedObject.getAncestor(VisualCanvas.class);
                     if (ancestorCanvas == null && changedObject instanceof VisualCanvas) {
                        ancestorCanvas = changedObject;
                     }
                     if (ancestorCanvas != null) {
                        for (VisualCanvas vc : currentImages.keySet()) {
                           // Keys are matched by ID, not identity, so every cached canvas sharing
                           // the changed canvas's ID is dropped.
                           if (vc.getID() == ancestorCanvas.getID()) {
                              storedImagesToRemove.add(vc);
                           }
                        }
                     }
                  }
                  for (VisualCanvas vc : storedImagesToRemove) {
                     currentImages.remove(vc);
                  }
               } catch (Action.MissingObjectException moe) {
                  currentImages.clear();
               }
            }
         });
   }

   //
   // Basic Settings
   //

   public void updateThumbnailSize() {
      //
      // Pull width based on the aspect ratio of the default canvas
      //

      try {
         // If the default dimension is null, the caught NullPointerException leaves imageSize at
         // its previous value (150x60 at first).
         Dimension canvasDimension = window.getDefaultDimension();
         // Height is fixed at 60 and width keeps the aspect ratio; e.g. 640x480 gives factor 0.125
         // and a 80x60 thumbnail.
         double scaleFactor = 60.0 / (double) canvasDimension.height;
         imageSize.width = (int) (canvasDimension.width * scaleFactor);
         imageSize.height = (int) (canvasDimension.height * scaleFactor);
      } catch (NullPointerException npe) {}
   }

   //
   // User Interface
   //

   /**
    * Shows the contextual menu.
    *
    * @param   p             Position of the mouse.
    */

   protected void showContextualMenu(Point p) {
      contextualMenu.show(comp, p.x, p.y);
   }

   //
   // Width
   //

   public int getPreferredWidth() {
      // Width to show the entire document
      int width = 0;
      // Sums the same cell widths that layout uses; e.g. two images and one transition at default
      // sizes give 2*(150+10) + (60+10) = 390. Groups count as full image cells here.
      Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
      while (visualTrack.hasNext()) {
         DocumentNode n = visualTrack.next();

         if (n instanceof TransitionCanvas) {
            width += transitionSize.width;
         } else {
            width += imageSize.width;
         }
         width += imageInsets.left + imageInsets.right;
      }
      return width;
   }

   //
   // Painting
   //

   /**
    * Paints the audio tracks with a line and a name for each track.
    *
    * @param  g  Graphics context to paint in.
    */

   protected void paintAudioTracks(Graphics2D g) {
      // Audio tracks start directly below the visual track.
      int y = getVisualTrackHeight();
      int h = getAudioTrackHeight();
      ListModel[] audioTracks = comp.getAudioTracks();

      // --- Graphics context ---
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // Shift the copy so the tracks sit under the header; the original g stays untranslated for
      // the super call.
      if (isHeaderVisible()) {
         g2.translate(0, getHeaderHeight());
      }

      // --- Render each track ---
      for (int trackIndex = 0; trackIndex < audioTracks.length; trackIndex++) {
         // Track
         g2.setColor(new Color(0x6B8EBC));
         // Separator line across the full width at the top of each track.
         g2.drawLine(0, y + trackIndex * h, comp.getWidth(), y + trackIndex * h);

         // Name
         g2.setFont(trackNameFont);
         g2.setColor(new Color(0, 0, 0, 176));
         String name;
         // The last track is always labelled as the background track; the others are numbered from
         // 1.
         if (trackIndex == audioTracks.length - 1) {
            // Last track
            name = Strings.Get("AudioTrack.BackgroundTrackName");
         } else {
            // Normal track
            name = Strings.Get("AudioTrack.SoundTrackName", trackIndex + 1);
         }
         // Centers the text vertically in the track: for h = 30 and a 12-point font, the baseline
         // is top + 12 + 9 - 2 = top + 19.
         g2.drawString(name,
            5,
            y + trackIndex * h + trackNameFont.getSize2D() + (h - trackNameFont.getSize2D()) / 2f - 2f);
      }
      g2.dispose();

      // --- Super method ---
      super.paintAudioTracks(g);
   }

   //
   // Audio and visual track dragging
   //

   protected void updateTimeFunctionAndVisualCellBounds(Edge visualDragEdge,
                                                        List<DocumentNode> visualNodes,
                                                        Plan plan) {
      // -- Map nodes to rectangles --
      int x = 0;
      float t = 0;
      // Width of the gap opened at the drop position while dragging, equal to one image cell.
      int dragSpaceWidth = imageSize.width + imageInsets.left + imageInsets.right;
      // Dragging a lone transition opens only a transition-sized gap.
      if (visualNodes != null
          && visualNodes.size() == 1
          && visualNodes.get(0) instanceof TransitionCanvas) {
         // Just transition
         dragSpaceWidth = transitionSize.width + imageInsets.left + imageInsets.right;
      }

      // -- Visual Track Timing ---
      Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
      // Counts segments rather than nodes, because a gap adds one extra segment.
      int functionIndex = 0;
      while (visualTrack.hasNext()) {
         XtoTFunction function = getTimeFunction(functionIndex++);
         DocumentNode node = visualTrack.next();

         // Left arrow location
         if (plan != null
             && visualDragEdge != null
             && visualDragEdge.isLeft()
             && visualDragEdge.node == node) {
            // Gap before the node. A reorder plan makes the gap span the duration of the displaced
            // nodes and shifts all later times by that amount; otherwise the gap is a
            // zero-duration segment with t1 == t2.
            int endingX = x + dragSpaceWidth;
            if (plan instanceof ReorderVisualElementsPlan) {
               ReorderVisualElementsPlan p = (ReorderVisualElementsPlan) plan;
               double d = p.getDurationOfDisplacedVisualNodes(comp.getVisualTreeAnimation().getDocument());
               function.define(x, t, endingX, t + d);
               t += d;
            } else {
               function.define(x, t, endingX, t);
            }
            x = endingX;
            // The node itself then needs a fresh segment after its gap.
            function = getTimeFunction(functionIndex++);
         }

         // Rect location
         float endingTime;
         // Duration comes from the plan when one exists, so cells laid out during a drag show the
         // planned timing.
         if (node instanceof VisualCanvas) {
            VisualCanvas vc = (VisualCanvas) node;
            float duration = vc.getDuration();
            if (plan != null) {
               duration = (float) plan.getDuration(vc);
            }
            endingTime = t + duration;
         } else if (node instanceof VisualCanvasGroup) {
            VisualCanvasGroup vcg = (VisualCanvasGroup) node;
            float duration = vcg.getDuration();
            if (plan != null) {
               duration = (float) plan.getDuration(vcg);
            }
            endingTime = t + duration;
         } else {
            throw new RuntimeException("Unexpected node type " + node.getClass().getName());
         }

         // Sets the cell's bounds and returns its right edge, which becomes this segment's x2 and
         // the next node's start.
         int endingX = updateVisualCellBounds(node, x, visualDragEdge != null);
         function.define(x, t, endingX, endingTime);
         x = endingX;
         t = endingTime;

         // Right arrow location
         if (plan != null
             && visualDragEdge != null
             && visualDragEdge.isRight()
             && visualDragEdge.node == node) {
            // Gap after the node, built the same way as the left gap.
            endingX = x + dragSpaceWidth;
            function = getTimeFunction(functionIndex++);
            if (plan instanceof ReorderVisualElementsPlan) {
               ReorderVisualElementsPlan p = (ReorderVisualElementsPlan) plan;
               double d = p.getDurationOfDisplacedVisualNodes(comp.getVisualTreeAnimation().getDocument());
               function.define(x, t, endingX, t + d);
               t += d;
            } else {
               function.define(x, t, endingX, t);
            }
            x = endingX;
         }
      }
      // Drops segments left over from an earlier pass that had more nodes or gaps.
      while (functionIndex < timeFunctions.size()) {
         timeFunctions.remove(functionIndex);
      }
   }

   /**
    * Indexes are requested in increasing order from 0, so a missing index is always the next one
    * and can simply be appended.
    */
   private XtoTFunction getTimeFunction(int index) {
      if (timeFunctions.size() <= index) {
         XtoTFunction function = new XtoTFunction();
         timeFunctions.add(function);
         return function;
      }
      return timeFunctions.get(index);
   }

   protected void paintVisualTrack(Graphics2D g) {
      Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
      while (visualTrack.hasNext()) {
         DocumentNode node = visualTrack.next();
         paintVisualCell(g, node, false);
      }
   }

   /**
    * Thumbnail cache keyed by canvas. Images are pooled, so evicted entries are handed back
    * through cleanEntry.
    */
   private TimedReferenceMap<VisualCanvas, BufferedImage> currentImages =
      new TimedReferenceMap<VisualCanvas, BufferedImage>(10000) {
         // Returns the image to the ImageUtilities pool when the map discards an entry.
         protected void cleanEntry(VisualCanvas key, BufferedImage value) {
            ImageUtilities.checkinImage(value);
         }
      };

   protected void paintVisualCell(Graphics2D g,
                                  DocumentNode node,
                                  boolean recursiveCall) {
      // A group is drawn as its first canvas with the scene overlay; an empty group draws nothing.
      if (node instanceof VisualCanvasGroup) {
         VisualCanvasGroup vcg = (VisualCanvasGroup) node;
         if (vcg.getCanvasCount() > 0) {
            paintVisualCell(g, vcg.getCanvas(0), true);
         }
         return;
      }
      if (!isShowingNode(node)) {
         return;
      }

      // --- Rect ---
      VisualCanvas vc = (VisualCanvas) node;
      BufferedImage bi = currentImages.get(vc);
      // The y position is computed here rather than read from the cell bounds; transitions are
      // centered in the image row, e.g. (60 - 45) / 2 = 7.
      int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;
      if (node instanceof TransitionCanvas) {
         yOffset += (imageSize.height - transitionSize.height) / 2;
      }

      // Thumbnails are rendered only on a cache miss. A cached image keeps its size until it is
      // evicted, even if imageSize changes, and the bounds below follow the image's own size.
      if (bi == null) {
         if (node instanceof TransitionCanvas) {
            bi = ImageUtilities.checkoutImage(transitionSize.width,
               transitionSize.height,
               2,
               true);
            TransitionCanvas tc = (TransitionCanvas) vc;
            loadTransitionThumbnail(tc, bi);
         } else if (node instanceof VisualCanvas) {
            bi = ImageUtilities.checkoutImage(imageSize.width,
               imageSize.height,
               2,
               true);
            vc.getThumbnail(bi);
         } else {
            throw new IllegalArgumentException(node.getClass().getName());
         }

         // Place Image in a cache
         currentImages.put(vc, bi);
      }
      // Only x is taken from the bounds set during layout.
      Rectangle cellBounds = getBounds(vc, true);
      Rectangle imageBounds = new Rectangle(cellBounds.x + imageInsets.left,
         imageInsets.top + yOffset,
         bi.getWidth(), bi.getHeight());
      // The rectangle is grown by one pixel only for the focus ring, then restored before the
      // image is drawn.
      if (isFocused(node)) {
         // Grow the bounds by one pixel while painting the focus ring.
         imageBounds.x--;
         imageBounds.y--;
         imageBounds.width++;
         imageBounds.height++;
         MiscAWT.paintFocus(g, imageBounds);
         imageBounds.x++;
         imageBounds.y++;
         imageBounds.width--;
         imageBounds.height--;
      }
      // White backing under the thumbnail.
      g.setColor(Color.white);
      g.fillRect(imageBounds.x, imageBounds.y, bi.getWidth(), bi.getHeight());
      g.drawImage(bi, imageBounds.x, imageBounds.y, null);

      // recursiveCall is true only when drawing a group's first canvas, so the overlay marks
      // groups.
      if (recursiveCall) {
         // Overlay marking the first canvas of a group of scenes.
         g.drawImage(sceneOverlay,
            imageBounds.x,
            imageBounds.y + bi.getHeight() - sceneOverlay.getHeight(),
            null);
      }
   }

   /**
    * If a visual element is selected, disable dragging to reorder.
    */

   protected boolean isDraggingEdgeSupported(Edge edge) {
      // Any selected visual element blocks edge dragging entirely.
      if (selectionContainsVisual()) {
         return false;
      }
      return super.isDraggingEdgeSupported(edge);
   }

   /**
    * Updates the bounding rectangle of a DocumentNode, sized based on
    * whether it's a visual element or transition.
    *
    * <p>To make it easier to select transitions, their bounding
    * rectangle is made larger than their image.
    *
    * @param   node  Node however deep in the tree.
    * @param   x     Starting x location.
    *
    * @return  Updated x location.
    */

   protected int updateVisualCellBounds(DocumentNode node, int x, boolean animate) {
      // A group takes the bounds of its first canvas; an empty group gets no bounds and adds no
      // width.
      if (node instanceof VisualCanvasGroup) {
         VisualCanvasGroup vcg = (VisualCanvasGroup) node;
         if (vcg.getCanvasCount() > 0) {
            return updateVisualCellBounds(vcg.getCanvas(0), x, animate);
         } else {
            return x;
         }
      }

      Dimension cellSize;
      int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;
      if (node instanceof TransitionCanvas) {
         cellSize = transitionSize;
         yOffset += (imageSize.height - transitionSize.height) / 2;
      } else if (node instanceof VisualCanvas) {
         cellSize = imageSize;
      } else {
         throw new IllegalArgumentException(node.getClass().getName());
      }
      int cellWidth = cellSize.width + imageInsets.left + imageInsets.right;
      // Every cell uses the image row height, so transition cells are taller than their images,
      // and they are offset down by the centering amount.
      Rectangle cellBounds = new Rectangle(x,
         yOffset,
         cellWidth,
         imageSize.height + imageInsets.top + imageInsets.bottom);
      setBounds(node, cellBounds);

      x += cellBounds.width;
      return x;
   }

   /**
    * Negative times extrapolate from the first segment. Otherwise the first segment containing the
    * time wins, so at shared endpoints the earlier segment is used. Later times extrapolate from
    * the last segment, and an empty chain gives 0.
    */
   public int getXForTime(double time) {
      // Node on the far left
      if (time < 0.0 && timeFunctions.size() > 0) {
         XtoTFunction function = timeFunctions.get(0);
         return function.getXForT(time);
      }

      // Available function
      for (int index = 0; index < timeFunctions.size(); index++) {
         XtoTFunction function = timeFunctions.get(index);
         if (time >= function.t1 && time <= function.t2) {
            return function.getXForT(time);
         }
      }

      // Node on the far right
      if (timeFunctions.size() == 0) {
         return 0;
      } else {
         XtoTFunction function = timeFunctions.get(timeFunctions.size() - 1);

         // A zero-duration trailing segment (a right drag gap) can't be extrapolated in time, so
         // the one before it is used.
         if (Math.abs(function.t2 - function.t1) < 0.0000001
             && timeFunctions.size() > 1) {
            function = timeFunctions.get(timeFunctions.size() - 2);
         }
         return function.getXForT(time);
      }
   }

   /**
    * Positions left of the first segment clamp to its start time. A position inside a
    * zero-duration gap returns that gap's time, and positions past the end extrapolate from the
    * last segment without clamping.
    */
   public double getTimeForX(int x) {
      // Node on the far left
      if (timeFunctions.size() > 0) {
         XtoTFunction function = timeFunctions.get(0);
         if (x <= function.x1) {
            return function.t1;
         }
      }

      // Available function
      for (int index = 0; index < timeFunctions.size(); index++) {
         XtoTFunction function = timeFunctions.get(index);
         if (x >= function.x1 && x <= function.x2) {
            return function.getTForX(x);
         }
      }

      // Node on the far right
      if (timeFunctions.size() == 0) {
         return 0.0;
      } else {
         XtoTFunction function = timeFunctions.get(timeFunctions.size() - 1);
         return function.getTForX(x);
      }
   }

   protected boolean isFocused(DocumentNode node) {
      boolean isVisual = node instanceof VisualCanvas
                         || node instanceof VisualCanvasGroup;
      // During playback, focus follows the playhead: a visual node is focused if its bounds
      // contain the playhead's x at the bounds' vertical center.
      if (isVisual && window.controller.isRunning()) {
         // Focus the node under the current playback position
         double time = comp.getSelectedTime();
         double x = getXForTime(time);
         Rectangle r = getBounds(node, false);
         return r.contains(x, r.getCenterY());
      }
      return super.isFocused(node);
   }

   //
   // Heights of the two tracks
   //


   public int getVisualTrackHeight() {
      // Image height plus the top and bottom insets.
      return imageSize.height + imageInsets.top + imageInsets.bottom;
   }

   /**
    * Canvas under the playhead at the last repaint while playing; reset to null once playback
    * stops.
    */
   private VisualCanvas lastCanvas = null;

   protected void repaintThumb(float oldTime, float newTime) {
      // While playing, only cells whose canvas changed are repainted, instead of the progress
      // thumb.
      if (window.controller.isPlaying()) {
         // Figure out which canvas each time relates to
         VisualCanvas oldCanvas = getCanvasAt(oldTime);
         VisualCanvas newCanvas = getCanvasAt(newTime);
         if (oldCanvas == newCanvas) {
            // Nothing has changed
            return;
         }

         // Playback just started or left the canvases: repaint everything
         if (lastCanvas == null || newCanvas == null) {
            // Playback just started or moved past the last canvas, so everything is repainted.
            comp.repaint();
         }

         if (lastCanvas != null && newCanvas != null) {
            // Repaint the last and current canvases
            repaintVisualCell(oldCanvas, false);
            repaintVisualCell(newCanvas, true);
         }
         lastCanvas = newCanvas;
      } else {
         // --- Progress bar and hotzones ---
         if (lastCanvas != null) {
            // Leaving playback repaints everything once to clear the playhead focus before the
            // normal thumb repaint.
            comp.repaint();
         }
         super.repaintThumb(oldTime, newTime);
         lastCanvas = null;
      }
   }

   private VisualCanvas getCanvasAt(float time) {
      VisualTreeAnimation anim = comp.getVisualTreeAnimation();
      if (anim == null) {
         return null;
      }
      VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
      // Looks the time up in the root visual group; null means no canvas covers that time.
      VisualCanvas canvas = visualRoot.getCanvasAtTime(time);
      return canvas;
   }

   private void repaintVisualCell(VisualCanvas canvas, boolean scrollTo) {
      if (canvas == null) {
         throw new NullPointerException();
      } else {
         Rectangle r = getBounds(canvas, false);
         // Bounds may not be available
         if (r != null) {
            if (scrollTo) {
               comp.scrollRectToVisible(r);
            }
            // Grows the repaint area by 5 pixels on each side so that the focus ring drawn just
            // outside the image is also cleared.
            r.x -= 5;
            r.y -= 5;
            r.width += 10;
            r.height += 10;
            comp.repaint(r);
         }
      }
   }
}
