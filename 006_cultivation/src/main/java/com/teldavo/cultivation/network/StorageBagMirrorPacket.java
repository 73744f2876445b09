/*
 * Carries one fragment of a storage bag menu's mirror from server to client: a list of index,
 * stack and sort identity entries, tagged with a container id, a revision and reset and complete
 * flags. encode and decode use the same field order, and both reject more than MAX_ENTRIES
 * entries, so a larger mirror has to be split before it reaches them. handle queues
 * StorageBagSearchClient.applyMirror. NETWORK_TRANSPORT is the server-side SearchTransport; it
 * builds these packets and StorageBagFilterAckPacket fragments and sends them to the menu's
 * player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StorageBagSearchClient;
import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-authored mirror fragment, tagged with the menu's revision.
 */
public record StorageBagMirrorPacket(int containerId, int revision, boolean reset, boolean complete,
        List<StorageBagMenu.MirrorEntry> entries) {
    /**
     * Cap on entries per packet, checked by both encode and decode; sendFilterAck also uses it as
     * its fragment size.
     */
    public static final int MAX_ENTRIES = 1024;

    public static void encode(StorageBagMirrorPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.m_130130_(packet.revision);
        buffer.writeBoolean(packet.reset);
        buffer.writeBoolean(packet.complete);
        int entries = packet.entries.size();
        // Throws on the sending side instead of splitting, so whoever calls the transport must
        // already have fragmented the mirror.
        if (entries > MAX_ENTRIES) throw new IllegalArgumentException("Unfragmented bag mirror");
        buffer.m_130130_(entries);
        for (int i = 0; i < entries; i++) {
            StorageBagMenu.MirrorEntry entry = packet.entries.get(i);
            buffer.m_130130_(entry.index());
            buffer.m_130055_(entry.stack());
            buffer.m_130077_(entry.sortIdentity());
        }
    }

    public static StorageBagMirrorPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int revision = buffer.m_130242_();
        boolean reset = buffer.readBoolean();
        boolean complete = buffer.readBoolean();
        int count = buffer.m_130242_();
        // Rejects negative or oversized counts before allocating, so a bad count cannot size the
        // list beyond 1024.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException(
                "storage bag mirror: " + count + " entries");
        List<StorageBagMenu.MirrorEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int index = buffer.m_130242_();
            ItemStack stack = buffer.m_130267_();
            // The sort identity is read after the stack, matching the write order in encode; Java
            // evaluates the constructor arguments left to right, which keeps that order.
            entries.add(new StorageBagMenu.MirrorEntry(index, stack, buffer.m_130259_()));
        }
        return new StorageBagMirrorPacket(containerId, revision, reset, complete, entries);
    }

    public static void handle(StorageBagMirrorPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The mirror is applied on the queued work, not on the network thread; setPacketHandled is
        // set straight away either way.
        ctx.enqueueWork(() -> StorageBagSearchClient.applyMirror(packet));
        ctx.setPacketHandled(true);
    }

    /** Network implementation of {@link StorageBagMenu.SearchTransport}. */
    public static final StorageBagMenu.SearchTransport NETWORK_TRANSPORT =
            new StorageBagMenu.SearchTransport() {
                @Override
                public void sendMirror(StorageBagMenu menu, int revision, boolean reset,
                                       boolean complete, List<StorageBagMenu.MirrorEntry> entries) {
                    ServerPlayer player = menu.serverPlayer();
                    // Nothing is sent when the menu has no server player or its f_8906_ is null,
                    // and the mirror is dropped without notice.
                    if (player != null && player.f_8906_ != null) ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new StorageBagMirrorPacket(menu.f_38840_, revision, reset, complete, entries));
                }

                // Sends the matches in fragments; an empty match list still sends one packet.
                @Override
                public void sendFilterAck(StorageBagMenu menu, int requestId, boolean active,
                                          int rowOffset, int[] matches) {
                    ServerPlayer player = menu.serverPlayer();
                    if (player == null || player.f_8906_ == null) return;
                    // Math.max(1, ...) forces one pass for an empty array. With 2500 matches the
                    // fragments are [0,1024), [1024,2048) and [2048,2500), with starts 0, 1024 and
                    // 2048. Only the last one has end == length, so complete is true only there.
                    // With 0 matches a single empty fragment is sent, and it is marked complete.
                    for (int cursor = 0; cursor < Math.max(1, matches.length);
                         cursor += StorageBagMirrorPacket.MAX_ENTRIES) {
                        int end = Math.min(matches.length, cursor + StorageBagMirrorPacket.MAX_ENTRIES);
                        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new StorageBagFilterAckPacket(menu.f_38840_, requestId, active,
                                        rowOffset, Arrays.copyOfRange(matches, cursor, end),
                                        cursor, end == matches.length));
                    }
                }
            };
}
