/*
 * Lets territory protection stop hoppers moving items. At the head of HopperBlockEntity's static
 * pull and push routines it asks SectTerritoryProtection, and on a veto returns false so the
 * original transfer code never runs.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HopperBlockEntity.class, remap = false)
public abstract class SectTerritoryHopperMixin {

    /** Lets territory protection veto hopper extraction. */
    @Inject(method = {"suckInItems", "m_155552_"}, at = @At("HEAD"),
        cancellable = true, remap = false)
    private static void cultivation$territoryExtract(Level level,
                                                     Hopper hopper,
                                                     CallbackInfoReturnable<Boolean> cir) {
        if (SectTerritoryProtection.blocksHopper(level, hopper)) {
            // False is the result that reports no items were pulled.
            cir.setReturnValue(false);
        }
    }

    /** Lets territory protection veto hopper insertion. */
    @Inject(method = {"ejectItems", "m_155562_"}, at = @At("HEAD"),
        cancellable = true, remap = false)
    private static void cultivation$territoryInsert(
        Level level,
        BlockPos pos,
        BlockState state,
        HopperBlockEntity hopper,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Insertion is judged only from the hopper's position and block state. The block entity
        // argument is not passed on.
        if (SectTerritoryProtection.blocksOutput(level, pos, state)) {
            cir.setReturnValue(false);
        }
    }

}
