/*
 * Server-to-client climate snapshot for a dongtian: owner, time, cycling, weather code, rain and
 * thunder flags, and an optional prompt UUID. DongtianClimateScreen.receive consumes it on the
 * client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.DongtianClimateScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DongtianClimatePacket(UUID owner, long time, boolean cycling, int weather, boolean rain, boolean thunder, UUID prompt) {
    /**
     * The prompt is optional on the wire. A presence boolean goes first, and the UUID follows only
     * when prompt is non-null.
     */
    public static void encode(DongtianClimatePacket m, FriendlyByteBuf b) { b.m_130077_(m.owner); b.writeLong(m.time); b.writeBoolean(m.cycling); b.m_130130_(m.weather); b.writeBoolean(m.rain); b.writeBoolean(m.thunder); b.writeBoolean(m.prompt != null); if (m.prompt != null) b.m_130077_(m.prompt); }
    /**
     * Reading mirrors encode, turning a false presence flag back into a null prompt. A negative
     * time read from the buffer is raised to 0.
     */
    public static DongtianClimatePacket decode(FriendlyByteBuf b) { return new DongtianClimatePacket(b.m_130259_(), Math.max(0L, b.readLong()), b.readBoolean(), b.m_130242_(), b.readBoolean(), b.readBoolean(), b.readBoolean() ? b.m_130259_() : null); }
    public static void handle(DongtianClimatePacket m, Supplier<NetworkEvent.Context> c) { var x = c.get(); x.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DongtianClimateScreen.receive(m))); x.setPacketHandled(true); }
}
