package app.core;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A named thread running its own looper, for work posted one job at a time. Unlike getLooper(),
 * getWorkerLooper() never waits: it is null until the thread has prepared its looper, so callers
 * ask again later.
 */
public class WorkerThread extends HandlerThread {

    private volatile Looper workerLooper;

    /** priority is a process thread priority (android.os.Process), as for HandlerThread. */
    public WorkerThread(String name, int priority) {
        super(name, priority);
    }

    @Override
    protected void onLooperPrepared() {
        workerLooper = getLooper();
    }

    public Looper getWorkerLooper() {
        return workerLooper;
    }
}
