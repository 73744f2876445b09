package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ThunderCruiseClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server to client: tells the cruising player whether the thunder-blink cruise is on, so the
 * client's {@link ThunderCruiseClientState} can steer its movement input and camera.
 */
public record ThunderCruiseStatePacket(boolean active) {

    /** Sends the cruise state to that player only. */
    public static void send(ServerPlayer player, boolean active) {
        if (player == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ThunderCruiseStatePacket(active));
    }

    public static void encode(ThunderCruiseStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
    }

    public static ThunderCruiseStatePacket decode(FriendlyByteBuf buf) {
        return new ThunderCruiseStatePacket(buf.readBoolean());
    }

    public static void handle(ThunderCruiseStatePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ThunderCruiseClientState.setActive(msg.active)));
        ctx.setPacketHandled(true);
    }
}
