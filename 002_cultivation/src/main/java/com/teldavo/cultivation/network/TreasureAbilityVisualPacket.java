/*
 * Builds a server-side description of a treasure ability's visual and delivers it to clients,
 * which pass it to TreasureAbilityVisualHandler. send checks the entities and geometry, looks up
 * the spec for the ability, and builds the packet through the validating constructor. It then
 * either records the packet in an open GameTest probe for the owner or sends it to players
 * tracking the owner and, when different, the target. encode and decode share one field order, and
 * every instance, however it is created, passes the constructor's checks.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.TreasureAbilityVisualHandler;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityVisualSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-authored visual directive for treasure abilities. The packet carries only bounded geometry plus an
 * outcome reason, and a malformed wire payload is rejected while decoding.
 */
public record TreasureAbilityVisualPacket(ResourceLocation dimensionId, UUID token,
                                          UUID ownerUuid, int ownerEntityId,
                                          @Nullable UUID targetUuid, int targetEntityId,
                                          TreasureAbilityVisualSpec spec, TreasureAbilityVisualPacket.Outcome outcome,
                                          Vec3 start, Vec3 end, int seed, long startGameTime) {
    /**
     * Every span check compares start.m_82557_(end) with the square 64 * 64 = 4096, never with 64
     * itself.
     */
    public static final double MAX_SPAN_BLOCKS = 64.0;
    /**
     * Passed to both the string write and the string read calls, and also enforced by
     * validDimensionId, so the constructor refuses a longer id before it could be encoded.
     */
    private static final int MAX_DIMENSION_ID_CHARS = 256;
    // Zero is rejected as a seed, so a zero roll is replaced by this value.
    private static final int NON_ZERO_SEED_FALLBACK = 1413568080;
    /**
     * Open probes keyed by owner UUID. This is a plain HashMap, so every access goes through code
     * synchronized on TreasureAbilityVisualPacket.class, including the probe's own packets() and
     * close().
     */
    private static final Map<UUID, DeliveryProbe> ACTIVE_GAME_TEST_PROBES = new HashMap<>();

    /**
     * Each outcome carries a fixed wire id, independent of declaration order. byWireId searches
     * linearly and returns null for an unknown id such as 4, which decode turns into an exception.
     */
    public enum Outcome {
        ACTIVATED(0), ACCEPTED(1), DEFLECTED(2), GUARD_HIT(3);

        private final int wireId;

        Outcome(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        @Nullable
        public static Outcome byWireId(int wireId) {
            for (Outcome outcome : values()) {
                if (outcome.wireId == wireId) {
                    return outcome;
                }
            }
            return null;
        }
    }

    /**
     * Because this is the canonical constructor, send, decode and createForGameTest all pass
     * through these checks. The owner id must be non-negative, the target pair consistent, both
     * endpoints finite and within span, the seed nonzero and the start time non-negative. Any
     * failure throws IllegalArgumentException.
     */
    public TreasureAbilityVisualPacket(ResourceLocation dimensionId, UUID token,
                                       UUID ownerUuid, int ownerEntityId,
                                       @Nullable UUID targetUuid, int targetEntityId,
                                       TreasureAbilityVisualSpec spec, Outcome outcome,
                                       Vec3 start, Vec3 end, int seed, long startGameTime) {
        if (!validDimensionId(dimensionId) || token == null || ownerUuid == null || ownerEntityId < 0
                || !validTargetIdentity(targetUuid, targetEntityId) || spec == null || outcome == null
                || !finite(start) || !finite(end) || start.m_82557_(end) > MAX_SPAN_BLOCKS * MAX_SPAN_BLOCKS
                || seed == 0 || startGameTime < 0L) {
            throw new IllegalArgumentException("Invalid treasure ability visual packet");
        }
        this.dimensionId = dimensionId;
        this.token = token;
        this.ownerUuid = ownerUuid;
        this.ownerEntityId = ownerEntityId;
        this.targetUuid = targetUuid;
        this.targetEntityId = targetEntityId;
        this.spec = spec;
        this.outcome = outcome;
        this.start = start;
        this.end = end;
        this.seed = seed;
        this.startGameTime = startGameTime;
    }

    public static boolean send(LivingEntity owner, @Nullable LivingEntity target, TreasureAbility ability,
                               Outcome outcome, Vec3 start, Vec3 end) {
        // This guard returns false instead of throwing. The owner must be on a ServerLevel, a
        // target must be on that same level object, and the span limits are checked here too, so
        // bad geometry yields false rather than a constructor exception.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)
                || (target != null && target.m_9236_() != level) || ability == null || outcome == null
                || !finite(start) || !finite(end) || start.m_82557_(end) > MAX_SPAN_BLOCKS * MAX_SPAN_BLOCKS) {
            return false;
        }
        // An ability with no visual spec sends nothing and reports false.
        TreasureAbilityVisualSpec spec = TreasureAbilityVisualSpec.byAbility(ability);
        if (spec == null) {
            return false;
        }
        int seed = owner.m_217043_().m_188502_();
        if (seed == 0) {
            seed = NON_ZERO_SEED_FALLBACK;
        }
        // A null uuid with id -1 marks the no-target case that validTargetIdentity expects. The
        // token is generated once, so both deliveries below carry the same packet and token.
        TreasureAbilityVisualPacket packet = new TreasureAbilityVisualPacket(
                level.m_46472_().m_135782_(), UUID.randomUUID(), owner.m_20148_(), owner.m_19879_(),
                target == null ? null : target.m_20148_(), target == null ? -1 : target.m_19879_(),
                spec, outcome, start, end, seed, level.m_46467_());
        if (recordForGameTest(packet)) {
            // An open GameTest probe for this owner captures the packet instead of sending it.
            return true;
        }
        // A client tracking both owner and target receives two copies that share the token.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                packet);
        // A self-cast sends only once, because TRACKING_ENTITY_AND_SELF already delivers to the player.
        if (target != null && target != owner) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                    packet);
        }
        return true;
    }

    /** Creates a packet through the validating constructor so a GameTest can check its wire contract. */
    public static TreasureAbilityVisualPacket createForGameTest(ResourceLocation dimensionId, UUID token,
            UUID ownerUuid, int ownerEntityId, @Nullable UUID targetUuid, int targetEntityId,
            TreasureAbilityVisualSpec spec, Outcome outcome, Vec3 start, Vec3 end,
            int seed, long startGameTime) {
        return new TreasureAbilityVisualPacket(dimensionId, token, ownerUuid, ownerEntityId,
                targetUuid, targetEntityId, spec, outcome, start, end, seed, startGameTime);
    }

    /**
     * Appends to the owner's open probe and returns true, which makes send skip the network;
     * returns false when no probe is open.
     */
    private static synchronized boolean recordForGameTest(TreasureAbilityVisualPacket packet) {
        DeliveryProbe probe = ACTIVE_GAME_TEST_PROBES.get(packet.ownerUuid());
        if (probe == null) {
            return false;
        }
        probe.packets.add(packet);
        return true;
    }

    /** Owner-scoped interception for GameTests; while open, this owner's packets are recorded instead of sent. */
    public static synchronized DeliveryProbe openDeliveryProbeForGameTest(LivingEntity owner) {
        if (owner == null) {
            throw new IllegalArgumentException("A delivery probe requires an owner");
        }
        UUID ownerUuid = owner.m_20148_();
        // Only one probe per owner may be open at a time; a second open throws
        // IllegalStateException until the first is closed.
        if (ACTIVE_GAME_TEST_PROBES.containsKey(ownerUuid)) {
            throw new IllegalStateException("Treasure ability visual delivery probe already active for owner");
        }
        DeliveryProbe probe = new DeliveryProbe(ownerUuid);
        ACTIVE_GAME_TEST_PROBES.put(ownerUuid, probe);
        return probe;
    }

    /**
     * Handle for one open probe, meant for try-with-resources so that close unregisters it.
     */
    public static final class DeliveryProbe implements AutoCloseable {
        private final UUID ownerUuid;
        private final List<TreasureAbilityVisualPacket> packets = new ArrayList<>();

        private DeliveryProbe(UUID ownerUuid) {
            this.ownerUuid = ownerUuid;
        }

        public List<TreasureAbilityVisualPacket> packets() {
            synchronized (TreasureAbilityVisualPacket.class) {
                // Returns a snapshot taken under the lock, so packets recorded afterwards do not
                // appear in an earlier result.
                return List.copyOf(packets);
            }
        }

        @Override
        public void close() {
            synchronized (TreasureAbilityVisualPacket.class) {
                // The two-argument remove deletes the entry only while it still maps to this
                // probe. Closing an old probe again after a new one was opened for the same owner
                // leaves the new one in place.
                ACTIVE_GAME_TEST_PROBES.remove(ownerUuid, this);
            }
        }
    }

    /**
     * Order: dimension string, token, owner uuid, owner id, a presence flag followed by the target
     * uuid only when set, target id, spec id, outcome id, start, end, seed, start time. decode
     * must read in exactly this order.
     */
    public static void encode(TreasureAbilityVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.dimensionId.toString(), MAX_DIMENSION_ID_CHARS);
        buffer.m_130077_(message.token);
        buffer.m_130077_(message.ownerUuid);
        buffer.m_130130_(message.ownerEntityId);
        buffer.writeBoolean(message.targetUuid != null);
        if (message.targetUuid != null) {
            buffer.m_130077_(message.targetUuid);
        }
        buffer.m_130130_(message.targetEntityId);
        buffer.m_130130_(message.spec.wireId());
        buffer.m_130130_(message.outcome.wireId());
        writeVec3(buffer, message.start);
        writeVec3(buffer, message.end);
        buffer.writeInt(message.seed);
        buffer.writeLong(message.startGameTime);
    }

    public static TreasureAbilityVisualPacket decode(FriendlyByteBuf buffer) {
        // The dimension string is parsed first, so a bad id fails before any further field is
        // read.
        ResourceLocation dimensionId = parseDimensionId(buffer.m_130136_(MAX_DIMENSION_ID_CHARS));
        UUID token = buffer.m_130259_();
        UUID ownerUuid = buffer.m_130259_();
        int ownerEntityId = buffer.m_130242_();
        boolean hasTarget = buffer.readBoolean();
        UUID targetUuid = hasTarget ? buffer.m_130259_() : null;
        int targetEntityId = buffer.m_130242_();
        // Checked as soon as both values are read, so an inconsistent target fails before the
        // remaining fields are consumed; the constructor checks the pair again.
        if (!validTargetIdentity(targetUuid, targetEntityId)) {
            throw new IllegalArgumentException("Treasure ability visual target identity is inconsistent");
        }
        // Both lookups return null for an unknown wire id, and the two results are rejected
        // together.
        TreasureAbilityVisualSpec spec = TreasureAbilityVisualSpec.byWireId(buffer.m_130242_());
        Outcome outcome = Outcome.byWireId(buffer.m_130242_());
        if (spec == null || outcome == null) {
            throw new IllegalArgumentException("Treasure ability visual packet has an unknown wire id");
        }
        Vec3 start = readFiniteVec3(buffer, "start");
        Vec3 end = readFiniteVec3(buffer, "end");
        // The constructor repeats this check; doing it here first gives the span failure its own
        // message.
        if (start.m_82557_(end) > MAX_SPAN_BLOCKS * MAX_SPAN_BLOCKS) {
            throw new IllegalArgumentException("Treasure ability visual packet exceeds its geometry span");
        }
        // Arguments are evaluated left to right, so the seed is read before the start time, and a
        // zero seed or negative time is refused by the constructor.
        return new TreasureAbilityVisualPacket(dimensionId, token, ownerUuid, ownerEntityId,
                targetUuid, targetEntityId, spec, outcome, start, end,
                buffer.readInt(), buffer.readLong());
    }

    public static void handle(TreasureAbilityVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // On a non-client dist the inner supplier never runs, so
        // TreasureAbilityVisualHandler.onVisual is only reached on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TreasureAbilityVisualHandler.onVisual(message)));
        context.setPacketHandled(true);
    }

    private static ResourceLocation parseDimensionId(String encoded) {
        ResourceLocation dimensionId = ResourceLocation.m_135820_(encoded);
        // The wire string must already be exactly the canonical form of the parsed id.
        if (dimensionId == null || !dimensionId.toString().equals(encoded)) {
            throw new IllegalArgumentException("Treasure ability visual packet has an invalid dimension id");
        }
        return dimensionId;
    }

    private static boolean validDimensionId(@Nullable ResourceLocation dimensionId) {
        // Requires the id to round-trip: its string, parsed back, must equal the id, and the
        // string must fit the length cap. This mirrors what parseDimensionId demands on the
        // receiving side.
        return dimensionId != null && dimensionId.toString().length() <= MAX_DIMENSION_ID_CHARS
                && Objects.equals(ResourceLocation.m_135820_(dimensionId.toString()), dimensionId);
    }

    private static boolean validTargetIdentity(@Nullable UUID targetUuid, int targetEntityId) {
        // No target means the id is exactly -1, and a present target needs an id of 0 or more. For
        // example (null, -1) and (uuid, 7) pass, while (null, 0) and (uuid, -1) fail.
        return targetUuid == null ? targetEntityId == -1 : targetEntityId >= 0;
    }

    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        // Reads three doubles in the order writeVec3 writes them and hands them to the Vec3
        // constructor in that same order.
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!finite(value)) {
            throw new IllegalArgumentException("Treasure ability visual packet has a non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static boolean finite(@Nullable Vec3 value) {
        // Rejects null and any NaN or infinite component. A NaN would otherwise slip past the span
        // checks, because any comparison with NaN is false.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
