// Stand-in for Mojang DataFixerUpper's DynamicOps: reads one serialized format (only what the codecs here need).
package com.mojang.serialization;

import java.util.List;
import java.util.Optional;

public interface DynamicOps<T> {
    /** The elements of a list value, or empty when the value is no list. */
    Optional<List<T>> getList(T input);

    /** The string of a string value, or empty. */
    Optional<String> getString(T input);

    /** A field of a map value, or empty. */
    Optional<T> get(T input, String key);

    /** The number of a number value, or empty (formats without numbers give empty). */
    default Optional<Number> getNumberValue(T input) {
        return Optional.empty();
    }

    /** The boolean of a boolean value, or empty. */
    default Optional<Boolean> getBooleanValue(T input) {
        return Optional.empty();
    }
}
