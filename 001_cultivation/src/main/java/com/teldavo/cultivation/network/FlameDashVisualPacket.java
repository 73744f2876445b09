/*
 * Sends a Flame Dash's start and end points, a random seed and the server tick to the caster and
 * every client tracking it. send drops the call when the level, caster or points are unusable, and
 * swaps a zero seed for a fixed non-zero one. The wire layout is a varint caster id, two double
 * vectors, the seed int and the tick long. decode enforces the same rules send applies, throwing
 * on non-finite points or a zero seed. handle only marks the packet handled.
 */
package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Carries a Flame Dash's start and end points to every viewer of the caster. */
public final class FlameDashVisualPacket {
    /**
     * Used in place of a zero seed, because decode treats zero as invalid.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1178878291;

    private final int casterId;
    private final Vec3 start;
    private final Vec3 end;
    /**
     * Never zero once built, because both send and decode enforce that.
     */
    private final int visualSeed;
    /**
     * Server game time when send ran, so receivers can measure how far into the dash they are.
     */
    private final long startGameTime;

    private FlameDashVisualPacket(int casterId, Vec3 start, Vec3 end,
                                  int visualSeed, long startGameTime) {
        this.casterId = casterId;
        this.start = start;
        this.end = end;
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
    }

    @Deprecated(forRemoval = false)
    public static void send(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, int visualSeed) {
        // A caster in a different level than the one passed in causes the call to be dropped, with
        // no error.
        if (level == null || caster == null || caster.m_9236_() != level
                || !isFinite(start) || !isFinite(end)) {
            return;
        }
        // A seed of 0 becomes the fallback constant; any other value, such as 7 or -3, passes
        // through unchanged.
        int safeVisualSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        // TRACKING_ENTITY_AND_SELF reaches the caster's own client too, not just players tracking
        // it.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new FlameDashVisualPacket(caster.m_19879_(), start, end, safeVisualSeed,
                        level.m_46467_()));
    }

    public static void encode(FlameDashVisualPacket message, FriendlyByteBuf buffer) {
        // Field order here must match decode exactly: varint id, start, end, seed, start time.
        buffer.m_130130_(message.casterId);
        writeVec3(buffer, message.start);
        writeVec3(buffer, message.end);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
    }

    public static FlameDashVisualPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_(); // entity id
        Vec3 start = readFiniteVec3(buffer, "start");
        Vec3 end = readFiniteVec3(buffer, "end");
        int visualSeed = buffer.readInt();
        if (visualSeed == 0) {
            // Rejects a zero seed that send would never produce.
            throw new IllegalArgumentException("Flame Dash packet requires a non-zero visual seed");
        }
        return new FlameDashVisualPacket(casterId, start, end, visualSeed,
                buffer.readLong());
    }

    public static void handle(FlameDashVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.setPacketHandled(true);
    }

    /**
     * Reads x, y, z in the same order writeVec3 writes them; the label only names the field in the
     * error.
     */
    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!isFinite(value)) {
            throw new IllegalArgumentException("Flame Dash packet has a non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * A null vector counts as not finite, so send drops null points.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
