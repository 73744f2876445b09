/*
 * Carries a Tianji request from client to server and routes it on the server thread: action 0 is a
 * board query, and any other action goes to the interaction handler.
 */
package com.teldavo.cultivation.tianji;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TianjiActionPacket(int action, int entity, UUID nonce, String board, int value) {
    /**
     * Field order and the 32-character board limit must match decode exactly, or every later field
     * is read wrongly.
     */
    public static void encode(TianjiActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.action);
        buf.m_130130_(packet.entity);
        buf.m_130077_(packet.nonce);
        buf.m_130072_(packet.board, 32);
        buf.m_130130_(packet.value);
    }

    public static TianjiActionPacket decode(FriendlyByteBuf buf) {
        return new TianjiActionPacket(
                buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.m_130136_(32), buf.m_130242_());
    }

    public static void handle(TianjiActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work is queued to run later on the server thread, while the packet is marked handled
        // straight away, before that work runs.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Packets without a sending player are dropped.
            if (player == null) {
                return;
            }
            // 动作 0 为榜单查询，其余交给交互处理。
            if (packet.action == 0) {
                TianjiSessions.request(player, packet.nonce, packet.board, packet.value);
            } else {
                TianjiInteractions.action(player, packet);
            }
        });
        ctx.setPacketHandled(true);
    }
}
