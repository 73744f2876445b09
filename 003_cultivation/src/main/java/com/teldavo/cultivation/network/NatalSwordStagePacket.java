/*
 * Server-to-client description of a natal sword stage for one entity. It carries mode and phase
 * bytes, a start tick, an anchor position, a target id, a seed, a blade count, a scale and a list
 * of points. handle passes it to NatalSwordClientState.acceptStage on the client main thread.
 * sendToTrackers and sendTo choose the recipients the same way as in NatalSwordSortiePacket.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.NatalSwordClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record NatalSwordStagePacket(int entityId, byte mode, byte phase, int stageStart,
        double ax, double ay, double az, int targetId, int seed, byte blades,
        float scale, List<Vec3> points) {
    public static void encode(NatalSwordStagePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.writeByte(packet.mode);
        buffer.writeByte(packet.phase);
        buffer.writeInt(packet.stageStart);
        buffer.writeDouble(packet.ax);
        buffer.writeDouble(packet.ay);
        buffer.writeDouble(packet.az);
        buffer.m_130130_(packet.targetId);
        buffer.writeInt(packet.seed);
        buffer.writeByte(packet.blades);
        buffer.writeFloat(packet.scale);
        // The point list is prefixed with its length. Each coordinate is narrowed from double to
        // float, so values lose precision: 0.1 comes back close to 0.1 but not equal to it.
        buffer.m_130130_(packet.points.size());
        for (Vec3 point : packet.points) {
            buffer.writeFloat((float) point.f_82479_);
            buffer.writeFloat((float) point.f_82480_);
            buffer.writeFloat((float) point.f_82481_);
        }
    }

    public static NatalSwordStagePacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        byte mode = buffer.readByte();
        byte phase = buffer.readByte();
        int stageStart = buffer.readInt();
        double ax = buffer.readDouble();
        double ay = buffer.readDouble();
        double az = buffer.readDouble();
        int targetId = buffer.m_130242_();
        int seed = buffer.readInt();
        byte blades = buffer.readByte();
        float scale = buffer.readFloat();
        // encode must send at most 64 points: a larger count is cut to 64 and the surplus floats
        // are left unread. A negative count passes the cap and makes the ArrayList constructor
        // throw.
        int count = Math.min(64, buffer.m_130242_());
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
        }
        return new NatalSwordStagePacket(entityId, mode, phase, stageStart,
                ax, ay, az, targetId, seed, blades, scale, points);
    }

    public static void handle(NatalSwordStagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so that acceptStage runs on the client main thread, and only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NatalSwordClientState.acceptStage(packet)));
        context.setPacketHandled(true);
    }

    public Vec3 anchor() { return new Vec3(ax, ay, az); }

    public static void sendToTrackers(Entity entity, NatalSwordStagePacket packet) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static void sendTo(ServerPlayer player, NatalSwordStagePacket packet) {
        if (player.f_8906_ == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
