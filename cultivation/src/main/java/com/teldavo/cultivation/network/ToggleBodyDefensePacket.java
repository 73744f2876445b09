package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: turns the body-defense stance on or off.
 */
public class ToggleBodyDefensePacket {
    private final boolean enabled;

    public ToggleBodyDefensePacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void encode(ToggleBodyDefensePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static ToggleBodyDefensePacket decode(FriendlyByteBuf buf) {
        return new ToggleBodyDefensePacket(buf.readBoolean());
    }

    public static void handle(ToggleBodyDefensePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, ToggleBodyDefensePacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, ToggleBodyDefensePacket msg) {
        if (data.isBodyDefenseEnabled() == msg.enabled) return false;
        data.setBodyDefenseEnabled(msg.enabled);
        return true;
    }
}
