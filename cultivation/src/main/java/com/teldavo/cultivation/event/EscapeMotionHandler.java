package com.teldavo.cultivation.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Movement of escape techniques: the escaping body is moved only to a finite destination within
 * reach, and a client look is applied only when its angles are finite.
 */
public final class EscapeMotionHandler {
    private EscapeMotionHandler() {}

    /** Farthest one escape move may carry the body, blocks. */
    static final double MAX_MOVE = 64.0D;

    /** Moves the entity to destination; false (and no move) when it is invalid or too far. */
    public static boolean moveValidated(LivingEntity entity, Vec3 destination) {
        if (entity == null || destination == null || !Double.isFinite(destination.f_82479_)
                || !Double.isFinite(destination.f_82480_) || !Double.isFinite(destination.f_82481_)) return false;
        if (entity.m_20182_().m_82557_(destination) > MAX_MOVE * MAX_MOVE) return false;
        entity.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        return true;
    }

    /** Applies a client look; false when the angles are not finite. Pitch is clamped to ±90. */
    public static boolean applyLook(ServerPlayer player, float yaw, float pitch) {
        if (player == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return false;
        player.m_146922_(yaw);
        player.m_146926_(Math.max(-90.0F, Math.min(90.0F, pitch)));
        player.m_5616_(yaw);
        return true;
    }
}
