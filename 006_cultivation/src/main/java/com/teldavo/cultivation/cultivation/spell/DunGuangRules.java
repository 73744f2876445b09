/*
 * Derives a realm rank from the realm and the Loose Immortal tribulation count, and turns that
 * rank into dash speed, visual scale and range, each linear in rank with speed and range capped.
 * The other helpers are stateless vector and timing math: dashStep and dashTimeoutTicks take a
 * per-tick speed such as speedPerTick returns, and steer relies on safeNormalize to reject
 * unusable vectors. No state is shared between calls.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Pure constants and formulas for Dun Guang. */
public final class DunGuangRules {
    public static final int TAP_QI_COST = 12;
    public static final int CRUISE_UPKEEP_QI = 5;
    public static final int CRUISE_UPKEEP_INTERVAL_TICKS = 20;
    public static final int HOLD_ARM_TICKS = 6;
    public static final int HOLD_LEASE_TTL_TICKS = 20;
    public static final double BASE_SPEED_PER_TICK = 1.0;
    public static final double SPEED_PER_RANK = 0.3;
    public static final double MAX_SPEED_PER_TICK = 3.4;
    public static final double BASE_SCALE = 1.0;
    public static final double SCALE_PER_RANK = 0.18;
    public static final double BASE_RANGE = 32.0;
    public static final double RANGE_PER_RANK = 8.0;
    public static final double MAX_RANGE = 96.0;
    public static final double ARRIVAL_RADIUS = 0.35;
    public static final int STALL_GRACE_TICKS = 12;
    public static final int STALL_TICKS = 20;
    public static final double STALL_FRACTION = 0.2;
    public static final int LANDING_GRACE_TICKS = 60;
    /** Weight of the desired direction when steering; at 1.0 the new direction is taken unchanged. */
    public static final double LOOK_STEER_LERP = 1.0;
    public static final int RESYNC_INTERVAL_TICKS = 20;
    public static final int CLIENT_EXPIRY_TICKS = 60;
    public static final int REFORM_TICKS = 30;
    public static final int TRAIL_LIFETIME_TICKS = 36;
    public static final double TRAIL_LENGTH_PER_SCALE = 16.0;
    public static final double NPC_PURSUIT_STANDOFF = 2.5;
    public static final double NPC_MIN_PURSUIT_DISTANCE = 6.0;
    public static final double NPC_DODGE_DISTANCE = 8.0;
    public static final double TARGET_BACKOFF = 0.75;

    private DunGuangRules() {
    }

    /**
     * Realm rank: zero up to Nascent Soul and one per realm above it. Loose Immortal grows with
     * tribulations from 5 up to 8.5; True Immortal is fixed at 6.5.
     */
    public static double rank(@Nullable Realm realm, int looseImmortalTribulations) {
        if (realm == null) {
            return 0.0;
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Counts below 1 are treated as 1. The first 9 tribulations add up to 3.0 and the next
            // 72, up to 81, add at most 0.5, so 1 gives about 5.33, 9 gives 8.0 and 81 or more
            // gives 8.5.
            int tribs = Math.max(1, looseImmortalTribulations);
            double nine = (Math.min(tribs, 9) / 9.0) * 3.0;
            double beyond = (Math.max(0, Math.min(tribs, 81) - 9) / 72.0) * 0.5;
            return 5.0 + nine + beyond;
        }
        if (realm == Realm.TRUE_IMMORTAL) {
            return 6.5;
        }
        // Depends on enum declaration order: any realm at or before Nascent Soul yields 0, and the
        // realm just after it yields 1.
        return Math.max(0, realm.ordinal() - Realm.NASCENT_SOUL.ordinal());
    }

    public static double speedPerTick(@Nullable Realm realm, int looseImmortalTribulations) {
        // The 3.4 cap is reached at rank 8 (1.0 + 0.3 × 8), so Loose Immortal speed stops growing
        // after 9 tribulations, while True Immortal at rank 6.5 gets 2.95.
        return Math.min(
            MAX_SPEED_PER_TICK,
            BASE_SPEED_PER_TICK + SPEED_PER_RANK * rank(realm, looseImmortalTribulations)
        );
    }

    public static float presentationScale(@Nullable Realm realm, int looseImmortalTribulations) {
        // Uncapped here, so rank 8.5 gives about 2.53; trailLengthBlocks clamps the scale it
        // receives.
        return (float) (BASE_SCALE + SCALE_PER_RANK * rank(realm, looseImmortalTribulations));
    }

    public static double range(@Nullable Realm realm, int looseImmortalTribulations) {
        // Reaches the 96 cap at rank 8 (32 + 8 × 8); True Immortal gives 84.
        return Math.min(
            MAX_RANGE,
            BASE_RANGE + RANGE_PER_RANK * rank(realm, looseImmortalTribulations)
        );
    }

    /** One and a half times the travel time plus 20 ticks of slack. */
    public static int dashTimeoutTicks(double distance, double speedPerTick) {
        // The 0.05 floor avoids dividing by zero or a negative speed. Example: distance 30 at
        // speed 2 gives 15 × 1.5 = 22.5, rounded up to 23, plus 20 makes 43 ticks.
        double safeSpeed = Math.max(0.05, speedPerTick);
        return (int) Math.ceil((distance / safeSpeed) * 1.5) + 20;
    }

    /** A low-pass direction update; at 1.0 the desired direction is taken unchanged. */
    public static Vec3 steer(@Nullable Vec3 current, Vec3 desired) {
        Vec3 want = safeNormalize(desired);
        // An unusable desired vector keeps the current heading, or +Z when there is none.
        if (want == null) {
            return current == null ? new Vec3(0.0, 0.0, 1.0) : current;
        }
        if (current == null) {
            return want;
        }
        Vec3 blended = current.m_82490_(1.0 - LOOK_STEER_LERP).m_82549_(want.m_82490_(LOOK_STEER_LERP));
        Vec3 unit = safeNormalize(blended);
        // A blend can cancel to zero when current and desired point opposite ways; the desired
        // direction is used then.
        return unit == null ? want : unit;
    }

    /** One movement step toward the target, clamped so it never overshoots. */
    public static Vec3 dashStep(Vec3 position, Vec3 target, double speedPerTick) {
        Vec3 delta = target.m_82546_(position);
        double remaining = delta.m_82553_();
        // Near-zero distance returns no movement instead of dividing by a tiny length.
        if (remaining <= 0.0001) {
            return Vec3.f_82478_;
        }
        double step = Math.min(speedPerTick, remaining);
        // Scales the full offset by step/remaining: 5 blocks away at speed 2 moves 40% of the way,
        // while 1.5 blocks away lands exactly on the target.
        return delta.m_82490_(step / remaining);
    }

    @Nullable
    public static Vec3 safeNormalize(@Nullable Vec3 vector) {
        // Rejects non-finite components and squared lengths below 1e-12, so normalizing never
        // divides by a near-zero length.
        if (vector == null
            || !Double.isFinite(vector.f_82479_)
            || !Double.isFinite(vector.f_82480_)
            || !Double.isFinite(vector.f_82481_)
            || vector.m_82556_() < 1.0e-12) {
            return null;
        }
        return vector.m_82541_();
    }

    public static double trailLengthBlocks(float scale) {
        // The scale is clamped to 0.5..4, so the trail spans 8 to 64 blocks.
        return TRAIL_LENGTH_PER_SCALE * Mth.m_14036_(scale, 0.5f, 4.0f);
    }
}
