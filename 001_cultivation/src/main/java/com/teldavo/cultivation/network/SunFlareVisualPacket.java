/*
 * Serializes the caster id, duration and radius in a fixed order, and on receipt queues
 * SunFlareVisualHandler.onSync on the main thread, where it runs only on the client distribution.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SunFlareVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 烈阳（Sun Flare）视觉同步包（服务端→客户端）。
 * <p>携带施法者 entityId、持续时间（ticks）与渲染半径，
 * 由客户端 {@link SunFlareVisualHandler} 处理。</p>
 */
public class SunFlareVisualPacket {
    private final int casterId;
    private final int durationTicks;
    private final float radius;

    public SunFlareVisualPacket(int casterId, int durationTicks, float radius) {
        this.casterId = casterId;
        this.durationTicks = durationTicks;
        this.radius = radius;
    }

    public static void encode(SunFlareVisualPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.casterId);
        buf.m_130130_(msg.durationTicks);
        buf.writeFloat(msg.radius);
    }

    public static SunFlareVisualPacket decode(FriendlyByteBuf buf) {
        return new SunFlareVisualPacket(buf.m_130242_(), buf.m_130242_(), buf.readFloat());
    }

    public static void handle(SunFlareVisualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // enqueueWork moves the call off the network thread, and DistExecutor keeps the
        // client-only handler from being touched where Dist is not CLIENT.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                SunFlareVisualHandler.onSync(msg.casterId, msg.durationTicks, msg.radius)));
        ctx.setPacketHandled(true);
    }
}
