/*
 * Asks the server to seal or swap the natal sword; the inventory slot is used only by SWAP. The
 * action travels as its enum ordinal, or -1 when null. decode maps unknown ids back to null, which
 * handle ignores, so both ends must share the same Action order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.NatalSwordBondService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record NatalSwordActionPacket(Action action, int inventorySlot) {
    public enum Action {
        SEAL,
        SWAP;

        /**
         * Maps a wire id back to an Action by ordinal; out-of-range ids such as -1 or 2 give null
         * instead of throwing.
         */
        private static Action byWireId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : null;
        }
    }

    public static void encode(NatalSwordActionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.action == null ? -1 : message.action.ordinal());
        buffer.m_130130_(message.inventorySlot);
    }

    public static NatalSwordActionPacket decode(FriendlyByteBuf buffer) {
        return new NatalSwordActionPacket(Action.byWireId(buffer.m_130242_()), buffer.m_130242_());
    }

    public static void handle(NatalSwordActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The null-action check covers both a null sent on purpose and an id that byWireId
            // could not map.
            if (player == null || message.action == null) return;
            switch (message.action) {
                case SEAL -> NatalSwordBondService.sealRequested(player);
                case SWAP -> NatalSwordBondService.swapRequested(player, message.inventorySlot);
            }
        });
        context.setPacketHandled(true);
    }
}
