/*
 * Tells clients whether a player's void escape state is active, identifying the player by entity
 * id, UUID and dimension. VoidEscapeClientEffects.receiveState takes the packet on the client main
 * thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.VoidEscapeClientEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VoidEscapeStatePacket(int entityId, UUID uuid, ResourceLocation dimension, boolean active) {
    /**
     * Server-side shortcut that reads the id, UUID and dimension key from the player, so callers
     * only supply the flag.
     */
    public VoidEscapeStatePacket(ServerPlayer player, boolean active) { this(player.m_19879_(), player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), active); }
    public static void encode(VoidEscapeStatePacket msg, FriendlyByteBuf buf){buf.m_130130_(msg.entityId);buf.m_130077_(msg.uuid);buf.m_130085_(msg.dimension);buf.writeBoolean(msg.active);}
    /**
     * Java evaluates constructor arguments left to right, so these reads follow encode's write
     * order field for field.
     */
    public static VoidEscapeStatePacket decode(FriendlyByteBuf buf){return new VoidEscapeStatePacket(buf.m_130242_(),buf.m_130259_(),buf.m_130281_(),buf.readBoolean());}
    public static void handle(VoidEscapeStatePacket msg,Supplier<NetworkEvent.Context> supplier){NetworkEvent.Context ctx=supplier.get();ctx.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->VoidEscapeClientEffects.receiveState(msg)));ctx.setPacketHandled(true);}
}
