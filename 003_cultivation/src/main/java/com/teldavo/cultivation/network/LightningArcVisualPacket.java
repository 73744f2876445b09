/*
 * Builds, transmits and captures a cosmetic lightning-arc description that is made on the server
 * and replayed on clients by LightningArcVisualHandler.onCast. Each send path cleans its input
 * (direction, origin, up to three finite target nodes, a non-zero seed, colours inside
 * 0..0xFFFFFF) and stamps the level's m_46467_ value as the start time. It then either hands the
 * packet to an open game-test DeliveryProbe keyed by the caster's UUID or sends it through
 * ModNetwork.CHANNEL. Decode re-checks the same limits and throws on a bad buffer, and handle
 * replays the decoded fields on the client.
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
 * Server-authored, cosmetic-only presentation of a lightning arc.
 */
public final class LightningArcVisualPacket {
    /**
     * At most three target nodes are kept when sending and accepted when decoding. A visual seed
     * of 0 is replaced on send by the second constant, because decode rejects a zero seed.
     */
    private static final int MAX_TARGET_NODES = 3, NON_ZERO_SEED_FALLBACK = 0x4C415243;
    /**
     * Stored as casterId to mark an arc anchored at a world position rather than at an entity's
     * hand; the DeliveryProbe counts split on this value.
     */
    private static final int WORLD_ANCHORED_CASTER_ID = -1;
    /**
     * A colour of 0 means none was chosen, so a requested 0x000000 cannot be told apart from
     * unset, and encode omits the palette when both colours are 0.
     */
    public static final int UNSET_RGB = 0;
    /**
     * Upper bound for both colours: sanitizeRgb turns anything outside 0..MAX_RGB into UNSET_RGB,
     * while readRgb throws instead.
     */
    private static final int MAX_RGB = 0xFFFFFF;

    private final int casterId;
    private final Vec3 fallbackOrigin, direction;
    private final List<Vec3> targetNodes;
    private final int visualSeed, coreRgb, glowRgb;
    private final long startGameTime;

    private LightningArcVisualPacket(int casterId, Vec3 fallbackOrigin, Vec3 direction,
            List<Vec3> targetNodes, int visualSeed, long startGameTime, int coreRgb, int glowRgb) {
        this.casterId = casterId;
        this.fallbackOrigin = fallbackOrigin;
        this.direction = direction;
        // Copied into an unmodifiable list, so later changes to the caller's list do not reach the
        // packet.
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
            Vec3 direction, List<Vec3> targetNodes, int visualSeed, int coreRgb, int glowRgb) {
        // Drops the arc silently when the level or caster is null or the caster's m_9236_ is not
        // this level; nothing is thrown to the caller.
        if (level == null || caster == null || caster.m_9236_() != level) return;
        // A non-finite or near-zero direction falls back to the caster's m_20154_ vector, and the
        // hand origin below is derived from this cleaned direction.
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        Vec3 safeOrigin = isFinite(fallbackOrigin)
                ? fallbackOrigin : serverHandOrigin(caster, safeDirection);
        List<Vec3> safeTargets = sanitizeTargetNodes(targetNodes);
        // Example: a seed of 0 becomes the fallback constant, so the packet survives decode's
        // non-zero check; every other value, negatives included, is kept as given.
        int safeVisualSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        LightningArcVisualPacket packet = new LightningArcVisualPacket(caster.m_19879_(), safeOrigin,
                safeDirection, safeTargets, safeVisualSeed, level.m_46467_(),
                sanitizeRgb(coreRgb), sanitizeRgb(glowRgb));
        // An open probe for this caster swallows the packet, so during a game test nothing goes on
        // the network.
        if (recordForGameTest(caster, packet)) return;
        // Reaches players tracking the caster and the caster itself.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    /**
     * Sends an arc anchored at a world position rather than the caster's hand; it carries no
     * caster id and goes to players tracking the anchor entity.
     */
    public static void sendWorldAnchored(ServerLevel level, LivingEntity caster, Entity trackingAnchor,
            Vec3 origin, Vec3 direction, List<Vec3> targetNodes, int visualSeed) {
        // Also drops the arc when the anchor is null, belongs to another level or its m_213877_
        // check is true.
        if (level == null || caster == null || caster.m_9236_() != level
                || trackingAnchor == null || trackingAnchor.m_9236_() != level
                || trackingAnchor.m_213877_()) return;
        Vec3 safeDirection = safeDirection(direction, caster.m_20154_());
        // Without a finite origin the arc starts at the anchor's m_20182_ position.
        Vec3 safeOrigin = isFinite(origin) ? origin : trackingAnchor.m_20182_();
        LightningArcVisualPacket packet = new LightningArcVisualPacket(WORLD_ANCHORED_CASTER_ID, safeOrigin,
                safeDirection, sanitizeTargetNodes(targetNodes),
                visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed,
                level.m_46467_(), UNSET_RGB, UNSET_RGB);
        // The probe is looked up by the caster's UUID, not the anchor's, so a caster's probe also
        // captures these world-anchored arcs.
        if (recordForGameTest(caster, packet)) return;
        // TRACKING_ENTITY reaches players tracking the anchor but not the anchor itself.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> trackingAnchor), packet);
    }

    /** Thunder tribulation bolt, sent to the subject and everyone tracking it. */
    public static void sendTribulation(ServerLevel level, LivingEntity subject, Vec3 origin, Vec3 target) {
        // Unlike the other senders, this path does no cleaning and no probe lookup. The direction
        // is target minus origin passed through m_82541_, and the single node is the target. The
        // seed comes from the level's f_46441_ source, and a fixed core and glow colour pair is
        // always attached.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
                new LightningArcVisualPacket(WORLD_ANCHORED_CASTER_ID, origin, target.m_82546_(origin).m_82541_(),
                        List.of(target), level.f_46441_.m_188502_(), level.m_46467_(), 0xFFF0D8, 0xD71936));
    }

