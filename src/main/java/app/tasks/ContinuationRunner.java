package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

/**
 * Runs a continuation against a completed source task and reports its outcome.
 */
final class ContinuationRunner implements Runnable {

    /**
     * The Owner.
     */
    final ContinuationTask owner;

    /**
     * The Source.
     */
    final Task source;

    /**
     * Instantiates a new Continuation runner.
     *
     * @param owner the owner
     * @param source  the source
     */
    ContinuationRunner(ContinuationTask owner, Task source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * Completes the owner's completion source on one path only: canceled when the source was
     * canceled, else with the continuation's result or the exception it threw.
     */
    @Override
    public final void run() {
        // Propagate cancellation of the source task
        if (source.isCanceled()) {
            owner.completion.setCanceled();
            return;
        }

        // Execute the continuation
        Object result;
        try {
            result = owner.function.then(source);
        } catch (RuntimeExecutionException wrapper) {
            // A RuntimeExecutionException with an Exception cause reports that cause; any other one is
            // reported itself.
            if (wrapper.getCause() instanceof Exception) {
                owner.completion.setException((Exception) wrapper.getCause());
                return;
            }
            owner.completion.setException(wrapper);
            return;
        } catch (Exception e) {
            owner.completion.setException(e);
            return;
        }

        // Set result
        owner.completion.setResult(result);
    }

} // END FINAL CLASS ContinuationRunner
