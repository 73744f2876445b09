package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the player starts or stops meditating (the meditation key).
 */
public class SetMeditatingPacket {
    private final boolean meditating;

    public SetMeditatingPacket(boolean meditating) {
        this.meditating = meditating;
    }

    public static void encode(SetMeditatingPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.meditating);
    }

    public static SetMeditatingPacket decode(FriendlyByteBuf buf) {
        return new SetMeditatingPacket(buf.readBoolean());
    }

    public static void handle(SetMeditatingPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SetMeditatingPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SetMeditatingPacket msg) {
        if (data.isMeditating() == msg.meditating) return false;
        data.setMeditating(msg.meditating);
        return true;
    }
}
