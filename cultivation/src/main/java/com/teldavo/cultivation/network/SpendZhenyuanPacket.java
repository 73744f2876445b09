package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: spends unallocated zhenyuan points on one attribute, 1 to 64 at a time,
 * stopping at the first point that cannot be spent.
 */
public class SpendZhenyuanPacket {
    /** Most points one request may spend. */
    public static final int MAX_AMOUNT = 64;

    private final int attr;
    private final int amount;

    public SpendZhenyuanPacket(int attr, int amount) {
        this.attr = attr;
        this.amount = amount;
    }

    public static void encode(SpendZhenyuanPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.attr);
        buf.m_130130_(msg.amount);
    }

    public static SpendZhenyuanPacket decode(FriendlyByteBuf buf) {
        return new SpendZhenyuanPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SpendZhenyuanPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SpendZhenyuanPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SpendZhenyuanPacket msg) {
        CultivationData.ZhenyuanAttr[] attrs = CultivationData.ZhenyuanAttr.values();
        if (msg.attr < 0 || msg.attr >= attrs.length || msg.amount <= 0 || msg.amount > MAX_AMOUNT) return false;
        int spent = 0;
        while (spent < msg.amount && data.spendZhenyuanOn(attrs[msg.attr])) spent++;
        return spent > 0;
    }
}
