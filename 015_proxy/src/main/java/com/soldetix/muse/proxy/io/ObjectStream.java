package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.util.ReusableThread;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * In any scenario, only one thread can write data into the ObjectStream and one thread to perform the data reading from the ObjectStream.<br>
 * <br>
 * Internally, stream is based on a blocking read/write buffer.<br>
 * <br>
 * Buffer size is established by using OBJECTS_STREAM_MAX_OBJECT_SIZE option which sets the maximum number of objects to retain in the stream.<br>
 *
 */
class ObjectStream {

    /**
     * Bounded queue holding at most maxObjects items. A value below 1, including the default -1,
     * makes ArrayBlockingQueue throw when init runs.
     */
    protected BlockingQueue<Object> objects = null;

    protected Thread readThread = null;
    protected Runnable readThreadRunnable = null;
    protected boolean readClosed = false;

    protected Thread writeThread = null;
    protected Runnable writeThreadRunnable = null;
    protected boolean writeClosed = false;

    private Object lock = new Object();

    private int maxObjects = -1;
    private long cycleReadTimeout = -1;
    private long cycleWriteTimeout = -1;
    private long readTimeout = 0;
    private boolean readRetry = true;

    /**
     * Creates the ObjectStream.
     */
    void init() {
        objects = new ArrayBlockingQueue<Object>(
            getMaxObjects()
        );
    }

    /**
     * Reads the next object.<br>
     * If the end of stream is reached, then null is returned.<br>
    */
    public Object read() throws IOException {
        //Check and set a unique (one time) read thread
        if (readThread == null) {
            // The first caller becomes the reader. Its ReusableThread runnable is recorded so
            // isRunning can tell when the pooled thread has moved on to another task.
            synchronized (lock) {
                readThread = Thread.currentThread();
                if (readThread instanceof ReusableThread)
                    readThreadRunnable = ((ReusableThread)readThread).getRunnable();
            }
        }

        //Stream already closed for reading
        if (readClosed) {
            return null;
        }

        Object obj = null;
        try {
            boolean again = true;

            //how many extra times should we continue to wait for object!!
            boolean onceMore = isReadRetry();
            boolean protectionUsed = false;
            long timeout = getCycleReadTimeout();

            long realTimeout = getReadTimeout();
            long globalTimeout = 0;

            while (again) {
                again = false;
                // Each poll waits up to the cycle timeout. The closed marker is compared by
                // identity and ends the stream for good.
                obj = objects.poll(timeout, TimeUnit.MILLISECONDS);

                if (obj == ObjectStreamClosedMarker.INSTANCE) {
                    readClosed = true;
                    return null;
                }

                if (obj == null) {
                    // Only empty polls add to globalTimeout.
                    globalTimeout += timeout;

                    if (writeClosed) {
                        //Wait until stream is empty (Ignore retry)
                        if (onceMore && objects.size() > 0) {
                            onceMore = false;
                            again = true;
                            timeout = 1;
                            protectionUsed = true;
                        } else {
                            readClosed = true;

                            return null;
                        }
                    } else {
                        synchronized (lock) {
                            // If the writer thread has died or been reused, one last 1 ms poll is
                            // allowed. Without retry, again stays false and null is returned, but
                            // the stream is not marked closed.
                            if ((writeThread != null) && !isRunning(writeThread, this.writeThreadRunnable)) {
                                //Should we give the thread another chance
                                if (onceMore) {
                                    onceMore = false;
                                    again = true;
                                    timeout = 1;
                                    protectionUsed = true;
                                }
                            } else {
                                // A live writer keeps the reader waiting unless the last-chance
                                // poll has already been used.
                                again = !protectionUsed;
                            }
                        }

                        //Wait until stream is empty (Ignore retry)
                        if (protectionUsed && objects.size() == 0) {
                            again = false;
                        }

                        //Read timeout ?
                        if (again && realTimeout>0 && globalTimeout>realTimeout) {
                            again = false;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }

        return obj;
    }

    /**
     * Writes an object (non null).
     */
    public void write(Object object) throws IOException {
        // Null is skipped because read uses null to signal end of stream.
        if (object==null) {
            return;
        }

        //Check and set a unique (one time) write thread
        if (writeThread == null) {
            synchronized (lock) {
                writeThread = Thread.currentThread();
                if (writeThread instanceof ReusableThread)
                    writeThreadRunnable = ((ReusableThread)writeThread).getRunnable();
            }
        }

        //Stream already closed for writing
        if (writeClosed) {
            return;
        }

        //Check if the read thread is alive
        synchronized (lock) {
            // A reader that has died or been reused closes the stream for writing, and this call
            // and later writes fail.
            if ((readThread != null) && !isRunning(readThread, this.readThreadRunnable)) {
                writeClosed = true;
            }
        }

        if (writeClosed) {
            //Read thread is terminated
            throw new IOException("The Client (browser) has closed the connection.");
        }

        try {
            boolean again = true;
            while (again) {
                again = false;
                // While the queue stays full, the offer is retried for as long as no reader is
                // known or the reader is running. Once the reader is gone, the object is dropped
                // without an error.
                if (!objects.offer(object, getCycleWriteTimeout(), TimeUnit.MILLISECONDS)) {
                    synchronized (lock) {
                        if ((readThread==null) || isRunning(readThread, this.readThreadRunnable)) {
                            again = true;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private boolean isRunning(Thread thread, Runnable initialRunnable) {
        //Callers must hold the lock

        if (thread == null)
            return false;

        if (!thread.isAlive())
            return false;

        // A pooled thread that is alive counts as stopped if it has no runnable or a different one
        // from the one first recorded.
        if (thread instanceof ReusableThread) {
            ReusableThread reusableThread = (ReusableThread)thread;
            Runnable currentRunnable = reusableThread.getRunnable();

            if (currentRunnable == null)
                return false;

            if (initialRunnable != null) {
                if (currentRunnable != initialRunnable) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Objects are handed over on write, so there is nothing to flush.
     */
    public void flush() throws IOException {
    }

    /**
     * Marked for close the object stream.
     */
    public void close() throws IOException {
        //Check and set a unique (one time) write thread
        if (writeThread == null) {
            // Only marks the write side closed and puts no marker in the queue. The reader ends
            // once a poll comes back empty.
            synchronized (lock) {
                writeThread = Thread.currentThread();
                if (writeThread instanceof ReusableThread)
                    writeThreadRunnable = ((ReusableThread)writeThread).getRunnable();
            }
        }

        //Stream already closed for writing
        if (writeClosed) {
            return;
        }

        writeClosed = true;
    }

    public int getMaxObjects() {
        return maxObjects;
    }

    public void setMaxObjects(int maxObjects) {
        this.maxObjects = maxObjects;
    }

    public long getCycleReadTimeout() {
        return cycleReadTimeout;
    }

    public void setCycleReadTimeout(long cycleReadTimeout) {
        this.cycleReadTimeout = cycleReadTimeout;
    }

    public long getCycleWriteTimeout() {
        return cycleWriteTimeout;
    }

    public void setCycleWriteTimeout(long cycleWriteTimeout) {
        this.cycleWriteTimeout = cycleWriteTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isReadRetry() {
        return readRetry;
    }

    public void setReadRetry(boolean readRetry) {
        this.readRetry = readRetry;
    }
}
