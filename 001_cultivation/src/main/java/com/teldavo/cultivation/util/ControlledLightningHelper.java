/*
 * Tags lightning bolts with a boolean stored under CONTROLLED_TAG in their persistent data, which
 * isControlled reads back.
 */
package com.teldavo.cultivation.util;

import net.minecraft.world.entity.LightningBolt;

import org.jetbrains.annotations.Nullable;

/** Marks and recognizes lightning bolts spawned under cultivation control. */
public final class ControlledLightningHelper {
    public static final String CONTROLLED_TAG = "teldavo_cultivation:controlled_lightning";

    private ControlledLightningHelper() {
    }

    /**
     * Returns the same bolt so the call can be chained; null is rejected with an exception.
     */
    public static <T extends LightningBolt> T mark(T bolt) {
        if (bolt == null) throw new IllegalArgumentException("Controlled lightning cannot be null");
        bolt.getPersistentData().m_128379_(CONTROLLED_TAG, true);
        return bolt;
    }

    /**
     * A null bolt counts as not controlled.
     */
    public static boolean isControlled(@Nullable LightningBolt bolt) {
        return bolt != null && bolt.getPersistentData().m_128471_(CONTROLLED_TAG);
    }
}
