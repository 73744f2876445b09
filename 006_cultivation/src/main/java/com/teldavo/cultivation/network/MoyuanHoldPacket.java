/*
 * Forwards the client's hold or release to each Moyuan cast entity the sender owns, on the server
 * thread. Each press is stamped in persistent data with the level's m_46467_ value, so a second
 * press in the same tick is dropped. Releases are never throttled.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Moyuan hold state. A press is accepted at most once per server tick, so
 * release/press sets a hold state rather than repeating a command.
 */
public record MoyuanHoldPacket(boolean down) {

    public static void encode(MoyuanHoldPacket p, FriendlyByteBuf b) {
        b.writeBoolean(p.down);
    }

    public static MoyuanHoldPacket decode(FriendlyByteBuf b) {
        return new MoyuanHoldPacket(b.readBoolean());
    }

    public static void handle(MoyuanHoldPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer s = c.getSender();
            if (s == null) return;
            long now = s.m_9236_().m_46467_();
            if (p.down) {
                CompoundTag t = s.getPersistentData();
                // For example, two presses that both arrive at tick 500 apply once, and a later
                // one at tick 501 applies again.
                if (t.m_128441_("MoyuanHold105") && t.m_128454_("MoyuanHold105") == now) return;
                t.m_128356_("MoyuanHold105", now);
            }
            // Also runs for releases, so each owned entity receives hold(false).
            for (MoyuanCastEntity e : MoyuanCombat.owned(s)) e.hold(p.down);
        });
        c.setPacketHandled(true);
    }
}
