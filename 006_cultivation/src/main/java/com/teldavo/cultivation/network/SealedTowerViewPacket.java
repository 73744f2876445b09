/*
 * Carries a CompoundTag to the client and hands it to SealedTowerScreen.receive. encode writes the
 * tag and decode reads it back. handle queues the screen call onto the main thread and runs it
 * only on the client distribution.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SealedTowerScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SealedTowerViewPacket(CompoundTag data) {
    public static void encode(SealedTowerViewPacket m, FriendlyByteBuf b) { b.m_130079_(m.data); }
    /**
     * A null read becomes an empty tag, so receive never gets null.
     */
    public static SealedTowerViewPacket decode(FriendlyByteBuf b) { CompoundTag t = b.m_130260_(); return new SealedTowerViewPacket(t == null ? new CompoundTag() : t); }
    public static void handle(SealedTowerViewPacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SealedTowerScreen.receive(m.data)));
        c.setPacketHandled(true);
    }
}
