/*
 * Tells clients that track an item entity when an owner-bound passthrough state on that item
 * expires. sendToTracking builds the message only for a non-null item in a ServerLevel with a
 * non-null owner, and sends it to the players tracking the item. On the client, handle queues a
 * call that hands the entity id and expiry tick to ItemShieldPassthroughClientState.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class ItemShieldPassthroughPacket {
    private final int entityId;
    private final UUID ownerId;
    /**
     * Absolute game tick, not a duration, so the client compares it against its own world time.
     */
    private final long expiryGameTime;

    public ItemShieldPassthroughPacket(int entityId, UUID ownerId, long expiryGameTime) {
        this.entityId = entityId;
        this.ownerId = ownerId;
        this.expiryGameTime = expiryGameTime;
    }

    public static void sendToTracking(ItemEntity item, UUID ownerId, long expiryGameTime) {
        // An item in a client level, or a null item or owner, makes the call a silent no-op.
        if (item == null || ownerId == null || !(item.m_9236_() instanceof ServerLevel)) {
            return;
        }
        // TRACKING_ENTITY reaches only the clients that currently track this item.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> item),
                new ItemShieldPassthroughPacket(item.m_19879_(), ownerId, expiryGameTime));
    }

    public static void encode(ItemShieldPassthroughPacket message, FriendlyByteBuf buffer) {
        // Order is varint id, UUID, then long; decode reads them back in the same order.
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.ownerId);
        buffer.writeLong(message.expiryGameTime);
    }

    public static ItemShieldPassthroughPacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        UUID ownerId = buffer.m_130259_();
        long expiry = buffer.readLong();
        return new ItemShieldPassthroughPacket(entityId, ownerId, expiry);
    }

    public static void handle(ItemShieldPassthroughPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the lambda only on the client dist, so the client-state class is not
        // touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ItemShieldPassthroughClientState.accept(message.entityId,
                        message.expiryGameTime)));
        context.setPacketHandled(true);
    }
}
