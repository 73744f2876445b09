/*
 * Delivers one player's overhead display data to a client: entity id, UUID, dimension, three text
 * components, a morality value, and current and maximum qi. Decoding reads the fields in exactly
 * the order encode writes them. The handler gives the record to PlayerOverheadRenderer.onSync on
 * the client's main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.renderer.PlayerOverheadRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlayerOverheadVitalsPacket(int entityId, UUID uuid, ResourceLocation dimension, Component name,
                                         Component realm, Component identity, int morality,
                                         long currentQi, long maxQi) {
    public static void encode(PlayerOverheadVitalsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.uuid);
        buf.m_130085_(msg.dimension);
        buf.m_130083_(msg.name);
        buf.m_130083_(msg.realm);
        buf.m_130083_(msg.identity);
        // Morality is written as a fixed 4-byte int and both qi values as fixed 8-byte longs, so
        // negative and very large values keep their full range.
        buf.writeInt(msg.morality);
        buf.writeLong(msg.currentQi);
        buf.writeLong(msg.maxQi);
    }

    public static PlayerOverheadVitalsPacket decode(FriendlyByteBuf buf) {
        return new PlayerOverheadVitalsPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130281_(),
                buf.m_130238_(), buf.m_130238_(), buf.m_130238_(),
                buf.readInt(), buf.readLong(), buf.readLong());
    }

    public static void handle(PlayerOverheadVitalsPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // DistExecutor calls the renderer only on a client, so that class is not touched on a
        // dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerOverheadRenderer.onSync(msg)));
        ctx.setPacketHandled(true);
    }
}
