/*
 * Spawns one or two small heart particles beside an entity's shoulders on the server, with the
 * count chosen from a visual strength.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SmallHeartParticleEmitter {
    public static final double SHOULDER_OFFSET = 0.58D;
    public static final double HEIGHT_RATIO = 0.72D;
    public static final float SECOND_HEART_THRESHOLD = 4.0F;

    private SmallHeartParticleEmitter() {
    }

    /**
     * Returns the number of hearts spawned, or 0 when there is no entity or it is not in a server
     * level.
     */
    public static int emit(@Nullable LivingEntity entity, float visualStrength) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int count = countForStrength(visualStrength);
        // Only the horizontal facing matters. A look straight up or down leaves almost nothing, so
        // it falls back to +z before normalising.
        Vec3 look = entity.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 1.0E-8D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        // Rotating the facing a quarter turn gives the shoulder axis. For example, facing (1, 0,
        // 0) gives side (0, 0, 1).
        Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        double y = entity.m_20186_() + entity.m_20206_() * HEIGHT_RATIO;
        emitOne(level, entity, side, y, 1.0D);
        if (count == 2) {
            // The second heart sits on the opposite shoulder, 0.12 higher.
            emitOne(level, entity, side, y + 0.12D, -1.0D);
        }
        return count;
    }

    /**
     * A strength of 4 or more gives two hearts. NaN and both infinities give one.
     */
    public static int countForStrength(float visualStrength) {
        return Float.isFinite(visualStrength) && visualStrength >= SECOND_HEART_THRESHOLD ? 2 : 1;
    }

    private static void emitOne(ServerLevel level, LivingEntity entity, Vec3 side, double y, double sideSign) {
        level.m_8767_(
                ModParticles.SMALL_HEART.get(),
                entity.m_20185_() + side.f_82479_ * SHOULDER_OFFSET * sideSign,
                y,
                entity.m_20189_() + side.f_82481_ * SHOULDER_OFFSET * sideSign,
                1,
                0.04D,
                0.05D,
                0.04D,
                0.0D);
    }
}
