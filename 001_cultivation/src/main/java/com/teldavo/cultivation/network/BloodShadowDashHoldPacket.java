/*
 * Sends the server a true or false flag saying whether the local player is still holding the blood
 * shadow dash. The flag is a single boolean, written and read in the same order. On the server
 * thread it goes to BloodShadowDashHandler.setPlayerHolding for the sender, and nothing happens if
 * no sender is attached.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.BloodShadowDashHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: tell the server whether the local player is still holding the blood shadow dash. */
public final class BloodShadowDashHoldPacket {
    private final boolean holding;

    public BloodShadowDashHoldPacket(boolean holding) {
        this.holding = holding;
    }

    public static void encode(BloodShadowDashHoldPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.holding);
    }

    public static BloodShadowDashHoldPacket decode(FriendlyByteBuf buffer) {
        return new BloodShadowDashHoldPacket(buffer.readBoolean());
    }

    public static void handle(BloodShadowDashHoldPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Each packet replaces the stored hold state, so a press followed by a release needs
            // two packets in that order.
            if (player != null) BloodShadowDashHandler.setPlayerHolding(player, message.holding);
        });
        context.setPacketHandled(true);
    }
}