    /** Captures a caster's packets during game tests instead of sending them. */
    public static final class DeliveryProbe implements AutoCloseable {
        private final UUID casterUuid;
        /**
         * Captured packets for this caster. They are read and written only while holding the
         * LightningArcVisualPacket class monitor, the same lock the static synchronized methods
         * take.
         */
        private final List<LightningArcVisualPacket> packets = new ArrayList<>();
        private DeliveryProbe(UUID casterUuid) { this.casterUuid = casterUuid; }
        public int emissionCount() {
            synchronized (LightningArcVisualPacket.class) { return packets.size(); }
        }
        /** Counts packets anchored at the caster's hand. */
        public int handAnchoredEmissionCount() {
            synchronized (LightningArcVisualPacket.class) {
                return (int) packets.stream().filter(p -> p.casterId != WORLD_ANCHORED_CASTER_ID).count();
            }
        }
        /** Counts packets anchored at a world position. */
        public int worldAnchoredEmissionCount() {
            synchronized (LightningArcVisualPacket.class) {
                return (int) packets.stream().filter(p -> p.casterId == WORLD_ANCHORED_CASTER_ID).count();
            }
        }
        @Override public void close() {
            // remove(key, value) deletes the entry only while it still maps to this probe, so
            // closing a stale probe cannot unregister a newer one for the same caster.
            synchronized (LightningArcVisualPacket.class) { ACTIVE_GAME_TEST_PROBES.remove(casterUuid, this); }
        }
    }

    /**
     * Maps each caster UUID to its one open probe. It is a plain HashMap, so every access holds
     * the class monitor.
     */
    private static final Map<UUID, DeliveryProbe> ACTIVE_GAME_TEST_PROBES = new HashMap<>();

    /**
     * Throws IllegalArgumentException for a null caster and IllegalStateException when this caster
     * already has an open probe. Use it in try-with-resources so close unregisters it.
     */
    public static synchronized DeliveryProbe openDeliveryProbeForGameTest(LivingEntity caster) {
        if (caster == null) throw new IllegalArgumentException("A delivery probe requires a caster");
        UUID casterUuid = caster.m_20148_();
        if (ACTIVE_GAME_TEST_PROBES.containsKey(casterUuid)) {
            throw new IllegalStateException("Lightning Arc visual delivery probe already active for caster");
        }
        DeliveryProbe probe = new DeliveryProbe(casterUuid);
        ACTIVE_GAME_TEST_PROBES.put(casterUuid, probe);
        return probe;
    }

