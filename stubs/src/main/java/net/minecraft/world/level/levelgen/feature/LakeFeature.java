// Stand-in for Minecraft's LakeFeature: the lake world-gen feature (the stand-in generates no world, so it places nothing).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class LakeFeature {
    /** The lake's settings. */
    public static class Configuration implements FeatureConfiguration {
    }

    /** place: the stand-in has no world generation, so no lake is placed */
    public boolean m_142674_(FeaturePlaceContext<Configuration> context) {
        return false;
    }
}
