/*
 * Server-to-client notice that an entity's Shiyuan burrow state turned on or off. It identifies
 * the entity by an int id, its UUID and its dimension. On the client it is handed to
 * ShiyuanBurrowClient.receive, and on any other side the handler does nothing.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ShiyuanBurrowClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ShiyuanBurrowStatePacket(int id, UUID uuid, ResourceLocation dimension, boolean active) {
    /**
     * Fills id, uuid and dimension from the given player, so callers only supply the active flag.
     */
    public ShiyuanBurrowStatePacket(ServerPlayer player, boolean active) {
        this(player.m_19879_(), player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), active);
    }

    public static void encode(ShiyuanBurrowStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.id);
        buffer.m_130077_(packet.uuid);
        buffer.m_130085_(packet.dimension);
        buffer.writeBoolean(packet.active);
    }

    /**
     * Reads the fields in exactly the order encode writes them.
     */
    public static ShiyuanBurrowStatePacket decode(FriendlyByteBuf buffer) {
        return new ShiyuanBurrowStatePacket(
                buffer.m_130242_(), buffer.m_130259_(), buffer.m_130281_(), buffer.readBoolean());
    }

    public static void handle(ShiyuanBurrowStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor keeps the client-only class from being touched outside the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ShiyuanBurrowClient.receive(packet)));
        context.setPacketHandled(true);
    }
}
