package com.evtenia.ringtonesnun3456;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, so PendingIntents never replace one another. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Ids start at 1 and count only within one process, so they begin again after a restart.
        return lastId.incrementAndGet();
    }
}
