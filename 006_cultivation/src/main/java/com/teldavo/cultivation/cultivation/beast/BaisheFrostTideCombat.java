/*
 * Runs a server-side frost wave that spreads out in a full circle from the caster and hits each
 * target once as the wave front passes. It then deals a terminal burst to targets in the outer
 * ring when SHATTER is reached. At RELEASE, tick traces 32 sector rays to find how far the ground
 * stays flat and unblocked in each direction. After that, every tick tests nearby entities against
 * their sector's limit using the timing rules in BaisheFrostTideRules. Per-target sets make sure
 * no entity is hit twice by the same phase.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BaisheFrostTideCombat {
    public interface Policy {
        boolean mayAffect(LivingEntity owner, LivingEntity target);
    }

    /**
     * The snapshot carries per-sector cleared ranges and a ready flag; hit reports each damage
     * attempt, with terminal marking the burst.
     */
    public interface Sink {
        void snapshot(Vec3 origin, Vec3 forward, double[] ranges, boolean ready);
        void hit(UUID target, int tick, boolean accepted, boolean terminal);
    }

    /**
     * Holds one use's fixed transform and its mutable progress; once cancelled it is inert.
     */
    public static final class Cast {
        public final Vec3 origin;
        public final Vec3 forward;
        public final Vec3 right;
        /**
         * Targets already hit by the wave; together with MAX_TARGETS this caps wave hits at 32
         * distinct entities.
         */
        private final Set<UUID> wave = new HashSet<>();
        /**
         * Targets already hit by the terminal burst, tracked apart from the wave set so one entity
         * can take both.
         */
        private final Set<UUID> burst = new HashSet<>();
        private boolean prepared;
        private boolean cancelled;
        private int lastTick = -1;
        /**
         * Cleared distance for each sector, indexed the same way as BaisheFrostTideRules.sector.
         */
        private final double[] ranges = new double[BaisheFrostTideRules.SECTORS];

        public Cast(Vec3 origin, Vec3 forward) {
            this.origin = Objects.requireNonNull(origin);
            Vec3 raw = Objects.requireNonNull(forward);
            if (!Double.isFinite(origin.f_82479_ + origin.f_82480_ + origin.f_82481_
                    + raw.f_82479_ + raw.f_82480_ + raw.f_82481_)
                    || raw.m_165925_() < 1.0e-5) throw new IllegalArgumentException("cast transform");
            this.forward = new Vec3(raw.f_82479_, 0, raw.f_82481_).m_82541_();
            this.right = new Vec3(-this.forward.f_82481_, 0, this.forward.f_82479_);
            // Starts at full range; only sectors cut short by terrain are lowered during
            // preparation.
            Arrays.fill(ranges, BaisheFrostTideRules.RANGE);
        }

        /**
         * A zeroed range array with ready false tells the sink to hide the effect.
         */
        public void cancel(Sink sink) {
            cancelled = true;
            wave.clear();
            burst.clear();
            sink.snapshot(origin, forward, new double[BaisheFrostTideRules.SECTORS], false);
        }
    }

    private static HitResult ray(ServerLevel level, LivingEntity owner, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
    }

    /**
     * Expects strictly increasing ticks from the start of the cast; stale ticks are dropped, and
     * preparation happens on the first tick at or after RELEASE.
     */
    public static void tick(ServerLevel level, LivingEntity owner, Cast cast, int tick,
                            DamageSource source, float damageScale, Policy policy, Sink sink) {
        Objects.requireNonNull(policy);
        Objects.requireNonNull(sink);
        Objects.requireNonNull(source);
        if (!Float.isFinite(damageScale) || damageScale < 0f) {
            throw new IllegalArgumentException("damage scale");
        }
        if (cast.cancelled || tick <= cast.lastTick) return;
        // The previous tick is kept so the terminal burst can be tied to the exact tick that
        // crosses SHATTER, even when ticks are skipped.
        int previous = cast.lastTick;
        cast.lastTick = tick;
        // Unlike the lane attack, the tick equal to DURATION already cancels.
        if (!owner.m_6084_() || owner.m_9236_() != level || tick >= BaisheFrostTideRules.DURATION) {
            cast.cancel(sink);
            return;
        }
        if (tick < BaisheFrostTideRules.RELEASE) return;
        // Preparation is skipped when the first processed tick is at or past SHATTER; there is
        // then nothing left to show, so the cast is cancelled.
        if (!cast.prepared) {
            if (tick >= BaisheFrostTideRules.SHATTER) {
                cast.cancel(sink);
                return;
            }
            cast.prepared = true;
            for (int index = 0; index < BaisheFrostTideRules.SECTORS; index++) {
                // Sector 0 points along forward and the angle turns toward right, so index 8 of 32
                // is exactly to the right.
                double angle = Math.PI * 2 * index / BaisheFrostTideRules.SECTORS;
                Vec3 ray = cast.forward.m_82490_(Math.cos(angle)).m_82549_(cast.right.m_82490_(Math.sin(angle)));
                Vec3 previousPoint = cast.origin.m_82520_(0, .5, 0);
                // Walks out in 0.5-block steps; the first failing sample sets that sector's range
                // to the last good distance, so a failure at 0.5 leaves 0.
                for (double range = .5; range <= BaisheFrostTideRules.RANGE; range += .5) {
                    Vec3 point = cast.origin.m_82549_(ray.m_82490_(range));
                    // A sample whose block position fails the level's m_46805_ check also ends the
                    // sector, so sampling never goes past such positions.
                    if (!level.m_46805_(BlockPos.m_274446_(point))) {
                        cast.ranges[index] = Math.max(0, range - .5);
                        break;
                    }
                    HitResult floor = ray(level, owner, point.m_82520_(0, .8, 0), point.m_82520_(0, -1, 0));
                    // The wall test traces from the previous good sample to this one, at 0.5
                    // above, so any step that passes through a block stops the sector.
                    HitResult wall = ray(level, owner, previousPoint, point.m_82520_(0, .5, 0));
                    if (floor.m_6662_() == HitResult.Type.MISS
                            || Math.abs(floor.m_82450_().f_82480_ - cast.origin.f_82480_) > .25
                            || wall.m_6662_() != HitResult.Type.MISS) {
                        cast.ranges[index] = Math.max(0, range - .5);
                        break;
                    }
                    previousPoint = point.m_82520_(0, .5, 0);
                }
            }
            // A copy is sent so the sink cannot change the ranges that later ticks use for hit
            // limits.
            sink.snapshot(cast.origin, cast.forward, cast.ranges.clone(), true);
        }
        // True on only one tick: the first processed tick at or after SHATTER. With a gap in ticks
        // it still fires once, on the first tick past the threshold.
        boolean terminal = previous < BaisheFrostTideRules.SHATTER
                && tick >= BaisheFrostTideRules.SHATTER;
        // A box of 30 horizontally and 6 vertically around the origin, which covers the full RANGE
        // disk and its height band.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(cast.origin, cast.origin).m_82377_(30, 6, 30),
                entity -> eligible(owner, entity, policy));
        targets.sort(Comparator.comparingDouble(entity -> entity.m_20238_(cast.origin)));
        for (LivingEntity target : targets) {
            Vec3 relative = target.m_20182_().m_82546_(cast.origin);
            double horizontal = relative.m_165924_();
            double right = relative.m_82526_(cast.right);
            // Forward is negated because sector measures its angle as atan2(x, -z); a target
            // straight ahead then gives angle 0 and falls in sector 0, matching the direction that
            // sector's ray was traced.
            double forward = -relative.m_82526_(cast.forward);
            double limit = cast.ranges[BaisheFrostTideRules.sector(right, forward)];
            // A wave hit needs room under the cap, a target not yet hit, and the wave front
            // passing that target's distance on this tick.
            boolean contact = cast.wave.size() < BaisheFrostTideRules.MAX_TARGETS
                    && !cast.wave.contains(target.m_20148_())
                    && BaisheFrostTideRules.waveContact(tick, horizontal, relative.f_82480_, limit);
            boolean endpoint = terminal && cast.burst.size() < BaisheFrostTideRules.MAX_TARGETS
                    && !cast.burst.contains(target.m_20148_())
                    && BaisheFrostTideRules.terminal(horizontal, relative.f_82480_, limit);
            // Both hits need a clear line from 0.65 above the origin to the centre of the target's
            // bounding box.
            if ((!contact && !endpoint) || ray(level, owner, cast.origin.m_82520_(0, .65, 0),
                    target.m_20191_().m_82399_()).m_6662_() != HitResult.Type.MISS) continue;
            if (contact) {
                cast.wave.add(target.m_20148_());
                boolean accepted = target.m_6469_(source,
                        BaisheFrostTideRules.WAVE_DAMAGE * damageScale);
                sink.hit(target.m_20148_(), tick, accepted, false);
                // The slowing effect is applied only when the damage was accepted.
                if (accepted) {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 45,
                            2, false, true, true), owner);
                }
            }
            // On the terminal tick one target can take the wave hit and the burst together.
            if (endpoint) {
                cast.burst.add(target.m_20148_());
                boolean accepted = target.m_6469_(source,
                        BaisheFrostTideRules.SHATTER_DAMAGE * damageScale);
                sink.hit(target.m_20148_(), tick, accepted, true);
                if (accepted) {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30,
                            1, false, true, true), owner);
                }
            }
        }
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target, Policy policy) {
        return target != owner && target.m_6084_() && !target.m_5833_()
                && !target.m_7307_(owner) && policy.mayAffect(owner, target);
    }

    private BaisheFrostTideCombat() {}
}
