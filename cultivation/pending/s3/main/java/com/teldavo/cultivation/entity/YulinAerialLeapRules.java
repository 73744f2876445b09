package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Qingxiao Yulin's aerial long leap: a leap that follows a target off the ground. It is worth
 * opening only at an airborne (or raised) target inside the long-leap band; each tick moves the
 * body toward the point the leap curve (YulinMotionRules: progress and arc) puts it at, and only
 * through chunks that are resident.
 */
public final class YulinAerialLeapRules {
    /** A target this far above the leaper counts as aerial even when it stands on something. */
    public static final double RAISED_TARGET_BLOCKS = 2.0D;

    private YulinAerialLeapRules() {
    }

    /** A living, airborne or raised target whose distance lies in the long-leap band. */
    public static boolean worthwhile(LivingEntity leaper, @Nullable LivingEntity target) {
        if (leaper == null || target == null || !target.m_6084_()) return false;
        boolean aerial = !target.m_20096_() || target.m_20186_() - leaper.m_20186_() >= RAISED_TARGET_BLOCKS;
        return aerial && YulinMotionRules.leapWorthwhile(Math.sqrt(leaper.m_20238_(target.m_20182_())));
    }

    /** Whether every chunk the box touches is resident (loaded and ticking). */
    public static boolean resident(ServerLevel level, AABB box) {
        int minX = (int) Math.floor(box.f_82288_) >> 4;
        int maxX = (int) Math.floor(box.f_82291_) >> 4;
        int minZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxZ = (int) Math.floor(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!ChunkResidency.isResident(level, x, z)) return false;
            }
        }
        return true;
    }

    /**
     * The move for this tick: from the current position to origin + (destination - origin) x
     * progress, lifted by the leap arc.
     */
    public static Vec3 step(Vec3 origin, Vec3 destination, Vec3 current, int tick) {
        double progress = YulinMotionRules.leapProgress(tick);
        Vec3 desired = origin.m_82549_(destination.m_82546_(origin).m_82490_(progress))
                .m_82520_(0.0D, YulinMotionRules.leapHeight(tick), 0.0D);
        return desired.m_82546_(current);
    }
}
