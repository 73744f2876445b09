/*
 * Runs a frost ward that absorbs damage taken by entities inside a half-ellipsoid placed by a
 * fixed origin and facing. intercept leaves damage unchanged unless the ward is active and the
 * victim is inside. It then finds where the line from the damage's origin to the victim enters the
 * shell, drains the absorb pool and logs the hit into details.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.combat.BaisheFrostWardRules;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

final class BaisheWardRuntime {
    final Vec3 origin;
    /**
     * Index 0 is the remaining absorb pool, 1 and 2 the break time in seconds, then 12 hit slots
     * of 4 floats (time, angle, height fraction, absorbed): 3 + 12*4 = 51.
     */
    final float[] details = new float[51];
    final Vec3 forward;
    final Vec3 right;
    private int hitCount;

    BaisheWardRuntime(Vec3 origin, Vec3 forward) {
        this.origin = origin;
        this.forward = forward;
        this.right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        details[0] = 120.0f;
        details[1] = -1.0f;
        details[2] = 10.0f;
        // -1 marks hit slots not yet used.
        for (int i = 3; i < details.length; i += 4) details[i] = -1.0f;
    }

    /**
     * Local frame: x along right, y up, z against forward.
     */
    private BaisheFrostWardRules.V local(Vec3 world) {
        Vec3 offset = world.m_82546_(origin);
        return new BaisheFrostWardRules.V(
                offset.m_82526_(right), offset.f_82480_, -offset.m_82526_(forward));
    }

    boolean active(int age) {
        return age >= 36
                && age < 200
                && details[0] > 0.0f;
    }

    /**
     * Upper half of an ellipsoid with half-axes 3.875, 4.75 and 4.375, centred 0.375 along
     * negative local z.
     */
    private boolean inside(Vec3 world) {
        BaisheFrostWardRules.V p = local(world);
        double x = p.x() / 3.875;
        double y = p.y() / 4.75;
        double z = (p.z() + 0.375) / 4.375;
        return p.y() >= 0.0 && x * x + y * y + z * z <= 1.0;
    }

    /**
     * Picks the damage origin in order: an explicit origin, a projectile's previous-tick position
     * if it moved, the attacker's eyes, the direct entity's centre, then the source's own
     * position.
     */
    private static Vec3 source(DamageSource source) {
        Vec3 direct = BaisheSpellCollision.damageOrigin(source);
        if (direct != null) return direct;
        Entity shooter = source.m_7640_();
        Entity causingEntity = source.m_7639_();
        if (shooter instanceof Projectile p) {
            Vec3 previous = new Vec3(p.f_19790_, p.f_19791_, p.f_19792_);
            if (previous.m_82557_(p.m_20182_()) > 1.0E-8) return previous;
        }
        if (causingEntity instanceof LivingEntity livingShooter) {
            return livingShooter.m_146892_();
        }
        if (shooter != null) return shooter.m_20191_().m_82399_();
        return source.m_7270_();
    }

    float intercept(LivingEntity victim, DamageSource source, float damage, int age) {
        if (!active(age) || !Float.isFinite(damage) || damage <= 0.0f
                || !inside(victim.m_20191_().m_82399_())) return damage;
        Vec3 sourcePos = source(source);
        if (sourcePos == null) return damage;
        BaisheFrostWardRules.V entry = BaisheFrostWardRules.crossing(
                local(sourcePos), local(victim.m_20191_().m_82399_()));
        // If a projectile's path does not cross the shell, the shooter's line of sight is tried
        // instead.
        if (entry == null && source.m_7640_() instanceof Projectile
                && source.m_7639_() instanceof LivingEntity shooter) {
            entry = BaisheFrostWardRules.crossing(
                    local(shooter.m_146892_()), local(victim.m_20191_().m_82399_()));
        }
        if (entry == null) return damage;
        // A pool of 30 against 50 damage absorbs 30, empties the ward, records the break time and
        // passes 20 on.
        float absorbed = Math.min(details[0], damage);
        details[0] -= absorbed;
        if (details[0] <= 0.0f) {
            details[1] = age / 20.0f;
            details[2] = age / 20.0f;
        }
        // Hit slots rotate through 12 entries.
        int base = 3 + (hitCount++ % 12) * 4;
        details[base] = age / 20.0f;
        // The entry point's angle and height are normalised by the ellipsoid axes; height is
        // clamped to [0, 0.999].
        details[base + 1] = (float) Math.atan2(
                entry.x() / 3.875,
                -(entry.z() + 0.375)
                        / 4.375);
        details[base + 2] = (float) Math.max(0.0,
                Math.min(0.999, entry.y() / 4.75));
        details[base + 3] = absorbed;
        return Math.max(0.0f, damage - absorbed);
    }
}
