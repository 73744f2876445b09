package com.teldavo.cultivation.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SpellReflectionGeometry {
    private SpellReflectionGeometry() {
    }

    public static Vec3 handAnchor(LivingEntity caster) {
        Vec3 look = safeDirection(caster.m_20154_());
        Vec3 right = rightVector(look);
        // Offsets 0.72 along the look, 0.5 to the right, then 0.4 straight down in world space, so
        // the drop ignores pitch.
        return caster.m_146892_().m_82549_(look.m_82490_(0.72)).m_82549_(right.m_82490_(0.5)).m_82520_(0.0, -0.4, 0.0);
    }

    // Sways the held spell in a small ellipse around the hand anchor as it ages.
    public static Vec3 heldPosition(LivingEntity caster, int holdingAge) {
        Vec3 look = safeDirection(caster.m_20154_());
        Vec3 right = rightVector(look);
        Vec3 up = right.m_82537_(look);
        // Falls back to world up if the cross product degenerates.
        up = up.m_82556_() < 0.00000001 ? new Vec3(0.0, 1.0, 0.0) : up.m_82541_();
        // Negative ages clamp to zero; at 0.105 radians per step one sway cycle takes about 60
        // steps.
        double angle = Math.max(0, holdingAge) * 0.105;
        return handAnchor(caster)
                .m_82549_(right.m_82490_(Math.cos(angle) * 0.1))
                .m_82549_(up.m_82490_(Math.sin(angle) * 0.12));
    }

    // Horizontal unit vector to the right of the look direction; falls back to +X when looking straight up or down.
    public static Vec3 rightVector(Vec3 look) {
        // Swapping x and z with a sign flip turns the look 90 degrees horizontally; y is dropped
        // to keep it level.
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        return right.m_82556_() < 0.00000001 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
    }

    // Normalizes the direction, or returns +Z for null, non-finite or near-zero input.
    public static Vec3 safeDirection(Vec3 direction) {
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 0.00000001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }
}
