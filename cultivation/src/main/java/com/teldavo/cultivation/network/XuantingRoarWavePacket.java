package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.XuantingRoarWaveClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one expanding shell of the Xuanting roar, sent to players near the beast's
 * mouth. The client draws it through {@link XuantingRoarWaveClientEffects#onWave}.
 *
 * @param x           centre of the wave (the mouth)
 * @param y           centre of the wave
 * @param z           centre of the wave
 * @param radius      full radius the shell grows to, in blocks
 * @param expandTicks ticks the shell takes to reach its full radius
 * @param wave        index of the wave within one roar, from 0
 */
public record XuantingRoarWavePacket(double x, double y, double z, float radius, int expandTicks, int wave) {

    /** Field order and types must match decode exactly. */
    public static void encode(XuantingRoarWavePacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.radius);
        buf.m_130130_(msg.expandTicks);
        buf.m_130130_(msg.wave);
    }

    public static XuantingRoarWavePacket decode(FriendlyByteBuf buf) {
        return new XuantingRoarWavePacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(XuantingRoarWavePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Only the client draws the wave; a dedicated server never loads the client class.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                XuantingRoarWaveClientEffects.onWave(msg.x, msg.y, msg.z, msg.radius, msg.expandTicks, msg.wave)));
        ctx.setPacketHandled(true);
    }
}
