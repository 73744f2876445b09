/*
 * Broadcasts a surging wave cast visual to the caster and every player tracking it. send replaces
 * a bad origin or direction before the packet is built, encode writes the origin as doubles but
 * the direction as floats, and handle passes the decoded values to SurgingWaveVisualHandler.onCast
 * on the client thread. decode does no checking of its own, so the values a client sees are only
 * as clean as what send or another sender wrote.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SurgingWaveVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SurgingWaveCastVisualPacket {
    private final int casterId;
    private final Vec3 origin;
    private final Vec3 direction;
    private final int visualSeed;

    /**
     * Private, so packets are only built through send or decode.
     */
    private SurgingWaveCastVisualPacket(int casterId, Vec3 origin, Vec3 direction, int visualSeed) {
        this.casterId = casterId;
        this.origin = origin;
        this.direction = direction;
        this.visualSeed = visualSeed;
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 direction, int visualSeed) {
        // A caster whose level is not the one passed in causes nothing to be sent.
        if (caster.m_9236_() != level) {
            return;
        }
        // A null or non-finite origin falls back to the caster's m_20182_ value.
        Vec3 safeOrigin = isFinite(origin) ? origin : caster.m_20182_();
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new SurgingWaveCastVisualPacket(caster.m_19879_(), safeOrigin, safeDirection, visualSeed));
    }

    public static void encode(SurgingWaveCastVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        buffer.writeDouble(message.origin.f_82479_);
        buffer.writeDouble(message.origin.f_82480_);
        buffer.writeDouble(message.origin.f_82481_);
        // The direction is narrowed to float on the wire, unlike the origin, so the client
        // receives a rounded copy.
        buffer.writeFloat((float) message.direction.f_82479_);
        buffer.writeFloat((float) message.direction.f_82480_);
        buffer.writeFloat((float) message.direction.f_82481_);
        buffer.writeInt(message.visualSeed);
    }

    public static SurgingWaveCastVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_();
        Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        int visualSeed = buffer.readInt();
        return new SurgingWaveCastVisualPacket(casterId, origin, direction, visualSeed);
    }

    public static void handle(SurgingWaveCastVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SurgingWaveVisualHandler.onCast(
                        message.casterId, message.origin, message.direction, message.visualSeed)));
        context.setPacketHandled(true);
    }

    /**
     * Picks the first usable vector: direction if finite with m_82556_ at least 1.0E-8, else
     * fallback under the same test, else the fixed (0, 0, 1); whichever is chosen goes through
     * m_82541_. For example, a null direction with a finite fallback that passes the test returns
     * that fallback through m_82541_.
     */
    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        Vec3 candidate = isFinite(direction) && direction.m_82556_() >= 1.0E-8D ? direction : fallback;
        if (!isFinite(candidate) || candidate.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return candidate.m_82541_();
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
