package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: starts time acceleration at a multiplier, or stops it with a multiplier of 1
 * or less.
 * Whether accelerated time is actually granted (seat, budget) is TimeAccelerationHandler's check.
 */
public class SetTimeAccelerationPacket {
    private final int multiplier;

    public SetTimeAccelerationPacket(int multiplier) {
        this.multiplier = multiplier;
    }

    public static void encode(SetTimeAccelerationPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.multiplier);
    }

    public static SetTimeAccelerationPacket decode(FriendlyByteBuf buf) {
        return new SetTimeAccelerationPacket(buf.m_130242_());
    }

    public static void handle(SetTimeAccelerationPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SetTimeAccelerationPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SetTimeAccelerationPacket msg) {
        if (msg.multiplier <= 1) {
            if (!data.isTimeAccelerationActive()) return false;
            data.stopTimeAcceleration();
            return true;
        }
        if (!data.canUseTimeAcceleration()) return false;
        data.startTimeAcceleration(msg.multiplier);
        return true;
    }
}
