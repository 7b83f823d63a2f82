/*
 * A monitor thread and a ping task share state under one lock. The monitor posts the ping and
 * stamps pendingSince; the ping, running on the EDT, clears it and records which thread ran it.
 * The reported flag pairs a report of a blockage with the later message that it ended. The
 * interval is re-read on every pass, so a change through the static setter takes effect within one
 * pass.
 */
package com.t4l.debug;

import java.awt.EventQueue;
import java.awt.Window;

/**
 * Watches the event dispatch thread (EDT): a daemon thread pings it with a small task at a fixed
 * interval, and when a ping has waited longer than that interval, the EDT is blocked (by slow
 * work or a deadlock), so its stack trace is printed to System.err. Once the EDT answers again,
 * how long it was blocked is printed too. One report is made per blockage.
 * <p>
 * The interval is shared by all monitors; see {@link #setStaticEDTPingInterval(int)}.
 */
public class ThreadSafetyMonitor {

    /**
     * Volatile, so every monitor thread sees a new value without taking the lock.
     */
    private static volatile int edtPingInterval = 2000;

    /**
     * Sets how long (in milliseconds) the EDT may take to answer a ping before it is reported
     * as blocked, for every monitor. Slow phases (such as starting an application) may raise it.
     */
    public static void setStaticEDTPingInterval(int milliseconds) {
        if (milliseconds <= 0)
            throw new IllegalArgumentException("interval = " + milliseconds);
        edtPingInterval = milliseconds;
    }

    private final Object lock = new Object();
    /** The EDT, as seen by the last ping that ran. */
    private Thread edt;
    /** When the ping that is waiting was posted, or -1 when no ping is waiting. */
    private long pendingSince = -1;
    private boolean reported = false;

    /**
     * Creates a monitor and starts its daemon thread.
     */
    public ThreadSafetyMonitor() {
        Thread thread = new Thread("ThreadSafetyMonitor") {
            @Override
            public void run() {
                monitor();
            }
        };
        thread.setDaemon(true);
        // This gives the monitor the highest scheduling priority, a hint that it should keep
        // running while the rest of the program is busy.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private final Runnable ping = new Runnable() {
        public void run() {
            synchronized (lock) {
                edt = Thread.currentThread();
                // The elapsed time is computed before pendingSince is reset, so it measures from
                // when the late ping was posted.
                if (reported) {
                    System.err.println("ThreadSafetyMonitor: the event dispatch thread responded after "
                            + (System.currentTimeMillis() - pendingSince) + " ms.");
                    reported = false;
                }
                pendingSince = -1;
            }
        }
    };

    private void monitor() {
        while (true) {
            int interval = edtPingInterval;
            synchronized (lock) {
                if (pendingSince == -1) {
                    // with no window open there is nothing to watch, and pinging would keep the
                    // EDT (and so the program) alive
                    if (hasDisplayableWindow()) {
                        pendingSince = System.currentTimeMillis();
                        EventQueue.invokeLater(ping);
                    }
                } else if (!reported && System.currentTimeMillis() - pendingSince > interval) {
                    reported = true;
                    report(System.currentTimeMillis() - pendingSince);
                }
            }
            try {
                // The monitor checks four times per interval, with a floor of 10 ms. At the
                // default 2000 ms it wakes every 500 ms, so a block is reported between 2000 and
                // about 2500 ms after the ping was posted.
                Thread.sleep(Math.max(10, interval / 4));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean hasDisplayableWindow() {
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable())
                return true;
        }
        return false;
    }

    /** Prints the stack trace of the blocked EDT. The caller holds the lock. */
    private void report(long elapsed) {
        StringBuffer sb = new StringBuffer();
        sb.append("ThreadSafetyMonitor: the event dispatch thread has not responded for " + elapsed + " ms.\n");
        if (edt != null) {
            // edt is the thread that ran the last ping, so if the very first ping is late it is
            // still null and only the elapsed time is printed.
            sb.append(edt.getName() + " (" + edt.getState() + "):\n");
            for (StackTraceElement e : edt.getStackTrace())
                sb.append("\tat " + e + "\n");
        }
        // The whole message is built first and printed in one call, so its lines come out
        // together.
        System.err.print(sb);
    }
}
