package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.ReincarnationManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the answer from the reincarnation screen. true reincarnates (the player is
 * sent on to the bridge), false departs. {@link ReincarnationManager#resolve} ignores an answer
 * that was not prompted.
 */
public record ReincarnationChoicePacket(boolean reincarnate) {

    public static void encode(ReincarnationChoicePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.reincarnate);
    }

    public static ReincarnationChoicePacket decode(FriendlyByteBuf buf) {
        return new ReincarnationChoicePacket(buf.readBoolean());
    }

    public static void handle(ReincarnationChoicePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) ReincarnationManager.resolve(player, msg.reincarnate);
        });
        ctx.setPacketHandled(true);
    }
}
