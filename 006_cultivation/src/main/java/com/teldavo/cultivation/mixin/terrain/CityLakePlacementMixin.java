/*
 * Cancels lake placement wherever CityLakeProtection.prevents holds for the context's m_159774_
 * and m_159777_ values.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.city.CityLakeProtection;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LakeFeature.class, remap = false)
public abstract class CityLakePlacementMixin {
    /**
     * Returning false at HEAD gives the normal "not placed" result before any lake blocks are
     * written, so a prevented lake leaves the terrain exactly as it was.
     */
    @Inject(method = {"place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", "m_142674_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$preserveCitySurface(FeaturePlaceContext<LakeFeature.Configuration> context, CallbackInfoReturnable<Boolean> result) {
        if (CityLakeProtection.prevents(context.m_159774_(), context.m_159777_())) result.setReturnValue(false);
    }
}
