/*
 * Tells a client how many stasis ticks remain for a player, along with that player's UUID and
 * dimension id. send fills these from the given server player and their current level, and
 * addresses the packet to that player alone. On the client, handle passes the whole record to
 * TimeStasisClientEffects.onPlayerState.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.TimeStasisClientEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record TimeStasisPlayerStatePacket(UUID player, ResourceLocation dimension, int remainingTicks) {
    /**
     * The write order here (UUID, dimension, tick count) must match the read order in decode.
     */
    public static void encode(TimeStasisPlayerStatePacket m, FriendlyByteBuf b) { b.m_130077_(m.player); b.m_130085_(m.dimension); b.m_130130_(m.remainingTicks); }
    public static TimeStasisPlayerStatePacket decode(FriendlyByteBuf b) { return new TimeStasisPlayerStatePacket(b.m_130259_(), b.m_130281_(), b.m_130242_()); }

    public static void handle(TimeStasisPlayerStatePacket m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        // DistExecutor runs the client-effects call only on the client dist, and the nested
        // supplier keeps that class from being loaded elsewhere.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TimeStasisClientEffects.onPlayerState(m)));
        c.setPacketHandled(true);
    }

    public static void send(ServerPlayer player, int remainingTicks) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TimeStasisPlayerStatePacket(player.m_20148_(),
                        player.m_9236_().m_46472_().m_135782_(), remainingTicks));
    }
}
