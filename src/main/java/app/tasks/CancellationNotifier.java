/*
 * A Runnable that takes the handler's lock and calls its cancel listener only if one is still set,
 * so a listener cleared by cancel() is skipped.
 */
package app.tasks;

final class CancellationNotifier implements Runnable {

    final CancellationHandler handler;

    CancellationNotifier(CancellationHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        synchronized (handler.lock) {
            if (handler.listener != null) {
                handler.listener.onCanceled();
            }
        }
    }

} // END FINAL CLASS CancellationNotifier
