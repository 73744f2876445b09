/*
 * Delivers a construction snapshot tag from the server and opens SectConstructionScreen with it.
 * The screen call sits behind DistExecutor so it runs only on the client, and enqueueWork moves it
 * onto the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SectConstructionScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SectConstructionSnapshotPacket(CompoundTag data) {
    public static void encode(SectConstructionSnapshotPacket m, FriendlyByteBuf b) { b.m_130079_(m.data); }
    /**
     * A null tag from the buffer is swapped for an empty one before the screen sees it.
     */
    public static SectConstructionSnapshotPacket decode(FriendlyByteBuf b) { CompoundTag t=b.m_130260_(); return new SectConstructionSnapshotPacket(t==null?new CompoundTag():t); }
    public static void handle(SectConstructionSnapshotPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c=s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SectConstructionScreen.open(m.data))); c.setPacketHandled(true); }
}
