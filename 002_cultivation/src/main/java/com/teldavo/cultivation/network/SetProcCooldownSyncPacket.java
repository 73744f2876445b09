/*
 * Carries a set's proc cooldown ready time from the server to one client. sendTo only builds a
 * packet for a non-null player whose f_8906_ is set and for a set that SetProcCooldownRules
 * reports as having a cooldown. encode writes the set ordinal and then the time. decode reads them
 * in the same order and rejects any set that send would not have accepted. handle hands the
 * message to SetProcCooldownClient.onSync on the client's main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SetProcCooldownClient;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.SetProcCooldownRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SetProcCooldownSyncPacket(EquipmentSet set, long readyAtGameTime) {
    public static void sendTo(ServerPlayer player, EquipmentSet set, long readyAtGameTime) {
        if (player == null || set == null || !SetProcCooldownRules.hasCooldown(set)) return;
        if (player.f_8906_ == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SetProcCooldownSyncPacket(set, readyAtGameTime));
    }

    public static void encode(SetProcCooldownSyncPacket message, FriendlyByteBuf buffer) {
        // A null set is written as -1, which decode always rejects, so such a message cannot be
        // read back.
        buffer.m_130130_(message.set == null ? -1 : message.set.ordinal());
        buffer.writeLong(message.readyAtGameTime);
    }

    public static SetProcCooldownSyncPacket decode(FriendlyByteBuf buffer) {
        int ordinal = buffer.m_130242_();
        long readyAt = buffer.readLong();
        EquipmentSet[] values = EquipmentSet.values();
        // The range check comes before the array lookup, so a bad ordinal such as 7 with only 5
        // constants throws IllegalArgumentException instead of ArrayIndexOutOfBoundsException. It
        // also rejects sets without a cooldown.
        if (ordinal < 0 || ordinal >= values.length
                || !SetProcCooldownRules.hasCooldown(values[ordinal])) {
            throw new IllegalArgumentException("Invalid teldavo_cultivation set cooldown packet");
        }
        return new SetProcCooldownSyncPacket(values[ordinal], readyAt);
    }

    public static void handle(SetProcCooldownSyncPacket message,
                               Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor limits the call to the client dist, so SetProcCooldownClient is never
        // touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SetProcCooldownClient.onSync(message)));
        context.setPacketHandled(true);
    }
}
