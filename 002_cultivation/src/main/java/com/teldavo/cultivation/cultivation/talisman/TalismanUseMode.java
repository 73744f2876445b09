/*
 * Lists the ways a talisman plan can be used, each with the name written into plan tags and a base
 * qi cost, which is 8 for each mode.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Optional;

public enum TalismanUseMode {
    ACTIVE("active", 8),
    PASSIVE("passive", 8),
    ATTACH("attach", 8);

    private final String serializedName;
    private final int qiCost;

    TalismanUseMode(String serializedName, int qiCost) {
        this.serializedName = serializedName;
        this.qiCost = qiCost;
    }

    public String serializedName() {
        return serializedName;
    }

    public int qiCost() {
        return qiCost;
    }

    /**
     * The match is exact and case-sensitive. A null or unknown name gives an empty Optional.
     */
    public static Optional<TalismanUseMode> bySerializedName(String name) {
        if (name == null) return Optional.empty();
        for (TalismanUseMode mode : values()) {
            if (mode.serializedName.equals(name)) return Optional.of(mode);
        }
        return Optional.empty();
    }
}
