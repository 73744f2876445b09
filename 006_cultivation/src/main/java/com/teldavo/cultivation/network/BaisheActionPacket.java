/*
 * Receives a client's request for one of three combat actions, numbered 0 to 2, and passes it to
 * BaisheCombat.request on the server thread. Any further request from the same player within the
 * same server tick is dropped.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.BaisheCombat;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 战斗由服务端 BaisheCombat 处理；每个玩家每 tick 最多处理一次请求。
 */
public record BaisheActionPacket(int action) {
    /**
     * Maps each player to the last server tick in which a request was served. Weak keys let an
     * entry drop once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Integer> LAST = new WeakHashMap<>();

    public static void encode(BaisheActionPacket p, FriendlyByteBuf b) { b.writeByte(p.action); }
    /**
     * The action is read unsigned, giving 0 to 255, so handle must still reject values above 2.
     */
    public static BaisheActionPacket decode(FriendlyByteBuf b) { return new BaisheActionPacket(b.readUnsignedByte()); }
    public static void handle(BaisheActionPacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> {
            ServerPlayer pl = c.getSender();
            if (pl == null || p.action < 0 || p.action > 2) return;
            int tk = pl.m_284548_().m_7654_().m_129921_();
            if (LAST.getOrDefault(pl, Integer.MIN_VALUE) == tk) return;
            LAST.put(pl, tk);
            BaisheCombat.request(pl, p.action);
        });
        c.setPacketHandled(true);
    }
}