    private static synchronized boolean recordForGameTest(LivingEntity caster,
            LightningArcVisualPacket packet) {
        // Returning true means the packet was captured and must not be sent; with no probe for
        // this UUID the caller sends normally.
        DeliveryProbe probe = ACTIVE_GAME_TEST_PROBES.get(caster.m_20148_());
        if (probe == null) return false;
        probe.packets.add(packet); return true;
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction,
            List<Vec3> targetNodes, int visualSeed) {
        send(level, caster, direction, targetNodes, visualSeed, UNSET_RGB, UNSET_RGB);
    }

    public static void send(ServerLevel level, LivingEntity caster, Vec3 direction,
            List<Vec3> targetNodes, int visualSeed, int coreRgb, int glowRgb) {
        // A null caster gets zero-vector fallbacks only so these lines do not fail; the delegated
        // send then returns early on the null caster.
        Vec3 safeDirection = safeDirection(direction, caster == null ? Vec3.f_82478_ : caster.m_20154_());
        // The hand origin is always computed here from the cleaned direction and passed down as
        // the fallback origin.
        Vec3 fallbackOrigin = caster == null ? Vec3.f_82478_ : serverHandOrigin(caster, safeDirection);
        send(level, caster, fallbackOrigin, safeDirection, targetNodes, visualSeed, coreRgb, glowRgb);
    }

    /**
     * Field order must match decode exactly: caster id, origin as three doubles, direction as
     * three floats, node count, each node as three doubles, seed, start time, then a palette flag
     * with both colours written only when the flag is set.
     */
    public static void encode(LightningArcVisualPacket m, FriendlyByteBuf b) {
        b.m_130130_(m.casterId);
        writeVec3(b, m.fallbackOrigin);
        // Direction is narrowed to floats, so decode renormalises it rather than trusting its
        // length.
        b.writeFloat((float) m.direction.f_82479_); b.writeFloat((float) m.direction.f_82480_);
        b.writeFloat((float) m.direction.f_82481_);
        b.m_130130_(m.targetNodes.size());
        for (Vec3 target : m.targetNodes) writeVec3(b, target);
        b.writeInt(m.visualSeed); b.writeLong(m.startGameTime);
        // Both colours travel together when either is set; a packet with only coreRgb set still
        // carries glowRgb as 0.
        boolean hasPalette = m.coreRgb != UNSET_RGB || m.glowRgb != UNSET_RGB;
        b.writeBoolean(hasPalette);
        if (hasPalette) { b.writeInt(m.coreRgb); b.writeInt(m.glowRgb); }
    }

    /**
     * Every failed check throws IllegalArgumentException, which matches the limits the send paths
     * already enforce.
     */
    public static LightningArcVisualPacket decode(FriendlyByteBuf b) {
        int casterId = b.m_130242_();
        Vec3 fallbackOrigin = readFiniteVec3(b, "fallback origin");
        Vec3 direction = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
        if (!isFinite(direction)) throw new IllegalArgumentException("Lightning Arc packet has a non-finite direction");
        // Example: floats (0, 0, 0) pass the finite check but fall under the 1.0e-8 m_82556_
        // threshold, so the direction becomes (0, 0, 1).
        direction = safeDirection(direction, new Vec3(0.0, 0.0, 1.0));

        int targetCount = b.m_130242_();
        // Checked before the list is allocated, so a corrupt count never sizes an ArrayList.
        if (targetCount < 0 || targetCount > MAX_TARGET_NODES) {
            throw new IllegalArgumentException("Lightning Arc packet target count is outside 0..3");
        }
        List<Vec3> targetNodes = new ArrayList<>(targetCount);
        for (int i = 0; i < targetCount; i++) targetNodes.add(readFiniteVec3(b, "target node"));

        int visualSeed = b.readInt();
        if (visualSeed == 0) throw new IllegalArgumentException("Lightning Arc packet requires a non-zero visual seed");
        long startGameTime = b.readLong();
        int coreRgb = UNSET_RGB, glowRgb = UNSET_RGB;
        // Without the flag both colours stay UNSET_RGB, matching what encode left out.
        if (b.readBoolean()) {
            coreRgb = readRgb(b, "core colour");
            glowRgb = readRgb(b, "glow colour");
        }
        return new LightningArcVisualPacket(casterId, fallbackOrigin, direction, targetNodes,
                visualSeed, startGameTime, coreRgb, glowRgb);
    }

