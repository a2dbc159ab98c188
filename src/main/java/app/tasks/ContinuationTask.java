package app.tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * The type Continuation task.
 */
final class ContinuationTask<TResult,TContinuationResult> implements TaskListener<TResult> {

    /**
     * The Function.
     */
    final Continuation<TResult,TContinuationResult> function;

    /**
     * The Completion.
     */
    final TaskCompletionSource<TContinuationResult> completion;

    /**
     * The Executor.
     */
    private final Executor executor;

    /**
     * Instantiates a new Continuation task.
     *
     * @param executor   the executor
     * @param function   the function
     * @param completion the completion
     */
    public ContinuationTask(Executor executor, Continuation<TResult,TContinuationResult> function, TaskCompletionSource<TContinuationResult> completion) {
        this.executor = executor;
        this.function = function;
        this.completion = completion;
    }

    /**
     * Receives the finished task and runs the continuation through the executor, so the executor
     * decides which thread it runs on.
     */
    @Override
    public final void schedule(Task<TResult> task) {
        executor.execute(new ContinuationRunner(this, task));
    }

    /**
     * A registered continuation cannot be detached; cancel always throws.
     */
    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

} // END FINAL ContinuationTask
