/*
 * Turns one of three movement kinds into a fixed particle burst. spec maps a kind to a particle
 * count, a spread on each axis, a speed, a height offset and a smoke flag, and spawn passes those
 * numbers to the server level at the given point.
 */
package com.teldavo.cultivation.cultivation.animation;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class QinggongCloudBurst {
    public enum Kind { GROUND, AIR_STEP, AIR_DASH }
    public record Spec(int count, double spreadX, double spreadY, double spreadZ,
                       double speed, double height, boolean smoke) {}
    private QinggongCloudBurst() {}
    public static Spec spec(Kind kind) {
        return switch (kind) {
            case GROUND -> new Spec(22, 0.44, 0.40, 0.44, 0.18, 1.0, false);
            case AIR_STEP -> new Spec(14, 0.10, 0.10, 0.10, 0.075, 0.18, true);
            case AIR_DASH -> new Spec(26, 0.65, 0.50, 0.65, 0.32, 1.0, false);
        };
    }
    public static void spawn(ServerLevel level, Vec3 at, Kind kind) {
        // If any coordinate is NaN or infinite, no burst is made and the level is never called.
        if (!Double.isFinite(at.f_82479_) || !Double.isFinite(at.f_82480_) || !Double.isFinite(at.f_82481_)) return;
        Spec spec = spec(kind);
        // The smoke flag picks between the two particle types. The height lifts the burst above
        // the point: AIR_STEP sits 0.18 higher, while GROUND and AIR_DASH sit a full block higher.
        level.m_8767_(spec.smoke() ? ParticleTypes.f_123777_ : ParticleTypes.f_123796_,
                at.f_82479_, at.f_82480_ + spec.height(), at.f_82481_, spec.count(),
                spec.spreadX(), spec.spreadY(), spec.spreadZ(), spec.speed());
    }
}
