/*
 * Biome modifier read from data that appends a set of placed features to one generation step in
 * each listed biome.
 */
package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModSectOreWorldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

public record SectOreBiomeModifier(
        HolderSet<Biome> biomes,
        HolderSet<PlacedFeature> features,
        GenerationStep.Decoration step) implements BiomeModifier
{
    /**
     * Data files supply the keys biomes, features and step.
     */
    public static final Codec<SectOreBiomeModifier> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Biome.f_47432_.fieldOf("biomes").forGetter(SectOreBiomeModifier::biomes),
                    PlacedFeature.f_191774_.fieldOf("features")
                            .forGetter(SectOreBiomeModifier::features),
                    GenerationStep.Decoration.f_224188_.fieldOf("step")
                            .forGetter(SectOreBiomeModifier::step))
                    .apply(instance, SectOreBiomeModifier::new));

    @Override
    public void modify(Holder<Biome> biome, Phase phase,
                       ModifiableBiomeInfo.BiomeInfo.Builder builder)
    {
        // Work happens only in the AFTER_EVERYTHING phase and only for biomes in the set; each
        // feature in the set is then added to the configured step.
        if (phase != Phase.AFTER_EVERYTHING || !this.biomes.m_203333_(biome)) return;
        this.features.forEach(feature -> builder.getGenerationSettings()
                .m_255419_(this.step, feature));
    }

    @Override
    public Codec<? extends BiomeModifier> codec()
    {
        // Hands back the registered serializer codec for this modifier type.
        return ModSectOreWorldgen.APPEND_SECT_ORES.get();
    }
}
