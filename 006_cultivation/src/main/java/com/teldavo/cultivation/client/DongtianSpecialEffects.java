/*
 * Gives the Dongtian dimension fixed sky settings, a colour adjustment scaled by brightness, and a
 * per-position check that always returns false.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/** Sky and fog effects for the Dongtian dimension. */
public final class DongtianSpecialEffects extends DimensionSpecialEffects {
    public DongtianSpecialEffects() { super(192.0F, true, DimensionSpecialEffects.SkyType.NORMAL, false, false); }
    @Override public Vec3 m_5927_(Vec3 color, float brightness) {
        // At brightness 0 this keeps 6% of red and green and 9% of blue; at brightness 1 the
        // colour passes through unchanged.
        return color.m_82542_(0.94 * brightness + 0.06, 0.94 * brightness + 0.06,
                0.91 * brightness + 0.09);
    }
    @Override public boolean m_5781_(int x, int z) { return false; }
}
