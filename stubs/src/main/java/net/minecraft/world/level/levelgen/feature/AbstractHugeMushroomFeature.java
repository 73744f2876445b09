// Stand-in for Minecraft's AbstractHugeMushroomFeature: the shared base of huge mushroom features (the stand-in grows none).
package net.minecraft.world.level.levelgen.feature;

public abstract class AbstractHugeMushroomFeature extends Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
    protected AbstractHugeMushroomFeature(com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> codec) {
        super(codec);
    }
}
