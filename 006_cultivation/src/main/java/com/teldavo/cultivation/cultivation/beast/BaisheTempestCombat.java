/*
 * Runs the server side of a fixed-centre tempest cast, once per tick, against one Cast object.
 * Each tick gathers nearby targets that the policy allows and that have open sky below the cloud
 * ceiling. Every tenth tick it applies rain damage and a wind push from BaisheTempestRules.
 * Lightning pursuit is then tracked per target in the Cast, nearest first and capped at
 * MAX_TARGETS. Every strike, whether it is blocked by terrain or reaches the target, is reported
 * to the StrikeSink with its seed and geometry.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side tick of the tempest spell: rain damage, wind push and lightning strikes. */
public final class BaisheTempestCombat {
    /**
     * Asked for each candidate target; returning false skips the target for both rain and
     * lightning.
     */
    public interface Policy { boolean mayAffect(LivingEntity caster, LivingEntity target, Vec3 center); }

    /**
     * block is true when terrain stopped the bolt, with impact and surface set to the block hit
     * and damageAccepted false. Otherwise surface may be null, and damageAccepted is the damage
     * call's result.
     */
    public record Strike(int tick, UUID victim, int seed, Vec3 origin, Vec3 impact,
            Vec3 normal, Vec3 surface, boolean block, boolean damageAccepted) { }

    public interface StrikeSink { void strike(Strike strike); }

    /**
     * Mutable per-cast state; lastTick makes repeated or older tick numbers no-ops.
     */
    public static final class Cast {
        public final Vec3 center;
        private int lastTick = -1;
        private boolean cancelled;
        private final Map<UUID, BaisheTempestRules.Pursuit> pursuing = new HashMap<>();
        public Cast(Vec3 center) {
            if (center == null || !Double.isFinite(center.f_82479_)
                    || !Double.isFinite(center.f_82480_)
                    || !Double.isFinite(center.f_82481_)) {
                throw new IllegalArgumentException("center");
            }
            this.center = center;
        }
        /**
         * Cancellation is permanent, and every later tick call returns at once.
         */
        public void cancel() { cancelled = true; pursuing.clear(); }
        public int trackedTargets() { return pursuing.size(); }
    }

