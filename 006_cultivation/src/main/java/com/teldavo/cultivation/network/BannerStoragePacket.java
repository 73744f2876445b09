/*
 * Sends an open flag and a compound tag to the client, flag first and tag second. The queued work
 * hands the whole packet to BannerStorageScreen.receive on the client side only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.BannerStorageScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BannerStoragePacket(boolean open, CompoundTag data) {
    public static void encode(BannerStoragePacket packet, FriendlyByteBuf buf) { buf.writeBoolean(packet.open); buf.m_130079_(packet.data); }
    public static BannerStoragePacket decode(FriendlyByteBuf buf) { return new BannerStoragePacket(buf.readBoolean(), buf.m_130260_()); }
    /**
     * No validity check is made here. Each packet that arrives is forwarded to the screen, and it
     * is marked handled as soon as the work is queued.
     */
    public static void handle(BannerStoragePacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BannerStorageScreen.receive(packet))); context.setPacketHandled(true); }
}
