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
 * Server to client: the Buddha fire lotus flashes at a point (its bloom or its burst). The client
 * shows a burst of glowing sparks there.
 */
public record BuddhaFireLotusFlashPacket(double x, double y, double z) {
    /** Particles in one burst. */
    static final int PARTICLES = 24;

    public static void encode(BuddhaFireLotusFlashPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static BuddhaFireLotusFlashPacket decode(FriendlyByteBuf buf) {
        return new BuddhaFireLotusFlashPacket(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(BuddhaFireLotusFlashPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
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
            level.m_7106_(ParticleTypes.f_123748_, x + dx * 0.5, y, z + dz * 0.5, dx * 0.15, 0.05, dz * 0.15);
        }
    }
}
