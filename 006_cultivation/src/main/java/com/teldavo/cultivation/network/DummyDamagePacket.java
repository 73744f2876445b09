/*
 * Server-to-client notice of damage dealt to a training dummy, identified by entity id and UUID.
 * TrainingDummyRenderer.receive handles it on the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.training.TrainingDummyRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DummyDamagePacket(int entity, UUID uuid, float damage) {
    public static void encode(DummyDamagePacket message, FriendlyByteBuf buffer) {
        // Written as entity id, UUID, then the damage float, which is the order decode reads them
        // back.
        buffer.m_130130_(message.entity); buffer.m_130077_(message.uuid); buffer.writeFloat(message.damage);
    }
    public static DummyDamagePacket decode(FriendlyByteBuf buffer) {
        return new DummyDamagePacket(buffer.m_130242_(), buffer.m_130259_(), buffer.readFloat());
    }
    public static void handle(DummyDamagePacket message, Supplier<NetworkEvent.Context> context) {
        // The renderer call is queued for the main thread and runs only on the client
        // distribution. The packet is marked handled regardless.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TrainingDummyRenderer.receive(message)));
        context.get().setPacketHandled(true);
    }
}
