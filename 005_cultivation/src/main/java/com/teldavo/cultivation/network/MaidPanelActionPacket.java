/*
 * Carries one panel action from a client to the server. The target entity is named both by network
 * id and by UUID, along with the open panel's container id, an action string, a value string and
 * an index. The string caps given to write and read, 40 and 256, must match on both sides. The
 * server handler drops packets with no sender and passes the rest to
 * MaidCultivationService.action.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidCultivationService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server packet carrying one action from a maid cultivation panel.
 */
public record MaidPanelActionPacket(
        int entityId,
        UUID entityUuid,
        int containerId,
        String action,
        String value,
        int index
) {

    public static void encode(MaidPanelActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.m_130130_(packet.containerId);
        buffer.m_130072_(packet.action, 40);
        buffer.m_130072_(packet.value, 256);
        buffer.m_130130_(packet.index);
    }

    public static MaidPanelActionPacket decode(FriendlyByteBuf buffer) {
        return new MaidPanelActionPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                buffer.m_130136_(40), buffer.m_130136_(256), buffer.m_130242_());
    }

    public static void handle(MaidPanelActionPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context networkContext = context.get();
        networkContext.enqueueWork(() -> {
            ServerPlayer player = networkContext.getSender();
            // Without a sending player there is nobody to apply the action to.
            if (player != null) {
                MaidCultivationService.action(player, packet);
            }
        });
        networkContext.setPacketHandled(true);
    }
}
