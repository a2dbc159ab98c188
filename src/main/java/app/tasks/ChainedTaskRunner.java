package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

/**
 * The type Chained task runner.
 */
final class ChainedTaskRunner implements Runnable {

    /**
     * The Owner.
     */
    final ChainedTask owner;

    /**
     * The Source.
     */
    final Task source;

    /**
     * Instantiates a new Chained task runner.
     *
     * @param owner the owner
     * @param source  the source
     */
    ChainedTaskRunner(ChainedTask owner, Task source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * Unlike ContinuationRunner, a canceled source still runs the continuation, which returns the
     * next task whose outcome becomes the owner's.
     */
    @Override
    public final void run() {
        // Execute the continuation
        Task nextTask;
        try {
            nextTask = (Task) owner.function.then(source);
        } catch (RuntimeExecutionException wrapper) {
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

        // Verify that the next task was not null
        if (nextTask == null) {
            // Without this the owner's completion source would never be set.
            owner.onFailure(new NullPointerException("Continuation returned null"));
        } else {
            // Forward the next task's outcome to the owner
            Executor executor = TaskExecutors.direct;
            // The direct executor forwards the outcome on the thread that completes the next task;
            // all three listeners are added so the completion is set however that task ends.
            nextTask.addOnSuccessListener(executor, owner);
            nextTask.addOnFailureListener(executor, owner);
            nextTask.addOnCanceledListener(executor, owner);
        }
    }

} // END FINAL CLASS ChainedTaskRunner
