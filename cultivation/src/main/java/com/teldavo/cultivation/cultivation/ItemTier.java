package com.teldavo.cultivation.cultivation;

import net.minecraft.network.chat.Component;

/**
 * The five item/spell tiers, declared in rising order: callers compare ordinals
 * (RealmLearningRules: "ItemTier must be declared in rising order") and index
 * {@code values()[0..4]}. Ids and colours match the ALL-domain grades of CultivationGrade.
 */
public enum ItemTier {
    LOW("low", 0x9BC9A8),
    MID("mid", 0x5BA8E8),
    HIGH("high", 0xC080F0),
    SUPREME("supreme", 0xFFE680),
    IMMORTAL("immortal", 0xE07028);

    private final String id;
    private final int rgb;

    ItemTier(String id, int rgb) {
        this.id = id;
        this.rgb = rgb;
    }

    public String id() {
        return id;
    }

    /** Tooltip colour as 0xRRGGBB. */
    public int rgb() {
        return rgb;
    }

    public Component displayName() {
        return Component.m_237115_("item_tier.teldavo_cultivation." + id);
    }
}
