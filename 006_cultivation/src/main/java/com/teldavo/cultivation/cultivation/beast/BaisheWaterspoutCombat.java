/*
 * A waterspout at a fixed centre is driven one game tick at a time. Between ticks 48 and 188 it
 * gathers living entities in a 25-block cylinder that have a clear line from the spout axis and
 * that the Policy allows. It applies BaisheWaterspoutRules forces, periodic pulse damage near the
 * core and one outward wave hit per target. Cast holds the centre, the last processed tick and the
 * set of wave-hit UUIDs, so the same Cast must be passed on every tick.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Waterspout area effect: pull and swirl, periodic pulse damage and a single outward wave hit per target. */
public final class BaisheWaterspoutCombat {
    public interface Policy { boolean mayAffect(LivingEntity owner, LivingEntity target, Vec3 center); }
    public static final class Cast {
        public final Vec3 center; public final Set<UUID> waveHits = new HashSet<>();
        /**
         * lastTick makes a repeated or older tick a no-op.
         */
        private int lastTick = -1; private boolean cancelled;
        public Cast(Vec3 center) { this.center = center; } public void cancel() { cancelled = true; }
    }
    public static void tick(ServerLevel level, LivingEntity owner, Cast cast, int tick, DamageSource source, float pulseDamage, float waveDamage, Policy policy) {
        if (policy == null) throw new IllegalArgumentException("Host target and area permission policy required");
        if (pulseDamage < 0 || waveDamage < 0 || !Float.isFinite(pulseDamage) || !Float.isFinite(waveDamage)) throw new IllegalArgumentException("damage");
        // Ticks above 240 are ignored, and lastTick is updated even if the owner turns out to be
        // dead.
        if (cast.cancelled || tick <= cast.lastTick || tick > 240) return;
        cast.lastTick = tick;
        if (!owner.m_6084_()) { cast.cancel(); return; }
        if (tick < 48 || tick > 188) return;
        Vec3 c = cast.center;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(c.f_82479_ - 25.0, c.f_82480_ - 1, c.f_82481_ - 25.0, c.f_82479_ + 25.0, c.f_82480_ + 24.0, c.f_82481_ + 25.0), v -> v != owner && v.m_6084_() && !v.m_5833_() && !v.m_7307_(owner))) {
            if (!policy.mayAffect(owner, e, c)) continue;
            Vec3 p = e.m_20182_().m_82546_(c); double dist = Math.hypot(p.f_82479_, p.f_82481_);
            if (dist > 25.0) continue;
            // The sight line starts on the spout axis at the target's mid-height, clamped to 0.5
            // to 20 above the centre. Any block hit in between skips all effects for that target.
            Vec3 sight = c.m_82520_(0, Math.max(.5, Math.min(20.0, p.f_82480_ + e.m_20206_() * .5)), 0);
            if (level.m_45547_(new ClipContext(sight, e.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) continue;
            double[] f = BaisheWaterspoutRules.force(tick / 20.0, p.f_82479_, p.f_82480_, p.f_82481_);
            if (f[0] != 0 || f[1] != 0 || f[2] != 0) { e.m_20256_(e.m_20184_().m_82520_(f[0], f[1], f[2])); e.f_19864_ = true; }
            // Pulses fall on ticks 60, 80, 100, 120 and 140, and only hit targets within 8 blocks
            // horizontally and from -0.5 to 20 in height.
            if (tick >= 60 && tick <= 140 && tick % 20 == 0 && dist < 8.0 && p.f_82480_ >= -0.5 && p.f_82480_ <= 20.0)
                e.m_6469_(source, pulseDamage);
            // The add fails for a UUID already present, so each target takes the wave at most once
            // per cast. The band widens by half the entity's width plus 1.
            if (BaisheWaterspoutRules.waveContact(tick, dist, 1 + e.m_20205_() * .5) && cast.waveHits.add(e.m_20148_())) {
                // Pushes outward along the horizontal offset, and inv's floor avoids dividing by
                // zero at the centre.
                e.m_6469_(source, waveDamage); double inv = 1 / Math.max(.01, dist); e.m_20256_(e.m_20184_().m_82520_(p.f_82479_ * inv * .65, .32, p.f_82481_ * inv * .65)); e.f_19864_ = true;
            }
        }
    }
    private BaisheWaterspoutCombat() {}
}
