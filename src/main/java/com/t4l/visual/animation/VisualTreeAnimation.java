/*
 * Models a movie as a document tree whose first child is a canvas group and whose remaining
 * children are audio tracks. When strict rules are on, which is the default while the flag is
 * unset, a list-data listener re-checks that shape after each change to the child list.
 * Constructors build the tree from a group, from a track count, by deep-cloning another movie, or
 * by parsing XML from a stream reader or a tag. The inner ExportableAnimation flattens the group's
 * canvases into frames sampled at a preference-driven frame rate. It paints those frames one at a
 * time and reports each frame's duration in a caller-chosen timescale, carrying rounding error
 * forward.
 */
package com.t4l.visual.animation;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.math.NumberLine;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 *
 * Here's a look at a VisualTreeAnimation (V.T.A.).
 * Each node of a V.T.A. is a DocumentNode.
 *
 * There is always a VisualCanvasGroup on the top; every following
 * child is an AudioTrack.
 *
 * <MOVIE>
 *    <GROUP>
 *       <CANVAS>
 *          <ANIMATION/>
 *       </CANVAS>
 *    </GROUP>
 *    <AUDIOTRACK/>
 * </MOVIE>
 */
public class VisualTreeAnimation extends DocumentNode implements Assignable
{

   /**
    * Orders canvases and canvas groups by their start time within the top group of the movie they
    * belong to, found by walking up parent links; each compared node must be a canvas or group
    * inside a VisualTreeAnimation.
    */
   public static class VisualComparator implements Comparator<DocumentNode>
   {
      public int compare(DocumentNode o1, DocumentNode o2)
      {
         // Equal start times compare as 0, so sorting keeps their relative order only if the sort
         // itself is stable.
         final double time1 = getStartTime(o1);
         final double time2 = getStartTime(o2);

         if (time1 < time2)
            return -(1);

         if (time1 > time2)
            return 1;
         else
            return 0;

      }

      /**
       * Start times come from the owning movie's top group; any node that is neither a canvas nor
       * a group, including a movie itself, raises IllegalArgumentException naming its class.
       */
      private double getStartTime(DocumentNode n)
      {
         final VisualTreeAnimation anim = getAnimation(n);

         if (n instanceof VisualCanvas)
            {
               final VisualCanvas vc = (VisualCanvas) n;
               return (anim.getVisualCanvasGroup().getStartTimeOfCanvas(vc));
            }

         else if (n instanceof VisualCanvasGroup)
            {
               final VisualCanvasGroup vc = (VisualCanvasGroup) n;
               return (anim.getVisualCanvasGroup().getStartTimeOfGroup(vc));
            }
         else throw new IllegalArgumentException(n.getClass().getName());
      }

      /**
       * Recurses up the parent chain, returning the first VisualTreeAnimation met, starting with n
       * itself, or null once a root with no such ancestor is passed.
       */
      private VisualTreeAnimation getAnimation(DocumentNode n)
      {
         if (n instanceof VisualTreeAnimation)
            {
               return ((VisualTreeAnimation) n);
            }
         else if (n == null)
            return (null);
         else return (getAnimation(n.getParent()));
      }

   }

   public static java.awt.Dimension playbackImageSize = null;

   public static final String XML_TYPE = "movie";

   /**
    * Always the same object as child 0; assign redefines this group in place rather than swapping
    * it, so outside references to it stay valid.
    */
   final VisualCanvasGroup group;

   /**
    * Every add, remove or change to the child list re-runs the shape check, so an illegal edit
    * fails with a RuntimeException thrown from inside the change notification.
    */
   ListDataListener listDataListener = new ListDataListener()
      {

         public void contentsChanged(ListDataEvent e)
         {
            proofTreeIntegrity();
         }

         public void intervalAdded(ListDataEvent e)
         {
            proofTreeIntegrity();
         }

         public void intervalRemoved(ListDataEvent e)
         {
            proofTreeIntegrity();
         }

      };

