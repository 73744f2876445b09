/*
 * Sends one entity's Hantian state from server to client: entity id and UUID, a cast value, action
 * and kind, age, a direction and a point vector, a distance, a target id and a hand height. On
 * receipt the handler queues work and, only on the physical client, passes the packet to
 * HantianClient.accept through a nested holder class.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.hantian.HantianClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HantianStatePacket(int entity, UUID uuid, long cast, int action, int kind, int age, Vec3 direction, Vec3 point, double distance, int target, float handHeight) {
    /**
     * For callers without a hand height; it defaults to 0.
     */
    public HantianStatePacket(int entity, UUID uuid, long cast, int action, int kind, int age, Vec3 direction, Vec3 point, double distance, int target) {
        this(entity, uuid, cast, action, kind, age, direction, point, distance, target, 0F);
    }

    public static void encode(HantianStatePacket p, FriendlyByteBuf b) {
        b.m_130130_(p.entity); b.m_130077_(p.uuid); b.writeLong(p.cast);
        // Action and kind travel as single bytes and are read back unsigned, so only values in
        // 0..255 survive intact.
        b.writeByte(p.action); b.writeByte(p.kind); b.m_130130_(p.age);
        b.writeDouble(p.direction.f_82479_); b.writeDouble(p.direction.f_82480_); b.writeDouble(p.direction.f_82481_);
        // Each vector's three components are written in the same order that decode passes them to
        // the Vec3 constructor.
        b.writeDouble(p.point.f_82479_); b.writeDouble(p.point.f_82480_); b.writeDouble(p.point.f_82481_);
        b.writeDouble(p.distance); b.m_130130_(p.target); b.writeFloat(p.handHeight);
    }

    public static HantianStatePacket decode(FriendlyByteBuf b) {
        return new HantianStatePacket(b.m_130242_(), b.m_130259_(), b.readLong(), b.readUnsignedByte(), b.readUnsignedByte(), b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readDouble(), b.m_130242_(), b.readFloat());
    }

    public static void handle(HantianStatePacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(p)));
        c.setPacketHandled(true);
    }

    /**
     * Keeping the client call in its own class means HantianClient is only reached through this
     * class, and only when DistExecutor runs the lambda on the client.
     */
    private static final class Client { static void accept(HantianStatePacket p) { HantianClient.accept(p); } }
}
