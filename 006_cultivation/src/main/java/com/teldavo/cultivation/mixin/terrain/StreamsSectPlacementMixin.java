/*
 * Reroutes placement of sect settlement features when the streamsreflowing mod is loaded. The head
 * of ConfiguredFeature.place checks the feature and its configuration, and if both match it
 * returns the result of calling the feature directly. Any other feature, any other configuration
 * type, or the mod being absent falls through to the normal place body.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When Streams Reflowing is loaded, sect settlement features are placed directly
 * by the feature itself instead of through the normal configured-feature path.
 */
@Mixin(value = ConfiguredFeature.class, priority = 900, remap = false)
public abstract class StreamsSectPlacementMixin {

    /**
     * The full descriptor and its SRG name are both listed because remapping is off, so one of
     * them matches at runtime. Priority 900 is set below the default of 1000.
     */
    @Inject(
        method = {
            "place(Lnet/minecraft/world/level/WorldGenLevel;"
                + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                + "Lnet/minecraft/util/RandomSource;"
                + "Lnet/minecraft/core/BlockPos;)Z",
            "m_224953_"
        },
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void cultivation$preserveSectSlices(
        WorldGenLevel level,
        ChunkGenerator generator,
        RandomSource random,
        BlockPos origin,
        CallbackInfoReturnable<Boolean> cir
    ) {
        ConfiguredFeature<?, ?> configured = (ConfiguredFeature<?, ?>) (Object) this;
        // The instanceof patterns bind the typed feature and configuration the direct call needs.
        // Because the mod check comes last, ModList is consulted only for matching features.
        if (!(configured.f_65377_() instanceof SectSettlementFeature sect)
            || !(configured.f_65378_() instanceof NoneFeatureConfiguration config)
            || !ModList.get().isLoaded("streamsreflowing")) return;

        // Setting the return value cancels the original place, so the feature's own true or false
        // result becomes the answer.
        cir.setReturnValue(sect.m_225028_(
            config, level, generator, random, origin));
    }
}
