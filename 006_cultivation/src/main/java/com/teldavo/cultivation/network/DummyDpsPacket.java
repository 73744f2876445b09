/*
 * Server-to-client update of a training dummy damage figure and an active flag, handed to
 * TrainingDummyDpsHud.receive on the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.training.TrainingDummyDpsHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DummyDpsPacket(double damage, boolean active) {
    public static void encode(DummyDpsPacket message, FriendlyByteBuf buffer) {
        // The double comes before the boolean, matching the reads in decode.
        buffer.writeDouble(message.damage); buffer.writeBoolean(message.active);
    }
    public static DummyDpsPacket decode(FriendlyByteBuf buffer) {
        return new DummyDpsPacket(buffer.readDouble(), buffer.readBoolean());
    }
    public static void handle(DummyDpsPacket message, Supplier<NetworkEvent.Context> context) {
        // The HUD is reached only on the client distribution, from queued main-thread work.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> TrainingDummyDpsHud.receive(message)));
        context.get().setPacketHandled(true);
    }
}
