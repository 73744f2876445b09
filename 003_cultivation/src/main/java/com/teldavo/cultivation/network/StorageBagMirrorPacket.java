/*
 * Keeps a client-side copy of storage bag slot contents for the client search to work from.
 * NETWORK_TRANSPORT is the server side: StorageBagMenu calls it to send mirror frames and filter
 * acknowledgements to the menu's own player over ModNetwork.CHANNEL. Each frame carries the
 * container id, a revision, reset and complete flags, and a list of slot index and stack pairs. On
 * the client, handle passes the frame to StorageBagSearchClient.applyMirror.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StorageBagSearchClient;
import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server-to-client mirror of storage bag slot contents used by the search. */
public record StorageBagMirrorPacket(int containerId, int revision,
                                     boolean reset, boolean complete,
                                     List<StorageBagMenu.MirrorEntry> entries) {
    /**
     * Cap on entries per frame. encode truncates longer lists and decode rejects larger counts, so
     * a list longer than this loses its tail on send.
     */
    public static final int MAX_ENTRIES = 4608;

    /** Sends mirror frames and filter acknowledgements to the menu's player,
     *  skipping players without a connection. */
    public static final StorageBagMenu.SearchTransport NETWORK_TRANSPORT = new StorageBagMenu.SearchTransport() {
        @Override
        public void sendMirror(StorageBagMenu menu, int revision, boolean reset,
                               boolean complete,
                               List<StorageBagMenu.MirrorEntry> entries) {
            ServerPlayer player = menu.serverPlayer();
            // Sends nothing if the menu has no server player or that player's f_8906_ is null;
            // sendFilterAck makes the same check.
            if (player == null || player.f_8906_ == null) return;
            // The frame goes only to the menu's own player, with the menu's f_38840_ sent as the
            // container id.
            com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new StorageBagMirrorPacket(menu.f_38840_, revision, reset, complete, entries));
        }

        @Override
        public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active,
                                  int rowOffset, int[] indices) {
            ServerPlayer player = menu.serverPlayer();
            if (player == null || player.f_8906_ == null) return;
            com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new StorageBagFilterAckPacket(menu.f_38840_, requestId,
                            active, rowOffset, indices));
        }
    };

    public static void encode(StorageBagMirrorPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId); buf.m_130130_(msg.revision);
        buf.writeBoolean(msg.reset); buf.writeBoolean(msg.complete);
        // Example: 5000 entries write a count of 4608, followed by the first 4608 index and stack
        // pairs in list order.
        int count = Math.min(MAX_ENTRIES, msg.entries.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            StorageBagMenu.MirrorEntry e = msg.entries.get(i);
            buf.m_130130_(e.index());
            buf.m_130055_(e.stack());
        }
    }

    public static StorageBagMirrorPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_(), revision = buf.m_130242_();
        boolean reset = buf.readBoolean(), complete = buf.readBoolean();
        int count = buf.m_130242_();
        // A negative or oversized count aborts decoding before the list is allocated.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("storage bag mirror: " + count + " entries");
        }
        List<StorageBagMenu.MirrorEntry> entries = new ArrayList<>(count);
        // Each entry is read as an index followed by a stack, mirroring the write order in encode.
        for (int i = 0; i < count; i++) {
            int index = buf.m_130242_();
            ItemStack stack = buf.m_130267_();
            entries.add(new StorageBagMenu.MirrorEntry(index, stack));
        }
        return new StorageBagMirrorPacket(id, revision, reset, complete, entries);
    }

    public static void handle(StorageBagMirrorPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> StorageBagSearchClient.applyMirror(msg));
        ctx.setPacketHandled(true);
    }
}
