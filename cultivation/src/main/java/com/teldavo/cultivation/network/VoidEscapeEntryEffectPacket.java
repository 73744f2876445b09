package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: an entity steps into the void (void escape begins), seen by those tracking it.
 * The client shows a burst of cloud puffs there.
 */
public record VoidEscapeEntryEffectPacket(int entityId) {
    /** Particles in one burst. */
    static final int PARTICLES = 20;

    public static void encode(VoidEscapeEntryEffectPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static VoidEscapeEntryEffectPacket decode(FriendlyByteBuf buf) {
        return new VoidEscapeEntryEffectPacket(buf.m_130242_());
    }

    public static void handle(VoidEscapeEntryEffectPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity entity = level.m_6815_(msg.entityId);
            if (entity != null) burst(level, entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_());
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: spreads the burst evenly on a ring around the point, drifting outwards. */
    private static void burst(ClientLevel level, double x, double y, double z) {
        for (int i = 0; i < PARTICLES; i++) {
            double angle = i * (Math.PI * 2.0 / PARTICLES);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            level.m_7106_(ParticleTypes.f_123796_, x + dx * 0.5, y, z + dz * 0.5, dx * 0.15, 0.05, dz * 0.15);
        }
    }
}
