/*
 * Carries the data for one sword impact from the server to nearby clients so they can play its
 * effects. On the server, send builds the packet from the cast entity and the current game time,
 * checks it with valid, and may play a companion sound. It then sends the packet to players near
 * the impact point. encode and decode are a matched pair and must keep the same field order. On
 * the client, handle checks the packet again and passes it on to DharmaImpactEffects.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DharmaImpactEffects;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Impact effect data sent to clients near the impact point.
 */
public record DharmaImpactPacket(int entityId, UUID entityUuid, int sequence,
        long gameTime, int swordIndex, Vec3 point, Vec3 normal, Vec3 axis,
        float radius, int seed, int blockStateId, byte kind) {
    /**
     * valid accepts only kinds 1 to 4. KIND_FRACTURE is the only kind that may carry a block state
     * id (it must be 0 or more); every other kind must carry -1.
     */
    public static final byte KIND_LIVING = 1;
    public static final byte KIND_BLOCK = 2;
    public static final byte KIND_BLOCKED = 3;
    public static final byte KIND_FRACTURE = 4;

    /**
     * Radius in blocks around the impact point, in the level's dimension, within which players
     * receive the packet.
     */
    public static final double SEND_RANGE = 192.0D;

    /**
     * The write order here must match the argument order in decode. The point is written as three
     * doubles, while normal and axis go through vector as floats.
     */
    public static void encode(DharmaImpactPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130077_(packet.entityUuid);
        buf.m_130130_(packet.sequence);
        buf.writeLong(packet.gameTime);
        buf.m_130130_(packet.swordIndex);
        buf.writeDouble(packet.point.f_82479_);
        buf.writeDouble(packet.point.f_82480_);
        buf.writeDouble(packet.point.f_82481_);
        vector(buf, packet.normal);
        vector(buf, packet.axis);
        buf.writeFloat(packet.radius);
        buf.writeInt(packet.seed);
        buf.m_130130_(packet.blockStateId);
        buf.writeByte(packet.kind);
    }

    /**
     * Java evaluates constructor arguments left to right, so each read happens in the same order
     * as the matching write in encode.
     */
    public static DharmaImpactPacket decode(FriendlyByteBuf buf) {
        return new DharmaImpactPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(),
                buf.readLong(), buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                vector(buf), vector(buf), buf.readFloat(), buf.readInt(),
                buf.m_130242_(), buf.readByte());
    }

    /**
     * Narrowing to float means the decoded normal and axis can differ slightly from the server's
     * values, while the point stays exact.
     */
    private static void vector(FriendlyByteBuf buf, Vec3 v) {
        buf.writeFloat((float) v.f_82479_);
        buf.writeFloat((float) v.f_82480_);
        buf.writeFloat((float) v.f_82481_);
    }

    private static Vec3 vector(FriendlyByteBuf buf) {
        return new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    /**
     * Accepts swordIndex from -1 to 111 and a radius above 0 and at most 24. The point's first and
     * third components must be within ±30,000,000 and the second within ±4096. For example, kind 4
     * with blockStateId 5 passes, but kind 2 with blockStateId 5 fails.
     */
    public boolean valid() {
        return entityId >= 0 && entityUuid != null && sequence >= 0 && gameTime >= 0L
                && swordIndex >= -1 && swordIndex < 112
                && kind >= KIND_LIVING && kind <= KIND_FRACTURE
                && finite(point) && Math.abs(point.f_82479_) <= 30_000_000.0D
                && Math.abs(point.f_82481_) <= 30_000_000.0D
                && Math.abs(point.f_82480_) <= 4096.0D
                && direction(normal) && direction(axis)
                && Float.isFinite(radius) && radius > 0.0F && radius <= 24.0F
                && (kind == KIND_FRACTURE ? blockStateId >= 0 : blockStateId == -1);
    }

    /**
     * Rejects a null or non-finite vector, and any vector whose m_82556_ value is not strictly
     * between 1e-8 and 16.
     */
    private static boolean direction(Vec3 v) {
        return finite(v) && v.m_82556_() > 1.0E-8D && v.m_82556_() < 16.0D;
    }

    /**
     * A null vector counts as not finite, so valid rejects a missing point, normal or axis.
     */
    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /**
     * Network data is untrusted, so valid is checked again on the client. The work is queued to
     * run later and only runs on the client dist. The packet is marked handled straight away, even
     * if the queued check later drops it.
     */
    public static void handle(DharmaImpactPacket packet, Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    if (packet.valid()) {
                        DharmaImpactEffects.accept(packet);
                    }
                }));
        context.setPacketHandled(true);
    }

    public static void send(ServerLevel level, NatalSwordEntity cast, int sequence,
            int swordIndex, Vec3 point, Vec3 normal, Vec3 axis, float radius,
            int seed, int blockStateId, byte kind) {
        DharmaImpactPacket packet = new DharmaImpactPacket(cast.m_19879_(), cast.m_20148_(),
                sequence, level.m_46467_(), swordIndex, point, normal, axis,
                radius, seed, blockStateId, kind);
        // An invalid packet returns before both the companion sound and the network send, so
        // nothing happens.
        if (!packet.valid()) {
            return;
        }
        // The companion sound plays only for a real sword index (0 or above) and never for a
        // fracture.
        if (swordIndex >= 0 && kind != KIND_FRACTURE) {
            cast.playDharmaCompanionSound(level, point, sequence, seed);
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        point.f_82479_, point.f_82480_, point.f_82481_, SEND_RANGE, level.m_46472_())),
                packet);
    }
}
