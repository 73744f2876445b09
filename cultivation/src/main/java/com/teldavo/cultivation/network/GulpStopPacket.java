package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.VoraciousGulpClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the voracious gulp with this press sequence has stopped on the server, so the
 * client stops its local press (only if it is still the same sequence).
 */
public record GulpStopPacket(int sequence) {

    public static void encode(GulpStopPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.sequence);
    }

    public static GulpStopPacket decode(FriendlyByteBuf buf) {
        return new GulpStopPacket(buf.m_130242_());
    }

    public static void handle(GulpStopPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VoraciousGulpClient.stopped(msg.sequence)));
        ctx.setPacketHandled(true);
    }
}
