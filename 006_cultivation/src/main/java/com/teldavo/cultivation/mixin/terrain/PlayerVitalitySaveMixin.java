/*
 * Adds PlayerVitalityLoad to Player's save cycle. After the base method finishes reading or
 * writing its extra NBT, the same tag is passed to read or write, for server players only.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.event.PlayerVitalityLoad;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reads and writes vitality data alongside server player NBT. */
@Mixin(value = Player.class, remap = false)
public abstract class PlayerVitalitySaveMixin {
    /**
     * At TAIL the base fields are already loaded when read runs, so anything it sets is not
     * overwritten by them afterwards.
     */
    @Inject(method = { "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            "m_7378_(Lnet/minecraft/nbt/CompoundTag;)V" }, at = @At("TAIL"), remap = false)
    private void cultivation$rememberSavedHealth(CompoundTag tag, CallbackInfo ci) {
        // Client-side players skip the hook; only ServerPlayer instances are handed on.
        if ((Object) this instanceof ServerPlayer player) PlayerVitalityLoad.read(player, tag);
    }

    @Inject(method = { "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            "m_7380_(Lnet/minecraft/nbt/CompoundTag;)V" }, at = @At("TAIL"), remap = false)
    private void cultivation$saveEffectiveHealth(CompoundTag tag, CallbackInfo ci) {
        // Writing at TAIL lets write add its keys to a tag that already holds the base fields.
        if ((Object) this instanceof ServerPlayer player) PlayerVitalityLoad.write(player, tag);
    }
}
