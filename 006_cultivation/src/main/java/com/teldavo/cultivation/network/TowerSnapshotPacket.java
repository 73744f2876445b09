/*
 * Carries a tower state snapshot, as an NBT compound, from the server to the client's demon tower
 * screen.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.DemonTowerScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TowerSnapshotPacket(CompoundTag data) {
    public static void encode(TowerSnapshotPacket p, FriendlyByteBuf b) { b.m_130079_(p.data); }
    /**
     * A null compound read from the buffer becomes an empty tag, so receive never gets null.
     */
    public static TowerSnapshotPacket decode(FriendlyByteBuf b) { CompoundTag n = b.m_130260_(); return new TowerSnapshotPacket(n == null ? new CompoundTag() : n); }
    public static void handle(TowerSnapshotPacket p, Supplier<NetworkEvent.Context> contexts) {
        NetworkEvent.Context c = contexts.get();
        // The screen call is wrapped so it runs only on the client distribution, which keeps the
        // client screen class off a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DemonTowerScreen.receive(p.data)));
        c.setPacketHandled(true);
    }
}
