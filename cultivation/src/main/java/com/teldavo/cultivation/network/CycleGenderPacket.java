package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: flips the player's gender while gender edits are left (2 becomes 1, anything
 * else 2; each flip uses one edit). No payload.
 */
public class CycleGenderPacket {

    public CycleGenderPacket() {
    }

    public static void encode(CycleGenderPacket msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static CycleGenderPacket decode(FriendlyByteBuf buf) {
        return new CycleGenderPacket();
    }

    public static void handle(CycleGenderPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, CycleGenderPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, CycleGenderPacket msg) {
        if (data.getGenderEditsLeft() <= 0) return false;
        data.setGender(data.getGender() == 2 ? 1 : 2);
        data.setGenderEditsLeft(data.getGenderEditsLeft() - 1);
        return true;
    }
}
