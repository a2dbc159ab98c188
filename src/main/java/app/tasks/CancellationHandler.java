package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * The type Cancellation handler.
 */
final class CancellationHandler<TResult> implements TaskListener<TResult>
{

    /**
     * The Object lock.
     */
    final Object lock = new Object();

    /**
     * The Listener.
     */
    OnCanceledListener listener;

    /**
     * The Executor.
     */
    private final Executor executor;

    /**
     * Instantiates a new Cancellation handler.
     *
     * @param executor the executor
     * @param listener the listener
     */
    public CancellationHandler(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void schedule(Task<TResult> task) {
        // Only canceled tasks are reported, and only while a listener is set
        if (task.isCanceled()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            // Scheduled outside the lock; the notifier checks the listener again, so a cancel in
            // between suppresses the call.
            executor.execute(new CancellationNotifier(this));
        }
    }

    /**
     * Detaches the listener; pending and later notifications find it null and do nothing.
     */
    @Override
    public final void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }

} // END FINAL CancellationHandler
