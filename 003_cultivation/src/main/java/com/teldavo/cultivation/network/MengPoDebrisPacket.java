/*
 * Sends short-lived debris effects from a server level to clients within 192 blocks of the point,
 * capped per level and game time. send normalises the direction and builds the record with the
 * level's dimension id and m_46467_ time, dropping it if valid fails. handle re-runs valid on the
 * client before calling MengPoDebrisClient.accept, since decode checks nothing.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MengPoDebrisClient;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record MengPoDebrisPacket(ResourceLocation dimension, long gameTime, Vec3 point, Vec3 direction,
        int blockState, int seed, float strength) {
    /**
     * Keyed weakly by level, so a level no longer referenced elsewhere can lose its budget entry.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private static final class Budget { long time = Long.MIN_VALUE; int count; }

    public boolean valid() {
        // Limits: |x| and |z| at most 30,000,000, |y| at most 4096, direction m_82556_ strictly
        // between 1.0e-8 and 4, a non-negative blockState and strength in (0, 4].
        return dimension != null && gameTime >= 0 && finite(point) && finite(direction)
                && Math.abs(point.f_82479_) <= 30_000_000 && Math.abs(point.f_82481_) <= 30_000_000
                && Math.abs(point.f_82480_) <= 4096 && direction.m_82556_() > 1.0e-8
                && direction.m_82556_() < 4 && blockState >= 0
                && Float.isFinite(strength) && strength > 0 && strength <= 4;
    }

    private static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
    }

    public static void encode(MengPoDebrisPacket m, FriendlyByteBuf b) {
        b.m_130085_(m.dimension); b.writeLong(m.gameTime); b.writeDouble(m.point.f_82479_);
        b.writeDouble(m.point.f_82480_); b.writeDouble(m.point.f_82481_);
        b.writeFloat((float) m.direction.f_82479_); b.writeFloat((float) m.direction.f_82480_);
        b.writeFloat((float) m.direction.f_82481_); b.m_130130_(m.blockState);
        b.writeInt(m.seed); b.writeFloat(m.strength);
    }

    public static MengPoDebrisPacket decode(FriendlyByteBuf b) {
        return new MengPoDebrisPacket(b.m_130281_(), b.readLong(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readFloat(), b.readFloat(), b.readFloat()),
                b.m_130242_(), b.readInt(), b.readFloat());
    }

    public static void handle(MengPoDebrisPacket m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (m.valid()) MengPoDebrisClient.accept(m);
        }));
        c.setPacketHandled(true);
    }

    public static void send(ServerLevel level, Vec3 point, Vec3 direction, int state, int seed, float strength) {
        // Returns early so a near-zero or non-finite direction is never passed to m_82541_.
        if (!finite(direction) || direction.m_82556_() < 1.0e-8) return;
        MengPoDebrisPacket packet = new MengPoDebrisPacket(level.m_46472_().m_135782_(), level.m_46467_(),
                point, direction.m_82541_(), state, seed, strength);
        if (!packet.valid()) return;
        Budget budget = BUDGETS.computeIfAbsent(level, unused -> new Budget());
        // The count restarts whenever the level's game time differs from the stored one, so the
        // cap applies per game time value.
        if (budget.time != level.m_46467_()) { budget.time = level.m_46467_(); budget.count = 0; }
        // The post-increment lets counts 0..95 through, so at most 96 packets go out per level per
        // game time; the 97th and later calls in that time return.
        if (budget.count++ >= 96) return;
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(point.f_82479_,
                point.f_82480_, point.f_82481_, 192.0, level.m_46472_())), packet);
    }
}
