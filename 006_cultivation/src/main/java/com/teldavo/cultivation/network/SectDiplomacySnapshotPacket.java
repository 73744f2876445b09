/*
 * Delivers a diplomacy snapshot and its request UUID to SectDiplomacyScreen.receive on the
 * client's main thread. The DistExecutor guard keeps the screen call off a dedicated server.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SectDiplomacyScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SectDiplomacySnapshotPacket(UUID request, CompoundTag snapshot) {
    public static void encode(SectDiplomacySnapshotPacket m, FriendlyByteBuf b) { b.m_130077_(m.request); b.m_130079_(m.snapshot); }
    /**
     * Reads in encode's order, UUID then tag, and turns a null tag into an empty one so the screen
     * always gets a tag.
     */
    public static SectDiplomacySnapshotPacket decode(FriendlyByteBuf b) { UUID r=b.m_130259_(); CompoundTag s=b.m_130260_(); return new SectDiplomacySnapshotPacket(r,s==null?new CompoundTag():s); }
    public static void handle(SectDiplomacySnapshotPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c=s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SectDiplomacyScreen.receive(m.request,m.snapshot))); c.setPacketHandled(true); }
}
