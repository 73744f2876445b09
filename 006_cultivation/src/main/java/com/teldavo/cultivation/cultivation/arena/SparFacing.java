/*
 * Turns a living entity to the given yaw and pitch, setting facing, head and body along with each
 * previous-tick value so no interpolated turn shows.
 */
package com.teldavo.cultivation.cultivation.arena;

import net.minecraft.world.entity.LivingEntity;

public final class SparFacing {
    private SparFacing() {
    }

    public static void align(LivingEntity body, float yaw, float pitch) {
        body.m_146922_(yaw);
        body.f_19859_ = yaw;
        body.m_146926_(pitch);
        body.f_19860_ = pitch;
        body.m_5616_(yaw);
        body.f_20886_ = yaw;
        body.m_5618_(yaw);
        body.f_20884_ = yaw;
    }
}
