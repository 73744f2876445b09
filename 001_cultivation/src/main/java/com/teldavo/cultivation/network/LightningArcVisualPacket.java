/*
 * Sends a Lightning Arc's origin, direction, up to three target points, a random seed and the
 * server tick to the caster and every client tracking it. send cleans its inputs before building
 * the message: the direction falls back to the caster's look and finally to +Z, a bad origin is
 * rebuilt from the caster's hand, non-finite targets are dropped, the list is cut to three, and a
 * zero seed is replaced. decode checks the same rules again and throws on any violation. handle
 * forwards all fields to LightningArcVisualHandler, but only on the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.LightningArcVisualHandler;

import java.util.ArrayList;
import java.util.List;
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

/** Carries a Lightning Arc's shape to every viewer of the caster. */
public final class LightningArcVisualPacket {
    /**
     * Both send and decode enforce this: send truncates and decode throws on more.
     */
    private static final int MAX_TARGET_NODES = 3;
    /**
     * Used in place of a zero seed, because decode rejects zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4C41_5243;

    private final int casterId;
    /**
     * Where the arc starts, either supplied by the server or worked out from the caster's hand
     * position.
     */
    private final Vec3 fallbackOrigin;
    private final Vec3 direction;
    /**
     * Stored as an immutable copy, so later changes to the caller's list do not reach the message.
     */
    private final List<Vec3> targetNodes;
    private final int visualSeed;
    private final long startGameTime;

