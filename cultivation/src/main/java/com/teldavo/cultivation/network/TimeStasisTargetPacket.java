package com.teldavo.cultivation.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a body was stopped in time for this many ticks (0 releases it). The client
 * keeps until which game tick each entity is shown frozen; {@link #isShownStopped(int)} answers
 * the renderers.
 */
public record TimeStasisTargetPacket(int entityId, int durationTicks) {
    /** Client side: entity id to the game tick its stasis visual ends. */
    private static final Map<Integer, Long> STOPPED_UNTIL = new HashMap<>();

    public static void encode(TimeStasisTargetPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.durationTicks);
    }

    public static TimeStasisTargetPacket decode(FriendlyByteBuf buf) {
        return new TimeStasisTargetPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(TimeStasisTargetPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || msg.durationTicks <= 0) {
                STOPPED_UNTIL.remove(msg.entityId);
                return;
            }
            STOPPED_UNTIL.put(msg.entityId, level.m_46467_() + msg.durationTicks);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: whether the entity is shown frozen in time now. */
    public static boolean isShownStopped(int entityId) {
        Long until = STOPPED_UNTIL.get(entityId);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (until == null) return false;
        if (level == null || level.m_46467_() >= until) {
            STOPPED_UNTIL.remove(entityId);
            return false;
        }
        return true;
    }
}
