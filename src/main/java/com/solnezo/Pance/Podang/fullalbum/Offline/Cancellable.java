package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * A token that one thread cancels and another checks while it works.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
