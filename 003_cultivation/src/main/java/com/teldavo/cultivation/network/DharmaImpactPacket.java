/*
 * Describes one visual impact of a natal sword cast: the cast entity's id and UUID, a sequence
 * number, a sword index, the hit point, two direction vectors, a radius, a seed, a block state id
 * and a kind code. send builds the packet on the server, drops it if valid() fails, and sends it
 * to players near the point in the same dimension. On the client, handle checks valid() again
 * before passing the packet to DharmaImpactEffects. The point travels as doubles, while normal and
 * axis travel as floats.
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

public record DharmaImpactPacket(int entityId, UUID entityUuid, int sequence, long gameTime, int swordIndex,
        Vec3 point, Vec3 normal, Vec3 axis, float radius, int seed, int blockStateId, byte kind) {
    /**
     * Kind codes; valid() accepts only 1 through 4, and only KIND_FRACTURE may carry a block state
     * id.
     */
    public static final byte KIND_LIVING = 1;
    public static final byte KIND_BLOCK = 2;
    public static final byte KIND_BLOCKED = 3;
    public static final byte KIND_FRACTURE = 4;
    /**
     * Radius in blocks around the impact point within which players receive the packet.
     */
    public static final double SEND_RANGE = 192.0;

    public static void encode(DharmaImpactPacket m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId); b.m_130077_(m.entityUuid); b.m_130130_(m.sequence);
        b.writeLong(m.gameTime); b.m_130130_(m.swordIndex); b.writeDouble(m.point.f_82479_);
        b.writeDouble(m.point.f_82480_); b.writeDouble(m.point.f_82481_); vector(b, m.normal);
        vector(b, m.axis); b.writeFloat(m.radius); b.writeInt(m.seed); b.m_130130_(m.blockStateId);
        b.writeByte(m.kind);
    }

    public static DharmaImpactPacket decode(FriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so these reads follow exactly the
        // order in which encode writes.
        return new DharmaImpactPacket(b.m_130242_(), b.m_130259_(), b.m_130242_(), b.readLong(),
                b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), vector(b),
                vector(b), b.readFloat(), b.readInt(), b.m_130242_(), b.readByte());
    }

    /**
     * Direction vectors are narrowed to float, so the decoded normal and axis only approximate the
     * sent values.
     */
    private static void vector(FriendlyByteBuf b, Vec3 v) { b.writeFloat((float) v.f_82479_); b.writeFloat((float) v.f_82480_); b.writeFloat((float) v.f_82481_); }
    private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readFloat(), b.readFloat(), b.readFloat()); }

    public boolean valid() {
        // swordIndex may be -1 or 0 to 111, following DharmaSwarmPacket.MAX_SWORDS. Horizontal
        // coordinates are bounded by 30,000,000 and height by 4096 in absolute value, and radius
        // must lie in (0, 24]. blockStateId must be at least 0 for a fracture and exactly -1
        // otherwise, so a KIND_BLOCK impact with id 5 fails.
        return entityId >= 0 && entityUuid != null && sequence >= 0L && gameTime >= 0L
                && swordIndex >= -1 && swordIndex < DharmaSwarmPacket.MAX_SWORDS && kind >= KIND_LIVING
                && kind <= KIND_FRACTURE && finite(point) && Math.abs(point.f_82479_) <= 30_000_000
                && Math.abs(point.f_82481_) <= 30_000_000 && Math.abs(point.f_82480_) <= 4096
                && direction(normal) && direction(axis) && Float.isFinite(radius)
                && radius > 0.0F && radius <= 24.0F && (kind == KIND_FRACTURE ? blockStateId >= 0 : blockStateId == -1);
    }

    /**
     * The value m_82556_ returns must fall strictly between 1.0E-8 and 16, so a zero vector is
     * refused.
     */
    private static boolean direction(Vec3 v) { return finite(v) && v.m_82556_() > 1.0E-8D && v.m_82556_() < 16.0D; }
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_); }

    public static void handle(DharmaImpactPacket m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Received packets are checked here because decode itself does no range checks.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> { if (m.valid()) DharmaImpactEffects.accept(m); }));
        context.setPacketHandled(true);
    }

    public static void send(ServerLevel level, NatalSwordEntity cast, int sequence,
            int swordIndex, Vec3 point, Vec3 normal, Vec3 axis, float radius,
            int seed, int blockStateId, byte kind) {
        DharmaImpactPacket packet = new DharmaImpactPacket(cast.m_19879_(), cast.m_20148_(),
                sequence, level.m_46467_(), swordIndex, point, normal, axis, radius, seed,
                blockStateId, kind);
        // Invalid impacts are dropped without any message.
        if (!packet.valid()) return;
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                point.f_82479_, point.f_82480_, point.f_82481_, SEND_RANGE,
                level.m_46472_())), packet);
    }
}
