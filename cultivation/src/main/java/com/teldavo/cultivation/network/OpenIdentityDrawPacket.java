package com.teldavo.cultivation.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client, first message of the identity-draw flow (open, reveal, confirm): open the
 * identity draw screen. {@code reconfigure} when the origin reconfiguration token opened it (the
 * choice replaces the player's origin), {@code forceRandom} when the server only allows the random
 * draw. The client keeps the request for the screen: {@link #latest()}.
 */
public record OpenIdentityDrawPacket(boolean reconfigure, boolean forceRandom) {
    /** Client side: the last open request received (null before the first). */
    private static OpenIdentityDrawPacket latest;

    public static void encode(OpenIdentityDrawPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.reconfigure);
        buf.writeBoolean(msg.forceRandom);
    }

    public static OpenIdentityDrawPacket decode(FriendlyByteBuf buf) {
        return new OpenIdentityDrawPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(OpenIdentityDrawPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            latest = msg;
            OriginRandomizedPacket.clearLatest();
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.teldavo.cultivation.client.screen.IdentityDrawScreen(msg));
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: the last open request. */
    public static OpenIdentityDrawPacket latest() {
        return latest;
    }
}
