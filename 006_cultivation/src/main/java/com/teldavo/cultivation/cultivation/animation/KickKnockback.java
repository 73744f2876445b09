/*
 * Decides whether a kick lands and what push follows: hit runs a chain of guards, a facing test
 * and a box overlap near the attacker's foot, applies damage, and only if damage is accepted
 * applies the velocity from velocity, unless HantianLastStand.active holds for the target.
 */
package com.teldavo.cultivation.cultivation.animation;

import com.teldavo.cultivation.hantian.HantianLastStand;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Contact test and knockback velocity for the player kick. */
public final class KickKnockback {
    private KickKnockback() {
    }

    public static Vec3 velocity(double x, double z, double resistance) {
        // Non-finite input or a zero direction returns Vec3.f_82478_ without computing.
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(resistance)) return Vec3.f_82478_;
        double length = Math.hypot(x, z);
        if (length < 1.0e-6) return Vec3.f_82478_;
        // Resistance clamped to 0 to 1 scales all parts; 0.25 gives horizontal 1.95 and vertical
        // 0.54.
        double scale = 1.0 - Math.max(0.0, Math.min(1.0, resistance));
        return new Vec3(x / length * 2.6 * scale, 0.72 * scale, z / length * 2.6 * scale);
    }

    /** Applies the kick's contact on the server: damage, then knockback unless HantianLastStand is active. */
    public static boolean hit(Player attacker, LivingEntity target, float damage) {
        if (attacker.m_9236_().f_46443_ || !attacker.m_6084_() || !target.m_6084_()
            || target == attacker || attacker.m_7307_(target) || !Float.isFinite(damage)
            || damage <= 0.0F || attacker.m_20280_(target) > 4.0 || !attacker.m_142582_(target)) return false;
        Vec3 facing = attacker.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 offset = target.m_20182_().m_82546_(attacker.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Rejects when the m_82556_ of facing is below 0.5 or its m_82526_ with offset is below
        // 0.6.
        if (facing.m_82556_() < .5 || facing.m_82526_(offset) < .6) return false;
        Vec3 contact = attacker.m_20182_().m_82549_(facing.m_82490_(.85)).m_82520_(0.0, .82, 0.0);
        // Box half-extents 0.42 and 0.38 around contact make it 0.84 wide and 0.76 tall.
        AABB footSweep = new AABB(contact.f_82479_ - .42, contact.f_82480_ - .38, contact.f_82481_ - .42,
            contact.f_82479_ + .42, contact.f_82480_ + .38, contact.f_82481_ + .42);
        if (!footSweep.m_82381_(target.m_20191_())) return false;
        // A rejected damage call ends the kick with no knockback.
        if (!target.m_6469_(attacker.m_269291_().m_269075_(attacker), damage)) return false;

        Vec3 impulse = velocity(facing.f_82479_, facing.f_82481_, target.m_21133_(Attributes.f_22278_));
        // Skipping knockback still returns true, since damage already landed.
        if (impulse.m_82556_() > 0.0 && !HantianLastStand.active(target)) {
            target.m_20256_(impulse);
            target.f_19864_ = true;
        }
        return true;
    }
}
