/*
 * Client-to-server chunk of a bag sort plan. It holds a list of BagSortPlan.Cell entries (target,
 * source, count) tagged with a container id, a request id, a revision, a start position and a
 * complete flag. Both encode and decode cap a chunk at CHUNK cells. The server handler hands the
 * whole packet to the open StorageBagMenu's acceptSort when its f_38840_ matches.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.BagSortPlan;
import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StorageBagSortPacket(int containerId, int request, int revision, int start, boolean complete,
        List<BagSortPlan.Cell> cells) {
    public static final int CHUNK = 1024;

    public StorageBagSortPacket {
        // List.copyOf makes an unmodifiable copy of the cells, and it throws on a null list or a
        // null element.
        cells = List.copyOf(cells);
    }

    public static void encode(StorageBagSortPacket m, FriendlyByteBuf b) {
        // The size is checked before any field is written, so an oversized chunk leaves the buffer
        // untouched.
        if (m.cells.size() > CHUNK) throw new IllegalArgumentException("Bag sort chunk");
        b.m_130130_(m.containerId);
        b.m_130130_(m.request);
        b.m_130130_(m.revision);
        b.m_130130_(m.start);
        b.writeBoolean(m.complete);
        b.m_130130_(m.cells.size());
        for (BagSortPlan.Cell c : m.cells) {
            b.m_130130_(c.target());
            b.m_130130_(c.source());
            b.m_130130_(c.count());
        }
    }

    public static StorageBagSortPacket decode(FriendlyByteBuf b) {
        int menu = b.m_130242_();
        int request = b.m_130242_();
        int rev = b.m_130242_();
        int start = b.m_130242_();
        boolean complete = b.readBoolean();
        int size = b.m_130242_();
        if (size < 0 || size > CHUNK) throw new IllegalArgumentException("Bag sort chunk");
        List<BagSortPlan.Cell> cells = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            cells.add(new BagSortPlan.Cell(b.m_130242_(), b.m_130242_(), b.m_130242_()));
        return new StorageBagSortPacket(menu, request, rev, start, complete, cells);
    }

    public static void handle(StorageBagSortPacket m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender();
            if (p != null && p.f_36096_ instanceof StorageBagMenu menu
                    && menu.f_38840_ == m.containerId) menu.acceptSort(m);
        });
        ctx.setPacketHandled(true);
    }
}
