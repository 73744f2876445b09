/*
 * Lists the kinds of technology block and holds the per-kind facts: how many item slots each kind
 * has, which kinds are mirrors or gather qi, and its tooltip. Gathering kinds add the configured
 * range as an argument to the tooltip, or its default when the config is not loaded yet.
 */
package com.teldavo.cultivation.technology;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum TechKind {
    CONDUIT, SLAB, RESERVOIR, MECHANISM, CORE, CABINET, STORAGE_MIRROR, CRAFTING_MIRROR, FURNACE, FABRICATOR, HOVER;

    public int slots() { return switch (this) {
        case CABINET, FABRICATOR -> 10;
        case FURNACE -> 2;
        case HOVER -> 1;
        default -> 0;
    }; }
    public boolean mirror() { return this == STORAGE_MIRROR || this == CRAFTING_MIRROR; }
    public boolean gathersQi() { return this == CONDUIT || this == SLAB; }
    public Component description() {
        String key = "tooltip.teldavo_cultivation.tech." + name().toLowerCase(Locale.ROOT);
        if (!gathersQi()) return Component.m_237115_(key);
        int range = TechConfig.SPEC.isLoaded() ? TechConfig.GATHERING_RANGE.get() : TechConfig.GATHERING_RANGE.getDefault();
        return Component.m_237110_(key, range);
    }
}
