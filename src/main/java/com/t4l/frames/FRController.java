/*
 * Drives timed playback of the document shown in an FRWindow. start sets the state to NORMAL or
 * RECORDING, then a prep thread waits for pending actions and syncs the window on the Swing
 * thread. It then builds a LinearFunction from wall-clock milliseconds to timeline seconds and
 * launches a loop thread that advances the timeline while holding the document lock. stop sets the
 * state back to NOT_RUNNING, which ends that loop, snaps the timeline to a canvas start and halts
 * the audio tracks. The playbackState and function fields are shared across these threads, and
 * registered listeners receive "play" and "stop" action events.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.math.LinearFunction;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

import javax.swing.SwingUtilities;

public class FRController
{
   /**
    * RECORDING counts as running, so the loop and seeking behave as in NORMAL. However, audio
    * tracks are not started and the preview is not switched into playback mode.
    */
   enum PlaybackState 
   {
      NOT_RUNNING, NORMAL, RECORDING; 
      public boolean isRunning()
      {
         return this != NOT_RUNNING;
      }
   }
   
   /**
    * Written by start and stop, possibly from different threads, and read by the playback loop on
    * every pass. Setting it to NOT_RUNNING is what ends the loop.
    */
   PlaybackState playbackState = PlaybackState.NOT_RUNNING;
   Runnable updateControlsRunnable = new Runnable()
   {
      public void run()
      {
         window.updateControls();
      }
   };
   FRWindow window;
   /**
    * Maps System.currentTimeMillis values to timeline seconds. start replaces it, and so does
    * goToTime while running; the loop rereads the field each pass, so a seek takes effect at the
    * next step.
    */
   LinearFunction function;

   public boolean isPlaying()
   {
      return playbackState == PlaybackState.NORMAL;
   }
   
   public boolean isRunning()
   {
      return playbackState.isRunning();
   }
   
   /**
    * Returns at once when already stopped. This way the loop's call at the end of the timeline and
    * the second call in its finally block do no double work.
    */
   public void stop()
   {
      if (playbackState == PlaybackState.NOT_RUNNING) return;
      // The old state is kept so that only a NORMAL run restores DEFAULT_MODE, since a RECORDING
      // run never entered playback mode.
      final PlaybackState oldState = playbackState;
      // Clearing the state before anything else makes the loop condition false, so the Controller
      // thread exits after its current step.
      playbackState = PlaybackState.NOT_RUNNING;
      MiscAWT.runInEventDispatchThread(true, new Runnable()
      {
         public void run()
         {
            double time = window.timeline.getSelectedTime();
            VisualTreeAnimation anim = window.getDocumentNodeRoot();
            VisualCanvas canvas = anim == null ? null : anim.getVisualCanvasGroup().getCanvasAtTime(time);
            if(canvas != null)
            {
               // Snaps to the start of the canvas containing the current time. For example, if a
               // canvas starts at 4.0 seconds and playback stopped at 5.3, the timeline returns to
               // 4.0.
               time = window.getDocumentNodeRoot().getVisualCanvasGroup().getStartTimeOfCanvas(canvas);
               window.timeline.setSelectedTime(time);
            }
            window.syncSelectionToTime(time);

            VisualCanvasPanel vcp = window.getVisualCanvasPanel();
            if (oldState == PlaybackState.NORMAL && vcp != null) {
               vcp.setMode(ScrollablePreview.DEFAULT_MODE);
            }

            firePlaybackActionListeners(new ActionEvent(FRController.this, 0, "stop"));
         }
      });
      // Audio is stopped after the Swing-thread work. updateControls is queued last so the
      // controls see NOT_RUNNING.
      stopAudio();
      MiscAWT.invokeLater(updateControlsRunnable);
   }
   
   
   /**
    * Sleeps 2 ms first, yielding instead if the sleep throws, then stops each audio track of the
    * current root. With no root, the loop condition fails at once.
    */
   public void stopAudio()
   {
      try
      {
         Thread.sleep(2);
      }
      catch(Exception e)
      {
         Thread.yield();
      }
      
      
      VisualTreeAnimation anim = window.getDocumentNodeRoot();
      
      for(int i=0;anim!=null && i<anim.getAudioTrackCount();i++)
      {
         AudioTrack t = window.getDocumentNodeRoot().getAudioTrack(i);
         
         t.stop();
      }
      
   }
   
   /**
    * Other audio previews are halted in every state, but tracks start only in NORMAL.
    */
   public void playAudio(long systemTime, double time)
   {
      ResourceLabel.stopAllPlayback();
      VCGList.AudioButton.stopAllPlayback();
      if (playbackState == PlaybackState.NORMAL) 
      {
         // Converts to the wall-clock instant of timeline time zero. At systemTime 10,000 ms and
         // time 2.5 s, every track receives 7,500, so all tracks share one origin.
         systemTime = (long) (systemTime - 1000.0 * time);
         for(int i=0;i<window.getDocumentNodeRoot().getAudioTrackCount();i++)
         {
            AudioTrack t = window.getDocumentNodeRoot().getAudioTrack(i);
            t.play(systemTime);
         }
      }
   }

   /**
    * Filled by addPlaybackActionListener, which refuses duplicates via contains, so the same
    * listener registered twice is called once per event.
    */
   Vector<ActionListener> playbackActionListeners = new Vector<ActionListener>();

   public void addPlaybackActionListener(ActionListener listener)
   {
      if (!playbackActionListeners.contains(listener))
         playbackActionListeners.add(listener);
   }
   
   /**
    * Runs listeners on the calling thread: the "play" event on start's caller, and the "stop"
    * event inside the runnable stop hands to the event dispatch thread.
    */
   private void firePlaybackActionListeners(ActionEvent e)
   {
      for (int i = 0; i < playbackActionListeners.size(); i++)
      {
         playbackActionListeners.get(i).actionPerformed(e);
      }
   }

   /**
    * Body of the Controller thread. It relies on function already being set by start's prep
    * thread. It casts the preview to FRPreview and the timeline UI to FRTimelineUI, so other types
    * throw ClassCastException.
    */
   Runnable playingRunnable = new Runnable()
   {
      public void run()
      {
         long systemTime = System.currentTimeMillis();
         // The function's value for now may already be past the chosen start time, because its
         // clock origin was read before the Swing sync.
         playAudio(systemTime, function.evaluate(systemTime));

         ((com.t4l.frames.FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(false);
         double duration = window.timeline.getDuration();
         FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
 
         vcp.repaint();
 
         
         int idleCtr = 0;
         DocumentNode node = window.getDocumentNodeRoot();
         Lock documentLock = node.getDocument().getDocumentLock();

         // The document lock is held for the whole run, so other threads taking it wait until
         // playback ends.
         documentLock.lock();
         try
         {
            for(;playbackState.isRunning() && function!=null;)
            {
               systemTime=System.currentTimeMillis();
               double time = function.evaluate(systemTime);
               if (time < 0.0)
                  time = 0.0;
               
               // Reaching the end pins the timeline exactly at duration. stop then clears the
               // state, so the continue falls out of the loop.
               if (time >= duration)
               {
                  // The counter is raised around each loop-driven setSelectedTime, so anything
                  // checking adjustingTimeline during that call can tell it came from playback.
                  adjustingTimeline++;
                  window.timeline.setSelectedTime(duration);
                  adjustingTimeline--;
                  stop();
                  continue;
               }
               
               adjustingTimeline++;
               window.timeline.setSelectedTime(time);
               adjustingTimeline--;
             
                // On Linux every step also sleeps 20 ms, limiting the loop to about 50 steps per
                // second.
                if(OSTricks.usingLinux)
               {
                  try
                  {
                     Thread.sleep(20);
                  }
                  catch(Exception e)
                  {
                     Thread.yield();
                  }
               }
                
                
               // wait briefly for the preview to repaint this frame
               for (idleCtr = 0; vcp.lastRepaint < systemTime && idleCtr < 30; idleCtr++)
               {
                  try
                  {
                     Thread.sleep(10);
                  }
                  catch(Exception e)
                  {
                     Thread.yield();
                  }
               }
               // The wait above polls every 10 ms until the preview's lastRepaint reaches this
               // step's systemTime, giving up after 30 polls (about 300 ms). The yield then lets
               // other threads run before the next step.
               Thread.yield();
            }
         }
         finally
         {
            // Released before stop is called, so stop's work runs with the lock already free.
            documentLock.unlock();
            stop();
            ((com.t4l.frames.FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(true);
            
            // force repaint of non-volatile backbuffer
            vcp.setCanvas(vcp.getCanvas());
         }
      }
   };
      
   /**
    * Both public starters share start(PlaybackState). startSoundRecordingPreview passes RECORDING,
    * which skips playback mode and the audio tracks.
    */
   public void start()
   {
      start(PlaybackState.NORMAL);
   }

   public void startSoundRecordingPreview()
   {
      start(PlaybackState.RECORDING);
   }
   
   /**
    * The parameter shadows the field. The prep thread compares the field against this captured
    * value, so a stop or another start during its wait cancels this run.
    */
   private void start(final PlaybackState playbackState)
   {
      this.playbackState = playbackState;

      if (playbackState == PlaybackState.NORMAL) {
         window.getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
      }

      firePlaybackActionListeners(new ActionEvent(this, 0, "play"));

      Runnable patience = new Runnable()
      {
         public void run()
         {
            // Polls every 100 ms until the action manager reports no pending actions, with no
            // upper limit on the wait.
            for( ; window.getActionManager().getPendingActionCount() > 0; )
            {
               try
               {
                  Thread.sleep(100);
               }
               catch(Throwable t)
               {
               }
            }
            
            if (FRController.this.playbackState != playbackState) return;
         
            long st=System.currentTimeMillis();
            double time = window.timeline.getSelectedTime();
            
            // Starting within 0.01 s of the end rewinds to zero. For example, time 9.995 with
            // duration 10.0 plays from 0.0.
            if(Math.abs(time - window.timeline.getDuration()) < 0.01)
               time = 0.0;
            
            final double fTime = time;
            
            Runnable omgSoManyThreads = new Runnable()
            {
               public void run()
               {
                  window.syncPlaybackToTime(fTime);
               }
            };
            
            try
            {
               // invokeAndWait makes the window sync finish before the clock function is built.
               // Anything it throws is swallowed.
               SwingUtilities.invokeAndWait(omgSoManyThreads);
            }
            catch(Throwable t)
            {
            }
            
            // A line through (st, time) and (st+1000, time+1), giving one timeline second per 1000
            // ms. With st 50,000 and time 3.0, a reading at 51,500 gives 4.5.
            function = new LinearFunction(st, time, st + 1000, time + 1.0);
            
            Thread play  = new Thread(playingRunnable, "Controller");
            play.start();
            
            MiscAWT.invokeLater(updateControlsRunnable);
         }
      };
      
      Thread t = new Thread(patience, "Controller Play Prep Thread");
      t.start();
   }

   public void goToEnd()
   {
      double time = window.timeline.getDuration();
      goToTime(time);
   }

   int adjustingTimeline = 0;

   /**
    * While running, a seek rebuilds function from now at the new time and restarts the audio, and
    * the loop follows on its next pass. When stopped, seeking to exactly 0.0 also selects the
    * first child and shows canvas 0 before the timeline moves.
    */
   public void goToTime(double time)
   {
      
      if (playbackState.isRunning())
      {
         stopAudio();
         long st=System.currentTimeMillis();
         function = new LinearFunction(st, time, st + 1000, time + 1.0);
         playAudio(st, time);
      }
      else if(time == 0.0)
      {
         FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
         VisualCanvasGroup visualRoot = window.getVisualRoot();
         window.getSelectionModel().setSelection(new DocumentNode[] { visualRoot.getChildAt(0) });
         vcp.setCanvas(visualRoot.getCanvas(0));

      }
      
      window.timeline.setSelectedTime(time);
      
      
      MiscAWT.invokeLater(updateControlsRunnable);
   }
   

   
   
   public void goToStart()
   {
      goToTime(0.0);
   }
   

   /**
    * Registers two listeners that end playback. One reacts to the window closing; the other reacts
    * to any preview property change whose new value is not PLAYBACK_MODE, unless the property is
    * named zoom.
    */
   public FRController(FRWindow frWindow)
   {
      this.window = frWindow;
      
      window.addVCPPropertyChangeListener(new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (isRunning() 
            && evt.getNewValue() != VisualCanvasPanel.PLAYBACK_MODE
            && !evt.getPropertyName().equals("zoom"))
               stop();
         }
      });
      
      window.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            stop();
         }
      });
   }
}
