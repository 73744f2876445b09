// Stand-in for Minecraft's NoiseGeneratorSettings: the settings of a noise-based chunk generator.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * @param f_64439_ noiseSettings
 * @param f_64440_ defaultBlock
 * @param f_64441_ defaultFluid
 * @param f_209353_ noiseRouter
 * @param f_188871_ surfaceRule
 * @param f_224370_ spawnTarget: the climate points players may spawn in
 * @param f_64444_ seaLevel
 * @param f_64445_ disableMobGeneration
 * @param aquifersEnabled whether aquifers are generated
 * @param oreVeinsEnabled whether ore veins are generated
 * @param f_209354_ useLegacyRandomSource
 */
public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_,
        NoiseRouter f_209353_, SurfaceRules.RuleSource f_188871_, List<Object> f_224370_, int f_64444_,
        boolean f_64445_, boolean aquifersEnabled, boolean oreVeinsEnabled, boolean f_209354_) {
    /** OVERWORLD */
    public static final ResourceKey<NoiseGeneratorSettings> f_64432_ = key("overworld");
    /** LARGE_BIOMES */
    public static final ResourceKey<NoiseGeneratorSettings> f_188869_ = key("large_biomes");
    /** AMPLIFIED */
    public static final ResourceKey<NoiseGeneratorSettings> f_64433_ = key("amplified");

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation("minecraft", name));
    }

    /** isAquifersEnabled */
    public boolean m_158567_() {
        return aquifersEnabled;
    }

    /** oreVeinsEnabled */
    public boolean m_209369_() {
        return oreVeinsEnabled;
    }
}
