package com.teldavo.cultivation.cultivation.alchemy;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Pill grades in rising order; the id keys "pill_tier.teldavo_cultivation.*" and NBT entries. */
public enum PillTier {
    LOW("low", ChatFormatting.WHITE),
    MID("mid", ChatFormatting.GREEN),
    HIGH("high", ChatFormatting.AQUA),
    SUPREME("supreme", ChatFormatting.LIGHT_PURPLE),
    IMMORTAL("immortal", ChatFormatting.GOLD);

    private final String id;
    private final ChatFormatting color;

    PillTier(String id, ChatFormatting color) {
        this.id = id;
        this.color = color;
    }

    public String id() {
        return id;
    }

    /** Colour of the tier line in pill tooltips. */
    public ChatFormatting color() {
        return color;
    }

    public Component displayName() {
        return Component.m_237115_("pill_tier.teldavo_cultivation." + id);
    }
}
