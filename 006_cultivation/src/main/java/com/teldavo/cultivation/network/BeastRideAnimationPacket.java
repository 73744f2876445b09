/*
 * Carries a riding animation event, made of an entity id, a pet UUID and a start value, from the
 * server to the client. encode and decode handle the three fields in the same order, and handle
 * queues work that passes the packet to BeastRidingAnimations on the client only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastRidingAnimations;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BeastRideAnimationPacket(int entityId, UUID pet, long start) {
    public static void encode(BeastRideAnimationPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130077_(packet.pet);
        buf.writeLong(packet.start);
    }

    public static BeastRideAnimationPacket decode(FriendlyByteBuf buf) {
        return new BeastRideAnimationPacket(buf.m_130242_(), buf.m_130259_(), buf.readLong());
    }

    public static void handle(BeastRideAnimationPacket packet, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The nested supplier runs only on the client dist, so Client and BeastRidingAnimations
        // are loaded only there. The packet is marked handled on either side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        ctx.setPacketHandled(true);
    }

    private static final class Client {
        static void accept(BeastRideAnimationPacket packet) {
            BeastRidingAnimations.accept(packet);
        }
    }
}
