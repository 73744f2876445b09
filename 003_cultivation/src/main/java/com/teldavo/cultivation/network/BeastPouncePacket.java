/*
 * Sends a client-to-server request to start a beast leap, carrying a lineage id and whether the
 * leap is an attack. The server passes both, with the sender, to
 * BeastPlayerCombatHandler.tryStartBasicLeap.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.BeastPlayerCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * 兽族跃身请求（客户端 → 服务端）。
 *
 * 服务端交由 {@link com.teldavo.cultivation.event.BeastPlayerCombatHandler} 尝试发起跃身。
 */
public final class BeastPouncePacket {
    /** lineageId 最大编码长度。 */
    static final int MAX_LINEAGE_ID_LENGTH = 64;

    private final String lineageId;
    /** true=攻击跃身，false=防守跃身。 */
    private final boolean attack;

    public BeastPouncePacket(String lineageId) {
        // The one-argument form defaults to an attack leap.
        this(lineageId, true);
    }

    public BeastPouncePacket(String lineageId, boolean attack) {
        // A null lineage becomes an empty string, so encode always has a value to write.
        this.lineageId = lineageId == null ? "" : lineageId;
        this.attack = attack;
    }

    public String lineageId() { return lineageId; }

    public static void encode(BeastPouncePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.lineageId, MAX_LINEAGE_ID_LENGTH);
        buf.writeBoolean(msg.attack);
    }

    public static BeastPouncePacket decode(FriendlyByteBuf buf) {
        // Reads the lineage id and then the flag, in the order encode writes them, under the same
        // 64-character limit.
        return new BeastPouncePacket(buf.m_130136_(MAX_LINEAGE_ID_LENGTH), buf.readBoolean());
    }

    public static void handle(BeastPouncePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Packets not arriving in the play-to-server direction are marked handled and ignored.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A null sender ends the work without a leap.
            if (player == null) return;
            BeastPlayerCombatHandler.tryStartBasicLeap(player, msg.lineageId(), msg.attack);
        });
        ctx.setPacketHandled(true);
    }
}