    private LightningArcVisualPacket(int casterId, Vec3 fallbackOrigin, Vec3 direction,
                                     List<Vec3> targetNodes, int visualSeed, long startGameTime) {
        this.casterId = casterId;
        this.fallbackOrigin = fallbackOrigin;
        this.direction = direction;
        this.targetNodes = List.copyOf(targetNodes);
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 fallbackOrigin,
                            Vec3 direction, List<Vec3> targetNodes, int visualSeed) {
        // Drops the call when the caster is missing or sits in a different level than the one
        // given.
        if (level == null || caster == null || caster.m_9236_() != level) {
            return;
        }
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        // Only a non-finite or null origin is replaced; a finite origin is kept even if far from
        // the caster.
        Vec3 safeOrigin = isFinite(fallbackOrigin)
                ? fallbackOrigin
                : serverHandOrigin(caster, safeDirection);
        // The target list is filtered, then capped; for example, [finite A, NaN point, B, C, D]
        // becomes [A, B, C].
        List<Vec3> safeTargets = sanitizeTargetNodes(targetNodes);
        int safeVisualSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new LightningArcVisualPacket(caster.m_19879_(), safeOrigin, safeDirection,
                        safeTargets, safeVisualSeed, level.m_46467_()));
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction,
                            List<Vec3> targetNodes, int visualSeed) {
        // This overload builds the origin from the caster's hand; with a null caster it passes
        // zero vectors, and the delegated send then returns early.
        Vec3 safeDirection = safeDirection(direction, caster == null ? Vec3.f_82478_ : caster.m_20154_());
        Vec3 fallbackOrigin = caster == null ? Vec3.f_82478_ : serverHandOrigin(caster, safeDirection);
        send(level, caster, fallbackOrigin, safeDirection, targetNodes, visualSeed);
    }

    public static void encode(LightningArcVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        writeVec3(buffer, message.fallbackOrigin);
        // The direction is written as floats to save bytes; precision loss is harmless because
        // decode normalises it again.
        buffer.writeFloat((float) message.direction.f_82479_);
        buffer.writeFloat((float) message.direction.f_82480_);
        buffer.writeFloat((float) message.direction.f_82481_);
        // The varint count comes first so decode knows how many vectors follow.
        buffer.m_130130_(message.targetNodes.size());
        for (Vec3 targetNode : message.targetNodes) {
            writeVec3(buffer, targetNode);
        }
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
    }

    public static LightningArcVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_(); // entity id
        Vec3 fallbackOrigin = readFiniteVec3(buffer, "fallback origin");
        Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        if (!isFinite(direction)) {
            throw new IllegalArgumentException("Lightning Arc packet has a non-finite direction");
        }
        // A finite but near-zero direction decodes as +Z instead of failing.
        direction = safeDirection(direction, new Vec3(0.0D, 0.0D, 1.0D));
        int nodeCount = buffer.m_130242_(); // target node count
        // The upper bound must stay in step with MAX_TARGET_NODES and the error text.
        if (nodeCount < 0 || nodeCount > MAX_TARGET_NODES) {
            throw new IllegalArgumentException("Lightning Arc packet target count is outside 0..3");
        }
        List<Vec3> targetNodes = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            targetNodes.add(readFiniteVec3(buffer, "target node"));
        }
        int visualSeed = buffer.readInt();
        if (visualSeed == 0) {
            throw new IllegalArgumentException("Lightning Arc packet requires a non-zero visual seed");
        }
        long startGameTime = buffer.readLong();
        return new LightningArcVisualPacket(casterId, fallbackOrigin, direction,
                targetNodes, visualSeed, startGameTime);
    }

    public static void handle(LightningArcVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client-only handler is reached through DistExecutor, so a dedicated server never
        // loads it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LightningArcVisualHandler.onCast(
                        message.casterId, message.fallbackOrigin, message.direction,
                        message.targetNodes, message.visualSeed, message.startGameTime)));
        context.setPacketHandled(true);
    }

    /**
     * Returns an immutable list in every case, and an empty one for null or empty input.
     */
    private static List<Vec3> sanitizeTargetNodes(List<Vec3> targetNodes) {
        if (targetNodes == null || targetNodes.isEmpty()) {
            return List.of();
        }
        // Sized to the smaller of the cap and the input size, so a list of 10 still allocates room
        // for only 3.
        List<Vec3> safeTargets = new ArrayList<>(Math.min(MAX_TARGET_NODES, targetNodes.size()));
        for (Vec3 targetNode : targetNodes) {
            if (!isFinite(targetNode)) {
                continue;
            }
            safeTargets.add(targetNode);
            // Stops at the cap even if finite points remain.
            if (safeTargets.size() == MAX_TARGET_NODES) {
                break;
            }
        }
        return List.copyOf(safeTargets);
    }

    /**
     * The origin is 0.48 forward from the eyes, 0.27 sideways toward the main arm and 0.23 down;
     * with a left main arm, handSide -1 flips the sideways offset to the other side.
     */
    private static Vec3 serverHandOrigin(LivingEntity caster, Vec3 direction) {
        Vec3 right = horizontalRight(direction);
        double handSide = caster.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
        return caster.m_146892_()
                .m_82549_(direction.m_82490_(0.48D))
                .m_82549_(right.m_82490_(0.27D * handSide))
                .m_82520_(0.0D, -0.23D, 0.0D);
    }

    /**
     * Returns the horizontal perpendicular (-z, 0, x), normalised. For direction (0, 0, 1) it
     * gives (-1, 0, 0). For a straight-up (0, 1, 0) the result has zero length, so (1, 0, 0) is
     * used instead.
     */
    private static Vec3 horizontalRight(Vec3 direction) {
        Vec3 right = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        return right.m_82556_() < 1.0e-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
    }

    /**
     * Two-step fallback: first the given direction, then the fallback, then +Z if both are
     * non-finite or shorter than 1e-4. Whichever is chosen is returned at unit length.
     */
    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        Vec3 candidate = isFinite(direction) && direction.m_82556_() >= 1.0e-8D
                ? direction
                : fallback;
        if (!isFinite(candidate) || candidate.m_82556_() < 1.0e-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return candidate.m_82541_();
    }

    /**
     * Same layout as writeVec3: three doubles in x, y, z order, with the label used only in the
     * error message.
     */
    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!isFinite(value)) {
            throw new IllegalArgumentException("Lightning Arc packet has a non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * Null counts as not finite, so every caller treats a null vector as invalid.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
