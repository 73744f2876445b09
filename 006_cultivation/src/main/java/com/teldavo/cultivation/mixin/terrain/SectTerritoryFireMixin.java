/*
 * Keeps fire off protected sect territory by cancelling FireBlock.tryCatchFire for positions
 * SectTerritoryProtection guards. Only the position is tested; chance, random, age and face are
 * not consulted.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FireBlock.class, remap = false)
public abstract class SectTerritoryFireMixin {

    /** Stops fire from catching on protected sect territory. */
    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true,
        remap = false)
    private void cultivation$territoryBurn(Level level, BlockPos pos,
                                           int maxChance,
                                           RandomSource random, int age,
                                           Direction face, CallbackInfo ci) {
        // The method returns nothing, so cancelling simply skips this burn or ignite attempt and
        // leaves the block at this position as it was.
        if (SectTerritoryProtection.protectedAt(level, pos)) ci.cancel();
    }

}
