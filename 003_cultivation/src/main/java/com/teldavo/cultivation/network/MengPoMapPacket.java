/*
 * Carries a map view to the client: a nonce, an x/z position and a fixed grid of 16384 int pixels.
 * On arrival, handle queues opening the rift map screen on the main thread. encode and decode must
 * keep the same field order, because the wire layout has no field tags and no pixel count.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.MengPoRiftMapScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MengPoMapPacket(UUID nonce, int x, int z, int[] pixels) {
    public static void encode(MengPoMapPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.nonce);
        buffer.writeInt(packet.x);
        buffer.writeInt(packet.z);
        for (int pixel : packet.pixels) buffer.writeInt(pixel);
    }

    public static MengPoMapPacket decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        int x = buffer.readInt();
        int z = buffer.readInt();
        // The pixel count is never sent, and decode always reads 16384 ints, so encode must be
        // given exactly that many pixels or every byte after them is read out of step.
        int[] pixels = new int[16384];
        for (int index = 0; index < pixels.length; index++) pixels[index] = buffer.readInt();
        return new MengPoMapPacket(nonce, x, z, pixels);
    }

    public static void handle(MengPoMapPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MengPoRiftMapScreen.open(packet)));
        ctx.setPacketHandled(true);
    }
}
