/*
 * Moves a wave front forward along the horizontal aim and damages each living entity whose box
 * meets the band the front covered since the previous call. tick converts both times to front
 * distances and gathers candidates around the band's midpoint. It projects each box's corners onto
 * forward and side axes and tests those ranges with intersects. Reusing one Cast across calls is
 * what keeps an entity from being struck twice.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BaisheTidalCombat {
    public static final double HALF_WIDTH = 9, HEIGHT = 7.5, TRAVEL = 32, DAMAGE_MULTIPLIER = 6;
    public static final class Cast {
        private final Set<UUID> struck = new HashSet<>(); private boolean cancelled;
        public void cancel() { cancelled = true; } public int hitCount() { return struck.size(); }
    }
    private static double clamp(double u) { return Math.max(0, Math.min(1, u)); }
    /**
     * Smoothstep over 1.15 s to 6.55 s: at 1.15 s the front is 4.5, at 3.85 s u = 0.5 gives 20.5,
     * and from 6.55 s on it stays at 36.5.
     */
    public static double front(double seconds) { double u = clamp((seconds - 1.15) / 5.4); return 4.5 + TRAVEL * u * u * (3 - 2 * u); }
    /**
     * Forward ranges count up to 3.5 behind the previous front. Side and height use the fixed ±9
     * by 0 to 7.5 band measured from the origin.
     */
    public static boolean intersects(double minForward,double maxForward,double minSide,double maxSide,double minHeight,double maxHeight,double previous,double current) {
        return maxSide >= -HALF_WIDTH && minSide <= HALF_WIDTH && maxHeight >= 0 && minHeight <= HEIGHT && maxForward >= previous - 3.5 && minForward <= current;
    }
    public static int tick(ServerLevel level, LivingEntity owner, DamageSource source, Vec3 origin, Vec3 aim, double previousSeconds, double seconds, float baseDamage, Cast cast) {
        // Inactive before the front starts moving at 1.15 s and once the previous time is past 6.6
        // s.
        if (cast.cancelled || seconds < 1.15 || previousSeconds > 6.6) return 0;
        Vec3 d = new Vec3(aim.f_82479_, 0, aim.f_82481_).m_82541_();
        // An aim with no horizontal part normalizes to near zero length, so fall back to -Z.
        if (d.m_82556_() < 1e-6) d = new Vec3(0, 0, -1);
        Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_); double a = front(previousSeconds), b = front(Math.min(6.6, seconds));
        // The query box pads the half width with the band length plus 4 so the whole band around
        // mid is covered.
        int hits = 0; Vec3 mid = origin.m_82549_(d.m_82490_((a + b) * .5)); double extent = HALF_WIDTH + Math.abs(b - a) + 4;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(mid, mid).m_82377_(extent, HEIGHT, extent), e -> e != owner && e.m_6084_() && !e.m_5833_() && !owner.m_7307_(e))) {
            if (cast.struck.contains(e.m_20148_())) continue; AABB box = e.m_20191_();
            double sf = 1e9, ef = -1e9, ss = 1e9, es = -1e9;
            for (double x : new double[]{box.f_82288_, box.f_82291_}) for (double z : new double[]{box.f_82290_, box.f_82293_}) {
                Vec3 p = new Vec3(x - origin.f_82479_, 0, z - origin.f_82481_); double f = p.m_82526_(d), s = p.m_82526_(side);
                sf = Math.min(sf, f); ef = Math.max(ef, f); ss = Math.min(ss, s); es = Math.max(es, s);
            }
            if (intersects(sf, ef, ss, es, box.f_82289_ - origin.f_82480_, box.f_82292_ - origin.f_82480_, a, b)) {
                // The entity is marked before hurt is called, so it is not retried if the damage
                // is refused, and hits counts it either way.
                cast.struck.add(e.m_20148_());
                if (e.m_6469_(source, (float) (baseDamage * DAMAGE_MULTIPLIER))) { e.m_5997_(d.f_82479_ * .9, .35, d.f_82481_ * .9); e.f_19864_ = true; } hits++;
            }
        }
        return hits;
    }
    private BaisheTidalCombat() {}
}