   final static String FIRST_CHILD_ERROR =
      "The first element of a VisualTreeAnimation must always be a VisualCanvasGroup.  Removing this object is not allowed; if you wish to replace it, instead use VisualCanvasGroup.assign().  Other objects might have already made a pointer to this object, so redefining the existing group is better than replacing it.";

   /**
    * Skipped entirely when strict rules are off; otherwise an empty child list, a non-group first
    * child, or any later child that is not an AudioTrack throws RuntimeException.
    */
   private void proofTreeIntegrity()
   {

      if (!isStrictRules())
         return;

      if (getChildCount() == 0)
         throw new RuntimeException(
            FIRST_CHILD_ERROR);

      final Object firstChild = getChildAt(0);

      if (!(firstChild instanceof VisualCanvasGroup))
         {
            System.err.println("firstChild.getClass().getName() = "
               + firstChild.getClass().getName());
            throw new RuntimeException(
               FIRST_CHILD_ERROR);
         }

      // Starts at 1 because child 0 was already checked as the group.
      for (int i = 1; i < getChildCount(); i++)
         {
            final Object child = getChildAt(i);

            if (!(child instanceof AudioTrack))
               throw new RuntimeException("getChildAt(" + i + ") was an object of type "
                  + child.getClass().getName()
                  + ".  Every element of this tree except the first node must be an AudioTrack.");
         }

   }

   /**
    * Stored among the node's keyed values, so it can come from loaded keys as well as from
    * setStrictRules.
    */
   public static final String STRICT_RULES_KEY = "enforce order";

   public void setStrictRules(boolean enabled)
   {
      setValue(STRICT_RULES_KEY, new Boolean(enabled));
   }

   public boolean isStrictRules()
   {
      // A missing value means the flag was never set, which counts as strict.
      final Boolean strict = (Boolean) getValue(STRICT_RULES_KEY);
      if (strict == null)
         return (true);
      return strict;
   }

   /**
    * Initializes with the given VisualCanvasGroup
    *
    * @param vcg the group to initialize with
    */
   public VisualTreeAnimation(VisualCanvasGroup vcg)
   {
      this.group = vcg;
      add(this.group);
      // The listener is attached only after the group is added, and the explicit check that
      // follows then validates the starting shape once.
      addListDataListener(listDataListener);
      proofTreeIntegrity();
   }

   /**
    * Initializes with a new VisualCanvasGroup
    *
    * @param audioTrackCount the number of audio tracks to initialize with
    */
   public VisualTreeAnimation(int audioTrackCount)
   {
      // No explicit shape check runs here, since the group goes in first and only audio tracks
      // follow; a zero or negative count yields a movie with no tracks.
      this.group = new VisualCanvasGroup(true);

      add(group);
      for (int i = 0; i < audioTrackCount; i++)
         add(new AudioTrack());

      addListDataListener(listDataListener);
   }

   /**
    * Deep copy by default: children of the group and tracks are cloned rather than shared.
    */
   public void assign(Object obj)
   {
      assign(obj, true);
   }

   /**
    * Copies values, redefines the existing group in place, trims or pads the track list to match,
    * then copies each track pairwise. For example, with 3 local tracks (4 children) and a source
    * with 1 track, the last two children are removed before copying track 1.
    */
   public void assign(Object obj, boolean cloneChildren)
   {
      if (!(obj instanceof VisualTreeAnimation))
         throw new IllegalArgumentException("Object of class "
            + obj.getClass().getName()
            + ".");
      final VisualTreeAnimation t = (VisualTreeAnimation) obj;

      assignValues(t, true);

      this.group.assign(t.getVisualCanvasGroup(), cloneChildren);

      while (getChildCount() > t.getChildCount())
         remove(getChildCount() - 1);

      while (getChildCount() < t.getChildCount())
         add(new AudioTrack());

      // Starts at 1 to skip the group, which was already assigned above.
      for (int i = 1; i < getChildCount(); i++)
         {
            final AudioTrack thisTrack = (AudioTrack) getChildAt(i);
            final AudioTrack otherTrack = (AudioTrack) t.getChildAt(i);
            thisTrack.assign(otherTrack, cloneChildren);
         }
   }

