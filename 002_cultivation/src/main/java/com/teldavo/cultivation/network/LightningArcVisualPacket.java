/*
 * Builds, sanitises and delivers the one-shot Lightning Arc visual, and holds a GameTest hook that
 * can intercept delivery. The send overloads sanitise every input the decoder would reject, so a
 * packet that reaches the network always decodes. They replace bad directions and origins, drop
 * bad nodes, swap a zero seed and clear out-of-range colours. Probes sit in a static map keyed by
 * caster UUID, and every read or write of that map holds the class monitor. An open probe takes a
 * caster's packets instead of the network.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.LightningArcVisualHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * One-shot visual packet for Lightning Arc.
 *
 * <p>This packet carries the server-computed right-hand release
 * anchor, the cast direction, and every target polyline node.
 * The server sends the packet to the caster and tracking clients; the client
 * only draws the supplied geometry.</p>
 *
 * <p>The decoder rejects non-finite vectors, target counts outside 0..3 and a
 * zero visual seed. Palette bytes are optional; once a palette has been
 * supplied, each lane must represent a 24-bit packed RGB value.</p>
 */
public final class LightningArcVisualPacket {

    private static final int MAX_TARGET_NODES = 3;
    /**
     * Replaces a zero seed on the sending side, since decode throws on a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4C41_5243;
    /**
     * Marks a world-anchored pulse; the probe counters split emissions on this value.
     */
    private static final int WORLD_ANCHORED_CASTER_ID = -1;
    /** Sentinel used by the absent palette field. */
    public static final int UNSET_RGB = 0;
    /**
     * Largest 24-bit value. Colours above it, or negative, are cleared when sent and rejected when
     * decoded.
     */
    private static final int MAX_RGB = 0x00FF_FFFF;
    /**
     * Guarded by the LightningArcVisualPacket class monitor. The static synchronized methods and
     * the DeliveryProbe blocks all lock that same monitor.
     */
    private static final Map<UUID, DeliveryProbe> ACTIVE_GAME_TEST_PROBES = new HashMap<>();

    private final int casterId;
    private final Vec3 fallbackOrigin;
    private final Vec3 direction;
    private final List<Vec3> targetNodes;
    private final int visualSeed;
    private final long startGameTime;
    private final int coreRgb;
    private final int glowRgb;

