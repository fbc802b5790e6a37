package com.milavan.silicium;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

/**
 * Passes store change generations on at most once each: a generation no newer than
 * the last one sent is dropped.
 */
final class StoreChangeGate {
    /**
     * Starting at -1 lets generation 0 pass the first time.
     */
    private long last = -1L;

    /**
     * Sends the generation read from {@code readGeneration} when it is newer than the
     * last one sent. It counts as sent before {@code sendGeneration} runs.
     */
    synchronized void fire(LongSupplier readGeneration, LongConsumer sendGeneration) {
        long generation = readGeneration.getAsLong();
        if (generation <= last) return;
        // Marked sent before sending, so a send that throws is not repeated for that generation.
        last = generation;
        sendGeneration.accept(generation);
    }

    /** Forgets the last generation sent, so the next one goes out. */
    synchronized void reset() {
        last = -1L;
    }
}