   /**
    * Adds a new child canvas to the default canvas group
    *
    * @param vc the new canvas to add
    */
   public void addCanvas(VisualCanvas vc)
   {
      // Adds to the group rather than to this node, so the movie's own child list and its shape
      // rules are untouched.
      this.group.add(vc);
   }

   /**
    * Constructs a copy of an existing VisualTreeAnimation by copying its values and cloning each of
    * its children.
    *
    * @param other the VisualTreeAnimation to clone
    */
   public VisualTreeAnimation(VisualTreeAnimation other)
   {
      // Clones every child of other in order, so the clone of other's first child, cast to a
      // group, becomes this movie's group. The listener is attached only after addAll, so the bulk
      // insert raises no shape check.
      assignValues(other, true);
      final Vector<DocumentNode> v = new Vector<DocumentNode>();
      for (int i = 0; i < other.getChildCount(); i++)
         {
            v.add(other.getChildAt(i).cloneNode());
         }
      this.group = (VisualCanvasGroup) v.get(0);
      addAll(-1, v);
      addListDataListener(listDataListener);
   }

   /**
    * Constructs a VisualTreeAnimation from an XML file.
    *
    * @param docReader         the XML file reader
    * @param context           the DocumentNodeParseContext
    * @param task              the TaskDescription for parsing
    */
   public VisualTreeAnimation(StaxDocumentReader docReader,
      DocumentNodeParseContext context, TaskDescription task)
   {
      // Keys load before children, so a stored strict-rules flag is already in effect when the
      // check below runs. The group field is taken from child 0 last; with strict rules off, a
      // non-group first child fails that cast.
      loadKeys(docReader, context);
      loadChildren(context, true, task, docReader, DocumentNode.class);
      proofTreeIntegrity();
      addListDataListener(listDataListener);

      group = (VisualCanvasGroup) getChildAt(0);
   }

