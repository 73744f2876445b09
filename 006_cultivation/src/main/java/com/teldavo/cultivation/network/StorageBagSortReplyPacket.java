/*
 * Server-to-client result of a bag sort request, holding a container id, a request id and a
 * success flag. handle passes it to IpnBagSorting.reply on the queued work.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.IpnBagSorting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StorageBagSortReplyPacket(int containerId, int request, boolean success) {
    public static void encode(StorageBagSortReplyPacket m, FriendlyByteBuf b) {
        b.m_130130_(m.containerId);
        b.m_130130_(m.request);
        b.writeBoolean(m.success);
    }

    public static StorageBagSortReplyPacket decode(FriendlyByteBuf b) {
        // Arguments are evaluated left to right, so the reads match encode's write order.
        return new StorageBagSortReplyPacket(b.m_130242_(), b.m_130242_(), b.readBoolean());
    }

    public static void handle(StorageBagSortReplyPacket m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> IpnBagSorting.reply(m));
        ctx.setPacketHandled(true);
    }
}
