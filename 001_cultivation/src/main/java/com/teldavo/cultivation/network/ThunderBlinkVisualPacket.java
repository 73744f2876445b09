/*
 * Sends a thunder blink visual, a start-to-end path with a seed and the level's m_46467_ time at
 * sending, to the caster and every player tracking it. send drops the packet silently on bad
 * input, decode throws on non-finite points or a zero seed, and handle passes the fields to
 * ThunderBlinkVisualHandler.onBlink on the client thread. The controller and caster travel as
 * separate entity ids, but only the caster decides who receives the packet.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ThunderBlinkVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class ThunderBlinkVisualPacket {
    /**
     * Substituted for a zero seed in send because decode rejects zero, so it must stay non-zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1413631051;

    private final int controllerId;
    private final int casterId;
    private final Vec3 start;
    private final Vec3 end;
    private final int visualSeed;
    private final long startGameTime;

    private ThunderBlinkVisualPacket(int controllerId, int casterId, Vec3 start, Vec3 end,
                                     int visualSeed, long startGameTime) {
        this.controllerId = controllerId;
        this.casterId = casterId;
        this.start = start;
        this.end = end;
        this.visualSeed = visualSeed;
        this.startGameTime = startGameTime;
    }

    public static void send(ServerLevel level, Entity controller,
                            LivingEntity caster, Vec3 start, Vec3 end, int visualSeed) {
        // Both entities must be in the given level and both points finite; any failed check
        // returns without sending.
        if (level == null || controller == null || caster == null
                || controller.m_9236_() != level
                || caster.m_9236_() != level
                || !isFinite(start) || !isFinite(end)) {
            return;
        }
        // A visualSeed of 0 becomes NON_ZERO_SEED_FALLBACK; any other value, negative ones
        // included, is sent unchanged.
        int safeSeed = visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed;
        // startGameTime is captured from the level when the packet is built, not when a client
        // receives it.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new ThunderBlinkVisualPacket(controller.m_19879_(), caster.m_19879_(), start, end,
                        safeSeed, level.m_46467_()));
    }

    public static void encode(ThunderBlinkVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.controllerId);
        buffer.m_130130_(message.casterId);
        // Each point is written as three doubles in x, y, z order, which readFiniteVec3 reads back
        // the same way.
        writeVec3(buffer, message.start);
        writeVec3(buffer, message.end);
        buffer.writeInt(message.visualSeed);
        buffer.writeLong(message.startGameTime);
    }

    public static ThunderBlinkVisualPacket decode(FriendlyByteBuf buffer) {
        int controllerId = buffer.m_130242_();
        int casterId = buffer.m_130242_();
        Vec3 start = readFiniteVec3(buffer, "start");
        Vec3 end = readFiniteVec3(buffer, "end");
        int visualSeed = buffer.readInt();
        // A zero seed throws here and aborts decoding of this packet, so every sender must avoid
        // zero.
        if (visualSeed == 0) {
            throw new IllegalArgumentException("Thunder Blink packet requires a non-zero visual seed");
        }
        // buffer.readLong() is the last argument evaluated, matching encode writing startGameTime
        // last.
        return new ThunderBlinkVisualPacket(controllerId, casterId, start, end, visualSeed,
                buffer.readLong());
    }

    public static void handle(ThunderBlinkVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ThunderBlinkVisualHandler.onBlink(message.controllerId, message.casterId,
                        message.start, message.end, message.visualSeed, message.startGameTime)));
        context.setPacketHandled(true);
    }

    /**
     * All three components are read before the check, and the label names which point failed in
     * the exception.
     */
    private static Vec3 readFiniteVec3(FriendlyByteBuf buffer, String label) {
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        if (!isFinite(value)) {
            throw new IllegalArgumentException("Thunder Blink packet has a non-finite " + label);
        }
        return value;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
