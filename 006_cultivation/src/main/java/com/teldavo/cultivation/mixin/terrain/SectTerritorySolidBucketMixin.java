/*
 * Stops solid buckets, such as the powder snow bucket, from being emptied at a position where
 * SectTerritoryProtection.allowsBuild denies the player.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SolidBucketItem.class, remap = false)
public abstract class SectTerritorySolidBucketMixin {

    /** Refuses emptying a solid bucket where the player may not build. */
    @Inject(method = {"emptyContents", "m_142073_"}, at = @At("HEAD"),
        cancellable = true, remap = false)
    private void cultivation$territoryPowder(Player player, Level level,
                                             BlockPos pos,
                                             BlockHitResult hit,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD reports that nothing was placed and skips the original
        // placement. The hit result plays no part in the decision, and when building is allowed
        // the original method runs normally.
        if (!SectTerritoryProtection.allowsBuild(level, pos, player)) {
            cir.setReturnValue(false);
        }
    }

}
