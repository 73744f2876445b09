/*
 * Carries a maid command from a client to the server: a selected UUID, an order, an attack flag
 * and a selection-only flag. encode and decode must write and read the four fields in the same
 * order, or the stream misaligns. handle runs on the main-thread work queue and takes one of two
 * paths. It either only changes the sender's selection, or issues the order through MaidCommands.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidCommands;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MaidCommandPacket(UUID selected, MaidCommands.Order order, boolean attack, boolean selectionOnly) {
    /**
     * Shorthand for full commands. selectionOnly defaults to false, so handle takes the issue
     * path.
     */
    public MaidCommandPacket(UUID selected, MaidCommands.Order order, boolean attack) {
        this(selected, order, attack, false);
    }

    public static void encode(MaidCommandPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.selected);
        buffer.m_130068_(packet.order);
        buffer.writeBoolean(packet.attack);
        buffer.writeBoolean(packet.selectionOnly);
    }

    public static MaidCommandPacket decode(FriendlyByteBuf buffer) {
        return new MaidCommandPacket(buffer.m_130259_(), buffer.m_130066_(MaidCommands.Order.class), buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(MaidCommandPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // A selection-only packet ignores its order and attack values.
            if (packet.selectionOnly()) {
                MaidCommands.select(context.get().getSender(), packet.selected());
            } else {
                MaidCommands.issue(context.get().getSender(), packet.selected(), packet.order(), packet.attack());
            }
        });
        context.get().setPacketHandled(true);
    }
}
