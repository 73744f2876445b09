/*
 * Carries one righteous fortune value from the server to the client and hands it to
 * FactionFortuneClient only on the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.FactionFortuneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FactionFortunePacket(int righteous) {
    public static void encode(FactionFortunePacket packet, FriendlyByteBuf buffer) {
        buffer.writeShort(packet.righteous);
    }

    public static FactionFortunePacket decode(FriendlyByteBuf buffer) {
        // writeShort keeps the low 16 bits and the value is read back unsigned, so the decoder
        // accepts only 0 to 10000; a value of 10000 round-trips unchanged.
        int value = buffer.readUnsignedShort();
        if (value > 10000) throw new IllegalArgumentException("Invalid faction fortune " + value);
        return new FactionFortunePacket(value);
    }

    public static void handle(FactionFortunePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs receive only on the client dist, so the client class is never touched
        // on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FactionFortuneClient.receive(packet.righteous)));
        ctx.setPacketHandled(true);
    }
}
