/*
 * Reports an entity's orbit shield state to clients: remaining and capacity, each up to
 * MAX_SHIELDS, remainingTicks, and a shatteredIndex from -1 to MAX_SHIELDS-1. Server code calls
 * broadcast to reach the owner and everyone tracking it, or sendTo to reach one player. Both pass
 * through create, which bounds the arguments before the compact constructor checks them. decode
 * also goes through that constructor, so wire values out of range throw instead of reaching
 * ClientOrbitShieldState.onSync.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientOrbitShieldState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record OrbitShieldSyncPacket(int ownerEntityId,
                                    int remaining,
                                    int capacity,
                                    int remainingTicks,
                                    int shatteredIndex) {
    /**
     * Inclusive cap for remaining and capacity, and exclusive cap for shatteredIndex.
     */
    public static final int MAX_SHIELDS = 64;

    /**
     * Rejects negative values, counts above MAX_SHIELDS, remaining above capacity, and a
     * shatteredIndex outside -1..63.
     */
    public OrbitShieldSyncPacket {
        if (ownerEntityId < 0 || remaining < 0 || remaining > MAX_SHIELDS
                || capacity < 0 || capacity > MAX_SHIELDS || remaining > capacity
                || remainingTicks < 0 || shatteredIndex < -1 || shatteredIndex >= MAX_SHIELDS) {
            throw new IllegalArgumentException("Invalid orbit shield sync packet");
        }
    }

    public static void broadcast(LivingEntity owner, int remaining, int capacity,
                                 int remainingTicks, int shatteredIndex) {
        // Does nothing for a null owner or for one whose m_9236_() is not a ServerLevel.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel)) return;
        OrbitShieldSyncPacket packet = create(owner, remaining, capacity, remainingTicks, shatteredIndex);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), packet);
    }

    public static void sendTo(Player recipient, LivingEntity owner, int remaining, int capacity,
                              int remainingTicks, int shatteredIndex) {
        // Only a ServerPlayer recipient can be sent to; any other recipient, or a null owner,
        // means nothing is sent.
        if (!(recipient instanceof ServerPlayer player) || owner == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                create(owner, remaining, capacity, remainingTicks, shatteredIndex));
    }

    private static OrbitShieldSyncPacket create(LivingEntity owner, int remaining, int capacity,
                                                int remainingTicks, int shatteredIndex) {
        // Capacity is bounded to 0..MAX_SHIELDS first because the bound on remaining depends on
        // it. Math.max turns a negative id or remainingTicks, such as -5, into 0.
        int safeCapacity = Mth.m_14045_(capacity, 0, MAX_SHIELDS);
        return new OrbitShieldSyncPacket(Math.max(0, owner.m_19879_()),
                Mth.m_14045_(remaining, 0, safeCapacity),
                safeCapacity,
                Math.max(0, remainingTicks),
                Mth.m_14045_(shatteredIndex, -1, MAX_SHIELDS - 1));
    }

    public static void encode(OrbitShieldSyncPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.ownerEntityId);
        buffer.m_130130_(message.remaining);
        buffer.m_130130_(message.capacity);
        buffer.m_130130_(message.remainingTicks);
        // Shifted up by one so the smallest allowed value, -1, goes out as 0; decode subtracts
        // one, so -1 travels as 0 and comes back as -1.
        buffer.m_130130_(message.shatteredIndex + 1);
    }

    public static OrbitShieldSyncPacket decode(FriendlyByteBuf buffer) {
        return new OrbitShieldSyncPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_() - 1);
    }

    public static void handle(OrbitShieldSyncPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client state is updated on the main thread, and only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientOrbitShieldState.onSync(message)));
        context.setPacketHandled(true);
    }
}
