package com.teldavo.cultivation.util;

import com.teldavo.cultivation.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Emits small heart particles at shoulder height beside a living entity. Only runs on the server.
 */
public final class SmallHeartParticleEmitter {
    public static final double SHOULDER_OFFSET = 0.58D;
    public static final double HEIGHT_RATIO = 0.72D;
    /** Visual strength at or above which a second heart is emitted. */
    public static final float SECOND_HEART_THRESHOLD = 4.0F;

    private SmallHeartParticleEmitter() {}

    public static int emit(@Nullable LivingEntity entity, float visualStrength) {
        // A null entity or a non-server level emits nothing and returns 0.
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int count = countForStrength(visualStrength);
        Vec3 forward = entity.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // A near-zero forward vector falls back to +Z, so the right vector below always has a
        // usable direction.
        if (forward.m_82556_() < 1.0E-8D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        // Right vector for Minecraft's +Z-forward/+Y-up convention. It is purely presentational.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Worked example: base 64 and 1.8 give 64 + 1.8 × 0.72 = 65.296.
        double y = entity.m_20186_() + entity.m_20206_() * HEIGHT_RATIO;
        emitOne(level, entity, right, y, 1.0D);
        if (count == 2) {
            // The second heart goes on the opposite side (side −1), 0.12 higher than the first.
            emitOne(level, entity, right, y + 0.12D, -1.0D);
        }
        return count;
    }

    /**
     * NaN or infinite strength gives one heart. For example, 3.9 gives 1 and 4.0 gives 2.
     */
    public static int countForStrength(float visualStrength) {
        return Float.isFinite(visualStrength) && visualStrength >= SECOND_HEART_THRESHOLD ? 2 : 1;
    }

    private static void emitOne(ServerLevel level, LivingEntity entity, Vec3 right, double y, double side) {
        // One particle with a small random spread around the shoulder point.
        level.m_8767_(ModParticles.SMALL_HEART.get(),
                entity.m_20185_() + right.f_82479_ * SHOULDER_OFFSET * side,
                y,
                entity.m_20189_() + right.f_82481_ * SHOULDER_OFFSET * side,
                1, 0.04D, 0.05D, 0.04D, 0.0D);
    }
}
