/*
 * Keeps a bounded set of ReusableThreads. all lists every live pooled thread and idle lists those
 * waiting without work; both change only under the pool's lock. get hands out an idle thread, or
 * starts a new one while the total is below the limit. A thread that finishes its work calls
 * release, which puts it back on idle or tells it to end, and clean trims the idle list from time
 * to time. destroy ends the thread running a given handler.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The pool of ReusableThreads that run the connection handlers and their helpers. It starts
 * START_THREADS threads, never holds more than MAX_THREADS, and lets idle threads above
 * MAX_IDLE_THREADS end.
 */
public class ThreadPool implements Cleanable {

    private final ThreadGroup threadGroup = new ThreadGroup("ReusableThreads");
    private final List<ReusableThread> idle = new ArrayList<ReusableThread>();
    private final List<ReusableThread> all = new ArrayList<ReusableThread>();
    private int maxThreads = 1024;
    private int maxIdleThreads = 30;
    private int counter = 0;

    public ThreadPool() {
        int startThreads = 5;
        if (MuseProxy.getOptions() != null) {
            // Missing or non-positive option values keep the defaults; for example, MAX_THREADS 0
            // leaves 1024.
            maxThreads = positive(MuseProxy.getOptions().getInteger("MAX_THREADS"), maxThreads);
            maxIdleThreads = positive(MuseProxy.getOptions().getInteger("MAX_IDLE_THREADS"), maxIdleThreads);
            startThreads = positive(MuseProxy.getOptions().getInteger("START_THREADS"), startThreads);
        }
        synchronized (this) {
            // The start count is capped by the maximum: START_THREADS 10 with MAX_THREADS 4 starts
            // 4 threads.
            for (int i = 0; i < startThreads && i < maxThreads; i++) {
                idle.add(newThread());
            }
        }
    }

    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private ReusableThread newThread() {
        // Names run ReusableThread-1, ReusableThread-2 and so on. The counter and all are changed
        // only from the constructor's synchronized block or from get, which holds the pool's lock.
        ReusableThread thread = new ReusableThread(this, threadGroup, "ReusableThread-" + (++counter));
        all.add(thread);
        thread.start();
        return thread;
    }

    /**
     * Reserves a thread without work; null when MAX_THREADS are busy. The caller gives it work
     * with setRunnable, or gives it back with put.
     */
    public synchronized ReusableThread get() {
        if (!idle.isEmpty()) {
            // Idle threads are taken from the end, so the most recently released thread is reused
            // first, while clean trims from the front.
            return idle.remove(idle.size() - 1);
        }
        // The limit counts busy and idle threads together. A thread that ends leaves all and frees
        // a place.
        if (all.size() >= maxThreads) {
            return null;
        }
        return newThread();
    }

    /**
     * Runs the work on a pooled thread; null when none is free.
     */
    public ReusableThread get(Runnable runnable) {
        ReusableThread thread = get();
        if (thread != null) {
            thread.setRunnable(runnable);
        }
        return thread;
    }

    /**
     * Gives back a thread reserved by get() and not used.
     */
    public synchronized void put(ReusableThread thread) {
        // A thread that already has work, or is already idle, is not added, so put after
        // setRunnable does nothing.
        if (thread != null && thread.getRunnable() == null && !idle.contains(thread)) {
            idle.add(thread);
        }
    }

    /**
     * Called by a thread that finished its work; false tells it to end.
     */
    synchronized boolean release(ReusableThread thread) {
        // With maxIdleThreads 30 and 30 threads idle, the next thread to finish is dropped from
        // all and ends instead of waiting.
        if (thread.isTerminated() || idle.size() >= maxIdleThreads) {
            all.remove(thread);
            return false;
        }
        idle.add(thread);
        return true;
    }

    /**
     * Ends the thread that runs the handler.
     */
    public void destroy(Handler handler) {
        List<ReusableThread> threads;
        synchronized (this) {
            // The threads are copied first and each is checked again under the lock, because its
            // work or idle state can change between the copy and the check.
            threads = new ArrayList<ReusableThread>(all);
        }
        for (ReusableThread thread : threads) {
            synchronized (this) {
                // Work is matched by identity. An idle thread has no work and is skipped.
                if (thread.getRunnable() == handler && !idle.contains(thread)) {
                    all.remove(thread);
                    thread.terminate();
                }
            }
        }
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    /**
     * Ends the idle threads above MIN_IDLE_THREADS (called periodically by the Janitor).
     */
    @Override
    public void clean() {
        int minIdleThreads = MuseProxy.getOptions() != null ? positive(MuseProxy.getOptions().getInteger("MIN_IDLE_THREADS"), 15) : 15;
        List<ReusableThread> surplus = new ArrayList<ReusableThread>();
        synchronized (this) {
            while (idle.size() > minIdleThreads) {
                // With 20 idle and a minimum of 15, the 5 that have waited longest are removed.
                ReusableThread thread = idle.remove(0);
                all.remove(thread);
                surplus.add(thread);
            }
        }
        // The threads are terminated after the lock is released, so waking them does not hold up
        // other pool calls.
        for (ReusableThread thread : surplus) {
            thread.terminate();
        }
    }
}
