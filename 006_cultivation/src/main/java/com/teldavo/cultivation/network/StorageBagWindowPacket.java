/*
 * Sends three ints to the client, written and read in the same order, and on the queued work hands
 * the packet to StorageBagSearchClient.applyWindow. Neither size nor offset is checked here.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StorageBagSearchClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Window size and offset applied to the client's bag search view. */
public record StorageBagWindowPacket(int containerId, int size, int offset) {
    public static void encode(StorageBagWindowPacket m, FriendlyByteBuf b) {
        b.m_130130_(m.containerId);
        b.m_130130_(m.size);
        b.m_130130_(m.offset);
    }

    public static StorageBagWindowPacket decode(FriendlyByteBuf b) {
        return new StorageBagWindowPacket(b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    public static void handle(StorageBagWindowPacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context ctx = s.get();
        // handle itself does not compare containerId with the client's open menu.
        ctx.enqueueWork(() -> StorageBagSearchClient.applyWindow(m));
        ctx.setPacketHandled(true);
    }
}
