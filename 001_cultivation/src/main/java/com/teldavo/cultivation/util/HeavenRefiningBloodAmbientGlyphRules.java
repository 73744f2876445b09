/*
 * Derives the ambient glyph rain purely from a seed and an age, so equal inputs give equal waves,
 * paths and landing ticks. Waves start every 120 ticks from tick 60. Each wave has 4 to 6 slots,
 * each born 5 ticks after the one before, fading in for 8 ticks and then descending for 70.
 * startOffset lays a wave's slots out in a curved row at a height tied to the radius. position
 * adds descent and sideways sway, alpha gives opacity over the same local age, and landingAge
 * marks when the descent ends.
 */
package com.teldavo.cultivation.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic rules for the ambient glyph rain: waves of glyphs picked from five columns that descend and land.
 */
public final class HeavenRefiningBloodAmbientGlyphRules {
    public static final int WAVE_INTERVAL_TICKS = 6 * 20;
    public static final int FIRST_WAVE_TICK = WAVE_INTERVAL_TICKS / 2;
    public static final int MIN_GLYPHS_PER_WAVE = 4;
    public static final int MAX_GLYPHS_PER_WAVE = 6;
    public static final int MAX_SIMULTANEOUS_GLYPHS = MAX_GLYPHS_PER_WAVE + 2;
    public static final int STAGGER_TICKS = 5;
    public static final int FADE_IN_TICKS = 8;
    public static final int DESCENT_TICKS = 70;
    public static final int LANDING_SCATTER_TICKS = 8;
    public static final int LIFETIME_TICKS = FADE_IN_TICKS + DESCENT_TICKS;
    public static final int[] GLYPH_COLUMNS = {6, 5, 9, 3, 1};

    private HeavenRefiningBloodAmbientGlyphRules() {
    }

    public static int waveIndex(float visualAge) {
        // Returns -1 before tick 60. Otherwise the age past 60 is divided by 120 and passed to
        // m_14143_; for example, age 200 gives 140 / 120 ≈ 1.17.
        return visualAge < FIRST_WAVE_TICK ? -1 : Mth.m_14143_((visualAge - FIRST_WAVE_TICK) / WAVE_INTERVAL_TICKS);
    }

    public static int waveStartAge(int waveIndex) {
        // Negative indices are clamped to wave 0, so the -1 from waveIndex maps to tick 60.
        return FIRST_WAVE_TICK + Math.max(0, waveIndex) * WAVE_INTERVAL_TICKS;
    }

    public static int glyphCount(int seed, int waveIndex) {
        // floorMod keeps the remainder in 0..2 even for a negative hash, so the count is 4, 5 or
        // 6.
        return MIN_GLYPHS_PER_WAVE + Math.floorMod(hash(seed, waveIndex, 17), MAX_GLYPHS_PER_WAVE - MIN_GLYPHS_PER_WAVE + 1);
    }

    public static int glyphColumn(int seed, int waveIndex, int slot) {
        return GLYPH_COLUMNS[Math.floorMod(hash(seed, waveIndex * 7 + slot, 23), GLYPH_COLUMNS.length)];
    }

    public static int birthOffsetTicks(int slot) {
        return Math.max(0, slot) * STAGGER_TICKS;
    }

