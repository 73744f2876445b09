// Stand-in for Minecraft's Feature: a world-gen feature that places blocks when asked.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) {
        this.codec = codec;
    }

    /** place: places the feature; true when it placed something (a feature overrides this or the readable place). */
    public boolean m_142674_(FeaturePlaceContext<FC> context) {
        return place(context);
    }

    /** place (readable name; reached through m_142674_). */
    public boolean place(FeaturePlaceContext<FC> context) {
        return false;
    }
}
