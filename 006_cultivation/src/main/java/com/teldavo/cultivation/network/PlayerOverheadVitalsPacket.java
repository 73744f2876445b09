/*
 * Carries a snapshot of one player's overhead display data to the client. The data is name, realm,
 * identity, morality, current and max qi, and a mowu flag, with the entity id, UUID and dimension
 * that identify the player. encode and decode move the fields in one fixed order, and handle
 * passes the result to PlayerOverheadRenderer.onSync on the client main thread.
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

/**
 * Snapshot of a player's vitals, rendered above that player on clients.
 */
public record PlayerOverheadVitalsPacket(int entityId, UUID uuid,
                                         ResourceLocation dimension,
                                         Component name, Component realm,
                                         Component identity,
                                         int morality, long currentQi, long maxQi,
                                         boolean mowu) {

    public PlayerOverheadVitalsPacket(int entityId, UUID uuid,
                                      ResourceLocation dimension, Component name,
                                      Component realm, Component identity,
                                      int morality, long currentQi, long maxQi) {
        // Shorter form for callers without the flag, with mowu defaulting to false.
        this(entityId, uuid, dimension, name, realm, identity, morality, currentQi, maxQi, false);
    }

    public static void encode(PlayerOverheadVitalsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.uuid);
        buf.m_130085_(msg.dimension);
        buf.m_130083_(msg.name);
        buf.m_130083_(msg.realm);
        buf.m_130083_(msg.identity);
        buf.writeInt(msg.morality);
        buf.writeLong(msg.currentQi);
        buf.writeLong(msg.maxQi);
        // The flag is written last, so decode must also read it last.
        buf.writeBoolean(msg.mowu);
    }

    public static PlayerOverheadVitalsPacket decode(FriendlyByteBuf buf) {
        // Each read mirrors the write order in encode: id, UUID, dimension, the three components,
        // morality, both qi values, then the flag.
        return new PlayerOverheadVitalsPacket(buf.m_130242_(), buf.m_130259_(),
                buf.m_130281_(), buf.m_130238_(), buf.m_130238_(),
                buf.m_130238_(), buf.readInt(), buf.readLong(),
                buf.readLong(), buf.readBoolean());
    }

    public static void handle(PlayerOverheadVitalsPacket msg,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork moves the call to the main thread, and DistExecutor keeps the renderer class
        // off a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerOverheadRenderer.onSync(msg)));
        ctx.setPacketHandled(true);
    }
}
