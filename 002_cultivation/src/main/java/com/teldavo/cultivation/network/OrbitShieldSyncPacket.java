/*
 * Carries orbit shield state for one entity from server to clients: shields left, shield capacity,
 * ticks left, and which shield index shattered, or -1. Server code calls broadcast to reach
 * everyone tracking the owner plus the owner, or sendTo to reach one player. Both go through
 * create, which brings the arguments into range so the validating constructor does not throw.
 * encode and decode must keep the same five-field order, and decode rebuilds through the
 * constructor, so a malformed packet fails with IllegalArgumentException. handle defers the work
 * to the main thread and, only on the client, passes the record to ClientOrbitShieldState.onSync.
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

public record OrbitShieldSyncPacket(int ownerEntityId, int remaining, int capacity,
                                    int remainingTicks, int shatteredIndex) {

    public static final int MAX_SHIELDS = 6;

    /**
     * Runs for every instance, decoded ones included, and rejects rather than corrects; for
     * example, remaining 4 with capacity 3 throws.
     */
    public OrbitShieldSyncPacket {
        if (ownerEntityId < 0
                || remaining < 0 || remaining > MAX_SHIELDS
                || capacity < 0 || capacity > MAX_SHIELDS
                || remaining > capacity
                || remainingTicks < 0
                || shatteredIndex < -1 || shatteredIndex >= MAX_SHIELDS) {
            throw new IllegalArgumentException("Invalid orbit shield sync packet");
        }
    }

    public static void broadcast(LivingEntity owner, int remaining, int capacity,
                                 int remainingTicks, int shatteredIndex) {
        // Does nothing for a null owner or when owner's m_9236_() is not a ServerLevel, so a call
        // made on the client sends nothing.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel)) return;
        OrbitShieldSyncPacket packet = create(owner, remaining, capacity, remainingTicks, shatteredIndex);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), packet);
    }

    public static void sendTo(Player recipient, LivingEntity owner, int remaining, int capacity,
                              int remainingTicks, int shatteredIndex) {
        // Only a ServerPlayer recipient can be addressed; any other Player, or a null owner, makes
        // this a no-op.
        if (!(recipient instanceof ServerPlayer player) || owner == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                create(owner, remaining, capacity, remainingTicks, shatteredIndex));
    }

    private static OrbitShieldSyncPacket create(LivingEntity owner, int remaining, int capacity,
                                                int remainingTicks, int shatteredIndex) {
        // Capacity is bounded first and remaining is then bounded by that result, keeping
        // remaining <= capacity as the constructor requires. For example, capacity 9 and remaining
        // 8 become 6 and 6. Negative ticks become 0, and shatteredIndex is held within -1..5.
        int safeCapacity = Mth.m_14045_(capacity, 0, MAX_SHIELDS);
        int safeRemaining = Mth.m_14045_(remaining, 0, safeCapacity);
        return new OrbitShieldSyncPacket(Math.max(0, owner.m_19879_()), safeRemaining, safeCapacity,
                Math.max(0, remainingTicks), Mth.m_14045_(shatteredIndex, -1, MAX_SHIELDS - 1));
    }

    public static void encode(OrbitShieldSyncPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.ownerEntityId);
        buffer.m_130130_(message.remaining);
        buffer.m_130130_(message.capacity);
        buffer.m_130130_(message.remainingTicks);
        // Shifted by one so the "nothing shattered" value -1 is written as 0 and the written value
        // is never negative; decode subtracts the same one.
        buffer.m_130130_(message.shatteredIndex + 1);
    }

    public static OrbitShieldSyncPacket decode(FriendlyByteBuf buffer) {
        return new OrbitShieldSyncPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_() - 1);
    }

    public static void handle(OrbitShieldSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call off the network thread, and DistExecutor makes sure
        // ClientOrbitShieldState is reached only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOrbitShieldState.onSync(message)
        ));
        context.setPacketHandled(true);
    }
}