   /**
    * Constructs a VisualTreeAnimation from an XMLTag.
    *
    * @param tag the XMLTag to parse
    * @param resources the mapping of targets to URLs, for parsing purposes
    * @param task the task description for parsing
    */
   public VisualTreeAnimation(XMLTag tag, final Map<String, URL> resources, TaskDescription task)
   {
      // Keys load first so the global image filter value is available to the children built below.
      // The listener is registered before the children are added.
      loadKeys(tag, resources);
      addListDataListener(listDataListener);

      // Progress is set from the tag's offset from the root only for determinate tasks and only
      // when that offset is below the task's maximum.
      if (task != null && task.isIndeterminate() == false)
         {
            int k = XMLTag.getOffsetFromRoot(tag);
            if (k < task.getMaximum())
               task.setProgress(k);
         }

      // Only tags named "child", matched case-insensitively, are used, and their type decides the
      // class: chapter becomes a canvas group, pixie3 a Pixie3Document, audiotrack an AudioTrack;
      // any other type throws. Tag order becomes child order, so the group cast after addAll needs
      // the first child tag to build a group.
      final Vector kiddos = new Vector();
      for (int i = 0; i < tag.getTagCount(); i++)
         {
            // Cancellation is polled once per tag, so a long parse can stop between children.
            if (task != null)
               task.checkCancellation();
            final XMLTag t0 = tag.getTag(i);
            if (t0.getName().toLowerCase().equals("child"))
               {
                  final String type = t0.getTag("type").getValue();
                  if (type.equalsIgnoreCase("chapter"))
                     kiddos.add(new VisualCanvasGroup(t0, resources, null, false, task,
                        (ImageFilter) this.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                  else if (type.equalsIgnoreCase("pixie3"))
                     kiddos.add(new Pixie3Document(t0, resources, null, false, task,
                        (ImageFilter) this.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                  else if (type.equalsIgnoreCase("audiotrack"))
                     {
                        final AudioTrack audio = new AudioTrack(t0, resources, false, task);
                        kiddos.add(audio);
                     }
                  else throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
               }
         }
      addAll(-1, kiddos);

      this.group = (VisualCanvasGroup) getChildAt(0);


      if (task != null)
         task.checkCancellation();

   }

   /**
    * Tells whether the given node can be added to the tree, as a child of this node
    *
    * @param other the node to test
    * @return the answer
    */
   @Override
   public boolean canAcceptChild(DocumentNode other)
   {
      // A group is accepted only while child 0 is not already a group, which keeps the movie to a
      // single group; audio tracks are always accepted and every other type is refused.
      if (other instanceof VisualCanvasGroup)
         {
            if (getChildAt(0) instanceof VisualCanvasGroup)
               return (false);
            return (true);
         }
      else if (other instanceof AudioTrack)
         return (true);
      else return (false);
   }

   /**
    * Tells whether child nodes are permitted
    *
    * @return true
    */
   @Override
   public boolean getAllowsChildren()
   {
      return (true);
   }

   @Override
   /**
    * Constructs a copy of this VisualTreeAnimation
    *
    * @return a copy of this VisualTreeAnimation
    */
   public DocumentNode cloneNode()
   {
      // Delegates to the copy constructor, so the result shares no child nodes with this movie.
      return new VisualTreeAnimation(this);
   }

   /**
    * Gets the XML type string
    *
    * @return "movie"
    */
   @Override
   public String getXMLObjectType()
   {
      return XML_TYPE;
   }

   /**
    * Gets the height of this VisualTreeAnimation
    *
    * @return the height of the VisualCanvasGroup of this tree
    */
   public int getHeight()
   {
      return this.group.getHeight();
   }

   /**
    * Gets the width of this VisualTreeAnimation
    *
    * @return the width of the VisualCanvasGroup of this tree
    */
   public int getWidth()
   {
      return this.group.getWidth();
   }

   /**
    * Gets an AudioTrack from the VisualTreeAnimation
    *
    * @param index the index of the track to get
    *
    * @return the AudioTrack
    */
   public AudioTrack getAudioTrack(int index)
   {
      // Track indices are shifted by one because child 0 is the group; track 0 is child 1.
      return (AudioTrack) getChildAt(index + 1);
   }

   /**
    * Gets the number of AudioTracks provided by the VisualTreeAnimation
    * @return the number of AudioTracks
    */
   public int getAudioTrackCount()
   {
      // Subtracts the group, so a movie with only its group reports 0 tracks.
      return getChildCount() - 1;
   }

   public VisualCanvasGroup getVisualCanvasGroup()
   {
      return group;
   }

   /**
    * Returns a NumberLine with every AudioEntry (starttime to endtime) EXCEPT for those within the final AudioTrack.
    */
   public NumberLine getNonDuckingAudioEntryNumberLine()
   {
      // The loop stops one short of the track count, so the last track is left out. With 3 tracks
      // only tracks 0 and 1 contribute, each entry adding the span from start to start plus
      // duration. With one track or none the line stays empty.
      final NumberLine numberLine = new NumberLine();

      for (int i = 0; i < getAudioTrackCount() - 1; i++)
         {
            final AudioTrack audioTrack = getAudioTrack(i);
            for (int j = 0; j < audioTrack.getAudioEntryCount(); j++)
               {
                  final AudioEntry entry = audioTrack.getAudioEntry(j);
                  final double startTime = entry.getStartTime();
                  final double duration = entry.getDuration();
                  numberLine.add(startTime,
                     startTime + duration);
               }
         }
      return numberLine;
   }

   /**
    * Frame and brick lists are built once when this object is created, so later edits to the
    * movie's canvases are not reflected.
    */
   public class ExportableAnimation extends AbstractAnimation implements BricAwareAnimation
   {
      ArrayList<FrameInfo> frames = new ArrayList<FrameInfo>();
      ArrayList<BricAnimationGenerator.BricAnimation2DInstance> flashFrameList = new ArrayList<BricAnimationGenerator.BricAnimation2DInstance>();

      /**
       * Read from roaming preferences each time an exporter is created, defaulting to 25 frames
       * per second.
       */
      int FRAMES_PER_SECOND = PreferenceManager.roaming.getInt("Frames.transitionRate", 25);

      int numberOfFlashFrames;

      /**
       * One sampled frame: its canvas, the tick to paint it at, and its absolute start in seconds.
       * errorMap keeps, per timescale, the fractional duration left over when this frame's length
       * was truncated.
       */
      protected class FrameInfo
      {
         public final VisualCanvas c;
         public final float tick;
         public final double startTime;
         private Map<Integer, Double> errorMap = new HashMap<Integer, Double>();

         public FrameInfo(VisualCanvas c,
            float tick,
            double startTime)
         {
            this.c = c;
            this.tick = tick;
            this.startTime = startTime;
         }

         public String toString()
         {
            return "[canvas=\"" + c.getName() + "\", tick="
               + tick + ", startTime=" + startTime + "]";
         }

         /**
          * Returns 0 for a timescale this frame has not been measured in.
          */
         double getError(int timescale)
         {
            final Double d = errorMap.get(timescale);
            if (d == null)
               return (0.0d);
            else return (d.doubleValue());
         }

         void setError(int timescale, double error)
         {
            errorMap.put(timescale, error);
         }

      }

      public ExportableAnimation()
      {
         buildFrameInfoMap();
      }

      /**
       * Walks canvases in group order, converting each canvas's profile times in milliseconds into
       * frames offset by the summed durations of earlier canvases. Only the first profile time in
       * each output frame slot is kept. At 25 fps, times 30, 50 and 70 map to slots 0, 1 and 1, so
       * 70 is dropped.
       */
      private void buildFrameInfoMap()
      {

         double frameStartTime = 0;
         for (int i = 0; i < VisualTreeAnimation.this.group.getCanvasCount(); i++)
            {
               final VisualCanvas canvas = VisualTreeAnimation.this.group.getCanvas(i);
               final VisualComponent.AnimationProfile profile = canvas.getAnimationProfile();

               final Iterator<Long> iter = profile.iterator();

               // Keep at most one profile time per output frame slot

               int previousRelativeFrameIndex = -1;
               while (iter.hasNext())
                  {
                     final long t = iter.next().longValue();

                     final int relativeFrameIndex = (int) (t * FRAMES_PER_SECOND / 1000);
                     if (relativeFrameIndex > previousRelativeFrameIndex)
                        {
                           // The tick scales t against the profile's maximum onto 0..MAX_TICK; the
                           // product is computed as a long before the float division.
                           final float tick = (float) (t * VisualComponent.MAX_TICK) / profile.getMax();
                           final double startTime = (double) t / 1000.0d + (double) frameStartTime;

                           frames.add(new FrameInfo(canvas, tick, startTime));
                           previousRelativeFrameIndex = relativeFrameIndex;

                        }

                  }

               // Brick animations are collected per canvas in the same canvas order as the frames.
               flashFrameList.addAll(Arrays.asList(BricAnimationGenerator.generateBricAnimation2DList(canvas)));

               // Added only after this canvas's frames are recorded, so the next canvas's times
               // start where this one ends.
               frameStartTime += (double) canvas.getDuration();
            }

      }

      public int getFrameCount()
      {
         return (frames.size());
      }

      public AudioTrack getAudioTrack(int index)
      {
         return (VisualTreeAnimation.this.getAudioTrack(index));
      }

      public int getAudioTrackCount()
      {
         return (VisualTreeAnimation.this.getAudioTrackCount());
      }

      public int getHeight()
      {
         return (VisualTreeAnimation.this.getHeight());
      }

      public int getWidth()
      {
         return (VisualTreeAnimation.this.getWidth());
      }

      /**
       * Durations come from the gap to the next frame's start in timescale units, plus the
       * previous frame's carried remainder, truncated to int. For example, starts at 1.0 and
       * 1.0333 at timescale 1000 give 33.3; with 0.5 carried that becomes 33.8, which returns 33
       * and stores 0.8. The carry only works if frames are asked for in increasing order.
       */
      public int getFrameLength(int frameIndex, int timescale)
      {
         final FrameInfo prev = ((frameIndex - 1) >= 0 && frameIndex < frames.size()) ? frames.get(frameIndex - 1) : null;
         final FrameInfo current = (frameIndex < frames.size()) ? frames.get(frameIndex) : null;
         final FrameInfo next = ((frameIndex + 1) < frames.size()) ? frames.get(frameIndex + 1) : null;

         if (current != null && next != null)
            {
               double duration = (next.startTime * timescale) - (current.startTime * timescale);
               if (prev != null)
                  duration += prev.getError(timescale);

               int returnValue = (int) (duration);
               current.setError(timescale, duration - returnValue);

               return (returnValue);

            }
         else if (current != null && next == null)
            {
               // The last frame runs to the group's total duration; an index past the end yields
               // 0.
               return ((int) ((this.getLength() - current.startTime) * timescale));
            }
         else return (0);

      }

      public double getLength()
      {
         return VisualTreeAnimation.this.group.getDuration();
      }

      public String getName()
      {
         return VisualTreeAnimation.this.getName();
      }

      public int getPreferredTimeScale()
      {
         return VisualTreeAnimation.this.group.getPreferredTimeScale();
      }

      public boolean isFrameAlphaEnabled(int frame)
      {
         return (true);
      }

      /**
       * IDs of canvases whose cache this exporter dropped, so only those are re-cached when
       * playback leaves them.
       */
      private Set<Long> uncachedCanvases = new HashSet<Long>();

      /**
       * The float frame is truncated to an index. A cached canvas is uncached before painting and
       * re-cached once the next frame belongs to another canvas or this is the last frame. This
       * keeps the cache off for the whole run of a canvas's frames.
       */
      public Rectangle[] paint(Graphics2D g, float frame)
      {
         final FrameInfo frameInfo = frames.get((int) frame);

         final FrameInfo nextFrameInfo = (frame + 1 < frames.size()) ?
            frames.get((int) (frame + 1))
            : null;

         final boolean canvasChange = ((nextFrameInfo == null) || (frameInfo.c != nextFrameInfo.c));

         if (frameInfo != null)
            {
               final boolean isCached = frameInfo.c.isCached();

               if (isCached)
                  {
                     frameInfo.c.uncache();
                     uncachedCanvases.add(frameInfo.c.getID());
                  }

               frameInfo.c.paint(frameInfo.tick, g, true, true);

               if (canvasChange && uncachedCanvases.contains(frameInfo.c.getID()))
                  {
                     frameInfo.c.cache();
                  }

               // The dirty region is always the whole canvas bounds.
               return (new Rectangle[]
                  {new Rectangle(0, 0, frameInfo.c.getWidth(), frameInfo.c.getHeight())});
            }
         return (null);
      }

      public boolean isRenameable()
      {
         return false;
      }

      /**
       * Names follow the movie, so renaming through the exporter is refused.
       */
      public boolean setName(String s)
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Counts every brick instance gathered across all canvases when the exporter was built.
       */
      public int getBricAnimationCount()
      {
         return flashFrameList.size();
      }

      public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i)
      {
         return (flashFrameList.get(i));
      }
   }
}
