/*
 * Carries one player's sword flight state from server to client, with a revision that
 * SwordFlightSnapshotCache uses to discard stale updates. handle forwards the decoded packet to
 * ClientSwordFlightStates.accept on the client thread, while applyTo lets a caller feed a given
 * cache directly.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientSwordFlightStates;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SwordFlightStatePacket(
        UUID playerId,
        int entityId,
        long revision,
        boolean active,
        ItemStack sword) {

    public SwordFlightStatePacket {
        // A null sword is replaced with ItemStack.f_41583_ and a given one is copied via m_41777_,
        // so later changes to the caller's stack do not alter the packet.
        sword = sword == null ? ItemStack.f_41583_ : sword.m_41777_();
    }

    public static void encode(SwordFlightStatePacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.playerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130103_(message.revision);
        buffer.writeBoolean(message.active);
        buffer.m_130055_(message.sword);
    }

    public static SwordFlightStatePacket decode(FriendlyByteBuf buffer) {
        return new SwordFlightStatePacket(buffer.m_130259_(), buffer.m_130242_(),
                buffer.m_130258_(), buffer.readBoolean(), buffer.m_130267_());
    }

    public boolean applyTo(SwordFlightSnapshotCache cache) {
        // A null cache returns false instead of throwing.
        return cache != null && cache.accept(this);
    }

    public static void handle(SwordFlightStatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientSwordFlightStates.accept(message)));
        context.setPacketHandled(true);
    }
}
