/*
 * Links a source task to a continuation that itself returns a task. schedule hands the source to a
 * ChainedTaskRunner on the executor. The runner calls function and subscribes this object to the
 * task it returns. onSuccess, onFailure and onCanceled then copy that task's outcome into
 * completion, which is the result the caller sees. cancel is not supported and throws
 * UnsupportedOperationException.
 */
package app.tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * The type Chained task.
 */
final class ChainedTask<TResult,TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, TaskListener
{

    /**
     * The Function.
     */
    final Continuation<TResult,Task<TContinuationResult>> function;

    /**
     * The Completion.
     */
    final TaskCompletionSource<TContinuationResult> completion;

    /**
     * The Executor.
     */
    private final Executor executor;

     /**
      * Instantiates a new Chained task.
      *
      * @param executor   the executor
      * @param function   the function
      * @param completion the completion
      */
    public ChainedTask(Executor executor, Continuation<TResult,Task<TContinuationResult>> function, TaskCompletionSource<TContinuationResult> completion) {
        this.executor = executor;
        this.function = function;
        this.completion = completion;
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        // TaskCompletionSource accepts only one outcome. A second set call throws
        // IllegalStateException, so these callbacks expect the returned task to finish once.
        completion.setResult(result);
    }

    @Override
    public final void onFailure(Exception e) {
        completion.setException(e);
    }

    @Override
    public final void onCanceled() {
        completion.setCanceled();
    }

    @Override
    public final void schedule(Task task) {
        // The runner reaches function and completion through this object, which is why those
        // fields are package-visible.
        executor.execute(new ChainedTaskRunner(this, task));
    }

    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

} // END FINAL CLASS ChainedTask
