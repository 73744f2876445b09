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
 * Server to client: a traveller's transport (portal plate or cave-heaven journey) starts its
 * visual; the teleport follows 12 ticks later. Sent to the traveller and everyone tracking them.
 * The client wraps the entity in a rising ring of cloud particles.
 */
public record TransportVisualPacket(int entityId) {
    /** Particles spawned around the traveller. */
    static final int PARTICLES = 48;

    public static void encode(TransportVisualPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static TransportVisualPacket decode(FriendlyByteBuf buf) {
        return new TransportVisualPacket(buf.m_130242_());
    }

    public static void handle(TransportVisualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity entity = level.m_6815_(msg.entityId);
            if (entity == null) return;
            for (int i = 0; i < PARTICLES; i++) {
                double angle = i * (Math.PI * 2.0 / 16.0);
                double height = (i / 16) * 0.7;
                level.m_7106_(ParticleTypes.f_123796_, entity.m_20185_() + Math.cos(angle) * 0.8,
                        entity.m_20186_() + height, entity.m_20189_() + Math.sin(angle) * 0.8, 0.0, 0.15, 0.0);
            }
        }));
        ctx.setPacketHandled(true);
    }
}
