/*
 * Server-side packet hooks that stop a player who has NatalHand active from swapping or dropping
 * items, and that block creative slot writes involving a marked item. Both run at the head of the
 * vanilla handler. They act only when the check on the player's f_8924_ passes. When they act,
 * they call NatalHand.sync for the player and then cancel, so the vanilla handler body never runs
 * for those packets.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.inventory.NatalHand;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class NatalHandPacketMixin {

    @Inject(method = {"handlePlayerAction", "m_7502_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$natalAction(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // When this check fails the method returns at once and vanilla handling continues
        // unchanged.
        if (!player.f_8924_.m_18695_()) {
            return;
        }
        ServerboundPlayerActionPacket.Action action = packet.m_134285_();
        if (NatalHand.active(player)) {
            // Only offhand swaps and the two drop actions are blocked; any other action passes
            // through even while NatalHand is active.
            if (action == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
                    || action == ServerboundPlayerActionPacket.Action.DROP_ITEM
                    || action == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
                NatalHand.sync(player);
                ci.cancel();
            }
        }
    }

    @Inject(method = {"handleSetCreativeModeSlot", "m_5964_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$natalCreative(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (!player.f_8924_.m_18695_()) {
            return;
        }
        // Unlike the action hook, a marked item in the packet blocks the write even when
        // NatalHand.active is false.
        if (NatalHand.active(player) || NatalHand.marked(packet.m_134564_())) {
            NatalHand.sync(player);
            ci.cancel();
        }
    }
}
