/*
 * Client-to-server natal sword command: one NatalSwordCommandHandler.Action plus one int value. On
 * the server's main thread these are handed to NatalSwordCommandHandler.handle together with the
 * sending player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.NatalSwordCommandHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A natal sword command sent from the client to the server. */
public record NatalSwordCommandPacket(NatalSwordCommandHandler.Action action, int value) {
    public static void encode(NatalSwordCommandPacket packet, FriendlyByteBuf buffer) {
        // Only the ordinal goes on the wire, in one byte, so both sides need the same Action
        // order, and the action must not be null here.
        buffer.writeByte(packet.action.ordinal());
        buffer.m_130130_(packet.value);
    }

    public static NatalSwordCommandPacket decode(FriendlyByteBuf buffer) {
        // readByte is signed, so values from -128 to 127 can arrive. The clamp maps any
        // out-of-range value to an end of the enum instead of throwing: -3 becomes actions[0] and
        // 99 becomes the last action.
        int ordinal = buffer.readByte();
        NatalSwordCommandHandler.Action[] actions = NatalSwordCommandHandler.Action.values();
        NatalSwordCommandHandler.Action action = actions[Math.max(0, Math.min(actions.length - 1, ordinal))];
        return new NatalSwordCommandPacket(action, buffer.m_130242_());
    }

    public static void handle(NatalSwordCommandPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                NatalSwordCommandHandler.handle(player, packet.action, packet.value);
            }
        });
        context.setPacketHandled(true);
    }
}