    public static void tick(ServerLevel level, LivingEntity caster, Cast cast,
            int tick, DamageSource rainSource, DamageSource lightningSource,
            float damageScale, Policy policy, StrikeSink events) {
        Objects.requireNonNull(policy, "Host permission policy required");
        Objects.requireNonNull(events, "Strike replication sink required");
        if (!Float.isFinite(damageScale) || damageScale < 0) {
            throw new IllegalArgumentException("damage scale");
        }
        // Repeated or out-of-order tick numbers are ignored before any state changes.
        if (cast.cancelled || tick <= cast.lastTick) return;
        cast.lastTick = tick;
        // The cast ends for good once the caster's check fails or the tick passes DURATION.
        if (!caster.m_6084_() || tick > BaisheTempestRules.DURATION) {
            cast.cancel(); return;
        }
        // Outside the active window, pursuits are dropped, but the cast stays alive.
        if (tick < BaisheTempestRules.START || tick > BaisheTempestRules.END) {
            cast.pursuing.clear(); return;
        }
        final Vec3 center = cast.center;
        final var eligible = new ArrayList<LivingEntity>();
        // The search box is 96 blocks square and spans from 0.5 below to 28 above the centre;
        // eligible() then trims it to a circle of radius 48.
        for (final var target : level.m_6443_(LivingEntity.class, new AABB(
                center.f_82479_ - 48, center.f_82480_ - .5, center.f_82481_ - 48,
                center.f_82479_ + 48, center.f_82480_ + 28, center.f_82481_ + 48),
                e -> e != caster && e.m_6084_() && !e.m_5833_() && !e.m_7307_(caster))) {
            final var offset = target.m_20182_().m_82546_(center);
            if (!BaisheTempestRules.eligible(offset.f_82479_, offset.f_82480_,
                    offset.f_82481_, true) || !policy.mayAffect(caster, target, center)) {
                continue;
            }
            final Vec3 eye = target.m_146892_();
            // Skip targets above the cloud ceiling or sheltered from the sky.
            if (eye.f_82480_ >= center.f_82480_ + 28 || level.m_45547_(new ClipContext(
                    new Vec3(eye.f_82479_, center.f_82480_ + 28, eye.f_82481_),
                    eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    caster)).m_6662_() != HitResult.Type.MISS) continue;
            eligible.add(target);
            // Eligibility is gathered every tick for lightning, but rain damage and push happen
            // only on ticks divisible by 10.
            if (tick % 10 != 0) continue;
            target.m_6469_(rainSource, BaisheTempestRules.damage(tick,
                    offset.f_82479_, offset.f_82480_, offset.f_82481_, true) * damageScale);
            // force takes age in seconds, so the tick is divided by 20. The horizontal push is
            // multiplied by 4, and vertical velocity is left unchanged.
            final double[] push = BaisheTempestRules.force(tick / 20.0,
                    offset.f_82479_, offset.f_82480_, offset.f_82481_, true);
            target.m_20256_(target.m_20184_().m_82520_(push[0] * 4, 0, push[2] * 4));
            target.f_19864_ = true;
        }
        final Set<UUID> valid = new HashSet<>();
        for (final LivingEntity target : eligible) {
            if (target.m_6084_()) valid.add(target.m_20148_());
        }
        // Pursuits for targets no longer eligible this tick are dropped.
        cast.pursuing.keySet().retainAll(valid);
        // Sorting by squared distance, then entity id, gives a fixed order, so the nearest targets
        // claim the MAX_TARGETS slots.
        eligible.sort(Comparator.comparingDouble((LivingEntity e) ->
                e.m_20182_().m_82557_(center)).thenComparingInt(Entity::m_19879_));
        for (final LivingEntity target : eligible) {
            if (!target.m_6084_()) continue;
            final UUID id = target.m_20148_();
            var pursuit = cast.pursuing.get(id);
            if (pursuit == null) {
                // At the cap, new targets wait until a slot frees.
                if (cast.pursuing.size() >= BaisheTempestRules.MAX_TARGETS) continue;
                pursuit = new BaisheTempestRules.Pursuit();
                cast.pursuing.put(id, pursuit);
            }
            if (pursuit.step(tick, true, target.m_19879_())) {
                // Seed example: entity id 10005 gives floorMod 5, times 97 is 485; after the first
                // strike, adding 7919 gives 8404.
                final int seed = Math.floorMod(target.m_19879_(), 10000)
                        * 97 + pursuit.strikes() * 7919;
                Vec3 impact = target.m_146892_();
                final Vec3 origin = cloudOrigin(center, impact, seed);
                // The impact moves to where the bolt line enters the target's bounding box, or
                // stays at the eye if the line misses it.
                impact = target.m_20191_().m_82371_(origin, impact).orElse(impact);
                final BlockHitResult blocked = level.m_45547_(new ClipContext(origin,
                        impact, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, caster));
                // A blocked bolt deals no damage and drops the pursuit, so the target starts over
                // with a fresh first-strike delay on its next eligible tick.
                if (blocked.m_6662_() == HitResult.Type.BLOCK) {
                    final Vec3 point = blocked.m_82450_();
                    final Vec3 normal = Vec3.m_82528_(blocked.m_82434_().m_122436_());
                    events.strike(new Strike(tick, id, seed, origin, point, normal,
                            point, true, false));
                    cast.pursuing.remove(id);
                    continue;
                }
                // A probe 4 blocks below the impact finds a surface; without one, surface is null
                // and the normal points straight up.
                final BlockHitResult ground = level.m_45547_(new ClipContext(impact,
                        impact.m_82520_(0, -4, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                final Vec3 surface = ground.m_6662_() == HitResult.Type.BLOCK
                        ? ground.m_82450_() : null;
                final Vec3 normal = surface == null ? new Vec3(0, 1, 0) :
                        Vec3.m_82528_(ground.m_82434_().m_122436_());
                final boolean applied = target.m_6469_(lightningSource,
                        BaisheTempestRules.LIGHTNING_DAMAGE * damageScale);
                events.strike(new Strike(tick, id, seed, origin, impact, normal,
                        surface, false, applied));
                if (!target.m_6084_()) cast.pursuing.remove(id);
            }
        }
    }

    /**
     * Returns the fractional part of a scaled sine, in [0, 1), so the same seed always gives the
     * same value.
     */
    private static double rnd(int i) {
        final double x = Math.sin(i * 127.1 + 104729.0) * 43758.5453;
        return x - Math.floor(x);
    }
    private static Vec3 cloudOrigin(Vec3 c, Vec3 end, int seed) {
        // The origin lands within ±3.75 blocks horizontally of the impact, and 34.375 to 38.75
        // blocks above the centre.
        return new Vec3(end.f_82479_ + (rnd(seed + 1) - .5) * 120 / 16,
                c.f_82480_ + (550 + rnd(seed + 2) * 70) / 16,
                end.f_82481_ + (rnd(seed + 3) - .5) * 120 / 16);
    }

    private BaisheTempestCombat() { }
}
