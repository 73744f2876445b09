/*
 * Geometry for where an actor should stand to grab a target, whether the grab may begin, and
 * whether a hand has reached its contact. plan aims from the feet at the target's center, places
 * the contact on the box edge facing the actor, then backs off by hand reach and shifts by the
 * hand offset; Handoff carries the grip to the next clip.
 */
package com.teldavo.cultivation.cultivation.animation;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Side-effect-free geometry for grab targeting. */
public final class GrabdashTargeting {
    public record Plan(Vec3 endpoint, Vec3 contact, Vec3 forward, double distance, boolean needsHeightAdaptation) {}
    /** Grip identity passed from the grab to the next clip. */
    public record Handoff(UUID actorId, UUID targetId, Vec3 worldContact, String hand, String nextClip) {}

    private GrabdashTargeting() {
    }

    /** Computes the actor foot position that puts the named horizontal hand on the target's near surface. */
    public static Plan plan(Vec3 actorFeet, AABB targetBounds, double horizontalHandReach, double handSideOffset) {
        if (!Double.isFinite(horizontalHandReach) || horizontalHandReach <= 0.0) {
            throw new IllegalArgumentException("hand reach");
        }
        Vec3 center = targetBounds.m_82399_();
        Vec3 horizontal = new Vec3(center.f_82479_ - actorFeet.f_82479_, 0.0, center.f_82481_ - actorFeet.f_82481_);
        // Throws when the target center sits directly above or below the feet, where no horizontal
        // aim exists.
        if (horizontal.m_82556_() < 1.0e-8) throw new IllegalArgumentException("overlapping target direction");
        Vec3 forward = horizontal.m_82541_();
        // Half-extents floored at 0.01 so a zero-width box cannot divide by zero.
        double hx = Math.max(0.01, targetBounds.m_82362_() / 2.0);
        double hz = Math.max(0.01, targetBounds.m_82385_() / 2.0);
        // Edge distance along forward: facing straight along x with hx 0.3 gives 0.3; diagonal
        // with hx and hz 0.3 gives about 0.42.
        double radius = 1.0 / Math.max(Math.abs(forward.f_82479_) / hx, Math.abs(forward.f_82481_) / hz);
        // Grip height takes the lower of 68% of box height and feet plus 1.4, clamped 0.05 inside
        // the box; a 1.8-tall box at foot level gives 1.224, within 0.15 of 1.3, so
        // needsHeightAdaptation is false.
        double y = Math.min(targetBounds.f_82292_ - .05, Math.max(targetBounds.f_82289_ + .05,
            Math.min(targetBounds.f_82289_ + targetBounds.m_82376_() * .68, actorFeet.f_82480_ + 1.4)));
        Vec3 contact = new Vec3(center.f_82479_ - forward.f_82479_ * radius, y, center.f_82481_ - forward.f_82481_ * radius);
        // Right is forward turned a quarter turn about the vertical, so handSideOffset shifts the
        // endpoint sideways.
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 endpoint = contact.m_82546_(forward.m_82490_(horizontalHandReach)).m_82546_(right.m_82490_(handSideOffset));
        // Foot height replaces the grip height so the endpoint stays at the actor's level.
        endpoint = new Vec3(endpoint.f_82479_, actorFeet.f_82480_, endpoint.f_82481_);
        return new Plan(endpoint, contact, forward, endpoint.m_82546_(actorFeet).m_165924_(),
            Math.abs(y - (actorFeet.f_82480_ + 1.3)) > .15);
    }

    public static boolean eligible(LivingEntity actor, LivingEntity target, double maxDistance) {
        // Needs two distinct living entities with equal m_9236_ results, neither m_20159_,
        // m_20280_ no more than maxDistance squared, and m_142582_ true.
        return actor != null && target != null && actor != target && actor.m_6084_() && target.m_6084_()
            && actor.m_9236_() == target.m_9236_() && !actor.m_20159_() && !target.m_20159_()
            && actor.m_20280_(target) <= maxDistance * maxDistance && actor.m_142582_(target);
    }

    public static boolean handTouches(Vec3 hand, Vec3 contact, double tolerance) {
        // A tolerance outside (0, 0.25] fails regardless of how near the hand is.
        return tolerance > 0.0 && tolerance <= 0.25 && hand.m_82557_(contact) <= tolerance * tolerance;
    }
}
