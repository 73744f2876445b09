/*
 * Holds the tuning constants and small helpers that time and colour the blood formation visuals: a
 * looping shell animation, a rise progress, calligraphy budgets and opening rain lifetimes. Every
 * method is a stateless calculation on its arguments, so callers can query them from any frame in
 * any order.
 */
package com.teldavo.cultivation.util;

import java.util.UUID;

import net.minecraft.util.Mth;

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
    public static final float DESCENDING_GLYPH_GLOW_SCALE = 1.12F;
    public static final float DESCENDING_GLYPH_GLOW_ALPHA_MULTIPLIER = 0.20F;
    /**
     * Base glyph colour as red, green and blue parts. DIM is derived from it, so changing it
     * shifts both tints.
     */
    public static final GlyphTint FULL = new GlyphTint(0.8784314F, 0.21176471F, 0.24705882F);
    public static final GlyphTint DIM = FULL.scale(DIM_BRIGHTNESS);

    private HeavenRefiningBloodFormationVisualRules() {
    }

    /**
     * Shell frames advance every 32 ticks and wrap through 8 frames. Age 100 gives 100 / 32 =
     * 3.125, which is frame 3. Age 260 gives 8.125, which wraps to frame 0. Negative ages are
     * treated as 0.
     */
    public static int shellFrame(float visualAge) {
        return Math.floorMod(Mth.m_14143_(Math.max(0.0F, visualAge) / SHELL_FRAME_TICKS), SHELL_FRAME_COUNT);
    }

    /**
     * Stays 0 until tick 20, then grows linearly to 1 over 40 ticks. Age 40 gives 0.5, and age 60
     * or later gives 1.
     */
    public static float formationRiseProgress(float visualAge) {
        return Mth.m_14036_((visualAge - FORMATION_RISE_START_TICK) / FORMATION_RISE_TICKS, 0.0F, 1.0F);
    }

    /**
     * Allows two calligraphy marks per living entity, capped by the global budget of 32. Five
     * entities give 10, and 20 entities give 32. A negative count gives 0.
     */
    public static int boundedCalligraphyCount(int livingCount) {
        return Math.min(GLOBAL_CALLIGRAPHY_BUDGET, Math.max(0, livingCount) * PER_ENTITY_CALLIGRAPHY_MAX);
    }

    /**
     * A target qualifies when it exists and is not the owner. With no owner, every non-null target
     * qualifies.
     */
    public static boolean isCalligraphyTarget(UUID targetUuid, UUID ownerUuid) {
        return targetUuid != null && (ownerUuid == null || !ownerUuid.equals(targetUuid));
    }

    /**
     * Spreads lifetimes over the six values 5 to 10 from a seed and an index. floorMod keeps the
     * remainder non-negative even for negative seeds. For seed 2 and index 3: 62 + 51 = 113, and
     * 113 mod 6 = 5, so the lifetime is 10.
     */
    public static int openingRainLifetime(int seed, int index) {
        int span = OPENING_RAIN_MAX_LIFETIME_TICKS - OPENING_RAIN_MIN_LIFETIME_TICKS + 1;
        return OPENING_RAIN_MIN_LIFETIME_TICKS + Math.floorMod(seed * 31 + index * 17, span);
    }

    /**
     * Progress is clamped to 0..1 first, so the blended tint never overshoots either end.
     */
    public static GlyphTint lerpTint(GlyphTint from, GlyphTint to, float progress) {
        float safe = Mth.m_14036_(progress, 0.0F, 1.0F);
        return new GlyphTint(
                Mth.m_14179_(safe, from.red(), to.red()),
                Mth.m_14179_(safe, from.green(), to.green()),
                Mth.m_14179_(safe, from.blue(), to.blue()));
    }

    public record GlyphTint(float red, float green, float blue) {
        /**
         * Brightness is clamped to 0..1, so scaling can only darken a tint, never brighten it.
         */
        public GlyphTint scale(float brightness) {
            float safe = Mth.m_14036_(brightness, 0.0F, 1.0F);
            return new GlyphTint(red * safe, green * safe, blue * safe);
        }
    }
}
