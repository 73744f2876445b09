// Stand-in for Forge's ModifiableBiomeInfo: a biome's information as the biome modifiers edit it.
package net.minecraftforge.common.world;

public class ModifiableBiomeInfo {
    /** The parts of a biome that modifiers change. */
    public static class BiomeInfo {
        /** Collects a biome's changed parts. */
        public static class Builder {
            private final BiomeGenerationSettingsBuilder generationSettings = new BiomeGenerationSettingsBuilder();

            /** The features and carvers the biome generates with. */
            public BiomeGenerationSettingsBuilder getGenerationSettings() {
                return generationSettings;
            }
        }
    }
}
