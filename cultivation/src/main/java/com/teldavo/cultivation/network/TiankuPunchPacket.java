package com.teldavo.cultivation.network;

import com.teldavo.cultivation.tianku.TiankuCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the player attacked with an empty hand while the Tianku avatar is active, so
 * the avatar punches instead (the client cancelled the vanilla swing). No payload: the caster is
 * the sender, and {@link TiankuCombat#punch} checks the avatar and the cooldown.
 */
public final class TiankuPunchPacket {

    public TiankuPunchPacket() {
    }

    public static void encode(TiankuPunchPacket msg, FriendlyByteBuf buf) {
    }

    public static TiankuPunchPacket decode(FriendlyByteBuf buf) {
        return new TiankuPunchPacket();
    }

    public static void handle(TiankuPunchPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) TiankuCombat.punch(player);
        });
        ctx.setPacketHandled(true);
    }
}
