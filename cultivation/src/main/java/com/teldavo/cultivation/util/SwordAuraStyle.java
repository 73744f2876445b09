package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;

/**
 * How a sword-aura crescent looks: its colour (0xRRGGBB), its length and thickness in blocks, and
 * whether it is the crimson blood-blade variant. The colour follows the qi element; the blood
 * blade turns it crimson; the sky-splitting aura is drawn three times as long.
 */
public record SwordAuraStyle(int rgb, float length, float width, boolean crimson) {
    private static final int CRIMSON = 0xB0101C;
    private static final float BASE_LENGTH = 1.8F;
    private static final float BASE_WIDTH = 0.35F;

    public static SwordAuraStyle forSpell(Spell spell, QiElement element, boolean crimson) {
        int rgb = crimson ? CRIMSON : (element == null ? QiElement.METAL : element).rgb();
        float scale = spell == Spell.SKY_SPLITTING_SWORD_AURA ? 3.0F : 1.0F;
        return new SwordAuraStyle(rgb, BASE_LENGTH * scale, BASE_WIDTH * scale, crimson);
    }

    public float r() {
        return ((rgb >> 16) & 0xFF) / 255.0F;
    }

    public float g() {
        return ((rgb >> 8) & 0xFF) / 255.0F;
    }

    public float b() {
        return (rgb & 0xFF) / 255.0F;
    }
}
