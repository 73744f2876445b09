/*
 * Pure helpers shared by the lance sweep. They cover tip travel from elapsed seconds, the active
 * tick window, a per-cast set of hit ids, a box test against the swept body in local units, and
 * the terminal-target match.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BaisheIceLanceRules {
    /** 释放后尖端前进的距离（局部单位），上限为总行程。 */
    public static double travel(double seconds) {
        // Zero before release, then 960 units per second, capped at 768. For example, 2.5 s gives
        // 96, and 3.2 s or later gives 768.
        return Math.max(0, Math.min(BaisheIceLanceSpec.TRAVEL, (seconds - BaisheIceLanceSpec.RELEASE) * BaisheIceLanceSpec.SPEED));
    }

    public static double tipZ(double seconds) { return -340 - travel(seconds); }

    public static boolean active(int tick) {
        return tick >= BaisheIceLanceSpec.RELEASE_TICK && tick <= BaisheIceLanceSpec.END_TICK;
    }

    public static final class Ledger {
        private final Set<UUID> ids = new HashSet<>();
        /**
         * Refuses a duplicate id, and any new id once MAX_TARGETS are held.
         */
        public boolean claim(UUID id) { return ids.size() < BaisheIceLanceSpec.MAX_TARGETS && ids.add(id); }
        public int size() { return ids.size(); }
        public void clear() { ids.clear(); }
    }

    /** 局部坐标下的包围盒是否落在已扫过的枪身范围内。 */
    public static boolean broadContact(double x, double y, double z,
            double width, double height, double stop) {
        if (!Double.isFinite(x + y + z + width + height + stop) || width < 0 || height < 0)
            return false;
        // Lateral test against the axis at x 64, widened by half the box width.
        if (Math.abs(x - BaisheIceLanceSpec.X) > BaisheIceLanceSpec.COLLISION_RADIUS + width * 0.5)
            return false;
        if (y + height < 36 - BaisheIceLanceSpec.COLLISION_RADIUS
                || y > 36 + BaisheIceLanceSpec.COLLISION_RADIUS) return false;
        // The box must lie between the tail and the tip at the clamped stop distance.
        if (z > BaisheIceLanceSpec.TAIL_Z) return false;
        return z >= -340 - Math.max(0, Math.min(BaisheIceLanceSpec.TRAVEL, stop));
    }

    public static boolean terminalHit(UUID designated, UUID hit) {
        return designated != null && designated.equals(hit);
    }

    private BaisheIceLanceRules() { }
}
