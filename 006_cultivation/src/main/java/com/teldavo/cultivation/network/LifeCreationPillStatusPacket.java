/*
 * Carries three life creation pill counters to the client, where LifeCreationPillTooltip receives
 * them on the main thread. decode clamps each value into a fixed range, while encode writes them
 * unchanged.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.LifeCreationPillTooltip;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -&gt; client push of the life creation pill charges and timers. */
public record LifeCreationPillStatusPacket(int charges, int cooldownTicks, int recoveryTicks) {
    public static void encode(LifeCreationPillStatusPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.charges);
        buffer.m_130130_(packet.cooldownTicks);
        buffer.m_130130_(packet.recoveryTicks);
    }

    public static LifeCreationPillStatusPacket decode(FriendlyByteBuf buffer) {
        // Clamps in the order written: charges to 0..5, cooldown to 0..6000, recovery to 0..1200.
        // For example, a received charge count of 9 becomes 5 and -3 becomes 0.
        return new LifeCreationPillStatusPacket(
            Math.max(0, Math.min(5, buffer.m_130242_())),
            Math.max(0, Math.min(6000, buffer.m_130242_())),
            Math.max(0, Math.min(1200, buffer.m_130242_())));
    }

    public static void handle(LifeCreationPillStatusPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs the tooltip update only on the client dist, so a dedicated server
        // never runs the client-side class.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> LifeCreationPillTooltip.accept(packet)));
        ctx.setPacketHandled(true);
    }
}
