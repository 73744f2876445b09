/*
 * Carries the Wither Touch grip state, made up of caster id, target id, duration in ticks and an
 * active flag. grip builds the message, and encode writes the flag first and then three varints,
 * which decode reads back in the same order. handle queues WitherTouchVisualHandler.onGripSync
 * with the four values on the client main thread. No value is range-checked on either side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.WitherTouchVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 凋零手握持视觉同步包：施法者、目标、持续 ticks 与是否激活。
 */
public class WitherTouchVisualPacket {
    private final int casterId;
    private final int targetId;
    private final int durationTicks;
    private final boolean active;

    private WitherTouchVisualPacket(int casterId, int targetId, int durationTicks, boolean active) {
        this.casterId = casterId;
        this.targetId = targetId;
        this.durationTicks = durationTicks;
        this.active = active;
    }

    /**
     * Stores the four arguments unchanged; the constructor is private, so callers go through this
     * factory.
     */
    public static WitherTouchVisualPacket grip(int casterId, int targetId, int durationTicks, boolean active) {
        return new WitherTouchVisualPacket(casterId, targetId, durationTicks, active);
    }

    // ===== 编解码 =====
    public static void encode(WitherTouchVisualPacket msg, FriendlyByteBuf buf) {
        // Changing this order breaks decode, which expects the boolean first and then caster,
        // target and duration.
        buf.writeBoolean(msg.active);
        buf.m_130130_(msg.casterId);
        buf.m_130130_(msg.targetId);
        buf.m_130130_(msg.durationTicks);
    }

    public static WitherTouchVisualPacket decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        int casterId = buf.m_130242_();
        int targetId = buf.m_130242_();
        int durationTicks = buf.m_130242_();
        return new WitherTouchVisualPacket(casterId, targetId, durationTicks, active);
    }

    // ===== 处理 =====
    public static void handle(WitherTouchVisualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The handler runs only on the client dist, and later on the main thread rather than the
        // network thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                WitherTouchVisualHandler.onGripSync(msg.casterId, msg.targetId,
                        msg.durationTicks, msg.active)));
        ctx.setPacketHandled(true);
    }
}
