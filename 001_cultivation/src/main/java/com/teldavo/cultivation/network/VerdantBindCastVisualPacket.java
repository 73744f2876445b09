/*
 * Carries one Verdant Bind cast visual from the server to clients. send checks that the caster is
 * in the given level and normalizes the direction, falling back to the caster's m_20154_ vector
 * and then to +Z. It then derives an origin near the caster's hand, forces the seed to be
 * non-zero, and sends the packet with the level's game time. encode and decode must keep the same
 * field order. decode rejects non-finite vectors and a zero seed by throwing, and handle queues
 * VerdantBindCastVisualHandler.onCast on the client main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.VerdantBindCastVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 木缚 server -> client 施法视觉包。
 */
public final class VerdantBindCastVisualPacket {
    /**
     * send substitutes this for a zero seed, because decode throws on a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;

    private final int casterId;
    private final Vec3 fallbackOrigin;
    private final Vec3 direction;
    private final int visualSeed;
    private final long startGameTime;

    private VerdantBindCastVisualPacket(int casterId, Vec3 fallbackOrigin, Vec3 direction,
                                        int visualSeed, long startGameTime) {
        this.casterId = casterId;
        this.fallbackOrigin = fallbackOrigin;
        this.direction = direction;
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction, int visualSeed) {
        // With a null argument, or a caster whose m_9236_ is not this level, nothing is sent.
        if (level == null || caster == null || caster.m_9236_() != level) {
            return;
        }
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        Vec3 safeOrigin = serverHandOrigin(caster, safeDirection);
        int safeSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        // TRACKING_ENTITY_AND_SELF reaches the players tracking the caster, and the caster too
        // when the caster is a player.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new VerdantBindCastVisualPacket(caster.m_19879_(), safeOrigin, safeDirection,
                        safeSeed, level.m_46467_()));
    }

    /**
     * Wire layout is a varint id, three doubles for the origin, three floats for the direction, an
     * int seed and a long time; decode reads the same order. The direction is narrowed to float
     * here.
     */
    public static void encode(VerdantBindCastVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        writeVec3(buffer, message.fallbackOrigin);
        buffer.writeFloat((float) message.direction.f_82479_);
        buffer.writeFloat((float) message.direction.f_82480_);
        buffer.writeFloat((float) message.direction.f_82481_);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
    }

    public static VerdantBindCastVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_();
        Vec3 fallbackOrigin = readFiniteVec3(buffer, "fallback origin");
        Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        if (!isFinite(direction)) {
            throw new IllegalArgumentException("Verdant Bind packet has a non-finite direction");
        }
        // Re-normalizes after float rounding; a zero-length direction becomes +Z.
        direction = safeDirection(direction, new Vec3(0.0, 0.0, 1.0));
        int visualSeed = buffer.readInt();
        // send never writes zero, so a zero seed makes decode throw.
        if (visualSeed == 0) {
            throw new IllegalArgumentException("Verdant Bind packet requires a non-zero visual seed");
        }
        return new VerdantBindCastVisualPacket(casterId, fallbackOrigin, direction,
                visualSeed, buffer.readLong());
    }

    public static void handle(VerdantBindCastVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor only runs the client handler on the client dist; enqueueWork defers it to
        // the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VerdantBindCastVisualHandler.onCast(message.casterId,
                        message.fallbackOrigin, message.direction,
                        message.visualSeed, message.startGameTime)));
        context.setPacketHandled(true);
    }

    /**
     * Example: direction (0,0,1) with right arm gives right (-1,0,0) and offset (-0.25,-0.25,0.43)
     * from m_146892_. A left arm flips the sideways part to +0.25 x. If the result is non-finite,
     * it uses m_20182_, then Vec3.f_82478_.
     */
    private static Vec3 serverHandOrigin(LivingEntity caster, Vec3 direction) {
        Vec3 right = horizontalRight(direction);
        double handSide = caster.m_5737_() == HumanoidArm.LEFT ? -1.0 : 1.0;
        Vec3 origin = caster.m_146892_()
                .m_82549_(direction.m_82490_(0.43))
                .m_82549_(right.m_82490_(0.25 * handSide))
                .m_82520_(0.0, -0.25, 0.0);
        if (isFinite(origin)) {
            return origin;
        }
        return isFinite(caster.m_20182_()) ? caster.m_20182_() : Vec3.f_82478_;
    }

    /**
     * Maps horizontal (x,z) to (-z,x), a quarter turn about Y. A vertical direction leaves almost
     * nothing here, so it uses (1,0,0).
     */
    private static Vec3 horizontalRight(Vec3 direction) {
        Vec3 right = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        return right.m_82556_() < 0.00000001 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
    }

    /**
     * Uses direction if finite and its m_82556_ is at least 1e-8, else fallback. If the fallback
     * also fails that test, it returns +Z; otherwise it normalizes.
     */
    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        Vec3 candidate = isFinite(direction) && direction.m_82556_() >= 0.00000001
                ? direction : fallback;
        if (!isFinite(candidate) || candidate.m_82556_() < 0.00000001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return candidate.m_82541_();
    }

    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!isFinite(value)) {
            throw new IllegalArgumentException("Verdant Bind packet has a non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * A null vector counts as non-finite.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
