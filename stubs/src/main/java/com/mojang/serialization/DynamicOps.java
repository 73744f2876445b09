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

    /** Writes a string value (formats that cannot write say so). */
    default T createString(String value) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot write");
    }

    /** Writes an int value. */
    default T createInt(int value) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot write");
    }

    /** Writes a boolean value. */
    default T createBoolean(boolean value) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot write");
    }

    /** Writes a map value from its fields, in order. */
    default T createMap(java.util.Map<String, T> fields) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot write");
    }

    /** Writes a list value. */
    default T createList(List<T> elements) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot write");
    }
}
