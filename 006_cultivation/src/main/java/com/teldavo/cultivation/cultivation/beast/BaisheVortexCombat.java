/*
 * Each call sweeps a sphere of PROJECTILE_RADIUS from `from` to `to` against block collision boxes
 * and living entities, using BaisheVortexRules.sweep to find the earliest contact fraction. On the
 * first contact it claims the Cast and damages every eligible entity whose box lies within
 * SPLASH_RADIUS of the contact point. It then reports an Impact through sync. Only the call that
 * claims returns true.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Sweeps the vortex projectile through the world and applies its splash damage once per cast. */
public final class BaisheVortexCombat {
    /**
     * kind is "block" or "entity", whichever was touched first.
     */
    public record Impact(Vec3 center, String kind, double radius) {}
    private static double[] xyz(Vec3 v) { return new double[]{v.f_82479_, v.f_82480_, v.f_82481_}; }
    private static double contact(Vec3 a, Vec3 b, AABB box) {
        return BaisheVortexRules.sweep(xyz(a), xyz(b), new double[]{box.f_82288_, box.f_82289_, box.f_82290_}, new double[]{box.f_82291_, box.f_82292_, box.f_82293_}, BaisheVortexRules.PROJECTILE_RADIUS);
    }
    public static boolean step(ServerLevel level, LivingEntity owner, DamageSource damageSource, Vec3 from, Vec3 to, float splashDamage, BaisheVortexRules.Cast cast, Consumer<Impact> sync) {
        // A spent cast returns false before the damage value is checked.
        if (cast.spent()) return false; if (!Float.isFinite(splashDamage) || splashDamage < 0) throw new IllegalArgumentException("splashDamage");
        double best = Double.POSITIVE_INFINITY; String kind = "block";
        AABB swept = new AABB(from, to).m_82400_(BaisheVortexRules.PROJECTILE_RADIUS);
        for (VoxelShape shape : level.m_186434_(owner, swept)) for (AABB box : shape.m_83299_()) { double t = contact(from, to, box); if (t < best) best = t; }
        for (LivingEntity e : level.m_6443_(LivingEntity.class, swept, e -> e != owner && e.m_6084_() && !e.m_5833_() && !owner.m_7307_(e))) {
            // An entity replaces a block hit only when strictly earlier, so a tie stays "block".
            double t = contact(from, to, e.m_20191_()); if (t < best) { best = t; kind = "entity"; }
        }
        // No contact within this step, or a cast already claimed, leaves everything untouched.
        if (!Double.isFinite(best) || !cast.claim()) return false;
        Vec3 p = from.m_165921_(to, best); double range = BaisheVortexRules.SPLASH_RADIUS;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(range), e -> e != owner && e.m_6084_() && !e.m_5833_() && !owner.m_7307_(e))) {
            // Distance is measured to the nearest point of the box, not its centre, so large
            // entities are reached from farther away.
            AABB b = e.m_20191_(); if (BaisheVortexRules.distanceSquared(xyz(p), new double[]{b.f_82288_, b.f_82289_, b.f_82290_}, new double[]{b.f_82291_, b.f_82292_, b.f_82293_}) <= range * range) e.m_6469_(damageSource, splashDamage);
        }
        sync.accept(new Impact(p, kind, range)); return true;
    }
    private BaisheVortexCombat() {}
}
