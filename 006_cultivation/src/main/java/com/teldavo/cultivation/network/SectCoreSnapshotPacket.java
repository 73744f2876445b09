/*
 * Carries a sect core snapshot to the client, where handle opens SectCoreScreen with it on the
 * main thread, guarded to the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SectCoreScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SectCoreSnapshotPacket(CompoundTag snapshot) {
    /**
     * Null becomes an empty tag here, which is why decode can pass the buffer read straight in
     * without its own check; non-null input goes through m_6426_ before being stored.
     */
    public SectCoreSnapshotPacket { snapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_(); }
    public static void encode(SectCoreSnapshotPacket packet, FriendlyByteBuf buffer) { buffer.m_130079_(packet.snapshot); }
    public static SectCoreSnapshotPacket decode(FriendlyByteBuf buffer) { return new SectCoreSnapshotPacket(buffer.m_130260_()); }
    public static void handle(SectCoreSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context ctx=supplier.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SectCoreScreen.open(packet.snapshot))); ctx.setPacketHandled(true); }
}
