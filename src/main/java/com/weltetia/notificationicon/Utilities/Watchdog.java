/*
 * Runs a callback once on its own thread if reset is not called within the timeout, checking about
 * every 50 ms; kill ends the thread without running it.
 */
package com.weltetia.notificationicon.Utilities;

public class Watchdog extends Thread {
    private long startTime = 0;
    private long currentTimeout = 0;
    private long timeout = 0;
    private Runnable runnable;
    private boolean stop = false;

    public Watchdog(long timeout, Runnable runnable) {
        // The countdown starts at construction, so time spent before start counts toward the
        // timeout.
        this.startTime = System.currentTimeMillis();
        this.timeout = timeout;
        this.runnable = runnable;
    }

    public void reset() {
        synchronized(this) {
            this.startTime = System.currentTimeMillis();
        }
    }

    public void kill() {
        synchronized(this) {
            this.stop = true;
        }
    }

    @Override
    public void run() {
        setName("WatchdogThread");
        while (true) {
            synchronized (this) {
                if (stop) {
                    return;
                }

                currentTimeout = System.currentTimeMillis() - startTime;
            }

            // For example, with a timeout of 1000 and a reset at 600 ms, the callback runs once
            // more than 1000 ms have passed since that reset, near 1600 ms, and then the thread
            // ends.
            if (currentTimeout > timeout) {
                runnable.run();
                return;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop keeps checking.
                    e.printStackTrace();
                }
            }
        }
    }
}
