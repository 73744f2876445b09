/*
 * Runs a server-side frost attack that traps up to six living targets in ice cages along a
 * straight lane in front of the caster. A Cast holds one use's state, and tick advances it once
 * per game tick. At RELEASE it measures how far the lane is clear and level, then picks targets.
 * On later ticks it lands one spike hit per cage, slows the caged target and, at SHATTER, deals a
 * final burst. Entity selection goes through a caller's Policy. Visual state and hit outcomes are
 * reported to a Sink as full snapshots and per-hit events.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BaisheFrostCombat {
    /**
     * Caller-supplied filter applied on top of the built-in eligibility checks, both at
     * acquisition and on every later tick.
     */
    public interface Policy {
        boolean mayAffect(LivingEntity owner, LivingEntity target);
    }

    /**
     * Immutable view of one cage, with anchor at the floor under the target. Onset is the tick its
     * spike lands. Active turns false once the cage is released and is never set back to true.
     */
    public record Cage(UUID target, Vec3 anchor, float width, float height,
                       int onset, boolean active) {}

    /**
     * Receives a whole snapshot (cleared range and every cage, including inactive ones) whenever
     * the cage set changes, and one hit event per damage attempt.
     */
    public interface Sink {
        void snapshot(double range, List<Cage> cages);
        void hit(UUID target, int tick, boolean accepted, boolean shatter);
    }

    /**
     * Mutable per-target progress: struck marks that the spike hit was attempted and accepted, and
     * broken marks that the shatter hit was delivered, so each happens at most once.
     */
    private static class Held {
        Cage cage;
        boolean struck;
        boolean broken;

        Held(Cage cage) {
            this.cage = cage;
        }
    }

    /**
     * Origin and direction are fixed at construction, and the remaining fields are filled by tick;
     * one instance serves one use and becomes inert after cancel.
     */
    public static final class Cast {
        public final Vec3 origin;
        public final Vec3 forward;
        public final Vec3 right;
        /**
         * Insertion-ordered so snapshots list cages nearest-first, in the order they were
         * acquired.
         */
        private final Map<UUID, Held> held = new LinkedHashMap<>();
        private boolean acquired;
        private boolean cancelled;
        /**
         * Starts below any valid tick so the first tick, even tick 0, is processed.
         */
        private int lastTick = -1;
        /**
         * Starts at the full RANGE and is only ever shortened during acquisition.
         */
        private double range = BaisheFrostRules.RANGE;

        public Cast(Vec3 origin, Vec3 forward) {
            this.origin = Objects.requireNonNull(origin);
            Vec3 raw = Objects.requireNonNull(forward);
            // Summing the components lets one finiteness test catch NaN or infinity in any of
            // them; a forward with near-zero horizontal length is rejected because it cannot be
            // normalised.
            if (!Double.isFinite(origin.f_82479_ + origin.f_82480_ + origin.f_82481_
                    + raw.f_82479_ + raw.f_82480_ + raw.f_82481_)
                    || raw.m_165925_() < 1.0e-5) {
                throw new IllegalArgumentException("cast transform");
            }
            // The lane is kept horizontal: the vertical part of forward is dropped before
            // normalising.
            this.forward = new Vec3(raw.f_82479_, 0, raw.f_82481_).m_82541_();
            // Perpendicular in the horizontal plane; forward (0,0,1) gives right (-1,0,0).
            this.right = new Vec3(-this.forward.f_82481_, 0, this.forward.f_82479_);
        }

        /**
         * The empty snapshot with range 0 tells the sink to clear every cage; later ticks return
         * early.
         */
        public void cancel(Sink sink) {
            cancelled = true;
            held.clear();
            sink.snapshot(0, List.of());
        }
    }

    private static HitResult ray(ServerLevel level, LivingEntity owner, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
    }

    /**
     * Expects strictly increasing ticks counted from the start of the cast; the owner, level and
     * tick decide whether the cast continues, and damage is scaled by damageScale.
     */
    public static void tick(ServerLevel level, LivingEntity owner, Cast cast, int tick,
                            DamageSource source, float damageScale, Policy policy, Sink sink) {
        Objects.requireNonNull(policy);
        Objects.requireNonNull(sink);
        Objects.requireNonNull(source);
        if (!Float.isFinite(damageScale) || damageScale < 0f) {
            throw new IllegalArgumentException("damage scale");
        }
        // Duplicate or out-of-order ticks are ignored, so each tick's effects run at most once.
        if (cast.cancelled || tick <= cast.lastTick) return;
        cast.lastTick = tick;
        // Tick DURATION itself still runs; the cast ends on a later tick, when the owner is dead,
        // or when the owner has moved to another level.
        if (!owner.m_6084_() || owner.m_9236_() != level || tick > BaisheFrostRules.DURATION) {
            cast.cancel(sink);
            return;
        }
        // Before RELEASE nothing is sampled or hit.
        if (tick < BaisheFrostRules.RELEASE) return;

        // Acquisition runs once, on the first processed tick at or after RELEASE; if that tick is
        // already past SHATTER no spike could land, so the cast is cancelled.
        if (!cast.acquired) {
            if (tick >= BaisheFrostRules.SHATTER) {
                cast.cancel(sink);
                return;
            }
            cast.acquired = true;
            // The lane is traced at 0.75 above the origin; a wall cuts the range to 0.35 short of
            // the impact, so a hit at 10.35 leaves range 10.
            Vec3 from = cast.origin.m_82520_(0, .75, 0);
            Vec3 frost = from.m_82549_(cast.forward.m_82490_(BaisheFrostRules.RANGE));
            HitResult wall = ray(level, owner, from, frost);
            if (wall.m_6662_() != HitResult.Type.MISS) {
                cast.range = Math.max(0, wall.m_82450_().m_82554_(from) - .35);
            }
            // Samples the floor every 0.5 blocks from 3 out, on the centre line and 3 blocks to
            // each side. Setting range to forward - 0.5 also ends the outer loop, because the next
            // step exceeds the new range. If the very first sample fails, range becomes 2.5 and no
            // target can be in the lane.
            for (double forward = 3; forward <= cast.range; forward += .5) {
                for (double side : new double[]{-3, 0, 3}) {
                    Vec3 probe = cast.origin.m_82549_(cast.forward.m_82490_(forward))
                            .m_82549_(cast.right.m_82490_(side));
                    // A probe fails when no floor is found from 0.75 above down to 1 below, or
                    // when the floor is more than 0.25 off the origin's height.
                    HitResult floor = ray(level, owner, probe.m_82520_(0, .75, 0), probe.m_82520_(0, -1, 0));
                    if (floor.m_6662_() == HitResult.Type.MISS
                            || Math.abs(floor.m_82450_().f_82480_ - cast.origin.f_82480_) > .25) {
                        cast.range = Math.max(0, forward - .5);
                        break;
                    }
                }
            }
            // The search box spans the cleared lane and is widened by 4 horizontally and 3
            // vertically, so inLane must still filter by the exact lane shape.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    new AABB(cast.origin, cast.origin.m_82549_(cast.forward.m_82490_(cast.range)))
                            .m_82377_(4, 3, 4), entity -> eligible(owner, entity, policy));
            // Nearest first, so the cap of MAX_TARGETS keeps the closest qualifying targets.
            targets.sort(Comparator.comparingDouble(entity -> entity.m_20238_(cast.origin)));
            for (LivingEntity target : targets) {
                Vec3 delta = target.m_20182_().m_82546_(cast.origin);
                // Targets wider than 5 or taller than 7.5 are too large to cage and are skipped.
                if (!BaisheFrostRules.inLane(delta.m_82526_(cast.forward), delta.m_82526_(cast.right),
                        delta.f_82480_, cast.range) || target.m_20205_() > 5
                        || target.m_20206_() > 7.5) continue;
                Vec3 p = target.m_20182_();
                HitResult floor = ray(level, owner, p.m_82520_(0, 1, 0), p.m_82520_(0, -2.5, 0));
                // A target needs solid ground within 0.6 below it and an unblocked line from the
                // lane's trace point to its eyes.
                if (floor.m_6662_() == HitResult.Type.MISS
                        || Math.abs(p.f_82480_ - floor.m_82450_().f_82480_) > .6
                        || ray(level, owner, from, target.m_146892_()).m_6662_()
                        != HitResult.Type.MISS) continue;
                // Onset depends on distance along the lane, so the spikes land in sequence from
                // near to far.
                Cage cage = new Cage(target.m_20148_(), floor.m_82450_(), target.m_20205_(),
                        target.m_20206_(), BaisheFrostRules.onset(delta.m_82526_(cast.forward)), true);
                cast.held.put(target.m_20148_(), new Held(cage));
                if (cast.held.size() == BaisheFrostRules.MAX_TARGETS) break;
            }
            publish(cast, sink);
        }

        // Set when a cage turns inactive, so one snapshot goes out after the loop instead of one
        // per change.
        boolean changed = false;
        for (Map.Entry<UUID, Held> entry : cast.held.entrySet()) {
            Held state = entry.getValue();
            Cage cage = state.cage;
            if (!cage.active) continue;
            Entity found = level.m_8791_(entry.getKey());
            // A cage is released if its target is gone or no longer eligible, has moved more than
            // max(1.3, 0.7 * width) from the anchor (1.3 for width 0.6, 2.8 for width 4), or is
            // blocked from the anchor.
            if (!(found instanceof LivingEntity target) || !eligible(owner, target, policy)
                    || target.m_20182_().m_82557_(cage.anchor)
                    > Math.pow(Math.max(1.3, cage.width * .7), 2)
                    || ray(level, owner, cage.anchor.m_82520_(0, .2, 0), target.m_146892_())
                    .m_6662_() != HitResult.Type.MISS) {
                state.cage = new Cage(cage.target, cage.anchor, cage.width, cage.height,
                        cage.onset, false);
                changed = true;
                continue;
            }
            // The holding phase runs from onset up to, but not including, SHATTER.
            if (tick >= cage.onset && tick < BaisheFrostRules.SHATTER) {
                if (!state.struck) {
                    state.struck = true;
                    boolean hit = target.m_6469_(source,
                            BaisheFrostRules.SPIKE_DAMAGE * damageScale);
                    sink.hit(cage.target, tick, hit, false);
                    // A spike the target refused releases the cage, so no shatter can follow.
                    if (!hit) {
                        state.cage = new Cage(cage.target, cage.anchor, cage.width,
                                cage.height, cage.onset, false);
                        changed = true;
                        continue;
                    }
                }
                // An 8-tick effect reapplied every 4 ticks, so it never lapses while the target is
                // held.
                if (tick % 4 == 0) {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 8,
                            4, false, true, true), owner);
                }
                Vec3 velocity = target.m_20184_();
                // Horizontal motion is cut to 45% each tick, and vertical motion is left
                // unchanged.
                target.m_20334_(velocity.f_82479_ * .45, velocity.f_82480_, velocity.f_82481_ * .45);
                target.f_19864_ = true;
            }
            // The shatter hit fires once per cage that was struck and is still active; it is
            // reported whether or not the damage is accepted.
            if (tick >= BaisheFrostRules.SHATTER && state.struck && !state.broken) {
                state.broken = true;
                sink.hit(cage.target, tick, target.m_6469_(source,
                        BaisheFrostRules.SHATTER_DAMAGE * damageScale), true);
            }
        }
        if (changed) publish(cast, sink);
    }

    /**
     * Excludes the owner, dead entities, entities for which m_5833_ is true, and allies of the
     * owner, then asks the policy.
     */
    private static boolean eligible(LivingEntity owner, LivingEntity target, Policy policy) {
        return target != owner && target.m_6084_() && !target.m_5833_()
                && !target.m_7307_(owner) && policy.mayAffect(owner, target);
    }

    private static void publish(Cast cast, Sink sink) {
        // Sends every cage, inactive ones included, so the sink can remove the ones that ended.
        sink.snapshot(cast.range, cast.held.values().stream().map(state -> state.cage).toList());
    }
}
