/*
 * Asks the server to condense a book, using the technique flag and an id of up to 128 characters.
 * The request goes to BookCondensation.create after a per-player throttle.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.BookCondensation;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CondenseBookPacket(boolean technique, String id) {
    public static void encode(CondenseBookPacket m, FriendlyByteBuf b) { b.writeBoolean(m.technique); b.m_130072_(m.id, 128); }
    public static CondenseBookPacket decode(FriendlyByteBuf b) { return new CondenseBookPacket(b.readBoolean(), b.m_130136_(128)); }
    public static void handle(CondenseBookPacket m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender(); if (p == null) return;
            // 5 tick 内的重复请求直接忽略
            long n = p.f_8924_.m_129921_(); CompoundTag d = p.getPersistentData();
            // The last accepted tick is kept in the player's persistent data. With a stored 100, a
            // request at tick 103 (difference 3) is ignored, one at 105 (difference 5) goes
            // through, and a negative difference also goes through.
            if (d.m_128441_("BookCondenseTick149") && n-d.m_128454_("BookCondenseTick149") >= 0 && n-d.m_128454_("BookCondenseTick149") < 5) return;
            // The tick is stored before create runs, so the window starts even if creation does
            // nothing.
            d.m_128356_("BookCondenseTick149", n); BookCondensation.create(p, m.technique, m.id); });
        ctx.setPacketHandled(true);
    }
}
