/*
 * Holds the shared timing and geometry rules for waves of falling glyphs, each described by an
 * immutable fact: target, wave start age, start point, column, outcome and resolve age. From a
 * fact and its slot in the wave, the methods derive birth age, descent progress, alpha,
 * brightness, a position steered toward the target, and the visual phase. pack and unpack turn
 * fact lists into one delimited string and back; unpack keeps at most MAX_GLYPHS facts and skips
 * malformed or non-finite entries.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Stateless lifecycle and packed wave-fact rules. */
public final class HeavenRefiningBloodGlyphRainRules {
    public static final int WAVE_INTERVAL_TICKS = 100;
    public static final int MAX_GLYPHS = 4;
    /**
     * Slot n is born n * 6 ticks after the wave start, e.g. slot 3 at waveStartAge + 18.
     */
    public static final int STAGGER_TICKS = 6;
    /**
     * Descent progress reaches 1 this many ticks after birth.
     */
    public static final int DESCENT_TICKS = 22;

    /**
     * A hit shows bloom then dispersal, so it is DONE 12 ticks after resolvedAge.
     */
    public static final int HIT_BLOOM_TICKS = 4;
    public static final int DISPERSAL_TICKS = 8;
    /**
     * initialLanding lies this far below the start point in y.
     */
    public static final double SPAWN_HEIGHT = 18.0;

    /** Maximum horizontal correction toward the target per tick of age. */
    public static final double TRACK_SPEED_LIMIT = 0.55;

    public static final int BLEEDING_STACKS_ON_HIT = 3;
    public static final int KILL_GLYPH_COLUMN = 2;
    public static final float INITIAL_ALPHA = 0.35F;
    public static final int[] ATTACK_GLYPH_COLUMNS = {2};

    private HeavenRefiningBloodGlyphRainRules() {
    }

    /** One immutable tracking fact for a glyph of a wave. */
    public record GlyphFact(UUID targetUuid, int targetEntityId, int waveStartAge, Vec3 start,
                            int glyphColumn, Outcome outcome, int resolvedAge) {
        /**
         * Records are immutable, so callers must keep the returned copy.
         */
        public GlyphFact withTargetEntityId(int entityId) {
            return new GlyphFact(targetUuid, entityId, waveStartAge, start, glyphColumn, outcome, resolvedAge);
        }

        /**
         * resolvedAge set here is the tick that phase measures hit and miss timings from.
         */
        public GlyphFact withOutcome(Outcome nextOutcome, int age) {
            return new GlyphFact(targetUuid, targetEntityId, waveStartAge, start, glyphColumn, nextOutcome, age);
        }
    }

    public enum Outcome {
        TRACKING(0), LOST_TARGET(1), HIT(2), MISS(3);

        private final int networkId;

        Outcome(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Any id outside 0..3 decodes as LOST_TARGET instead of failing.
         */
        public static Outcome fromNetworkId(int id) {
            for (Outcome outcome : values()) {
                if (outcome.networkId == id) return outcome;
            }
            return LOST_TARGET;
        }
    }

    /** Visual lifecycle phase of a glyph. */
    public enum VisualPhase { PENDING, DESCENDING, HIT_BLOOM, INK_DISPERSAL, MISS_SPLASH, DONE }

    public static int birthAge(GlyphFact fact, int slot) {
        // Negative slots clamp to 0 and share the wave start age.
        return fact.waveStartAge() + Math.max(0, slot) * STAGGER_TICKS;
    }

    public static Vec3 initialLanding(GlyphFact fact) {
        return fact.start().m_82520_(0.0, -SPAWN_HEIGHT, 0.0);
    }

    /**
     * Example: birth 6 at visualAge 17 gives (17 - 6) / 22 = 0.5. Ages before birth clamp to 0,
     * and ages past birth + 22 clamp to 1.
     */
    public static float descentProgress(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14036_((visualAge - birthAge(fact, slot)) / DESCENT_TICKS, 0.0F, 1.0F);
    }

