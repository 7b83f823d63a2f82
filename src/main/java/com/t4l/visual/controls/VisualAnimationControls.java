/*
 * Turns mouse input on non-frame-based animation members into play, pause, rewind, fast-forward
 * and seek actions, but only while the canvas panel is in playback mode. processEvent converts the
 * point into screen space relative to the animation's on-screen bounds and tests it against named
 * hotspot rectangles supplied by the member. Outside the controls rectangle, a press pauses a
 * running animation and a double click starts it. Inside the rectangle, a press records the
 * control in lastclick and the member in clickedAnimation, and the matching release performs the
 * action. The two runnables read clickedAnimation to step time while rewind or fast-forward is
 * held.
 */
package com.t4l.visual.controls;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualFrameBasedAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class VisualAnimationControls extends VisualComponentControls {

	private static final int NOT_CONSUMED = 0;
	private static final int CONTROLS_CONSUMING = 1;
	private static final int SCROLLBAR_CONSUMING = 2;
	/**
	 * Snapshot of the last drag: the event, the point and clones of both transforms. All four are
	 * reset to null on every event that reaches the hotspot test, and only a drag fills them
	 * again.
	 */
	private MouseEvent lastEvent;
	private Point2D lastPoint;
	private AffineTransform lastScreenTransform;
	private AffineTransform lastAbstractTransform;
	int mouseIsDown;

	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super( vcp, docEditor );
	}
	
	public boolean contains( VisualComponent c, Point2D p ) {
		return false;
	}
	public void eventWasConsumed( AWTEvent e ) { 
		
	}

	public boolean paint( Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform ) {
		return false;
	}
	

	/**
	 * Animation whose control was last pressed. Releases set it back to null, and each runnable
	 * stops itself once it is null.
	 */
	VisualAnimationMember clickedAnimation;

	/**
	 * Control code from the last press: 0 play, 1 rewind, 2 fast-forward, 3 scrubber track, 4
	 * thumb, -1 none.
	 */
	transient int lastclick = -1;
	public boolean processEvent( AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform ) {
		VisualCanvas c = vcp.getCanvas();
		if ( c == null )
			return false;


		
		if ( !(e instanceof MouseEvent) )
			return false;

		if ( vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE )
			return false;

		if ( p == null || m == null || m.contains(p) == false )
			return false;

		if ( !(m instanceof VisualAnimationMember) )
			return false;

		if ( m instanceof VisualFrameBasedAnimationMember )
			return false;

		VisualAnimationMember anim = (VisualAnimationMember)m;
		Rectangle2D r2d = vcp.transformToScreen( anim.getBounds() );

		Point2D rp = new Point2D.Float( (float)p.getX(), (float)p.getY() );
		rp.setLocation( rp.getX() - anim.getBounds().getX(), rp.getY() - anim.getBounds().getY() );
		
		// Point in screen pixels relative to the top-left of the animation's screen bounds, which
		// is the space the hotspot rectangles use. For example, bounds at screen (100,50) and a
		// point at (130,70) give (30,20).
		Point2D arp = vcp.transformToScreen(p);
		arp.setLocation( arp.getX() - r2d.getX(), arp.getY() - r2d.getY() );

		Hashtable controlsRects = anim.getControlHotspots();
		if ( controlsRects == null )
			return false;
		Rectangle2D r = (Rectangle2D)controlsRects.get( "controlsrect" );

		lastEvent = null; 
		lastPoint = null; 
		lastScreenTransform = null;
		lastAbstractTransform = null;
		// Outside the controls, a press on a running animation pauses it and consumes the event. A
		// release clears any pending control press, and a double click on a paused or stopped
		// animation starts it.
		if ( r == null || r.contains( arp ) == false ) {
			// check for pause toggle click
			MouseEvent m2 = (MouseEvent)e;
			if ( m2.getID() == MouseEvent.MOUSE_PRESSED ) {
				clickedAnimation = anim;
				if ( anim.isRunning() ) {
					anim.pause();
					return true;
				}
			} else if ( m2.getID() == MouseEvent.MOUSE_RELEASED && lastclick != -1 ) {
				anim.setControllerButtonClick( -1 );
				clickedAnimation = null;
				lastclick = -1;
			}  else if ( m2.getID() == MouseEvent.MOUSE_CLICKED ) {
				if ( m2.getClickCount() == 2 ) {				
					if ( anim.isPaused() || anim.isRunning() == false ) {
						anim.start();
						return true;
					}
				}
			}

			return false;
		}


		int click = -1;

		// The first matching rectangle wins, so a thumb lying over the track counts as 4 rather
		// than 3. Each key must be present in the map or the cast call throws
		// NullPointerException.
		if ( ((Rectangle2D)controlsRects.get( "playrect" )).contains( arp ) )
			click = 0;
		else if ( ((Rectangle2D)controlsRects.get( "rewrect" )).contains( arp ) )
			click = 1;
		else if ( ((Rectangle2D)controlsRects.get( "ffwrect" )).contains( arp ) )
			click = 2;
		else if ( ((Rectangle2D)controlsRects.get( "thumbrect" )).contains( arp ) ) {
			click = 4;
		} else if ( ((Rectangle2D)controlsRects.get( "scrubberrect" )).contains( arp ) ) {
			click = 3;
		}

		MouseEvent m2 = (MouseEvent)e;
		if ( m2.getID() == MouseEvent.MOUSE_PRESSED ) {			
			clickedAnimation = anim;
			lastclick = click;
			if ( click == 0 ) {
				anim.setControllerButtonClick( click );
			} else if ( click == 1 ) {
				anim.setControllerButtonClick( click );
				// A held press lets the scheduled runnable step time back. If the runnable is not
				// running at release, the quick tap jumps back 5 instead.
				BackgroundRunnableScheduler.scheduleTimedRunnable( rewRunnable, 200 );
			} else if ( click == 2 ) {
				anim.setControllerButtonClick( click );
				BackgroundRunnableScheduler.scheduleTimedRunnable( ffwRunnable, 200 );
			} else if ( click == 4 ) {
				anim.setControllerButtonClick( click );
			}
		} else if ( m2.getID() == MouseEvent.MOUSE_RELEASED ) {
			// The action runs only when the release lands on the same control that was pressed.
			if ( lastclick == click ) {

				if ( click == 0 ) {
					if ( anim.isRunning() == false || anim.isPaused() )
						anim.start();
					else
						anim.pause();					
					lastclick = -1;
				} else if ( click == 1 ) {
					if ( BackgroundRunnableScheduler.isRunning( rewRunnable ) )
						BackgroundRunnableScheduler.stopRunnable( rewRunnable );				
					else
						anim.incrementTime( -5 );
				} else if ( click == 2 ) {
					if ( BackgroundRunnableScheduler.isRunning( ffwRunnable ) )
						BackgroundRunnableScheduler.stopRunnable( ffwRunnable );
					else
						anim.incrementTime( 5 );
				} else if ( click == 3 ) {
					Rectangle2D sr = (Rectangle2D)controlsRects.get( "scrubberrect" );
					// Fraction of the track width, passed to setTime. For example, a track with
					// minX 10 and width 200 and a point at x 60 gives 0.25.
					double per = ( arp.getX() - sr.getMinX() ) / sr.getWidth();
					anim.setTime( (float)per );	
				}
				anim.setControllerButtonClick( -1 );
				clickedAnimation = null;

			}

			else {
				// Released over another control: the pressed control is cancelled.
				anim.setControllerButtonClick( -1 );
				clickedAnimation = null;
				lastclick = -1;
			}
		} else	if ( ((MouseEvent)e).getID() == MouseEvent.MOUSE_DRAGGED ) {
			lastEvent = (MouseEvent)e;
			lastPoint = (Point2D)p.clone();
			lastScreenTransform = (AffineTransform)screenTransform.clone();
			lastAbstractTransform = (AffineTransform)abstractTransform.clone();
			// While the thumb is held, each drag event seeks continuously using the same fraction
			// as a scrubber click, and the event is consumed.
			if ( lastclick == 4 ) {
				Rectangle2D sr = (Rectangle2D)controlsRects.get( "scrubberrect" );
				double per = ( arp.getX() - sr.getMinX() ) / sr.getWidth();
				anim.setTime( (float)per );	
				return true;
			}
		}
		
		return false;
	}

	
	Runnable rewRunnable = new Runnable() {
		public void run() {
			if ( clickedAnimation == null ) {
				BackgroundRunnableScheduler.stopRunnable( rewRunnable );
				return;
			}

			// Steps back one unit per run, but never below zero.
			if ( clickedAnimation.getCurrentTime() > 0 )
				clickedAnimation.incrementTime( -1 );
		}
	};
	
	
	Runnable ffwRunnable = new Runnable() {
		public void run() {
			if ( clickedAnimation  == null ) {
				BackgroundRunnableScheduler.stopRunnable( ffwRunnable );
				return;
			}
			// Steps forward one unit per run, but only while the time is still below the duration.
			if ( clickedAnimation.getCurrentTime() < clickedAnimation.getDuration() )
				clickedAnimation.incrementTime( 1 );
		}
	};
}
