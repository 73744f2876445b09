/*
 * Stops trees and huge mushrooms from placing wherever TaotieEnclosure or CityTerrain forbids a
 * tree at the placement origin.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.city.CityTerrain;
import com.teldavo.cultivation.worldgen.beast.TaotieEnclosure;

import net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * One handler covers both feature classes, because each declares the same place method taking a
 * FeaturePlaceContext.
 */
@Mixin(value = {TreeFeature.class, AbstractHugeMushroomFeature.class}, remap = false)
public abstract class CityTreePlacementMixin {
    @Inject(method = {"place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", "m_142674_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$keepWholeCityTrees(FeaturePlaceContext<?> context, CallbackInfoReturnable<Boolean> result) {
        // The two checks short-circuit: when TaotieEnclosure already prevents the tree,
        // CityTerrain is not consulted. Either refusal returns false before any blocks are placed.
        if (TaotieEnclosure.preventsTree(context.m_159774_(), context.m_159777_())||CityTerrain.preventsTree(context.m_159774_(), context.m_159777_())) result.setReturnValue(false);
    }
}
