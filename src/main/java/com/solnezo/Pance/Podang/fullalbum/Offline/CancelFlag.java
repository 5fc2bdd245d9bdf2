/*
 * Cancel token whose volatile flag makes a cancel() on one thread visible to another thread
 * polling isCancelled().
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
