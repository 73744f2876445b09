/*
 * Describes a wave of glyphs that fall from above toward target entities. Each GlyphFact records
 * one glyph's target, start point, wave start and outcome. The static methods turn a fact, a slot
 * index and a visual age into timing, position, alpha, brightness and phase. Facts travel as text
 * through pack and unpack, which must agree on the nine-field layout. Every calculation is
 * stateless, and a fact is updated by building a new record through its with-methods.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class HeavenRefiningBloodGlyphRainRules {
    public static final int WAVE_INTERVAL_TICKS = 100;
    public static final int MAX_GLYPHS = 4;
    public static final int STAGGER_TICKS = 6;
    public static final int DESCENT_TICKS = 22;
    public static final int HIT_BLOOM_TICKS = 4;
    public static final int DISPERSAL_TICKS = 8;
    public static final double SPAWN_HEIGHT = 18.0D;
    public static final double TRACK_SPEED_LIMIT = 0.55D;
    public static final int BLEEDING_STACKS_ON_HIT = 3;
    public static final int KILL_GLYPH_COLUMN = 2;
    public static final float INITIAL_ALPHA = 0.35F;
    /**
     * Only the kill column is listed for attacking glyphs.
     */
    public static final int[] ATTACK_GLYPH_COLUMNS = {KILL_GLYPH_COLUMN};

    private HeavenRefiningBloodGlyphRainRules() {
    }

    /**
     * Glyphs in one wave are staggered 6 ticks apart by slot. A wave start of 200 with slot 3
     * gives birth at 218. Negative slots are treated as slot 0.
     */
    public static int birthAge(GlyphFact fact, int slot) {
        return fact.waveStartAge() + Math.max(0, slot) * STAGGER_TICKS;
    }

    /**
     * The uncorrected landing point lies straight below the start, 18 blocks down.
     */
    public static Vec3 initialLanding(GlyphFact fact) {
        return fact.start().m_82520_(0.0D, -SPAWN_HEIGHT, 0.0D);
    }

    /**
     * Runs from 0 to 1 over the 22 ticks after birth and is clamped at both ends, so a pending
     * glyph reads 0.
     */
    public static float descentProgress(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14036_((visualAge - birthAge(fact, slot)) / DESCENT_TICKS, 0.0F, 1.0F);
    }

    /**
     * Fades in from 0.35 at birth to full alpha at the end of the descent.
     */
    public static float descentAlpha(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), INITIAL_ALPHA, 1.0F);
    }

    /**
     * Starts at the formation's dim brightness of 0.85 and reaches full brightness as the descent
     * ends.
     */
    public static float descentBrightness(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), HeavenRefiningBloodFormationVisualRules.DIM_BRIGHTNESS, 1.0F);
    }

    public static Vec3 position(GlyphFact fact, int slot, float visualAge, Vec3 currentTargetPosition, double targetHeight) {
        int birth = birthAge(fact, slot);
        float local = Math.max(0.0F, visualAge - birth);
        float progress = Mth.m_14036_(local / DESCENT_TICKS, 0.0F, 1.0F);
        Vec3 landing = initialLanding(fact);
        // Without a live target, the glyph heads for its plain landing point. With a target, it
        // aims at 52% of the target's height, using at least 0.1 blocks so a zero height still
        // lifts the aim point.
        Vec3 desired = currentTargetPosition == null
                ? landing
                : currentTargetPosition.m_82520_(0.0D, Math.max(0.1D, targetHeight) * 0.52D, 0.0D);
        double dx = desired.f_82479_ - landing.f_82479_;
        double dz = desired.f_82481_ - landing.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Horizontal homing is limited to 0.55 blocks per tick since birth. For a target 5 blocks
        // off at local age 4, the limit is 2.2 blocks and the scale is 0.44, so the glyph has
        // shifted 2.2 blocks toward it. From about age 9.1 it sits fully over the target.
        double maximumCorrection = TRACK_SPEED_LIMIT * local;
        // The tiny-distance check avoids dividing by zero when the aim point is already directly
        // below the start.
        double scale = horizontal <= 1.0E-9D ? 0.0D : Math.min(1.0D, maximumCorrection / horizontal);
        double x = landing.f_82479_ + dx * scale;
        double z = landing.f_82481_ + dz * scale;
        // Height is blended separately, from the start height to the aim height, by descent
        // progress. Vertical travel therefore always takes 22 ticks, while horizontal travel is
        // speed-limited.
        double y = Mth.m_14139_(progress, fact.start().f_82480_, desired.f_82480_);
        return new Vec3(x, y, z);
    }

    /**
     * Resolved outcomes are timed from resolvedAge, not from birth. A hit shows 4 ticks of bloom
     * and then 8 of dispersal; a miss shows 8 ticks of splash. Tracking and lost-target glyphs
     * descend for 22 ticks after birth and then are done.
     */
    public static VisualPhase phase(GlyphFact fact, int slot, float visualAge) {
        int birth = birthAge(fact, slot);
        if (visualAge < birth) {
            return VisualPhase.PENDING;
        }
        if (fact.outcome() == Outcome.HIT) {
            float resolved = visualAge - fact.resolvedAge();
            if (resolved < HIT_BLOOM_TICKS) {
                return VisualPhase.HIT_BLOOM;
            }
            if (resolved < HIT_BLOOM_TICKS + DISPERSAL_TICKS) {
                return VisualPhase.INK_DISPERSAL;
            }
            return VisualPhase.DONE;
        }
        if (fact.outcome() == Outcome.MISS) {
            return visualAge - fact.resolvedAge() < DISPERSAL_TICKS ? VisualPhase.MISS_SPLASH : VisualPhase.DONE;
        }
        return visualAge - birth <= DESCENT_TICKS ? VisualPhase.DESCENDING : VisualPhase.DONE;
    }

    /**
     * Writes each fact as nine pipe-separated fields and joins facts with semicolons. Coordinates
     * use hexadecimal double text so they read back exactly. Facts lacking a target UUID or start
     * point are skipped, and a null or empty list gives an empty string.
     */
    public static String pack(List<GlyphFact> facts) {
        if (facts == null || facts.isEmpty()) {
            return "";
        }
        StringBuilder packed = new StringBuilder();
        for (GlyphFact fact : facts) {
            if (fact == null || fact.targetUuid() == null || fact.start() == null) {
                continue;
            }
            if (!packed.isEmpty()) {
                packed.append(';');
            }
            packed.append(fact.targetUuid()).append('|')
                    .append(fact.targetEntityId()).append('|')
                    .append(fact.waveStartAge()).append('|')
                    .append(Double.toHexString(fact.start().f_82479_)).append('|')
                    .append(Double.toHexString(fact.start().f_82480_)).append('|')
                    .append(Double.toHexString(fact.start().f_82481_)).append('|')
                    .append(fact.glyphColumn()).append('|')
                    .append(fact.outcome().networkId()).append('|')
                    .append(fact.resolvedAge());
        }
        return packed.toString();
    }

    /**
     * Reads at most MAX_GLYPHS entries; any later entries are dropped.
     */
    public static List<GlyphFact> unpack(String packed) {
        if (packed == null || packed.isBlank()) {
            return List.of();
        }
        List<GlyphFact> facts = new ArrayList<>(MAX_GLYPHS);
        for (String entry : packed.split(";")) {
            if (facts.size() >= MAX_GLYPHS) {
                break;
            }
            // The -1 limit keeps trailing empty fields. An entry with a blank last field still
            // counts as nine fields and then fails to parse, rather than being miscounted.
            String[] fields = entry.split("\\|", -1);
            if (fields.length != 9) {
                continue;
            }
            // Bad UUIDs and bad numbers throw IllegalArgumentException or its
            // NumberFormatException subclass, which skips only that entry.
            try {
                UUID target = UUID.fromString(fields[0]);
                int entityId = Integer.parseInt(fields[1]);
                // A negative wave start is raised to 0.
                int waveAge = Math.max(0, Integer.parseInt(fields[2]));
                Vec3 start = new Vec3(
                        Double.valueOf(fields[3]),
                        Double.valueOf(fields[4]),
                        Double.valueOf(fields[5]));
                int column = Integer.parseInt(fields[6]);
                Outcome outcome = Outcome.fromNetworkId(Integer.parseInt(fields[7]));
                int resolvedAge = Integer.parseInt(fields[8]);
                // Entries whose start has NaN or infinite coordinates are dropped.
                if (finite(start)) {
                    facts.add(new GlyphFact(target, entityId, waveAge, start, column, outcome, resolvedAge));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The result is an unmodifiable copy.
        return List.copyOf(facts);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    public enum Outcome {
        TRACKING(0),
        LOST_TARGET(1),
        HIT(2),
        MISS(3);

        private final int networkId;

        Outcome(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Falls back to LOST_TARGET for any id outside 0 to 3, so an unknown id never fails
         * decoding.
         */
        public static Outcome fromNetworkId(int id) {
            for (Outcome outcome : values()) {
                if (outcome.networkId == id) {
                    return outcome;
                }
            }
            return LOST_TARGET;
        }
    }

    public enum VisualPhase {
        PENDING,
        DESCENDING,
        HIT_BLOOM,
        INK_DISPERSAL,
        MISS_SPLASH,
        DONE
    }

    /**
     * Immutable record of one glyph. waveStartAge and resolvedAge use the same visual-age ticks
     * that the timing methods compare against.
     */
    public record GlyphFact(UUID targetUuid, int targetEntityId, int waveStartAge,
                            Vec3 start, int glyphColumn, Outcome outcome, int resolvedAge) {
        public GlyphFact withTargetEntityId(int entityId) {
            return new GlyphFact(targetUuid, entityId, waveStartAge, start, glyphColumn, outcome, resolvedAge);
        }

        public GlyphFact withOutcome(Outcome nextOutcome, int age) {
            return new GlyphFact(targetUuid, targetEntityId, waveStartAge, start, glyphColumn, nextOutcome, age);
        }
    }
}