    public static void handle(LightningArcVisualPacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        // enqueueWork moves the replay onto the main thread, and DistExecutor runs it only on the
        // client distribution, so the client handler class is not touched on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LightningArcVisualHandler.onCast(m.casterId, m.fallbackOrigin, m.direction,
                        m.targetNodes, m.visualSeed, m.startGameTime, m.coreRgb, m.glowRgb)));
        ctx.setPacketHandled(true);
    }

    private static int readRgb(FriendlyByteBuf b, String label) {
        int rgb = b.readInt();
        if (rgb < 0 || rgb > MAX_RGB) {
            throw new IllegalArgumentException("Lightning Arc packet has an out-of-range " + label);
        }
        return rgb;
    }

    /**
     * Example: -5 and 0x1000000 both become UNSET_RGB while 0x00FF00 is kept, so out-of-range
     * input is dropped on the server instead of failing.
     */
    private static int sanitizeRgb(int rgb) { return rgb < 0 || rgb > MAX_RGB ? UNSET_RGB : rgb; }

    private static List<Vec3> sanitizeTargetNodes(List<Vec3> targetNodes) {
        if (targetNodes == null || targetNodes.isEmpty()) return List.of();
        List<Vec3> safeTargets = new ArrayList<>(Math.min(MAX_TARGET_NODES, targetNodes.size()));
        for (Vec3 target : targetNodes) {
            if (!isFinite(target)) continue; // One malformed node cannot blank every valid node.
            safeTargets.add(target);
            // Example: nodes [A, NaN, B, C, D] give [A, B, C]; the NaN node is skipped and the
            // loop stops after the third kept node.
            if (safeTargets.size() == MAX_TARGET_NODES) break;
        }
        return List.copyOf(safeTargets);
    }

    private static Vec3 serverHandOrigin(LivingEntity caster, Vec3 direction) {
        Vec3 right = horizontalRight(direction);
        double side = caster.m_5737_() == HumanoidArm.LEFT ? -1.0 : 1.0;
        // Starts at the caster's m_146892_ point, then moves 0.48 along the direction, 0.27
        // sideways and 0.23 down. The side is -1 when m_5737_ is HumanoidArm.LEFT, which mirrors
        // the sideways offset.
        return caster.m_146892_().m_82549_(direction.m_82490_(0.48))
                .m_82549_(right.m_82490_(0.27 * side)).m_82520_(0.0, -0.23, 0.0);
    }

    private static Vec3 horizontalRight(Vec3 direction) {
        // Example: direction (1, 0, 0) gives (0, 0, 1) before normalising. A straight up or down
        // direction gives a zero vector, so (1, 0, 0) is used instead.
        Vec3 right = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        return right.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
    }

    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        // The fallback is used only when direction is non-finite or its m_82556_ is below 1.0e-8.
        // When the fallback fails the same test, (0, 0, 1) is returned; otherwise the candidate
        // goes through m_82541_.
        Vec3 candidate = isFinite(direction) && direction.m_82556_() >= 1.0e-8 ? direction : fallback;
        if (!isFinite(candidate) || candidate.m_82556_() < 1.0e-8) return new Vec3(0.0, 0.0, 1.0);
        return candidate.m_82541_();
    }

    private static Vec3 readFiniteVec3(FriendlyByteBuf b, String label) {
        Vec3 v = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        if (!isFinite(v)) throw new IllegalArgumentException("Lightning Arc packet has a non-finite " + label);
        return v;
    }
    private static void writeVec3(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_);
    }
    /**
     * A null vector counts as non-finite, so callers may pass null origins and nodes.
     */
    private static boolean isFinite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_)
                && Double.isFinite(v.f_82481_);
    }
}
