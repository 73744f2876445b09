package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.ReincarnationManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the player wants the reincarnation screen back (it was closed while the
 * choice is still pending). Only a pending choice is prompted again; ReincarnationManager also
 * requires the player to be in the underworld.
 */
public final class RequestReincarnationScreenPacket {

    public RequestReincarnationScreenPacket() {
    }

    public static void encode(RequestReincarnationScreenPacket msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static RequestReincarnationScreenPacket decode(FriendlyByteBuf buf) {
        return new RequestReincarnationScreenPacket();
    }

    public static void handle(RequestReincarnationScreenPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            boolean pending = CultivationCapability.get(player).map(data -> data.isReincarnationPending()).orElse(false);
            if (pending) ReincarnationManager.prompt(player);
        });
        ctx.setPacketHandled(true);
    }
}
