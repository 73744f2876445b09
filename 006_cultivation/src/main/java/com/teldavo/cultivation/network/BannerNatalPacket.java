/*
 * Sends an entity id, that entity's UUID and a visibility flag to the client. The client records
 * the flag in the matching entity's persistent data. Work is queued and runs on the client side
 * only.
 */
package com.teldavo.cultivation.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BannerNatalPacket(int entity, UUID uuid, boolean visible) {
    public static void encode(BannerNatalPacket packet, FriendlyByteBuf buf) { buf.m_130130_(packet.entity); buf.m_130077_(packet.uuid); buf.writeBoolean(packet.visible); }
    public static BannerNatalPacket decode(FriendlyByteBuf buf) { return new BannerNatalPacket(buf.m_130242_(), buf.m_130259_(), buf.readBoolean()); }
    private static final class Client { static void accept(BannerNatalPacket packet) {
        // Nothing happens when no client level is loaded.
        ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
        Entity entity = level.m_6815_(packet.entity);
        // The UUID comparison keeps the flag off an entity that now holds the same id but is a
        // different entity. A missing or mismatched entity drops the update silently.
        if (entity != null && entity.m_20148_().equals(packet.uuid)) entity.getPersistentData().m_128379_("BannerFloating214", packet.visible);
    }}
    public static void handle(BannerNatalPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        context.setPacketHandled(true);
    }
}
