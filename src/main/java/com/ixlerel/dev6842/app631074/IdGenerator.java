/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never get the
 * same code.
 */
package com.ixlerel.dev6842.app631074;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique request codes for PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // The first call returns 1.
        return NEXT.incrementAndGet();
    }
}
