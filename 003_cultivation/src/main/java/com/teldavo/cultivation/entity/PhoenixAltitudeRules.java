/*
 * Altitude arithmetic for a flier, with every height given as an offset above a ground Y: a cruise
 * height, a combat band from 4 to 12 above ground, a hard ceiling at 16, and tolerance checks.
 * Callers pass the ground Y and their own or the target's feet Y on each call, and no state is
 * kept between calls.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.util.Mth;

public final class PhoenixAltitudeRules {
    public static final double COMBAT_BAND_MIN_OFFSET = 4.0;
    public static final double COMBAT_BAND_MAX_OFFSET = 12.0;
    public static final double HARD_CEILING_OFFSET = 16.0;
    public static final double CRUISE_OFFSET = 6.0;
    public static final double TARGET_ALTITUDE_BONUS = 3.0;
    public static final double LANDED_EPSILON = 0.35;
    public static final double ALTITUDE_EPSILON = 0.5;

    private PhoenixAltitudeRules() {
    }

    public static double cruiseY(double groundY) {
        return groundY + CRUISE_OFFSET;
    }

    public static double hardCeilingY(double groundY) {
        return groundY + HARD_CEILING_OFFSET;
    }

    /**
     * Aims 3 above the target's feet, clamps that into the combat band, then caps it at the
     * ceiling. For example, ground 64 and feet 80 give 83, which is banded down to 76. Feet 62
     * give 65, which is raised to 68.
     */
    public static double hoverTargetY(double groundY, double targetFeetY) {
        double desired = targetFeetY + TARGET_ALTITUDE_BONUS;
        double banded = Mth.m_14008_(desired,
            groundY + COMBAT_BAND_MIN_OFFSET,
            groundY + COMBAT_BAND_MAX_OFFSET);
        return Math.min(banded, hardCeilingY(groundY));
    }

    public static boolean targetIsAboveBand(double groundY, double targetFeetY) {
        return targetFeetY + TARGET_ALTITUDE_BONUS > groundY + COMBAT_BAND_MAX_OFFSET;
    }

    public static boolean isAboveCeiling(double groundY, double selfY) {
        return selfY > hardCeilingY(groundY) + ALTITUDE_EPSILON;
    }

    /**
     * Clamps into the range from ground to ceiling, so this also floors a height that is below
     * ground.
     */
    public static double clampToCeiling(double groundY, double desiredY) {
        return Mth.m_14008_(desiredY, groundY, hardCeilingY(groundY));
    }

    /**
     * Landing is chosen only when there is neither a combat target nor a cruise target.
     */
    public static boolean shouldLand(boolean hasTarget, boolean hasCruiseTarget) {
        return !hasTarget && !hasCruiseTarget;
    }

    /**
     * Being below ground also counts as landed, because a negative difference passes the check.
     */
    public static boolean hasLanded(double groundY, double selfY) {
        return selfY - groundY <= LANDED_EPSILON;
    }

    public static boolean atAltitude(double selfY, double desiredY) {
        return Math.abs(selfY - desiredY) <= ALTITUDE_EPSILON;
    }
}