    private LightningArcVisualPacket(int casterId, Vec3 fallbackOrigin, Vec3 direction,
                                     List<Vec3> targetNodes, int visualSeed, long startGameTime,
                                     int coreRgb, int glowRgb) {
        this.casterId = casterId;
        this.fallbackOrigin = fallbackOrigin;
        this.direction = direction;
        // Keeps an unmodifiable copy, so later changes to the caller's list do not alter a packet
        // that is queued or recorded by a probe.
        this.targetNodes = List.copyOf(targetNodes);
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
        this.coreRgb = coreRgb;
        this.glowRgb = glowRgb;
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 fallbackOrigin,
                            Vec3 direction, List<Vec3> targetNodes, int visualSeed) {
        send(level, caster, fallbackOrigin, direction, targetNodes, visualSeed, UNSET_RGB, UNSET_RGB);
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 fallbackOrigin,
                            Vec3 direction, List<Vec3> targetNodes, int visualSeed,
                            int coreRgb, int glowRgb) {
        // A missing level or caster, or a caster that is in a different level, sends nothing.
        if (level == null || caster == null || caster.m_9236_() != level) {
            return;
        }
        // A bad direction falls back to the caster's m_20154_() vector, and then to +Z if that is
        // unusable too.
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        // The hand origin is worked out from the already-sanitised direction, so it is finite even
        // when the given direction was not.
        Vec3 safeOrigin = isFinite(fallbackOrigin)
                ? fallbackOrigin
                : serverHandOrigin(caster, safeDirection);
        List<Vec3> safeTargets = sanitizeTargetNodes(targetNodes);
        int safeVisualSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        LightningArcVisualPacket packet = new LightningArcVisualPacket(
                caster.m_19879_(), safeOrigin, safeDirection, safeTargets, safeVisualSeed,
                level.m_46467_(), sanitizeRgb(coreRgb), sanitizeRgb(glowRgb));
        // While a probe is open for this caster, the packet is recorded and nothing goes to any
        // client.
        if (recordForGameTest(caster, packet)) {
            return;
        }
        // Goes to the players tracking the caster and to the caster itself.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Sends a pulse rooted at a fixed world point rather than at the caster's hand.
     *
     * <p>The packet uses the caster id {@link #WORLD_ANCHORED_CASTER_ID},
     * and its {@link #fallbackOrigin} is not attached to any entity.</p>
     *
     * <p>The tracking anchor only selects which clients receive the packet;
     * it is not the visual origin.</p>
     */
    public static void sendWorldAnchored(ServerLevel level, LivingEntity caster,
                                         Entity trackingAnchor, Vec3 origin,
                                         Vec3 direction, List<Vec3> targetNodes,
                                         int visualSeed) {
        // The anchor must also be in the same level and must not report m_213877_(); otherwise
        // nothing is sent.
        if (level == null || caster == null || caster.m_9236_() != level
                || trackingAnchor == null || trackingAnchor.m_9236_() != level
                || trackingAnchor.m_213877_()) {
            return;
        }

        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        // A non-finite origin falls back to the anchor's m_20182_() position.
        Vec3 safeOrigin = isFinite(origin) ? origin : trackingAnchor.m_20182_();
        LightningArcVisualPacket packet = new LightningArcVisualPacket(
                WORLD_ANCHORED_CASTER_ID, safeOrigin, safeDirection,
                sanitizeTargetNodes(targetNodes),
                visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed,
                level.m_46467_(), UNSET_RGB, UNSET_RGB);
        if (recordForGameTest(caster, packet)) {
            return;
        }
        // TRACKING_ENTITY reaches the players tracking the anchor. The caster is used only for the
        // direction fallback and the probe lookup.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> trackingAnchor),
                packet);
    }

    /**
     * Returns true when the packet was captured, which tells the calling send to skip the network
     * send.
     */
    private static synchronized boolean recordForGameTest(LivingEntity caster, LightningArcVisualPacket packet) {
        DeliveryProbe probe = ACTIVE_GAME_TEST_PROBES.get(caster.m_20148_());
        if (probe == null) {
            return false;
        }
        probe.packets.add(packet);
        return true;
    }

    /**
     * Opens a per-caster probe for GameTests.
     *
     * <p>While the probe is open, packets for that caster are recorded in the
     * probe instead of being sent. Only one probe may be active per caster.</p>
     */
    public static synchronized DeliveryProbe openDeliveryProbeForGameTest(LivingEntity caster) {
        if (caster == null) {
            throw new IllegalArgumentException("A delivery probe requires a caster");
        }
        UUID casterUuid = caster.m_20148_();
        // A second open for the same caster throws instead of replacing the first probe, so an
        // existing recording is never lost.
        if (ACTIVE_GAME_TEST_PROBES.containsKey(casterUuid)) {
            throw new IllegalStateException(
                    "Lightning Arc visual delivery probe already active for caster");
        }
        DeliveryProbe probe = new DeliveryProbe(casterUuid);
        ACTIVE_GAME_TEST_PROBES.put(casterUuid, probe);
        return probe;
    }

    /** Convenience for callers that only have the look vector to infer the anchor. */
    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction,
                            List<Vec3> targetNodes, int visualSeed) {
        send(level, caster, direction, targetNodes, visualSeed, UNSET_RGB, UNSET_RGB);
    }

    /**
     * A null caster yields zero-vector inputs here, but the delegated send then returns early on
     * that null caster. The direction is sanitised again there, which leaves an already sanitised
     * value unchanged.
     */
    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction,
                            List<Vec3> targetNodes, int visualSeed,
                            int coreRgb, int glowRgb) {
        Vec3 safeDirection = safeDirection(direction, caster == null ? Vec3.f_82478_ : caster.m_20154_());
        Vec3 fallbackOrigin = caster == null ? Vec3.f_82478_ : serverHandOrigin(caster, safeDirection);
        send(level, caster, fallbackOrigin, safeDirection, targetNodes, visualSeed, coreRgb, glowRgb);
    }

    /**
     * Field order must match decode. The origin and nodes are written as doubles, while the
     * direction is written as three floats.
     */
    public static void encode(LightningArcVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        writeVec3(buffer, message.fallbackOrigin);
        buffer.writeFloat((float) message.direction.f_82479_);
        buffer.writeFloat((float) message.direction.f_82480_);
        buffer.writeFloat((float) message.direction.f_82481_);
        buffer.m_130130_(message.targetNodes.size());
        for (Vec3 targetNode : message.targetNodes) {
            writeVec3(buffer, targetNode);
        }
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
        // The palette block is written only when at least one colour is not UNSET_RGB; otherwise
        // only the false flag is written and no colour ints follow.
        boolean hasPalette = message.coreRgb != UNSET_RGB || message.glowRgb != UNSET_RGB;
        buffer.writeBoolean(hasPalette);
        if (hasPalette) {
            buffer.writeInt(message.coreRgb);
            buffer.writeInt(message.glowRgb);
        }
    }

