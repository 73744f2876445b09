/*
 * Holds the fixed timing, atlas and budget constants and the pure per-tick functions that turn a
 * visual age and a few inputs into a shell frame, rise progress, calligraphy counts, opening-rain
 * lifetimes and tint blends. No method keeps state, so callers may evaluate any tick in any order
 * and get the same result.
 */
package com.teldavo.cultivation.util;

import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Stateless, exact-tick visual formulas for 天血煉成. They depend only on the visual age and the
 * values passed in.
 */
public final class HeavenRefiningBloodFormationVisualRules {
    public static final int SHELL_FRAME_COUNT = 8;
    public static final int FORMATION_ATLAS_SIZE = 2048;
    public static final int GLYPH_CELL_SIZE = 128;
    public static final int GLYPH_COLUMN_COUNT = 16;

    public static final int SHELL_FRAME_TICKS = 32;
    public static final float SHELL_VISUAL_SPEED = 0.125F;
    public static final float ACTIVE_SHELL_ALPHA = 0.58F;
    public static final int FORMATION_RISE_START_TICK = 20;
    public static final int FORMATION_RISE_TICKS = 40;
    public static final float FORMATION_RISE_BAND_BLOCKS = 1.5F;
    public static final int FORMATION_SHELL_LATITUDES = 14;
    public static final int FORMATION_SHELL_LONGITUDES = 36;
    public static final int OUTER_GROUND_PERIOD_TICKS = 800;
    public static final int INNER_GROUND_PERIOD_TICKS = 640;
    public static final int CENTER_BLOOD_GLYPH_COLUMN = 6;
    public static final float CENTER_BLOOD_SCALE_MULTIPLIER = 1.85F;
    public static final int PER_ENTITY_CALLIGRAPHY_MAX = 2;
    public static final int GLOBAL_CALLIGRAPHY_BUDGET = 32;
    public static final int CALLIGRAPHY_LIFETIME_TICKS = 48;
    public static final int CALLIGRAPHY_PERIOD_TICKS = 68;
    public static final int OPENING_RAIN_COUNT = 40;
    public static final int OPENING_RAIN_WINDOW_TICKS = 60;
    public static final int OPENING_RAIN_MIN_LIFETIME_TICKS = 5;
    public static final int OPENING_RAIN_MAX_LIFETIME_TICKS = 10;
    public static final int CANCEL_OUTRO_TICKS = 20;
    public static final float DIM_BRIGHTNESS = 0.85F;

    /** Saturated red used for the glyphs at full brightness. */
    public static final GlyphTint FULL = new GlyphTint(0.8784314F, 0.21176471F, 0.24705882F);
    /**
     * DIM is computed once at class load from FULL via scale, giving each channel of FULL
     * multiplied by 0.85; FULL must stay declared above this line, or static initialization would
     * call scale on a null.
     */
    public static final GlyphTint DIM = FULL.scale(DIM_BRIGHTNESS);
    public static final float DESCENDING_GLYPH_GLOW_SCALE = 1.12F;
    public static final float DESCENDING_GLYPH_GLOW_ALPHA_MULTIPLIER = 0.20F;

    private HeavenRefiningBloodFormationVisualRules() {
    }

    public static int shellFrame(float visualAge) {
        // Negative ages are raised to zero first, and floorMod keeps the frame index within 0..7
        // whatever the quotient of age by 32 becomes.
        return Math.floorMod(Mth.m_14143_(Math.max(0.0F, visualAge) / SHELL_FRAME_TICKS), SHELL_FRAME_COUNT);
    }

    /** Linear rise progress of the formation, clamped to [0, 1]. */
    public static float formationRiseProgress(float visualAge) {
        return Mth.m_14036_((visualAge - FORMATION_RISE_START_TICK) / FORMATION_RISE_TICKS, 0.0F, 1.0F);
    }

    /** At most two symbols per living participant, clipped by the 32-symbol global budget. */
    public static int boundedCalligraphyCount(int livingCount) {
        // Negative counts are treated as zero; for example 10 participants give 20 symbols, while
        // 20 participants would give 40 and are capped to 32.
        return Math.min(GLOBAL_CALLIGRAPHY_BUDGET, Math.max(0, livingCount) * PER_ENTITY_CALLIGRAPHY_MAX);
    }

    /** Any non-null target except the owner itself. */
    public static boolean isCalligraphyTarget(UUID targetUuid, UUID ownerUuid) {
        // A null owner excludes no one, so any non-null target qualifies.
        return targetUuid != null && (ownerUuid == null || !ownerUuid.equals(targetUuid));
    }

    /** Deterministically returns one of the five-to-ten-tick opening lifetimes. */
    public static int openingRainLifetime(int seed, int index) {
        int span = OPENING_RAIN_MAX_LIFETIME_TICKS - OPENING_RAIN_MIN_LIFETIME_TICKS + 1;
        // span is 10 - 5 + 1 = 6, and floorMod keeps the remainder in 0..5 even when the products
        // overflow or go negative, so the result is always 5..10; seed 2 and index 3 give 62 + 51
        // = 113, 113 mod 6 = 5, lifetime 10.
        return OPENING_RAIN_MIN_LIFETIME_TICKS + Math.floorMod(seed * 31 + index * 17, span);
    }

    public static GlyphTint lerpTint(GlyphTint from, GlyphTint to, float progress) {
        float safe = Mth.m_14036_(progress, 0.0F, 1.0F);
        return new GlyphTint(Mth.m_14179_(safe, from.red, to.red),
                Mth.m_14179_(safe, from.green, to.green),
                Mth.m_14179_(safe, from.blue, to.blue));
    }

    public record GlyphTint(float red, float green, float blue) {
        public GlyphTint scale(float brightness) {
            float safe = Mth.m_14036_(brightness, 0.0F, 1.0F);
            return new GlyphTint(this.red * safe, this.green * safe, this.blue * safe);
        }
    }
}
