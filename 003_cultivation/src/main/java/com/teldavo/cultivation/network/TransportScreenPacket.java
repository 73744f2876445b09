/*
 * Delivers one page of transport destinations to a client, where TransportScreen.accept receives
 * the whole packet on the client main thread. The token, page, page count and entry count are
 * written before the entries. This lets decode reject a bad header before it reads any entry.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.TransportScreen;
import com.teldavo.cultivation.transport.TransportDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TransportScreenPacket(UUID token, int page, int pages, List<TransportDestination> entries) {
    /**
     * List.copyOf makes the stored entries immutable and separate from the caller's list.
     */
    public TransportScreenPacket { entries = List.copyOf(entries); }
    public static void encode(TransportScreenPacket p, FriendlyByteBuf b) { b.m_130077_(p.token); b.m_130130_(p.page); b.m_130130_(p.pages); b.m_130130_(p.entries.size()); p.entries.forEach(entry -> entry.write(b)); }
    /**
     * Accepts zero to six entries and requires 0 <= page < pages. With pages 3, page 2 passes and
     * page 3 throws. Encode checks none of this, so senders must keep every page within these
     * limits or the receiver will reject it.
     */
    public static TransportScreenPacket decode(FriendlyByteBuf b) { UUID token = b.m_130259_(); int page = b.m_130242_(), pages = b.m_130242_(), count = b.m_130242_(); if (count < 0 || count > 6 || page < 0 || pages < 1 || page >= pages) throw new IllegalArgumentException("Invalid transport page"); List<TransportDestination> entries = new ArrayList<>(); for (int i = 0; i < count; i++) entries.add(TransportDestination.read(b)); return new TransportScreenPacket(token, page, pages, entries); }
    public static void handle(TransportScreenPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TransportScreen.accept(p))); context.setPacketHandled(true); }
}
