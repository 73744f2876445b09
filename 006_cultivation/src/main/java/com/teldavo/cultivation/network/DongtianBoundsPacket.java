/*
 * Sends a dongtian's center block and radius to the client, where DongtianClient.bounds receives
 * them on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DongtianClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DongtianBoundsPacket(BlockPos center, int radius) {
    public static void encode(DongtianBoundsPacket message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.center);
        buffer.m_130130_(message.radius);
    }

    public static DongtianBoundsPacket decode(FriendlyByteBuf buffer) {
        // The radius is clamped to 0..160 on decode, so a sent 200 becomes 160 and -3 becomes 0.
        // encode does not clamp, so the limit applies only on receipt.
        return new DongtianBoundsPacket(buffer.m_130135_(), Math.max(0, Math.min(160, buffer.m_130242_())));
    }

    public static void handle(DongtianBoundsPacket message, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DongtianClient.bounds(message)));
        ctx.setPacketHandled(true);
    }
}
