/*
 * Sends one segment of a Storm Rift effect from the server to the caster and to every player
 * tracking it, where the client draws it. send silently drops bad input, replaces a zero seed and
 * stamps the level's m_46467_ value as the start time. Because the constructor runs validate,
 * packets built on the server and packets decoded from the wire obey the same bounds. encode and
 * decode use one fixed field order, and decode also rejects non-finite coordinates while reading.
 * handle forwards every field to StormRiftVisualHandler.onSegment on the client thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StormRiftVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** One bounded segment of a Storm Rift presentation. */
public final class StormRiftVisualPacket {
    /**
     * Hops run from 0 to 3. That is four values, well inside the single byte that encode writes.
     */
    public static final int MAX_HOP_INDEX = 3;
    /**
     * Largest 24-bit colour, so any alpha or sign bit makes a value invalid. For example,
     * 0xFF000000 is negative as an int and is rejected.
     */
    public static final int MAX_RGB = 0x00FF_FFFF;
    /**
     * Longest allowed distance, in blocks, between fallbackStart and endpoint.
     */
    public static final double MAX_VISUAL_SPAN_BLOCKS = 20.0D;
    /**
     * Used by send in place of a zero seed, because validate rejects zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x5352_4946;

    private final int casterId;
    private final boolean startAtCasterHand;
    private final Vec3 fallbackStart;
    private final Vec3 endpoint;
    private final int hopIndex;
    private final int visualSeed;
    private final long startGameTime;
    private final int coreRgb;
    private final int glowRgb;
    private final boolean barrierContact;

    public StormRiftVisualPacket(int casterId, boolean startAtCasterHand, Vec3 fallbackStart,
                                 Vec3 endpoint, int hopIndex, int visualSeed, long startGameTime,
                                 int coreRgb, int glowRgb, boolean barrierContact) {
        validate(casterId, startAtCasterHand, fallbackStart, endpoint, hopIndex, visualSeed,
                startGameTime, coreRgb, glowRgb);
        this.casterId = casterId;
        this.startAtCasterHand = startAtCasterHand;
        this.fallbackStart = fallbackStart;
        this.endpoint = endpoint;
        this.hopIndex = hopIndex;
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
        this.coreRgb = coreRgb;
        this.glowRgb = glowRgb;
        this.barrierContact = barrierContact;
    }

    /** Silently drops segments whose inputs would fail validation. */
    public static void send(ServerLevel level, LivingEntity trackingCaster, boolean startAtCasterHand,
                            Vec3 fallbackStart, Vec3 endpoint, int hopIndex, int seed,
                            int coreRgb, int glowRgb, boolean barrierContact) {
        // Repeats validate's checks on caster id, points, span, hop and colours, so these failures
        // return quietly instead of throwing from the constructor. It also requires the caster's
        // m_9236_ to be the given level.
        if (level == null || trackingCaster == null || trackingCaster.m_9236_() != level
                || trackingCaster.m_19879_() < 0 || !isFinite(fallbackStart)
                || !isFinite(endpoint) || hopIndex < 0 || hopIndex > MAX_HOP_INDEX
                || (startAtCasterHand && hopIndex != 0) || !isRgb(coreRgb) || !isRgb(glowRgb)
                || !isSpanValid(fallbackStart, endpoint)) {
            return;
        }
        // The caster's m_19879_ value becomes casterId, and level.m_46467_ supplies startGameTime.
        StormRiftVisualPacket packet = new StormRiftVisualPacket(trackingCaster.m_19879_(),
                startAtCasterHand, fallbackStart, endpoint, hopIndex,
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed,
                level.m_46467_(), coreRgb, glowRgb, barrierContact);
        // Forge's TRACKING_ENTITY_AND_SELF target reaches players tracking the caster and, when
        // the caster is a player, the caster as well.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> trackingCaster),
                packet);
    }

    public static void encode(StormRiftVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        buffer.writeBoolean(message.startAtCasterHand);
        writeVec3(buffer, message.fallbackStart);
        writeVec3(buffer, message.endpoint);
        // writeByte keeps only the low 8 bits. The 0..3 hop bound makes this lossless, and decode
        // reads the value back unsigned.
        buffer.writeByte(message.hopIndex);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
        buffer.writeInt(message.coreRgb);
        buffer.writeInt(message.glowRgb);
        buffer.writeBoolean(message.barrierContact);
    }

    public static StormRiftVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_();
        boolean startAtCasterHand = buffer.readBoolean();
        Vec3 fallbackStart = readFiniteVec3(buffer, "fallback start");
        Vec3 endpoint = readFiniteVec3(buffer, "endpoint");
        // Read unsigned, so any byte returns as 0..255 and the constructor's hop check rejects
        // values above 3.
        int hopIndex = buffer.readUnsignedByte();
        int seed = buffer.readInt();
        long startGameTime = buffer.readLong();
        int coreRgb = buffer.readInt();
        int glowRgb = buffer.readInt();
        boolean barrierContact = buffer.readBoolean();
        // The decoded values pass through the constructor. A zero seed, a negative start time, a
        // bad hop or colour, or a span over 20 blocks therefore throws IllegalArgumentException.
        return new StormRiftVisualPacket(casterId, startAtCasterHand, fallbackStart, endpoint,
                hopIndex, seed, startGameTime, coreRgb, glowRgb, barrierContact);
    }

    public static void handle(StormRiftVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor limits the call to the client dist, so StormRiftVisualHandler is never
        // loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> StormRiftVisualHandler.onSegment(message.casterId, message.startAtCasterHand,
                        message.fallbackStart, message.endpoint, message.hopIndex,
                        message.visualSeed, message.startGameTime, message.coreRgb,
                        message.glowRgb, message.barrierContact)));
        context.setPacketHandled(true);
    }

    public int casterId() { return casterId; }

    public boolean startAtCasterHand() { return startAtCasterHand; }

    public Vec3 fallbackStart() { return fallbackStart; }

    public Vec3 endpoint() { return endpoint; }

    public int hopIndex() { return hopIndex; }

    public int visualSeed() { return visualSeed; }

    public long startGameTime() { return startGameTime; }

    public int coreRgb() { return coreRgb; }

    public int glowRgb() { return glowRgb; }

    public boolean barrierContact() { return barrierContact; }

    private static void validate(int casterId, boolean startAtCasterHand, Vec3 fallbackStart,
                                 Vec3 endpoint, int hopIndex, int seed, long startGameTime,
                                 int coreRgb, int glowRgb) {
        if (casterId < 0) {
            throw new IllegalArgumentException("Storm Rift packet has an invalid caster id");
        }
        // isFinite also rejects null, and it runs before the span check, so isSpanValid never
        // dereferences a null vector.
        if (!isFinite(fallbackStart) || !isFinite(endpoint)) {
            throw new IllegalArgumentException("Storm Rift packet has a non-finite endpoint");
        }
        if (!isSpanValid(fallbackStart, endpoint)) {
            throw new IllegalArgumentException("Storm Rift packet span exceeds the visual bound");
        }
        if (hopIndex < 0 || hopIndex > MAX_HOP_INDEX) {
            throw new IllegalArgumentException("Storm Rift packet hop is outside 0..3");
        }
        // Only hop 0 may start at the caster's hand. For example, startAtCasterHand with hop 2
        // throws.
        if (startAtCasterHand && hopIndex != 0) {
            throw new IllegalArgumentException("Only the first Storm Rift segment may follow the caster hand");
        }
        if (seed == 0) {
            throw new IllegalArgumentException("Storm Rift packet requires a non-zero seed");
        }
        if (startGameTime < 0L) {
            throw new IllegalArgumentException("Storm Rift packet has a negative start time");
        }
        if (!isRgb(coreRgb) || !isRgb(glowRgb)) {
            throw new IllegalArgumentException("Storm Rift packet has an out-of-range RGB value");
        }
    }

    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        // The three components are read in x, y, z order, matching writeVec3.
        Vec3 vector = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // The check throws as soon as a vector has a NaN or infinite component, before any later
        // field is read.
        if (!isFinite(vector)) {
            throw new IllegalArgumentException("Storm Rift packet has a non-finite " + label);
        }
        return vector;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    // Compares squared distances, so the bound is squared too.
    private static boolean isSpanValid(Vec3 fallbackStart, Vec3 endpoint) {
        // For example, points 12 apart on x and 16 apart on z give 144 + 256 = 400, exactly 20
        // squared, so they pass; anything above 400 fails.
        return fallbackStart.m_82557_(endpoint) <= MAX_VISUAL_SPAN_BLOCKS * MAX_VISUAL_SPAN_BLOCKS;
    }

    private static boolean isRgb(int value) {
        // Accepts 0 through 0xFFFFFF. For example, 0x00FF8800 passes and -1 fails.
        return value >= 0 && value <= MAX_RGB;
    }

    private static boolean isFinite(Vec3 vector) {
        // Null counts as not finite, so every caller of this check also covers missing vectors.
        return vector != null
                && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }
}
