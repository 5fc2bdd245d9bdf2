package com.solnezo.Pance.Podang.fullalbum.Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one new, so that two pending intents that
 * differ only in their extras are never merged by the system. The count starts from the clock in
 * seconds, so codes of an earlier run of the process are not handed out again.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
