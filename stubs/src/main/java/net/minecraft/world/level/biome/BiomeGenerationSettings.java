// Stand-in for Minecraft's BiomeGenerationSettings: the placed features a biome runs, one list per decoration step.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
        this.features = List.copyOf(features);
    }

    /** features: the placed features of each decoration step, in step order */
    public List<HolderSet<PlacedFeature>> m_47818_() {
        return features;
    }
}
