/*
 * Collision tests for a wide shot travelling from one point to another. block casts several
 * parallel rays and returns the nearest block hit. living sweeps the path for living entities,
 * widening each box by the shot radius, and returns the nearest one that the predicate accepts.
 * along measures hits by their projection onto the shot's direction, so results are compared by
 * forward distance.
 */
package com.teldavo.cultivation.entity;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class QingqiuCannonCollision {
    private QingqiuCannonCollision() {
    }

    /**
     * Projects the point's offset from the start onto the unit direction, giving the distance
     * along the ray. The value is negative for points behind the start.
     */
    public static double along(Vec3 from, Vec3 direction, Vec3 point) {
        return point.m_82546_(from).m_82526_(direction.m_82541_());
    }

    // Casts the center ray plus a flattened ring of 8 offset rays and keeps the nearest block hit.
    public static BlockHitResult block(ServerLevel level, Entity shot, Vec3 from, Vec3 to, double radius) {
        Vec3 forward = to.m_82546_(from).m_82541_();
        // Forward crossed with world up gives a sideways axis. When the shot is nearly vertical
        // that product vanishes, so +X is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-8) {
            right = new Vec3(1, 0, 0);
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        BlockHitResult best = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, shot));
        double distance = best.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : along(from, forward, best.m_82450_());
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            // The ring is an ellipse squashed to 0.3 of the radius vertically. With radius 1, ray
            // i=2 sits 0.3 up and ray i=0 sits 1 to the right.
            Vec3 offset = right.m_82490_(Math.cos(a) * radius).m_82549_(up.m_82490_(Math.sin(a) * radius * 0.3));
            BlockHitResult hit = level.m_45547_(new ClipContext(from.m_82549_(offset), to.m_82549_(offset),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot));
            double t = along(from, forward, hit.m_82450_());
            if (hit.m_6662_() != HitResult.Type.MISS && t < distance) {
                best = hit;
                distance = t;
            }
        }
        return best;
    }

    /**
     * Returns the living target whose widened box the path enters closest to the start, or null
     * when none qualifies. At most 128 candidates are examined.
     */
    public static EntityHitResult living(ServerLevel level, Entity shot, Vec3 from,
            Vec3 to, double radius, Predicate<Entity> valid) {
        EntityHitResult best = null;
        double nearest = Double.MAX_VALUE;
        int checked = 0;
        for (LivingEntity target : level.m_45976_(LivingEntity.class,
                shot.m_20191_().m_82369_(to.m_82546_(from)).m_82400_(2.8))) {
            if (++checked > 128) {
                break;
            }
            if (!valid.test(target)) {
                continue;
            }
            AABB box = target.m_20191_().m_82377_(radius, radius * 0.3, radius);
            // A start point already inside the widened box counts as a hit right at the start.
            Vec3 at = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
            if (at == null) {
                continue;
            }
            double distance = from.m_82557_(at);
            if (distance < nearest) {
                best = new EntityHitResult(target, at);
                nearest = distance;
            }
        }
        return best;
    }
}
