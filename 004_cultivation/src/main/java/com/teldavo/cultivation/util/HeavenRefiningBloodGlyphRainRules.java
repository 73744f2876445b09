/*
 * Models a wave of up to four glyphs falling toward targets: birth times are staggered per slot,
 * position, alpha and brightness come from the visual age, and each glyph's outcome selects its
 * visual phase. GlyphFact records carry the per-glyph state. pack writes them as
 * semicolon-separated entries of nine pipe-separated fields, and unpack reverses this, dropping
 * malformed or non-finite entries. Outcomes travel as explicit integer ids, so the encoding does
 * not depend on enum order.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic visual rules and compact string encoding for the homing blood glyph rain. Packing
 * is an idempotent projection of the glyph facts, so it may be sent repeatedly.
 */
public final class HeavenRefiningBloodGlyphRainRules {
    public static final int WAVE_INTERVAL_TICKS = 100;
    public static final int MAX_GLYPHS = 4;
    public static final int STAGGER_TICKS = 6;
    public static final int DESCENT_TICKS = 22;
    public static final int HIT_BLOOM_TICKS = 4;
    public static final int DISPERSAL_TICKS = 8;
    public static final double SPAWN_HEIGHT = 18.0D;
    /** Maximum horizontal correction toward a moving target, in blocks per tick. */
    public static final double TRACK_SPEED_LIMIT = 0.55D;
    public static final int BLEEDING_STACKS_ON_HIT = 3;
    public static final int KILL_GLYPH_COLUMN = 2;
    public static final int[] ATTACK_GLYPH_COLUMNS = {2};
    public static final float INITIAL_ALPHA = 0.35F;

    private HeavenRefiningBloodGlyphRainRules() {
    }

    public static int birthAge(GlyphFact fact, int slot) {
        // Each slot starts STAGGER_TICKS after the previous one; with wave start 100, slot 2 is
        // born at 112, and negative slots are treated as slot 0.
        return fact.waveStartAge() + Math.max(0, slot) * STAGGER_TICKS;
    }

    public static Vec3 initialLanding(GlyphFact fact) {
        return fact.start().m_82520_(0.0D, -SPAWN_HEIGHT, 0.0D);
    }

    public static float descentProgress(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14036_((visualAge - birthAge(fact, slot)) / DESCENT_TICKS, 0.0F, 1.0F);
    }

