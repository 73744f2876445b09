package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.NatalSwordImpactEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server to client: one natal-sword impact flash at a point, drawn by
 * {@link NatalSwordImpactEffects}. Kind 0 is a hit, 1 a blocked or missed strike, 2 a burst whose
 * size is {@code radius} (a radius of 0 or less makes the client use its default).
 */
public record NatalSwordImpactPacket(double x, double y, double z, double dx, double dy, double dz, byte kind,
                                     float radius) {
    /** Players farther than this from the impact are not sent it; the client also drops them past 64. */
    private static final double SEND_DISTANCE = 64.0;

    /** Sends an impact without a burst radius. */
    public static void send(ServerLevel level, Vec3 pos, Vec3 dir, byte kind) {
        send(level, pos, dir, kind, 0.0F);
    }

    /** Sends an impact at {@code pos} facing {@code dir} to every player within 64 blocks. */
    public static void send(ServerLevel level, Vec3 pos, Vec3 dir, byte kind, float radius) {
        if (level == null || pos == null) return;
        Vec3 d = dir == null ? Vec3.f_82478_ : dir;
        NatalSwordImpactPacket packet = new NatalSwordImpactPacket(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                d.f_82479_, d.f_82480_, d.f_82481_, kind, radius);
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                pos.f_82479_, pos.f_82480_, pos.f_82481_, SEND_DISTANCE, level.m_46472_())), packet);
    }

    public static void encode(NatalSwordImpactPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat((float) msg.dx);
        buf.writeFloat((float) msg.dy);
        buf.writeFloat((float) msg.dz);
        buf.writeByte(msg.kind);
        buf.writeFloat(msg.radius);
    }

    public static NatalSwordImpactPacket decode(FriendlyByteBuf buf) {
        return new NatalSwordImpactPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readFloat());
    }

    public static void handle(NatalSwordImpactPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NatalSwordImpactEffects.accept(msg)));
        ctx.setPacketHandled(true);
    }
}