    public static Vec3 startOffset(int seed, int waveIndex, int slot, double radius) {
        int count = glyphCount(seed, waveIndex);
        // Centers slot numbers on zero. With 5 glyphs, slots 0..4 become -2..2, which keeps the
        // row symmetric about the wave's ground direction.
        double centeredSlot = slot - (count - 1) * 0.5D;
        double ground = unit(seed, waveIndex, 29) * Math.PI * 2.0D;
        double groundX = Math.cos(ground);
        double groundZ = Math.sin(ground);
        double tangentX = -groundZ;
        double tangentZ = groundX;
        // Horizontal reach is 34 to 64 percent of the radius, and height completes the right
        // triangle with the radius. The row's centre then sits at 70 to 82 percent of that height,
        // never below 12.
        double horizontal = radius * (0.34D + unit(seed, waveIndex, 31) * 0.30D);
        double height = Math.sqrt(Math.max(0.0D, radius * radius - horizontal * horizontal));
        double centerHeight = Math.max(12.0D, height * (0.70D + unit(seed, waveIndex, 37) * 0.12D));
        // Slots spread 1.45 apart along the tangent, bow outward and rise with their centred
        // index. Separate salts add small independent jitter to each of these.
        double tangent = centeredSlot * 1.45D
                + (unit(seed, waveIndex * 31 + slot, 39) - 0.5D) * 0.36D;
        double arc = centeredSlot * centeredSlot * 0.20D
                + (unit(seed, waveIndex * 31 + slot, 41) - 0.5D) * 0.28D;
        double y = centerHeight + centeredSlot * 0.72D - centeredSlot * centeredSlot * 0.08D
                + (unit(seed, waveIndex * 31 + slot, 43) - 0.5D) * 0.34D;
        return new Vec3(
                groundX * (horizontal + arc) + tangentX * tangent,
                y,
                groundZ * (horizontal + arc) + tangentZ * tangent);
    }

    /** {@code localAge} is measured after the slot's birth stagger. */
    public static Vec3 position(int seed, int waveIndex, int slot, double radius, float localAge) {
        Vec3 start = startOffset(seed, waveIndex, slot, radius);
        float descentAge = Mth.m_14036_(localAge - FADE_IN_TICKS, 0.0F, DESCENT_TICKS);
        float progress = descentAge / DESCENT_TICKS;
        // Salt 29 matches startOffset, so this recomputes the wave's ground angle. Sway is applied
        // along (-sin, cos), the same tangent direction used there.
        double ground = unit(seed, waveIndex, 29) * Math.PI * 2.0D;
        double phase = unit(seed, waveIndex * 31 + slot, 47) * Math.PI * 2.0D;
        // The sin(pi * progress) factor makes sway zero at progress 0 and 1, so a glyph starts at
        // its offset and lands with no sideways drift. The amplitude ranges from 0.45 to 1.0.
        double sway = Math.sin(progress * Math.PI * 2.0D + phase)
                * (0.45D + unit(seed, waveIndex * 31 + slot, 53) * 0.55D)
                * Math.sin(Math.PI * progress);
        return new Vec3(
                start.f_82479_ - Math.sin(ground) * sway,
                Mth.m_14139_(progress, start.f_82480_, 0.65D),
                start.f_82481_ + Math.cos(ground) * sway);
    }

    public static float alpha(float localAge) {
        // Opacity rises linearly over 8 ticks, then falls linearly across the descent. Example:
        // age 43 gives 1 - 35 / 70 = 0.5.
        if (localAge < 0.0F || localAge >= LIFETIME_TICKS) return 0.0F;
        if (localAge < FADE_IN_TICKS) return localAge / FADE_IN_TICKS;
        return 1.0F - (localAge - FADE_IN_TICKS) / DESCENT_TICKS;
    }

    /** Age at which the glyph lands and its ground cue is shown. */
    public static int landingAge(int waveIndex, int slot) {
        // Example: wave 1, slot 2 lands at 180 + 10 + 8 + 70 = 268.
        return waveStartAge(waveIndex) + birthOffsetTicks(slot) + FADE_IN_TICKS + DESCENT_TICKS;
    }

    public static boolean isLandingCueAge(int activeAge, int waveIndex, int slot) {
        // Uses exact equality on an integer age, so the cue is true on one tick only.
        return activeAge == landingAge(waveIndex, slot);
    }

    private static int hash(int seed, int index, int salt) {
        // Computes seed ^ (index * K) ^ (salt * K2), then applies xor-shift and multiply rounds.
        // Different salts give unrelated draws for the same index.
        int value = seed ^ index * 0x45D9F3B ^ salt * 0x119DE1F3;
        value ^= value >>> 16;
        value *= 0x45D9F3B;
        return value ^ value >>> 16;
    }

    private static double unit(int seed, int index, int salt) {
        // Keeps the low 24 bits and divides by 2^24 - 1, giving a value in 0..1 inclusive.
        return (hash(seed, index, salt) & 0xFFFFFF) / 16_777_215.0D;
    }
}
