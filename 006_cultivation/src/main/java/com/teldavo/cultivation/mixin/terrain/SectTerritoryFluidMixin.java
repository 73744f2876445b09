/*
 * Refuses fluid flow whose step from the source position to the target crosses territory,
 * according to SectTerritoryProtection. It does this by making FlowingFluid.canSpreadTo answer
 * false before its own rules run.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FlowingFluid.class, remap = false)
public abstract class SectTerritoryFluidMixin {

    /** Stops fluids from spreading across a territory boundary. */
    @Inject(method = {"canSpreadTo", "m_75977_"}, at = @At("HEAD"),
        cancellable = true, remap = false)
    private void cultivation$territoryFluid(BlockGetter getter, BlockPos from,
                                            BlockState fromState,
                                            Direction direction,
                                            BlockPos to, BlockState toState,
                                            FluidState toFluid, Fluid fluid,
                                            CallbackInfoReturnable<Boolean> cir) {
        // The territory check needs a Level. When canSpreadTo is handed any other BlockGetter, the
        // veto is skipped and the original test decides.
        if (getter instanceof Level level
            && SectTerritoryProtection.crosses(level, from, to)) {
            // Returning false at HEAD refuses even a flow the normal rules would allow. When
            // crosses is false, the original method decides as usual.
            cir.setReturnValue(false);
        }
    }

}
