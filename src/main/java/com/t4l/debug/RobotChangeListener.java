/*
 * Toggling a debug mask drives a cycle. The first activation installs a global AWT listener that
 * appends mouse events to a shared list, and deactivation removes it. The next activation copies
 * and clears the list, then replays the copy with a Robot on a daemon thread. The list is locked
 * on both the recording and the state-change paths. Each event stores its offset from the start of
 * recording, which playback turns back into waits.
 */
package com.t4l.debug;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to {@link Debugger.Mask#ROBOT}. When the mask is turned on, the mouse events of this
 * application's windows are recorded (with their screen positions and timing) until the mask is
 * turned off. When the mask is turned on again, the recording is played back with a
 * {@link Robot} and then discarded, so the next activation records anew.
 */
public class RobotChangeListener implements ChangeListener {

    /** One recorded mouse event. */
    static class RecordedEvent {
        final long time;
        final int id;
        final int x, y;
        final int button;
        final int wheelRotation;

        RecordedEvent(MouseEvent e, long startTime) {
            // getWhen uses the same millisecond clock as currentTimeMillis, so this is how far
            // into the recording the event happened; for example, an event 1500 ms after the start
            // gets time 1500.
            time = e.getWhen() - startTime;
            id = e.getID();
            // Screen coordinates are stored rather than component coordinates, since the Robot
            // moves the pointer in screen space.
            x = e.getXOnScreen();
            y = e.getYOnScreen();
            button = e.getButton();
            // Only wheel events carry a rotation; other events store 0, and playback reads it only
            // for MOUSE_WHEEL.
            wheelRotation = (e instanceof MouseWheelEvent) ? ((MouseWheelEvent) e).getWheelRotation() : 0;
        }
    }

    private final List<RecordedEvent> recording = new ArrayList<RecordedEvent>();
    private boolean recordingActive = false;
    private long startTime;

    private final AWTEventListener recorder = new AWTEventListener() {
        public void eventDispatched(AWTEvent event) {
            if (!(event instanceof MouseEvent))
                return;
            MouseEvent e = (MouseEvent) event;
            switch (e.getID()) {
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_DRAGGED:
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_RELEASED:
            case MouseEvent.MOUSE_WHEEL:
                synchronized (recording) {
                    recording.add(new RecordedEvent(e, startTime));
                }
                break;
            default:
                // clicks, entries and exits follow from the events above
            }
        }
    };

    public void stateChanged(ChangeEvent e) {
        boolean active = Debugger.Mask.ROBOT.isActive();
        synchronized (recording) {
            if (active) {
                // An empty list means there is nothing to play, so this activation starts a
                // recording instead. A recording that caught no events is therefore never
                // replayed, and the next activation records again.
                if (recording.isEmpty()) {
                    startRecording();
                } else {
                    // Playback works on a copy so the shared list can be cleared at once for the
                    // next cycle, and the playback thread never touches that list.
                    final List<RecordedEvent> events = new ArrayList<RecordedEvent>(recording);
                    recording.clear();
                    Thread thread = new Thread("RobotChangeListener: playback") {
                        @Override
                        public void run() {
                            play(events);
                        }
                    };
                    // Daemon, so an unfinished replay doesn't keep the program from exiting.
                    thread.setDaemon(true);
                    thread.start();
                }
            } else if (recordingActive) {
                stopRecording();
            }
        }
    }

    private void startRecording() {
        startTime = System.currentTimeMillis();
        recordingActive = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(recorder,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        System.out.println("RobotChangeListener: recording mouse events.");
    }

    private void stopRecording() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(recorder);
        recordingActive = false;
        System.out.println("RobotChangeListener: recorded " + recording.size() + " mouse events.");
    }

    /**
     * Plays the events back at their recorded pace.
     */
    private static void play(List<RecordedEvent> events) {
        try {
            Robot robot = new Robot();
            long start = System.currentTimeMillis();
            System.out.println("RobotChangeListener: playing " + events.size() + " mouse events.");
            for (RecordedEvent e : events) {
                // Waits are measured from the start of playback, not from the previous event, so
                // time spent in Robot calls doesn't accumulate. For example, an event at 1500 ms
                // that is reached at 1420 ms waits 80 ms; a late event doesn't wait at all.
                long wait = e.time - (System.currentTimeMillis() - start);
                if (wait > 0)
                    Thread.sleep(wait);
                switch (e.id) {
                case MouseEvent.MOUSE_PRESSED:
                    robot.mouseMove(e.x, e.y);
                    if (e.button != MouseEvent.NOBUTTON)
                        robot.mousePress(InputEvent.getMaskForButton(e.button));
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    robot.mouseMove(e.x, e.y);
                    if (e.button != MouseEvent.NOBUTTON)
                        robot.mouseRelease(InputEvent.getMaskForButton(e.button));
                    break;
                case MouseEvent.MOUSE_WHEEL:
                    // The wheel turns wherever the pointer is, which the recorded moves before it
                    // have set.
                    robot.mouseWheel(e.wheelRotation);
                    break;
                default:
                    robot.mouseMove(e.x, e.y);
                }
            }
            System.out.println("RobotChangeListener: playback finished.");
        } catch (AWTException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt ends playback early, and the thread's interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }
}
