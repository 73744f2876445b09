/*
 * Server-to-client delta of storage network totals: parallel index and total arrays that move the
 * client from baseRevision to revision. decode checks the shape of the delta. handle then applies
 * it on the queued work to the local player's open StorageNetworkMenu, but only when f_38840_
 * matches.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Count delta with strictly increasing indices, from a base revision to a newer one. */
public record StorageNetworkCountsPacket(int containerId, long baseRevision, long revision,
                                         int[] indices, int[] totals) {
    public static void encode(StorageNetworkCountsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.m_130103_(packet.baseRevision);
        buffer.m_130103_(packet.revision);
        // Only the indices length is written, and totals is read at the same positions, so totals
        // must be at least as long as indices.
        buffer.m_130130_(packet.indices.length);
        for (int i = 0; i < packet.indices.length; i++) {
            buffer.m_130130_(packet.indices[i]);
            buffer.m_130130_(packet.totals[i]);
        }
    }

    public static StorageNetworkCountsPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        long base = buffer.m_130258_();
        long revision = buffer.m_130258_();
        int count = buffer.m_130242_();
        // Rejects more than 32768 entries and any delta whose revision does not move past the
        // base; base 5 with revision 5 fails.
        if (count < 0 || count > 32768 || revision <= base) {
            throw new DecoderException("Invalid storage count delta");
        }
        int[] indices = new int[count];
        int[] totals = new int[count];
        // Starting at -1 lets index 0 pass the strictly increasing check on the first entry.
        int previous = -1;
        for (int i = 0; i < count; i++) {
            indices[i] = buffer.m_130242_();
            totals[i] = buffer.m_130242_();
            // Each index must be above the previous one and below 32768, and each total must be
            // positive. For example, indices 2, 7, 7 fail at the third entry because 7 <= 7, and a
            // total of 0 fails as well.
            if (indices[i] <= previous || indices[i] >= 32768
                    || totals[i] <= 0) {
                throw new DecoderException("Invalid storage count");
            }
            previous = indices[i];
        }
        return new StorageNetworkCountsPacket(containerId, base, revision, indices, totals);
    }

    public static void handle(StorageNetworkCountsPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && player.f_36096_ instanceof StorageNetworkMenu menu
                    && menu.f_38840_ == packet.containerId) {
                menu.applyNetworkCounts(packet.baseRevision, packet.revision, packet.indices,
                        packet.totals);
            }
        });
        context.setPacketHandled(true);
    }
}
