/*
 * Lets a client switch automatic sedimentation on or off for its player. handle queues apply on
 * the server with the packet's sender. apply writes the flag into the cultivation capability,
 * syncs the capability to the client every time, and sends a translated status message only when
 * the value actually changed.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ToggleAutoSedimentationPacket(boolean enable) {
    public static void encode(ToggleAutoSedimentationPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enable);
    }

    public static ToggleAutoSedimentationPacket decode(FriendlyByteBuf buffer) {
        return new ToggleAutoSedimentationPacket(buffer.readBoolean());
    }

    public static void apply(ServerPlayer player, boolean enable) {
        // A context with no sender makes the request do nothing.
        if (player == null) return;
        CultivationCapability.get(player).ifPresent(data -> {
            boolean changed = data.isAutoSedimentation() != enable;
            data.setAutoSedimentation(enable);
            // The capability is synced even when the value is unchanged, so a repeated request
            // still refreshes the client.
            CapabilityEvents.syncToClient(player);
            // Example: enabling while already enabled sends no message.
            if (changed) {
                player.m_5661_(Component.m_237115_(enable
                        ? "sedimentation.auto.enabled"
                        : "sedimentation.auto.disabled"), false);
            }
        });
    }

    public static void handle(ToggleAutoSedimentationPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(context.getSender(), packet.enable));
        context.setPacketHandled(true);
    }
}
