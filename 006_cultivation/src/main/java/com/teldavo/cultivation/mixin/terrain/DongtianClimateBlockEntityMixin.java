/*
 * In a dongtian server level, wraps each block entity ticker that tickBlockEntities stores in a
 * DongtianClimateRuntime.ScopedBlockTicker. The wrapper is then ticked in place of the original
 * ticker.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = Level.class,remap = false)
public abstract class DongtianClimateBlockEntityMixin {
    /**
     * The level check runs on every store: client levels and non-dongtian server levels get the
     * original ticker back unchanged.
     */
    @ModifyVariable(method = {"tickBlockEntities","m_46463_"}, at = @At("STORE"), ordinal = 0, remap = false)
    private TickingBlockEntity cultivation$scopedTicker(TickingBlockEntity ticker) { return (Object)this instanceof ServerLevel level&&DongtianRules.isDongtian(level)?new DongtianClimateRuntime.ScopedBlockTicker(level,ticker):ticker; }
}
