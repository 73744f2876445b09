package com.teldavo.cultivation.cultivation;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Qi elements. Ordinals are synced (QiOrbEntity, wash packets) and index per-element arrays, so
 * the order is fixed: PURE, the five basic elements METAL, WOOD, WATER, FIRE, EARTH, then the
 * mutant ICE and LIGHTNING.
 */
public enum QiElement {
    PURE(0xE8F4FF),
    METAL(0xE0C060),
    WOOD(0x55C04A),
    WATER(0x3A8CE0),
    FIRE(0xE04A2A),
    EARTH(0xA07A3A),
    ICE(0x9FE6FF),
    LIGHTNING(0xB080FF);

    private final String id = name().toLowerCase(Locale.ROOT);
    private final int rgb;

    QiElement(int rgb) {
        this.rgb = rgb;
    }

    public String id() {
        return id;
    }

    /** Display colour as 0xRRGGBB. */
    public int rgb() {
        return rgb;
    }

    /** Red channel, 0..1 (particle colours). */
    public float r() {
        return ((rgb >> 16) & 0xFF) / 255.0F;
    }

    public float g() {
        return ((rgb >> 8) & 0xFF) / 255.0F;
    }

    public float b() {
        return (rgb & 0xFF) / 255.0F;
    }

    public Component displayName() {
        return Component.m_237115_("qi_element.teldavo_cultivation." + id);
    }

    /** Unknown or null ids fall back to PURE. */
    public static QiElement byId(String id) {
        for (QiElement element : values()) {
            if (element.id.equals(id)) return element;
        }
        return PURE;
    }
}
