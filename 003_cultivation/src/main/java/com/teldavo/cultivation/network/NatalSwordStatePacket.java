/*
 * Carries one player's natal sword state from server to client, keyed by UUID and ordered by a
 * revision number. On arrival, handle passes it to ClientNatalSwordStates.accept on the main
 * thread. applyTo offers the packet to a NatalSwordSnapshotCache, which keeps it only when its
 * revision is newer than the stored one.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientNatalSwordStates;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Versioned server-to-client snapshot of a player's natal sword state.
 *
 * <p>The sword is stored as a copy; a null sword is stored as {@link ItemStack#f_41583_}.</p>
 */
public record NatalSwordStatePacket(UUID playerId, int entityId, long revision,
        boolean active, byte phase, byte tier, int swordLevel, ItemStack sword) {
    /**
     * Named values for the phase component; the record accepts any byte, so nothing here enforces
     * these three.
     */
    public static final byte PHASE_RITUAL = 0;
    public static final byte PHASE_DOCKED = 1;
    public static final byte PHASE_AWAY = 2;

    public NatalSwordStatePacket {
        sword = sword == null ? ItemStack.f_41583_ : sword.m_41777_();
    }

    public static void encode(NatalSwordStatePacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.playerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130103_(message.revision);
        buffer.writeBoolean(message.active);
        buffer.writeByte(message.phase);
        buffer.writeByte(message.tier);
        buffer.m_130130_(message.swordLevel);
        buffer.m_130055_(message.sword);
    }

    public static NatalSwordStatePacket decode(FriendlyByteBuf buffer) {
        return new NatalSwordStatePacket(buffer.m_130259_(), buffer.m_130242_(),
                buffer.m_130258_(), buffer.readBoolean(), buffer.readByte(), buffer.readByte(),
                buffer.m_130242_(), buffer.m_130267_());
    }

    public boolean applyTo(NatalSwordSnapshotCache cache) {
        // Returns false for a null cache and otherwise whatever accept decides, for example false
        // for a stale or non-positive revision.
        return cache != null && cache.accept(this);
    }

    public static void handle(NatalSwordStatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientNatalSwordStates.accept(message)));
        context.setPacketHandled(true);
    }
}
