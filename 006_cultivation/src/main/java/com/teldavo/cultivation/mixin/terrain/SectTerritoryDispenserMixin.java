/*
 * Cancels the dispense routine of dispensers and droppers, before anything is dispensed, when
 * SectTerritoryProtection reports that the block and the position it faces cross territory.
 * DropperBlock is named as a separate target next to DispenserBlock so that its own dispenseFrom
 * is intercepted too.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {DispenserBlock.class, DropperBlock.class}, remap = false)
public abstract class SectTerritoryDispenserMixin {

    /** Cancels dispensing when the block in front lies across a sect boundary. */
    @Inject(method = {"dispenseFrom", "m_5824_"}, at = @At("HEAD"),
        cancellable = true, remap = false)
    private void cultivation$territoryDispense(ServerLevel level,
                                               BlockPos pos,
                                               CallbackInfo ci) {
        // The facing comes from DispenserBlock's property on the current state, which droppers
        // also carry. The checked target is the neighbour one step in that direction.
        Direction facing = level.m_8055_(pos)
            .m_61143_(DispenserBlock.f_52659_);
        if (SectTerritoryProtection.crosses(level, pos,
            pos.m_121945_(facing))) {
            // Cancelling at HEAD skips the whole dispense, so nothing is taken from the container.
            ci.cancel();
        }
    }

}
