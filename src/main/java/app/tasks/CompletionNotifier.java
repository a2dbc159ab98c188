package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Delivers a completed task to the completion handler's listener.
 */
final class CompletionNotifier implements Runnable {

    /**
     * The Owner.
     */
    final CompletionHandler owner;

    /**
     * The Result.
     */
    final Task result;

    /**
     * Instantiates a new Completion notifier.
     *
     * @param owner the owner
     * @param _result the result
     */
    CompletionNotifier(CompletionHandler owner, Task _result) {
        this.owner = owner;
        this.result = _result;
    }

    @Override
    public final void run() {
        // The listener is read and called under the owner's lock, so a null listener skips the
        // call and the listener runs with that lock held.
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onComplete(result);
            }
        }
    }

} // END FINAL CompletionNotifier
