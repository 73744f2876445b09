package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.BeastPlayerCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * 兽族重击请求（客户端 → 服务端）: a beast-form player's heavy attack.
 * <p>The payload is only the lineage id the client believes it has; the move itself and its
 * multiplier are chosen on the server by {@link BeastPlayerCombatHandler}, and the player is
 * always ctx.getSender(), never a field of the payload.
 */
public final class BeastHeavyAttackPacket {
    /** Longest lineage id that is written or read. */
    static final int MAX_LINEAGE_ID_LENGTH = 64;

    private final String lineageId;

    public BeastHeavyAttackPacket(String lineageId) {
        // Null becomes empty so encode never writes null.
        this.lineageId = lineageId == null ? "" : lineageId;
    }

    public String lineageId() {
        return lineageId;
    }

    public static void encode(BeastHeavyAttackPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.lineageId, MAX_LINEAGE_ID_LENGTH);
    }

    public static BeastHeavyAttackPacket decode(FriendlyByteBuf buf) {
        return new BeastHeavyAttackPacket(buf.m_130136_(MAX_LINEAGE_ID_LENGTH));
    }

    public static void handle(BeastHeavyAttackPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Only client-to-server packets are acted on. Others are marked handled and dropped.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            BeastPlayerCombatHandler.tryStartHeavy(player, msg.lineageId());
        });
        ctx.setPacketHandled(true);
    }
}
