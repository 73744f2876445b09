/*
 * Sends a leap to the client as a horizontal direction, a distance, a height and a stop flag. The
 * client forwards the decoded packet to BeastLeapMotion.accept on the client side only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastLeapMotion;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BeastLeapMotionPacket(Vec3 direction, double distance, double height, boolean stop) {
    public static void encode(BeastLeapMotionPacket packet, FriendlyByteBuf buf) {
        // Only the first and third direction components are written, and decode puts 0.0 in the
        // middle. For example, (0.6, 0.8, 0) arrives as (0.6, 0, 0), without being rescaled, and
        // height travels separately.
        buf.writeDouble(packet.direction.f_82479_); buf.writeDouble(packet.direction.f_82481_);
        buf.writeDouble(packet.distance); buf.writeDouble(packet.height); buf.writeBoolean(packet.stop);
    }
    public static BeastLeapMotionPacket decode(FriendlyByteBuf buf) {
        return new BeastLeapMotionPacket(new Vec3(
                buf.readDouble(), 0.0D, buf.readDouble()), buf.readDouble(), buf.readDouble(), buf.readBoolean());
    }
    /**
     * The call into BeastLeapMotion is reached only through the DistExecutor call in handle.
     */
    private static final class Client { static void accept(BeastLeapMotionPacket packet) { BeastLeapMotion.accept(packet); } }
    public static void handle(BeastLeapMotionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        context.setPacketHandled(true);
    }
}
