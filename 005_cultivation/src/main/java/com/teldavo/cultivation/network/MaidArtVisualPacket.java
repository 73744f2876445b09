/*
 * Describes one visual cue of a maid spell art: cast and caster, art and cue bytes, timing, a
 * seed, origin and target points, and a radius. decode reads the whole payload and then throws if
 * valid fails, so out-of-range data never reaches the client effects. On the server, sendTo and
 * sendNearby deliver the record only to players in its dimension. On the client, handle forwards
 * it to MaidArtClientEffects.accept.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.maidspell.MaidArtClientEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 女仆术法的视觉状态：只携带客户端表现所需的外观信息，接收范围由服务端决定。
 */
public record MaidArtVisualPacket(ResourceLocation dimension, UUID castId, int casterId, UUID casterUuid, byte art, byte cue,
        int age, int duration, int sequence, long seed, Vec3 origin, Vec3 target, float radius) {
    /**
     * Cue values run from 0 to 4, and valid accepts exactly STATE through BLINK.
     */
    public static final byte STATE = 0, PROJECTILE = 1, IMPACT = 2, STOP = 3, BLINK = 4;

    /**
     * encode and decode use one field order, with each point written as three doubles.
     */
    public static void encode(MaidArtVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.castId);
        buffer.m_130130_(packet.casterId);
        buffer.m_130077_(packet.casterUuid);
        buffer.writeByte(packet.art);
        buffer.writeByte(packet.cue);
        buffer.m_130130_(packet.age);
        buffer.m_130130_(packet.duration);
        buffer.m_130130_(packet.sequence);
        buffer.writeLong(packet.seed);
        buffer.writeDouble(packet.origin.f_82479_);
        buffer.writeDouble(packet.origin.f_82480_);
        buffer.writeDouble(packet.origin.f_82481_);
        buffer.writeDouble(packet.target.f_82479_);
        buffer.writeDouble(packet.target.f_82480_);
        buffer.writeDouble(packet.target.f_82481_);
        buffer.writeFloat(packet.radius);
    }

    public static MaidArtVisualPacket decode(FriendlyByteBuf buffer) {
        MaidArtVisualPacket packet = new MaidArtVisualPacket(buffer.m_130281_(), buffer.m_130259_(),
                buffer.m_130242_(), buffer.m_130259_(), buffer.readByte(), buffer.readByte(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readLong(), new Vec3(buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble()), new Vec3(buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
        // 读完整个负载后再校验，非法数据直接拒绝。
        if (!packet.valid()) throw new IllegalArgumentException("Invalid maid art visual state");
        return packet;
    }

    public boolean valid() {
        // For example, a radius of NaN or 600, an age of 72001 or an art of 7 makes the whole
        // record invalid.
        return art >= 0 && art <= 6
                && cue >= STATE && cue <= BLINK && age >= 0 && age <= 72000 && duration >= 0 && duration <= 72000
                && sequence >= 0 && sequence <= 1_000_000 && Float.isFinite(radius)
                && radius >= 0 && radius <= 512 && finite(origin) && finite(target);
    }

    private static boolean finite(Vec3 point) {
        // Each of the three coordinates must be finite and no more than 30,000,000 in absolute
        // value. A null point also fails.
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_)
                && Math.abs(point.f_82479_) <= 30_000_000 && Math.abs(point.f_82481_) <= 30_000_000
                && Math.abs(point.f_82480_) <= 30_000_000;
    }

    public static void handle(MaidArtVisualPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Effects are queued only on the client reception side, but the packet is marked handled
        // either way.
        if (ctx.getDirection().getReceptionSide().isClient()) {
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> MaidArtClientEffects.accept(packet)));
        }
        ctx.setPacketHandled(true);
    }

    public void sendTo(ServerPlayer player) {
        // 只发送给已连接且处于同一维度的玩家。
        if (player.f_8906_ == null || !player.m_284548_().m_46472_().m_135782_().equals(dimension)) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
    }

    public void sendNearby(ServerLevel level, Vec3 center, double range) {
        if (!level.m_46472_().m_135782_().equals(dimension)) return;
        // Distances are compared squared, so no square root is needed. A range of 16 gives 256, so
        // a player at squared distance 250 receives the record and one at 300 does not.
        double squared = range * range;
        for (ServerPlayer player : level.m_6907_()) {
            // Only players passing m_6084_ are considered. sendTo then repeats the connection and
            // dimension checks for each player.
            if (player.m_6084_() && player.m_20238_(center) <= squared) sendTo(player);
        }
    }
}
