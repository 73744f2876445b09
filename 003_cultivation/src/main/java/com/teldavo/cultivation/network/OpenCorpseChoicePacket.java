/*
 * Server-to-client request to open a corpse choice screen. It carries a nonce, the corpse entity
 * id, corpse and spell names, a ttlTicks value and up to MAX_ROWS rows, each with a kind, label,
 * current and target text. handle passes it to CorpseChoiceScreen.receive only when the packet
 * arrives on the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.CorpseChoiceScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenCorpseChoicePacket(UUID nonce, int corpseEntityId,
        Component corpseName, Component spellName, int ttlTicks,
        List<Row> rows) {
    public static final int MAX_ROWS = 4;

    public record Row(int kind, Component label, Component current, Component target) {}

    public static void encode(OpenCorpseChoicePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.nonce);
        buffer.m_130130_(packet.corpseEntityId);
        buffer.m_130083_(packet.corpseName);
        buffer.m_130083_(packet.spellName);
        buffer.m_130130_(packet.ttlTicks);
        // Rows past MAX_ROWS are dropped silently: six rows send only the first four, so the count
        // written always passes the check in decode.
        int count = Math.min(MAX_ROWS, packet.rows.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            Row row = packet.rows.get(index);
            buffer.m_130130_(row.kind);
            buffer.m_130083_(row.label);
            buffer.m_130083_(row.current);
            buffer.m_130083_(row.target);
        }
    }

    public static OpenCorpseChoicePacket decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        int entityId = buffer.m_130242_();
        Component corpseName = buffer.m_130238_();
        Component spellName = buffer.m_130238_();
        int ttl = buffer.m_130242_();
        int count = buffer.m_130242_();
        // A count outside 0..MAX_ROWS means the stream does not match this layout, so decode
        // throws rather than reading further or allocating for a huge count.
        if (count < 0 || count > MAX_ROWS) throw new IllegalArgumentException("corpse choice rows: " + count);
        List<Row> rows = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            rows.add(new Row(buffer.m_130242_(), buffer.m_130238_(),
                    buffer.m_130238_(), buffer.m_130238_()));
        }
        return new OpenCorpseChoicePacket(nonce, entityId, corpseName, spellName,
                ttl, List.copyOf(rows));
    }

    public static void handle(OpenCorpseChoicePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The reception-side check keeps the screen from being queued if the packet arrives on the
        // server; the packet is marked handled either way.
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CorpseChoiceScreen.receive(packet)));
        }
        ctx.setPacketHandled(true);
    }
}
