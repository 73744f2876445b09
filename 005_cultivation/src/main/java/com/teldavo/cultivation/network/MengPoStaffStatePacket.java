/*
 * Server-to-client update about one entity's staff state: network id, UUID, dimension, a ground
 * flag and an age count. Fields are written and read in record order, so encode and decode must
 * change together. The client passes the whole packet to MengPoStaffMotion.receive.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MengPoStaffMotion;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MengPoStaffStatePacket(int entityId, UUID uuid, ResourceLocation dimension, boolean ground, int age) {
    public static void encode(MengPoStaffStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.uuid);
        buffer.m_130085_(packet.dimension);
        buffer.writeBoolean(packet.ground);
        buffer.m_130130_(packet.age);
    }

    public static MengPoStaffStatePacket decode(FriendlyByteBuf buffer) {
        return new MengPoStaffStatePacket(buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130281_(), buffer.readBoolean(), buffer.m_130242_());
    }

    public static void handle(MengPoStaffStatePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // enqueueWork moves the call onto the main thread. DistExecutor skips it entirely unless
        // running on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> MengPoStaffMotion.receive(packet)));
        ctx.setPacketHandled(true);
    }
}
