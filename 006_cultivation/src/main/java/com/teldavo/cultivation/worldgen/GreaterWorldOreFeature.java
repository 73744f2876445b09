/*
 * Places ores with the standard ore logic, except in the dimension whose key is Level.f_46428_,
 * where it places nothing and reports false.
 */
package com.teldavo.cultivation.worldgen;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/** 修仙大世界专属矿 Feature——主世界维度里不生成。 */
public final class GreaterWorldOreFeature extends OreFeature {
    public GreaterWorldOreFeature() {
        super(OreConfiguration.f_67837_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<OreConfiguration> ctx) {
        // The dimension key is read from the level behind the generation context before the call
        // is handed to the parent.
        if (Level.f_46428_.equals(ctx.m_159774_().m_6018_().m_46472_())) return false;
        return super.m_142674_(ctx);
    }
}
