package com.teldavo.cultivation.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Sky and fog of the inner world: the normal sky without clouds, and a fog that stays a soft,
 * slightly violet haze however dark it gets (it never falls below a third of its colour).
 */
public final class InnerWorldSpecialEffects extends DimensionSpecialEffects {
    public InnerWorldSpecialEffects() {
        super(Float.NaN, true, DimensionSpecialEffects.SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
        double light = 0.33 + 0.67 * brightness;
        return color.m_82542_(light, light * 0.96, Math.min(1.0, light * 1.04));
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }
}
