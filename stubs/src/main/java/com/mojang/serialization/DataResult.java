// Stand-in for Mojang DataFixerUpper's DataResult: a decoded value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The error message, or null when decoding worked. */
    public String message() {
        return error;
    }

    /** The value, if decoding worked. */
    public Optional<R> result() {
        return error == null ? Optional.of(value) : Optional.empty();
    }

    /** The value; on an error, tells the consumer and throws. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
            throw new RuntimeException(error);
        }
        return value;
    }

    /** error: the message is made when asked for */
    public static <R> DataResult<R> error(java.util.function.Supplier<String> message) {
        return new DataResult<>(null, message.get());
    }

    /** flatMap: on success, the function's result for the value; an error stays that error */
    public <R2> DataResult<R2> flatMap(java.util.function.Function<? super R, ? extends DataResult<R2>> function) {
        return error == null ? function.apply(value) : new DataResult<>(null, error);
    }
}
