package net.mivorio.dev260045.app515450;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents replace each other. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
