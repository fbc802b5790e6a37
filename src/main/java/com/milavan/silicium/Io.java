package com.milavan.silicium;

import java.util.function.Function;

/**
 * The outcome of an I/O operation: a value, or an error code with a message.
 */
final class Io<T> {

    /** The thing asked for does not exist. */
    static final String NOT_FOUND = "NOT_FOUND";
    static final String NO_ROOT = "NO_ROOT";
    /** The operation was cancelled. */
    static final String CANCELLED = "CANCELLED";
    /** Any other I/O failure. */
    static final String IO = "IO";

    final T value;
    final String code;
    final String message;

    private Io(T value, String code, String message) {
        this.value = value;
        this.code = code;
        this.message = message;
    }

    /**
     * A value of null is still a success, because failure is decided by code alone.
     */
    static <T> Io<T> ok(T value) { return new Io<>(value, null, null); }

    static <T> Io<T> fail(String code, String message) { return new Io<>(null, code, message); }

    boolean failed() { return code != null; }

    /** The same failure, now carrying another value type. */
    <U> Io<U> failure() { return new Io<>(null, code, message); }

    <U> Io<U> map(Function<? super T, ? extends U> f) {
        // On failure f is not called, and the code and message carry over.
        return failed() ? failure() : ok(f.apply(value));
    }
}
