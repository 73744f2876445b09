/*
 * Finds the first active Bingyong shield that an attack segment passes through and lets that
 * soldier absorb the damage. find tests each shield's plane for a crossing, keeps points inside
 * the shield's clipped outline widened by the attack's half-width, and returns the crossing
 * nearest the start; consume then applies damage to that contact.
 */
package com.teldavo.cultivation.entity.summon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds the first active shield crossed by an attack segment. */
public final class BingyongWard {
    /**
     * fraction is how far along the segment the shield was crossed, from 0 at start to 1 at end.
     */
    public record Contact(BingyongEntity soldier, Vec3 point, double fraction) {}

    public static Contact find(ServerLevel level, Entity source,
                               LivingEntity attacker, Vec3 start, Vec3 end,
                               double hitboxWidth) {
        // Non-finite inputs yield no contact.
        if (!finite(start) || !finite(end) || !Double.isFinite(hitboxWidth))
            return null;
        Contact best = null;
        for (BingyongEntity shield : level.m_6443_(BingyongEntity.class,
                new AABB(start, end).m_82400_(3),
                BingyongEntity::shieldActive)) {
            if (source == shield || (attacker != null &&
                    SummonOwnerRules.isFriendlyTo(shield, attacker))) continue;
            Vec3 forward = shield.shieldNormal();
            Vec3 center = shield.shieldCenter();
            // Signed offsets of both ends along the shield's facing.
            double before = start.m_82546_(center).m_82526_(forward);
            double after = end.m_82546_(center).m_82526_(forward);
            // Skips segments parallel to the plane or with both ends on the same side; an end
            // lying exactly on the plane still counts.
            if (Math.abs(before - after) < 1e-8 || before * after > 0) continue;
            // Example: before 2 and after -1 give 2 / 3, two-thirds along the segment.
            double fraction = before / (before - after);
            if (fraction < 0 || fraction > 1) continue;
            Vec3 point = start.m_165921_(end, fraction);
            Vec3 local = point.m_82546_(center);
            Vec3 side = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
            // Half the hitbox width, clamped to 0..1, widens every bound below.
            double radius = Math.max(0, Math.min(hitboxWidth / 2, 1));
            // Inside means within 1.1875 sideways and 1.125 vertically, with corners cut where
            // their sum exceeds 2.0625.
            if (Math.abs(local.m_82526_(side)) > 1.1875 + radius ||
                    Math.abs(local.f_82480_) > 1.125 + radius ||
                    Math.abs(local.m_82526_(side)) +
                    Math.abs(local.f_82480_) > 2.0625 + radius)
                continue;
            // The smallest fraction wins, so the shield met first along the path blocks the
            // attack.
            if (best == null || fraction < best.fraction())
                best = new Contact(shield, point, fraction);
        }
        return best;
    }

    public static boolean consume(Contact contact, float damage) {
        // Rejects contacts whose shield has since dropped and non-finite or non-positive damage.
        if (contact == null || !contact.soldier().shieldActive() ||
                !Float.isFinite(damage) || damage <= 0) return false;
        contact.soldier().absorb(damage);
        return true;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) &&
                Double.isFinite(vector.f_82480_) &&
                Double.isFinite(vector.f_82481_);
    }
}
