/*
 * Pushes a maid panel's state tag from the server to a client. The client applies it only when its
 * open menu is a MaidCultivationMenu whose container id matches, and whose entity id and UUID
 * match the packet. A snapshot for a panel that was closed or replaced is therefore dropped.
 * DistExecutor confines the client code to the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client snapshot of a maid cultivation panel's state.
 */
public record MaidPanelSnapshotPacket(
        int containerId,
        int entityId,
        UUID entityUuid,
        CompoundTag state
) {

    public static void encode(MaidPanelSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.m_130079_(packet.state);
    }

    public static MaidPanelSnapshotPacket decode(FriendlyByteBuf buffer) {
        return new MaidPanelSnapshotPacket(buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130259_(), buffer.m_130260_());
    }

    public static void handle(MaidPanelSnapshotPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context networkContext = context.get();
        networkContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Returns early when this client field is null, before the menu check below
            // dereferences it.
            if (Minecraft.m_91087_().f_91074_ == null) {
                return;
            }
            // All three identity checks must pass, and a null state is skipped rather than handed
            // to updateSnapshot.
            if (Minecraft.m_91087_().f_91074_.f_36096_ instanceof MaidCultivationMenu menu
                    && menu.f_38840_ == packet.containerId
                    && menu.matches(packet.entityId, packet.entityUuid)
                    && packet.state != null) {
                menu.updateSnapshot(packet.state);
            }
        }));
        networkContext.setPacketHandled(true);
    }
}
