/*
 * A daemon worker that waits on its own monitor until it is given a Runnable, runs it, clears it
 * and offers itself back to its ThreadPool. It ends when the pool declines it or when it is
 * terminated. The runnable field is read and written under the thread's lock. The terminated flag
 * is volatile so the loop sees it without that lock.
 */
package com.soldetix.muse.proxy.util;

/**
 * A pooled thread: it runs the Runnable it is given, then goes back to its pool and waits for
 * the next one.
 */
public class ReusableThread extends Thread {

    private final ThreadPool pool;
    private Runnable runnable = null;
    private volatile boolean terminated = false;

    ReusableThread(ThreadPool pool, ThreadGroup group, String name) {
        super(group, name);
        this.pool = pool;
        setDaemon(true);
    }

    public synchronized Runnable getRunnable() {
        return runnable;
    }

    /**
     * Hands the thread its work; the thread starts it at once.
     */
    public synchronized void setRunnable(Runnable runnable) {
        this.runnable = runnable;
        notifyAll();
    }

    /**
     * Stops the thread after its current work.
     */
    public void terminate() {
        // The flag is set before the notify so the waiting loop exits once woken. The interrupt
        // reaches work that is blocked elsewhere.
        terminated = true;
        synchronized (this) {
            notifyAll();
        }
        interrupt();
    }

    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public void run() {
        // Work may rename the thread; the name it had at this point is restored after each job.
        String idleName = getName();
        while (!terminated) {
            Runnable work;
            synchronized (this) {
                while (runnable == null && !terminated) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt without termination just goes back to waiting.
                        if (terminated) {
                            return;
                        }
                    }
                }
                work = runnable;
            }
            if (work == null) {
                break;
            }
            try {
                work.run();
            } catch (Throwable t) {
                com.soldetix.muse.proxy.core.MuseProxy.log(1, this, "Uncaught exception in " + getName() + ": " + MuseProxyServerUtils.getStackTrace(t));
            }
            synchronized (this) {
                runnable = null;
            }
            // Clears any interrupt left by the last job so the next job does not start
            // interrupted.
            interrupted();
            setName(idleName);
            // The runnable is cleared before this call, so the pool's put and destroy no longer
            // see the finished work.
            if (!pool.release(this)) {
                break;
            }
        }
    }
}
