package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a palm-thunder strike lands at a point. The client shows a burst of electric
 * sparks there.
 */
public record PalmThunderVisualPacket(double x, double y, double z) {
    /** Particles in one burst. */
    static final int PARTICLES = 16;

    public static void encode(PalmThunderVisualPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static PalmThunderVisualPacket decode(FriendlyByteBuf buf) {
        return new PalmThunderVisualPacket(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(PalmThunderVisualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            burst(level, msg.x, msg.y, msg.z);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: spreads the burst evenly on a ring around the point, drifting outwards. */
    private static void burst(ClientLevel level, double x, double y, double z) {
        for (int i = 0; i < PARTICLES; i++) {
            double angle = i * (Math.PI * 2.0 / PARTICLES);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            level.m_7106_(ParticleTypes.f_175830_, x + dx * 0.5, y, z + dz * 0.5, dx * 0.15, 0.05, dz * 0.15);
        }
    }
}
