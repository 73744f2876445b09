/*
 * Carries one living entity's dodge movement, meaning its id and UUID plus a start and end point,
 * from the server to every client tracking that entity and to the entity itself when it is a
 * player. On arrival the client passes it to AgilityDodgeClient on the main thread. encode and
 * decode must keep the same field order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.AgilityDodgeClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record AgilityDodgePacket(int entityId, UUID uuid, Vec3 start, Vec3 end) {
    public static void send(LivingEntity body, Vec3 start, Vec3 end) {
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> body),
                new AgilityDodgePacket(body.m_19879_(), body.m_20148_(), start, end));
    }

    public static void encode(AgilityDodgePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130077_(packet.uuid);
        buf.writeDouble(packet.start.f_82479_);
        buf.writeDouble(packet.start.f_82480_);
        buf.writeDouble(packet.start.f_82481_);
        buf.writeDouble(packet.end.f_82479_);
        buf.writeDouble(packet.end.f_82480_);
        buf.writeDouble(packet.end.f_82481_);
    }

    public static AgilityDodgePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads follow the order
        // encode wrote them: id, UUID, then start x, y, z and end x, y, z.
        return new AgilityDodgePacket(buf.m_130242_(), buf.m_130259_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(AgilityDodgePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor keeps the client-only handler from being run on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AgilityDodgeClient.accept(packet)));
        context.setPacketHandled(true);
    }
}
