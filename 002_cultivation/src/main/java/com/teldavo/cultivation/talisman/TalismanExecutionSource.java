/*
 * Maps each execution source to and from its lowercase serialized name; bySerializedName matches
 * exactly and case-sensitively, and returns empty for null or unknown text.
 */
package com.teldavo.cultivation.talisman;

import java.util.Optional;

public enum TalismanExecutionSource {
    TALISMAN("talisman"),
    SPELL("spell");

    private final String serializedName;

    TalismanExecutionSource(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public static Optional<TalismanExecutionSource> bySerializedName(String value) {
        if (value == null) return Optional.empty();
        for (TalismanExecutionSource source : values()) {
            if (source.serializedName.equals(value)) return Optional.of(source);
        }
        return Optional.empty();
    }
}
