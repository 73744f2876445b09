/*
 * Sends a poison mist visual from the server to nearby clients, either fixed at a point or
 * following an entity, and replays it there through PoisonMistClientEffects.onVisual. sendArea and
 * sendTarget gather the origin, anchor and ground data, and both pass through send. send derives a
 * nonzero seed from the caller's salt and the current game time and delivers to players within 96
 * of the origin in that dimension. The constructor forces values into the limits of
 * PoisonMistVisualContract, while decode rejects anything outside them. encode and decode must
 * keep the same field order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.PoisonMistClientEffects;
import com.teldavo.cultivation.visual.PoisonMistVisualContract;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PoisonMistVisualPacket(int anchorEntityId, Vec3 fallbackOrigin, float radius,
                                     int durationTicks, int visualSeed, long startGameTime,
                                     boolean fallbackGroundContact, float fallbackGroundOffset) {
    /**
     * Anchor id for a mist tied to no entity. It is the only negative id allowed, and encode
     * writes it as 0.
     */
    private static final int STATIC_ANCHOR = -1;
    /**
     * Used wherever a seed would come out as 0, since decode rejects a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1347373395;

    /**
     * Unlike decode, this throws only for an anchor id below -1 or for a null or non-finite
     * origin. Radius, duration and ground offset are forced into range instead.
     */
    public PoisonMistVisualPacket {
        if (anchorEntityId < STATIC_ANCHOR) {
            throw new IllegalArgumentException("Poison mist anchor id is outside bounds");
        }
        if (!finite(fallbackOrigin)) {
            throw new IllegalArgumentException("Poison mist requires a finite fallback origin");
        }
        radius = PoisonMistVisualContract.clampRadius(radius);
        durationTicks = PoisonMistVisualContract.clampDuration(durationTicks);
        if (visualSeed == 0) visualSeed = NON_ZERO_SEED_FALLBACK;
        if (!Float.isFinite(fallbackGroundOffset)) fallbackGroundOffset = 0.0f;
        // The order matters. A non-finite offset first becomes 0, then the offset is held between
        // the contract limits, and only after that is it zeroed when there is no contact. This
        // satisfies decode's rule that a packet without contact carries offset 0.
        fallbackGroundOffset = Math.max(PoisonMistVisualContract.MIN_GROUND_OFFSET, Math.min(PoisonMistVisualContract.MAX_GROUND_OFFSET, fallbackGroundOffset));
        if (!fallbackGroundContact) fallbackGroundOffset = 0.0f;
    }

    public static void sendArea(ServerLevel level, Vec3 origin, float radius,
                                int durationTicks, int seedSalt) {
        if (level == null || !finite(origin)) return;
        // An area mist probes for the ground below its origin; a target mist uses the entity's own
        // flag instead.
        GroundProjection ground = projectGround(level, origin);
        send(level, STATIC_ANCHOR, origin, radius,
                durationTicks, seedSalt, ground.contact(), ground.offset());
    }

    public static void sendTarget(ServerLevel level, Entity target,
                                  float radius, int durationTicks, int seedSalt) {
        // The target must be in the level being sent from; a target in any other level sends
        // nothing.
        if (level == null || target == null || target.m_9236_() != level) return;
        send(level, target.m_19879_(), target.m_20182_(), radius,
                durationTicks, seedSalt ^ (target.m_19879_() * 0x632be5ab), target.m_20096_(), 0.0f);
    }

    private static void send(ServerLevel level, int anchorEntityId, Vec3 origin,
                             float radius, int durationTicks, int seedSalt,
                             boolean fallbackGroundContact, float fallbackGroundOffset) {
        if (level == null || !finite(origin)) return;
        // The game time is cast to int and multiplied before the XOR, so the same salt in
        // different ticks yields different seeds, and mix32 then spreads the bits. startGameTime
        // below still carries the full long time.
        int seed = mix32(seedSalt ^ ((int) level.m_46467_() * 0x9e3779b9));
        if (seed == 0) seed = NON_ZERO_SEED_FALLBACK;
        PoisonMistVisualPacket message = new PoisonMistVisualPacket(anchorEntityId, origin,
                radius, durationTicks, seed, level.m_46467_(), fallbackGroundContact,
                fallbackGroundOffset);
        // Delivered only to players within 96.0 of the origin in the level's m_46472_() dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, 96.0, level.m_46472_())), message);
    }

    public static void encode(PoisonMistVisualPacket message, FriendlyByteBuf buffer) {
        // Shifted by one so STATIC_ANCHOR (-1) is written as 0 and the written value is never
        // negative.
        buffer.m_130130_(message.anchorEntityId + 1);
        buffer.writeDouble(message.fallbackOrigin.f_82479_);
        buffer.writeDouble(message.fallbackOrigin.f_82480_);
        buffer.writeDouble(message.fallbackOrigin.f_82481_);
        buffer.writeFloat(message.radius);
        buffer.m_130130_(message.durationTicks);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
        buffer.writeBoolean(message.fallbackGroundContact);
        buffer.writeFloat(message.fallbackGroundOffset);
    }

    public static PoisonMistVisualPacket decode(FriendlyByteBuf buffer) {
        int anchorEntityId = buffer.m_130242_() - 1;
        Vec3 fallbackOrigin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float radius = buffer.readFloat();
        int durationTicks = buffer.m_130242_();
        int visualSeed = buffer.readInt();
        long startGameTime = buffer.readLong();
        boolean fallbackGroundContact = buffer.readBoolean();
        float fallbackGroundOffset = buffer.readFloat();
        // Nothing is corrected here. Any field outside the contract, a zero seed, or a nonzero
        // offset without ground contact throws IllegalArgumentException, so the constructor below
        // receives only in-range values and changes none of them.
        if (anchorEntityId < STATIC_ANCHOR || !finite(fallbackOrigin)
                || !Float.isFinite(radius) || radius < PoisonMistVisualContract.MIN_RADIUS
                || radius > PoisonMistVisualContract.MAX_RADIUS
                || durationTicks < PoisonMistVisualContract.MIN_DURATION_TICKS
                || durationTicks > PoisonMistVisualContract.MAX_DURATION_TICKS
                || visualSeed == 0 || !Float.isFinite(fallbackGroundOffset)
                || fallbackGroundOffset < PoisonMistVisualContract.MIN_GROUND_OFFSET || fallbackGroundOffset > PoisonMistVisualContract.MAX_GROUND_OFFSET
                || (!fallbackGroundContact && fallbackGroundOffset != 0.0f)) {
            throw new IllegalArgumentException("Poison mist packet is outside visual bounds");
        }
        return new PoisonMistVisualPacket(anchorEntityId, fallbackOrigin, radius,
                durationTicks, visualSeed, startGameTime, fallbackGroundContact, fallbackGroundOffset);
    }

    public static void handle(PoisonMistVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The effect call is queued to the main thread and is reached only on the client
        // distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PoisonMistClientEffects.onVisual(message.anchorEntityId,
                        message.fallbackOrigin, message.radius, message.durationTicks,
                        message.visualSeed, message.startGameTime, message.fallbackGroundContact,
                        message.fallbackGroundOffset)));
        context.setPacketHandled(true);
    }

    /**
     * A null vector counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Spreads all 32 bits by alternating an XOR with the value shifted right and a multiply by an
     * odd constant: three shift-XORs and two multiplies. An input of 0 gives 0, which send
     * replaces.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb352d;
        mixed ^= mixed >>> 15;
        mixed *= 0x846ca68b;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * Casts a ray from 0.35 above the origin straight down to 16 below, stopping only at block
     * colliders and ignoring fluids. The offset is the hit height minus the origin height. For
     * example, origin y 64.0 and a hit at 62.0 give contact with offset -2.0. A miss, or an offset
     * outside -16..1, gives NONE.
     */
    private static GroundProjection projectGround(ServerLevel level, Vec3 origin) {
        Vec3 start = origin.m_82520_(0.0, 0.35, 0.0);
        Vec3 end = origin.m_82520_(0.0, -16.0, 0.0);
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return GroundProjection.NONE;
        double offset = hit.m_82450_().f_82480_ - origin.f_82480_;
        if (!Double.isFinite(offset) || offset < -16.0 || offset > 1.0) {
            return GroundProjection.NONE;
        }
        return new GroundProjection(true, (float) offset);
    }

    /**
     * Result of the ground probe. NONE means no usable ground was found, and the packet then
     * carries contact false with offset 0.
     */
    private record GroundProjection(boolean contact, float offset) {
        private static final GroundProjection NONE = new GroundProjection(false, 0.0f);
    }
}