    public static float descentAlpha(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), INITIAL_ALPHA, 1.0F);
    }

    public static float descentBrightness(GlyphFact fact, int slot, float visualAge) {
        return Mth.m_14179_(descentProgress(fact, slot, visualAge), 0.85F, 1.0F);
    }

    /**
     * Descends from the start height toward the target's body while the horizontal position
     * corrects toward the current target by at most {@link #TRACK_SPEED_LIMIT} per tick. Without a
     * target position the glyph falls to its initial landing point.
     */
    public static Vec3 position(GlyphFact fact, int slot, float visualAge, Vec3 currentTargetPosition,
            double targetHeight) {
        int birth = birthAge(fact, slot);
        float local = Math.max(0.0F, visualAge - birth);
        float progress = Mth.m_14036_(local / DESCENT_TICKS, 0.0F, 1.0F);
        Vec3 landing = initialLanding(fact);
        Vec3 desired = currentTargetPosition == null ? landing
                : currentTargetPosition.m_82520_(0.0D, Math.max(0.1D, targetHeight) * 0.52D, 0.0D);
        double dx = desired.f_82479_ - landing.f_82479_;
        double dz = desired.f_82481_ - landing.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Allowed correction grows with ticks since birth; scale is the fraction of the
        // landing-to-target offset covered, capped at 1, and stays zero for a near-zero offset so
        // nothing divides by it. Example: a target 5.5 blocks away is reached after 10 ticks,
        // since 0.55 * 10 / 5.5 = 1.
        double maximumCorrection = TRACK_SPEED_LIMIT * local;
        double scale = horizontal <= 1.0E-9D ? 0.0D : Math.min(1.0D, maximumCorrection / horizontal);
        double x = landing.f_82479_ + dx * scale;
        double z = landing.f_82481_ + dz * scale;
        // The vertical value is taken from descent progress between the start's and the aim
        // point's vertical components via m_14139_, independent of the horizontal correction.
        double y = Mth.m_14139_(progress, fact.start().f_82480_, desired.f_82480_);
        return new Vec3(x, y, z);
    }

    public static VisualPhase phase(GlyphFact fact, int slot, float visualAge) {
        int birth = birthAge(fact, slot);
        if (visualAge < birth) {
            return VisualPhase.PENDING;
        }
        if (fact.outcome() == Outcome.HIT) {
            // HIT shows HIT_BLOOM_TICKS of bloom, then DISPERSAL_TICKS of ink, both counted from
            // resolvedAge; with resolvedAge 130, ages 130 to 133 bloom, 134 to 141 disperse, and
            // 142 onward is DONE.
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
        // TRACKING and LOST_TARGET keep descending for DESCENT_TICKS after birth, inclusive, then
        // finish without any impact phase.
        return visualAge - birth <= DESCENT_TICKS ? VisualPhase.DESCENDING : VisualPhase.DONE;
    }

    public static String pack(List<GlyphFact> facts) {
        if (facts == null || facts.isEmpty()) {
            return "";
        }
        StringBuilder packed = new StringBuilder();
        for (GlyphFact fact : facts) {
            // Entries lacking a target UUID or start position are dropped instead of encoded, so
            // unpack may return fewer facts than were packed.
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

    public static List<GlyphFact> unpack(String packed) {
        if (packed == null || packed.isBlank()) {
            return List.of();
        }
        List<GlyphFact> facts = new ArrayList<>(MAX_GLYPHS);
        for (String entry : packed.split(";")) {
            // The limit counts only accepted facts, so rejected entries do not use up any of the
            // MAX_GLYPHS places.
            if (facts.size() >= MAX_GLYPHS) {
                break;
            }
            // The -1 limit keeps trailing empty fields, so an entry with an empty last field still
            // has nine parts and is rejected while parsing, not by the length check.
            String[] fields = entry.split("\\|", -1);
            if (fields.length != 9) {
                continue;
            }
            try {
                UUID target = UUID.fromString(fields[0]);
                int entityId = Integer.parseInt(fields[1]);
                // Negative wave starts are raised to zero, and an unknown outcome id maps to
                // LOST_TARGET; a bad number or UUID throws an IllegalArgumentException subtype,
                // which is caught below.
                int waveAge = Math.max(0, Integer.parseInt(fields[2]));
                Vec3 start = new Vec3(Double.valueOf(fields[3]), Double.valueOf(fields[4]), Double.valueOf(fields[5]));
                int column = Integer.parseInt(fields[6]);
                Outcome outcome = Outcome.fromNetworkId(Integer.parseInt(fields[7]));
                int resolvedAge = Integer.parseInt(fields[8]);
                if (finite(start)) {
                    facts.add(new GlyphFact(target, entityId, waveAge, start, column, outcome, resolvedAge));
                }
            } catch (IllegalArgumentException ignored) {
                // Skip only the malformed entry.
            }
        }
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
            return this.networkId;
        }

        public static Outcome fromNetworkId(int id) {
            for (Outcome outcome : values()) {
                if (outcome.networkId == id) {
                    return outcome;
                }
            }
            // Unrecognized ids fall back to LOST_TARGET, so the fact still decodes and only
            // descends.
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

    public record GlyphFact(UUID targetUuid, int targetEntityId, int waveStartAge, Vec3 start,
            int glyphColumn, Outcome outcome, int resolvedAge) {
        public GlyphFact withTargetEntityId(int entityId) {
            return new GlyphFact(this.targetUuid, entityId, this.waveStartAge, this.start, this.glyphColumn,
                    this.outcome, this.resolvedAge);
        }

        /**
         * Sets outcome and resolvedAge together, because phase times the bloom, dispersal or
         * splash from that age.
         */
        public GlyphFact withOutcome(Outcome nextOutcome, int age) {
            return new GlyphFact(this.targetUuid, this.targetEntityId, this.waveStartAge, this.start,
                    this.glyphColumn, nextOutcome, age);
        }
    }
}
