// Stand-in for Mojang's Axis: makes rotations about a fixed axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** XP: positive x */
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle);
    /** YP: positive y */
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);
    /** ZP: positive z */
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);

    /** rotation: angle in radians. */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