    public static LightningArcVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_();
        // Any throw in decode rejects the whole packet instead of passing partial geometry to the
        // client.
        Vec3 fallbackOrigin = readFiniteVec3(buffer, "fallback origin");
        Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        if (!isFinite(direction)) {
            throw new IllegalArgumentException("Lightning Arc packet has a non-finite direction");
        }
        // After the float round trip the direction is normalised again; a finite zero vector
        // becomes (0, 0, 1).
        direction = safeDirection(direction, new Vec3(0.0D, 0.0D, 1.0D));
        int nodeCount = buffer.m_130242_();
        // The count is checked before the list is allocated, so a hostile count cannot force a
        // large allocation.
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
        int coreRgb = UNSET_RGB;
        int glowRgb = UNSET_RGB;
        // With the flag false both colours stay UNSET_RGB. With it true both ints must follow, and
        // each one is range-checked.
        if (buffer.readBoolean()) {
            coreRgb = readRgb(buffer, "core colour");
            glowRgb = readRgb(buffer, "glow colour");
        }
        return new LightningArcVisualPacket(
                casterId, fallbackOrigin, direction, targetNodes, visualSeed, startGameTime, coreRgb, glowRgb);
    }

    public static void handle(LightningArcVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The draw runs only on the client distribution; on a dedicated server the queued work
        // does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LightningArcVisualHandler.onCast(
                        message.casterId,
                        message.fallbackOrigin,
                        message.direction,
                        message.targetNodes,
                        message.visualSeed,
                        message.startGameTime,
                        message.coreRgb,
                        message.glowRgb)));
        context.setPacketHandled(true);
    }

    private static int readRgb(FriendlyByteBuf buffer, String label) {
        int value = buffer.readInt();
        if (value < 0 || value > MAX_RGB) {
            throw new IllegalArgumentException("Lightning Arc packet has an out-of-range " + label);
        }
        return value;
    }

    /**
     * Tolerant on the sending side: an out-of-range value becomes UNSET_RGB instead of throwing
     * the way readRgb does.
     */
    private static int sanitizeRgb(int value) {
        return (value < 0 || value > MAX_RGB) ? UNSET_RGB : value;
    }

    /**
     * Keeps the first three finite nodes in their given order and skips nulls and non-finite ones.
     * For example, [NaN node, a, b, c, d] gives [a, b, c].
     */
    private static List<Vec3> sanitizeTargetNodes(List<Vec3> targetNodes) {
        if (targetNodes == null || targetNodes.isEmpty()) {
            return List.of();
        }
        List<Vec3> safeTargets = new ArrayList<>(Math.min(MAX_TARGET_NODES, targetNodes.size()));
        for (Vec3 targetNode : targetNodes) {
            if (isFinite(targetNode)) {
                safeTargets.add(targetNode);
                if (safeTargets.size() == MAX_TARGET_NODES) {
                    break;
                }
            }
        }
        return List.copyOf(safeTargets);
    }

    /**
     * Starts at m_146892_() and moves 0.48 along the direction, 0.27 sideways and 0.23 down. For
     * direction (0, 0, 1), horizontalRight gives (-1, 0, 0), so the right-hand origin is offset by
     * (-0.27, -0.23, 0.48).
     */
    private static Vec3 serverHandOrigin(LivingEntity caster, Vec3 direction) {
        Vec3 right = horizontalRight(direction);
        // When m_5737_() reports HumanoidArm.LEFT the sideways offset is mirrored.
        double handSide = caster.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
        return caster.m_146892_()
                .m_82549_(direction.m_82490_(0.48D))
                .m_82549_(right.m_82490_(0.27D * handSide))
                .m_82520_(0.0D, -0.23D, 0.0D);
    }

    private static Vec3 horizontalRight(Vec3 direction) {
        // Rotates the direction's X and Z a quarter turn and drops Y. A straight up or down
        // direction gives a zero vector, which falls back to (1, 0, 0).
        Vec3 right = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        return right.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
    }

    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        // A non-finite direction, or one whose m_82556_() is below 1.0E-8, is swapped for the
        // fallback. If the fallback fails the same test, (0, 0, 1) is used.
        Vec3 candidate = isFinite(direction) && direction.m_82556_() >= 1.0E-8D ? direction : fallback;
        if (!isFinite(candidate) || candidate.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return candidate.m_82541_();
    }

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
     * Null counts as not finite, so every caller treats a null vector like a NaN one.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /** Non-draining record of the Lightning Arc packets emitted for one caster. */
    public static final class DeliveryProbe implements AutoCloseable {
        /**
         * The map key this probe was stored under; close uses it to remove only this probe's
         * entry.
         */
        private final UUID casterUuid;
        private final List<LightningArcVisualPacket> packets = new ArrayList<>();

        private DeliveryProbe(UUID casterUuid) {
            this.casterUuid = casterUuid;
        }

        /**
         * Locks the class monitor, the same one recordForGameTest holds, so counts never see a
         * half-added packet.
         */
        public int emissionCount() {
            synchronized (LightningArcVisualPacket.class) {
                return packets.size();
            }
        }

        /**
         * Counts packets whose caster id is not WORLD_ANCHORED_CASTER_ID, which are the ones built
         * by the send overloads.
         */
        public int handAnchoredEmissionCount() {
            synchronized (LightningArcVisualPacket.class) {
                return (int) packets.stream()
                        .filter(packet -> packet.casterId != WORLD_ANCHORED_CASTER_ID)
                        .count();
            }
        }

        public int worldAnchoredEmissionCount() {
            synchronized (LightningArcVisualPacket.class) {
                return (int) packets.stream()
                        .filter(packet -> packet.casterId == WORLD_ANCHORED_CASTER_ID)
                        .count();
            }
        }

        @Override
        public void close() {
            synchronized (LightningArcVisualPacket.class) {
                // The two-argument remove drops the entry only if it still maps to this probe.
                // Recorded packets stay readable after close.
                ACTIVE_GAME_TEST_PROBES.remove(casterUuid, this);
            }
        }
    }
}