    /** Alpha rises from the initial alpha to full over the descent. */
    public static float descentAlpha(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), INITIAL_ALPHA, 1.0F);
    }

    public static float descentBrightness(GlyphFact fact, int slot, float visualAge) {
        // Same progress as alpha, with 0.85 and 1.0 passed as the end values.
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), 0.85F, 1.0F);
    }

    /** Descends from the start height while steering horizontally toward the target at a capped rate. */
    public static Vec3 position(
            GlyphFact fact, int slot, float visualAge, Vec3 currentTargetPosition, double targetHeight
    ) {
        int birth = birthAge(fact, slot);
        // Age since birth, floored at 0, drives both vertical progress and the horizontal
        // correction cap.
        float local = Math.max(0.0F, visualAge - birth);
        float progress = Mth.m_14036_(local / DESCENT_TICKS, 0.0F, 1.0F);
        Vec3 landing = initialLanding(fact);
        // With no target the glyph aims at its initial landing; with one, it aims 0.52 of the
        // target height above the target, with height floored at 0.1.
        Vec3 desired = currentTargetPosition == null
                ? landing
                : currentTargetPosition.m_82520_(0.0, Math.max(0.1, targetHeight) * 0.52, 0.0);
        double dx = desired.f_82479_ - landing.f_82479_;
        double dz = desired.f_82481_ - landing.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double maximumCorrection = TRACK_SPEED_LIMIT * local;
        // The horizontal offset is capped at TRACK_SPEED_LIMIT * local. Example: a target 5 away
        // at local 4 gives a cap of 2.2 and a scale of 0.44, reaching full tracking after about
        // 9.1 ticks. Offsets under 1e-9 skip the division.
        double scale = horizontal <= 1.0E-9 ? 0.0 : Math.min(1.0, maximumCorrection / horizontal);
        double x = landing.f_82479_ + dx * scale;
        double z = landing.f_82481_ + dz * scale;
        // y depends only on progress and the two heights, so vertical motion stops after
        // DESCENT_TICKS while horizontal steering follows its own cap.
        double y = Mth.m_14139_(progress, fact.start().f_82480_, desired.f_82480_);
        return new Vec3(x, y, z);
    }

    /**
     * Before birth every glyph is PENDING. Example: a HIT resolved at 40, viewed at 45, is 5 ticks
     * in, so it is INK_DISPERSAL. A MISS splashes for 8 ticks. TRACKING and LOST_TARGET descend up
     * to 22 ticks after birth inclusive.
     */
    public static VisualPhase phase(GlyphFact fact, int slot, float visualAge) {
        int birth = birthAge(fact, slot);
        if (visualAge < birth) return VisualPhase.PENDING;
        if (fact.outcome() == Outcome.HIT) {
            float resolved = visualAge - fact.resolvedAge();
            if (resolved < HIT_BLOOM_TICKS) return VisualPhase.HIT_BLOOM;
            if (resolved < HIT_BLOOM_TICKS + DISPERSAL_TICKS) return VisualPhase.INK_DISPERSAL;
            return VisualPhase.DONE;
        }
        if (fact.outcome() == Outcome.MISS) {
            return visualAge - fact.resolvedAge() < DISPERSAL_TICKS ? VisualPhase.MISS_SPLASH : VisualPhase.DONE;
        }
        return visualAge - birth <= DESCENT_TICKS ? VisualPhase.DESCENDING : VisualPhase.DONE;
    }

    /** Packs facts as ';'-separated entries of '|'-separated fields. */
    public static String pack(List<GlyphFact> facts) {
        if (facts == null || facts.isEmpty()) return "";
        StringBuilder packed = new StringBuilder();
        for (GlyphFact fact : facts) {
            // Facts without a target uuid or start point are dropped, not written.
            if (fact == null || fact.targetUuid() == null || fact.start() == null) continue;
            if (!packed.isEmpty()) packed.append(';');
            // Coordinates use hexadecimal double text so Double.valueOf reads back the exact
            // value; the nine fields follow the order unpack expects.
            packed.append(fact.targetUuid()).append('|').append(fact.targetEntityId()).append('|')
                    .append(fact.waveStartAge()).append('|').append(Double.toHexString(fact.start().f_82479_)).append('|')
                    .append(Double.toHexString(fact.start().f_82480_)).append('|')
                    .append(Double.toHexString(fact.start().f_82481_)).append('|')
                    .append(fact.glyphColumn()).append('|').append(fact.outcome().networkId())
                    .append('|').append(fact.resolvedAge());
        }
        return packed.toString();
    }

    public static List<GlyphFact> unpack(String packed) {
        // Null or blank input gives an empty immutable list.
        if (packed == null || packed.isBlank()) return List.of();
        List<GlyphFact> facts = new ArrayList<>(MAX_GLYPHS);
        for (String entry : packed.split(";")) {
            // Entries past MAX_GLYPHS are ignored.
            if (facts.size() >= MAX_GLYPHS) break;
            // The -1 limit keeps trailing empty fields, so a short or padded entry fails the exact
            // count of nine.
            String[] fields = entry.split("\\|", -1);
            if (fields.length != 9) continue;
            try {
                UUID target = UUID.fromString(fields[0]);
                int entityId = Integer.parseInt(fields[1]);
                // Negative wave ages clamp to 0.
                int waveAge = Math.max(0, Integer.parseInt(fields[2]));
                Vec3 start = new Vec3(
                        Double.valueOf(fields[3]), Double.valueOf(fields[4]), Double.valueOf(fields[5])
                );
                int column = Integer.parseInt(fields[6]);
                Outcome outcome = Outcome.fromNetworkId(Integer.parseInt(fields[7]));
                int resolvedAge = Integer.parseInt(fields[8]);
                // Entries with NaN or infinite coordinates are dropped.
                if (finite(start)) {
                    facts.add(new GlyphFact(target, entityId, waveAge, start, column, outcome, resolvedAge));
                }
            } catch (IllegalArgumentException ignored) {
                // A malformed entry is skipped.
            }
        }
        return List.copyOf(facts);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
