package com.dalvovik.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs (PendingIntent request codes).
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first id is 1; after Integer.MAX_VALUE calls the ids wrap to negative values.
        return lastId.incrementAndGet();
    }
}
