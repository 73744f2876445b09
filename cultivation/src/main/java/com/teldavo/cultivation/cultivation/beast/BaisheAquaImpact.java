package com.teldavo.cultivation.cultivation.beast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rules of one aqua shot's splash: a shot lands (and deals its splash) at most once, and the splash
 * reaches every body whose box comes within {@link #RADIUS} blocks of the contact point.
 */
public final class BaisheAquaImpact {
    /** Splash reach in blocks, measured to the nearest point of a body's box. */
    public static final double RADIUS = 6.0;

    private BaisheAquaImpact() {}

    /** One shot's claim on its single impact. */
    public static final class Once {
        private final AtomicBoolean spent = new AtomicBoolean();

        /** Whether the shot has already landed. */
        public boolean spent() {
            return spent.get();
        }

        /** Claims the impact; true only for the first claim. */
        public boolean claim() {
            return spent.compareAndSet(false, true);
        }
    }

    /** The splash damage of a shot: its base damage (a non-finite or negative base deals none). */
    public static double damage(double baseDamage) {
        return Double.isFinite(baseDamage) ? Math.max(0.0, baseDamage) : 0.0;
    }

    /** Whether a squared distance lies within the splash radius. */
    public static boolean inRange(double distanceSquared) {
        return Double.isFinite(distanceSquared) && distanceSquared <= RADIUS * RADIUS;
    }

    /** Squared distance from a point to the nearest point of a box (0 inside it). */
    public static double distanceSquaredToBox(double x, double y, double z, double minX, double minY, double minZ,
                                              double maxX, double maxY, double maxZ) {
        double dx = Math.max(Math.max(minX - x, x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - y, y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - z, z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }
}
