/*
 * Carries one clone visual event (activation, swap or dissipation) from the server to every client
 * in a dimension. send checks its inputs, replaces a zero seed and stamps the current game time
 * before broadcasting. encode and decode define the wire layout and must stay in step, with decode
 * rejecting bad event ids, non-finite positions and zero seeds. handle queues the work on the
 * receiving thread and passes every field to MirrorWaterCloneVisualHandler on the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MirrorWaterCloneVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class MirrorWaterCloneVisualPacket {
    /**
     * Used by send in place of a zero seed, because decode throws on a seed of 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4D57434C; // "MWCL"

    /**
     * Sent as its ordinal, so both sides need the same constant order; reordering or inserting a
     * constant changes what an id received on the other side means.
     */
    public enum Event {
        ACTIVATED,
        SWAPPED,
        DISSIPATED
    }

    private final int ownerId;
    private final Event event;
    private final Vec3 playerOrigin;
    private final Vec3 cloneOrigin;
    private final int visualSeed;
    /**
     * Set by send from level.m_46467_(); the public constructor sets it to Long.MIN_VALUE.
     */
    private final long startGameTime;

    public MirrorWaterCloneVisualPacket(int ownerId, Event event, Vec3 playerOrigin, Vec3 cloneOrigin, int visualSeed) {
        // Callers without an explicit start tick get Long.MIN_VALUE as the start time.
        this(ownerId, event, playerOrigin, cloneOrigin, visualSeed, Long.MIN_VALUE);
    }

    private MirrorWaterCloneVisualPacket(int ownerId, Event event,
                                         Vec3 playerOrigin, Vec3 cloneOrigin, int visualSeed, long startGameTime) {
        this.ownerId = ownerId;
        this.event = event;
        this.playerOrigin = playerOrigin;
        this.cloneOrigin = cloneOrigin;
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
    }

    /**
     * Drops the event silently when any argument is null, owner.m_9236_() is not this exact level,
     * or either origin has a NaN or infinite component. For example, a seed of 0 goes out as the
     * fallback and a seed of 7 goes out unchanged.
     */
    public static void send(ServerLevel level, LivingEntity owner, Event event,
                            Vec3 playerOrigin, Vec3 cloneOrigin, int visualSeed) {
        if (level == null || owner == null || owner.m_9236_() != level || event == null
                || !isFinite(playerOrigin) || !isFinite(cloneOrigin)) {
            return;
        }
        int safeSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        ModNetwork.CHANNEL.send(
                PacketDistributor.DIMENSION.with(level::m_46472_),
                new MirrorWaterCloneVisualPacket(owner.m_19879_(), event, playerOrigin, cloneOrigin, safeSeed,
                        level.m_46467_())
        );
    }

    /**
     * The write order here (owner id, event ordinal, player origin, clone origin, seed, start
     * time) must match the read order in decode exactly, or every later field is misread.
     */
    public static void encode(MirrorWaterCloneVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.ownerId);
        buffer.m_130130_(message.event.ordinal());
        writeVec3(buffer, message.playerOrigin);
        writeVec3(buffer, message.cloneOrigin);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
    }

    public static MirrorWaterCloneVisualPacket decode(FriendlyByteBuf buffer) {
        int ownerId = buffer.m_130242_();
        int eventId = buffer.m_130242_();
        // With three constants the valid ids are 0, 1 and 2, so both -1 and 3 throw here.
        if (eventId < 0 || eventId >= Event.values().length) {
            // Reject event ids outside the enum range.
            throw new IllegalArgumentException("Unknown Mirror Water Clone visual event " + eventId);
        }
        Vec3 playerOrigin = readFiniteVec3(buffer, "playerOrigin");
        Vec3 cloneOrigin = readFiniteVec3(buffer, "cloneOrigin");
        int seed = buffer.readInt();
        if (seed == 0) {
            throw new IllegalArgumentException("Mirror Water Clone visual seed must be non-zero");
        }
        long startGameTime = buffer.readLong();
        return new MirrorWaterCloneVisualPacket(ownerId, Event.values()[eventId], playerOrigin, cloneOrigin, seed,
                startGameTime);
    }

    public static void handle(MirrorWaterCloneVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call onto the main thread, and DistExecutor only touches the
        // client handler class on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            MirrorWaterCloneVisualHandler.onVisual(message.ownerId, message.event, message.playerOrigin,
                    message.cloneOrigin, message.visualSeed, message.startGameTime);
        }));
        // Marked handled at once, even though the queued work runs later.
        context.setPacketHandled(true);
    }

    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        // Reads x, y, z in the same order that writeVec3 writes them.
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!isFinite(value)) {
            throw new IllegalArgumentException("Mirror Water Clone packet has non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * A null vector counts as not finite, so send also drops null origins.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
