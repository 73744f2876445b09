/*
 * Works out the position of each of the 108 blades using only a blade index, a tick and a forward
 * vector. Each blade first circles on its own orbit. At its staggered launch tick it bends through
 * a cubic curve onto a forward line and then cruises away. No state is kept, so ticks can be
 * evaluated in any order. direction() gets a blade's facing from two point() samples taken close
 * together.
 */
package com.teldavo.cultivation.cultivation.sword;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Deterministic authored path for the exact 108-blade Natal Myriad formation. */
public final class NatalMyriadPath {
    public static final int BLADES = 108;
    public static final int FORM_TICKS = 32;
    public static final int FLIGHT_TICKS = 44;
    public static final int TOTAL_TICKS = 290;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private NatalMyriadPath() {}

    /**
     * Blade 0 launches at tick 32 and blade 107 at 32 + 214 = 246. Adding FLIGHT_TICKS puts the
     * last blade's end at 290, which equals TOTAL_TICKS.
     */
    public static double launch(int blade) {
        return FORM_TICKS + blade * 2.0;
    }

    /** Fades a blade in after its staggered birth and out near the end of its flight. */
    public static double opacity(int blade, double tick) {
        double born = blade * 0.15;
        double birth = Mth.m_14008_((tick - born) / 9.0, 0.0, 1.0);
        // This factor reaches zero at launch + 44 (tick 76 for blade 0), after falling linearly
        // over the 8 ticks before that.
        double dissolve = Mth.m_14008_((launch(blade) + FLIGHT_TICKS - tick) / 8.0, 0.0, 1.0);
        return birth * dissolve;
    }

    private static Vec3 right(Vec3 forward) {
        // This vector is horizontal and perpendicular to forward. It comes out zero when forward
        // points straight up or down, which is why there is a +X fallback.
        Vec3 cross = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        return NatalSwordSteering.normalizeOr(cross, new Vec3(1.0, 0.0, 0));
    }

    private static double variation(int blade, int salt) {
        // An integer hash that wraps on overflow gives each blade and salt pair a fixed
        // pseudo-random value between 0 and 1.
        int h = (blade + 1) * 0x45D9F3B + salt * 0x27D4EB2D;
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return (h & 0x7fffffff) / (double) Integer.MAX_VALUE;
    }

    private static Vec3 orbit(Vec3 forward, int blade, double tick) {
        double golden = blade * 2.399963229728653;
        double phase = golden + variation(blade, 1) * 0.5;
        double angle = phase + tick * (0.055 + variation(blade, 2) * 0.025);
        double radius = 3.6 + 4.8 * Math.sqrt(variation(blade, 3));
        radius += 0.55 * Math.sin(angle * 1.7 + phase);
        double height = 0.25 + variation(blade, 4) * 4.4 + 0.65 * Math.sin(angle + phase * 1.7)
                + 0.2 * Math.sin(tick * 0.031 + phase);
        Vec3 side = right(forward);
        Vec3 depth = side.m_82537_(UP);
        return side.m_82490_(Math.cos(angle) * radius).m_82549_(depth.m_82490_(Math.sin(angle) * radius * 0.84))
                .m_82520_(0.0, height, 0.0);
    }

    public static Vec3 point(Vec3 forward, int blade, double tick) {
        double launchAt = launch(blade);
        if (tick <= launchAt) return orbit(forward, blade, Math.max(0.0, tick));
        double elapsed = tick - launchAt;
        Vec3 start = orbit(forward, blade, launchAt);
        // This central difference over 0.02 ticks, multiplied by 50, gives the orbit's velocity
        // per tick at launch, so the curve leaves in the orbit's direction.
        Vec3 orbitVelocity = orbit(forward, blade, launchAt + 0.01).m_82546_(orbit(forward, blade, launchAt - 0.01))
                .m_82490_(50.0);
        Vec3 c1 = start.m_82549_(orbitVelocity.m_82490_(4.0));
        Vec3 spread = right(forward).m_82490_(Math.sin(blade * 2.399963) * 0.6)
                .m_82549_(UP.m_82490_(Math.cos(blade * 2.399963) * 0.45));
        Vec3 c2 = forward.m_82490_(14.0).m_82549_(spread);
        Vec3 end = forward.m_82490_(24.0).m_82549_(spread);
        if (elapsed < 12.0) {
            double t = elapsed / 12.0, s = 1.0 - t;
            return start.m_82490_(s * s * s).m_82549_(c1.m_82490_(3 * s * s * t)).m_82549_(c2.m_82490_(3 * s * t * t))
                    .m_82549_(end.m_82490_(t * t * t));
        }
        double local = elapsed - 12.0;
        // The curve's end velocity per tick is 3 × (end − c2) / 12. The exponential term starts at
        // that velocity and settles to the cruise speed with a 5-tick time constant, so there is
        // no jump in velocity where the two parts join.
        Vec3 envelopeVelocity = end.m_82546_(c2).m_82490_(0.25);
        Vec3 cruise = forward.m_82490_(2.7);
        return end.m_82549_(cruise.m_82490_(local)).m_82549_(envelopeVelocity.m_82546_(cruise)
                .m_82490_(5.0 * (1.0 - Math.exp(-local / 5.0))));
    }

    public static Vec3 direction(Vec3 forward, int blade, double tick) {
        return NatalSwordSteering.normalizeOr(point(forward, blade, tick + 0.03)
                .m_82546_(point(forward, blade, tick - 0.03)), forward);
    }
}
