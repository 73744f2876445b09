package com.teldavo.cultivation.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a player's nascent soul left the body or returned; while it is out the soul is
 * drawn in place of the player's usual body. The client keeps the entities for which it is on;
 * {@link #isActive(int)} answers the
 * renderers.
 */
public record NascentSoulBodyPacket(int entityId, boolean active) {
    /** Client side: entities for which it is on. */
    private static final Set<Integer> ACTIVE = new HashSet<>();

    public static void encode(NascentSoulBodyPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.active);
    }

    public static NascentSoulBodyPacket decode(FriendlyByteBuf buf) {
        return new NascentSoulBodyPacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(NascentSoulBodyPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.active) ACTIVE.add(msg.entityId);
            else ACTIVE.remove(msg.entityId);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: whether it is on for this entity. */
    public static boolean isActive(int entityId) {
        return ACTIVE.contains(entityId);
    }
}
