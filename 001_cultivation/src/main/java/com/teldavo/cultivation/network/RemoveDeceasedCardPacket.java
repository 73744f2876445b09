/*
 * Client request to remove the obituary card of one member of a sect. handle leaves the removal
 * and its checks to SectSavedData.removeObituaryCard and tells the player whether it worked. In
 * either case it then sends a fresh sect screen snapshot to that player, so the client view is
 * rebuilt from server state.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record RemoveDeceasedCardPacket(String sectId, UUID memberId) {
    public static void encode(RemoveDeceasedCardPacket message, FriendlyByteBuf buffer) {
        // A null sect id is written as an empty string, so decode never yields null for it. The
        // 256 limit is used on both sides.
        buffer.m_130072_(message.sectId == null ? "" : message.sectId, 256);
        buffer.m_130077_(message.memberId);
    }

    public static RemoveDeceasedCardPacket decode(FriendlyByteBuf buffer) {
        return new RemoveDeceasedCardPacket(buffer.m_130136_(256), buffer.m_130259_());
    }

    public static void handle(RemoveDeceasedCardPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || message.memberId == null) return;
            SectSavedData data = SectSavedData.get(player.m_284548_());
            boolean removed = data.removeObituaryCard(player, message.sectId, message.memberId);
            // The message key ends in removed or remove_failed, depending on the boolean result.
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.deceased."
                    + (removed ? "removed" : "remove_failed")), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectScreenPacket(data.snapshot(player, null)));
        });
        context.setPacketHandled(true);
    }
}
