/*
 * Sends a client the data for the spirit root wash screen: a nonce, ttlTicks, the current root
 * text and up to MAX_ROWS rows. Each row holds an element number, an rgb colour and two text
 * components. Encode and decode share one field order and the same row cap. The handler passes the
 * decoded record to SpiritRootWashScreen.receive.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SpiritRootWashScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenSpiritRootWashPacket(UUID nonce, int ttlTicks, Component currentRoot,
        List<OpenSpiritRootWashPacket.Row> rows) {
    public static final int MAX_ROWS = 5;

    public record Row(int element, int rgb, Component elementName, Component result) {}

    public static void encode(OpenSpiritRootWashPacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.nonce);
        buf.m_130130_(p.ttlTicks);
        buf.m_130083_(p.currentRoot);
        // Extra rows are dropped, not rejected: with 7 rows, only the first 5 are written and the
        // count sent is 5.
        int count = Math.min(MAX_ROWS, p.rows.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Row row = p.rows.get(i);
            buf.m_130130_(row.element);
            buf.writeInt(row.rgb);
            buf.m_130083_(row.elementName);
            buf.m_130083_(row.result);
        }
    }

    public static OpenSpiritRootWashPacket decode(FriendlyByteBuf buf) {
        UUID nonce = buf.m_130259_();
        int ttl = buf.m_130242_();
        Component current = buf.m_130238_();
        int count = buf.m_130242_();
        // A count outside 0..MAX_ROWS fails decoding before any list is built or any row is read.
        if (count < 0 || count > MAX_ROWS) throw new IllegalArgumentException("spirit root wash rows: " + count);
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(new Row(buf.m_130242_(), buf.readInt(), buf.m_130238_(), buf.m_130238_()));
        }
        // List.copyOf gives the record an unmodifiable list.
        return new OpenSpiritRootWashPacket(nonce, ttl, current, List.copyOf(rows));
    }

    public static void handle(OpenSpiritRootWashPacket p, Supplier<NetworkEvent.Context> suppliers) {
        NetworkEvent.Context ctx = suppliers.get();
        // Acts only when the packet is received on the client side, but it is marked handled
        // either way.
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpiritRootWashScreen.receive(p)));
        }
        ctx.setPacketHandled(true);
    }
}
