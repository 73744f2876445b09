/*
 * Lets a client ask whether the player may pass the sect core at a given position. The server
 * answers with a BagPassageReplyPacket sent to that player, carrying the dimension, the core, the
 * same request id and the result of SectTokenItem.playerHasTokenForCoreNow. Requests from players
 * farther than 64 blocks from the core are dropped. Each player gets at most four answered queries
 * per game tick, counted in the player's persistent data.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.item.SectTokenItem;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record BagPassageQueryPacket(BlockPos core, long requestId) {
    public static void encode(BagPassageQueryPacket message, FriendlyByteBuf buf) {
        buf.m_130064_(message.core);
        buf.writeLong(message.requestId);
    }

    public static BagPassageQueryPacket decode(FriendlyByteBuf buf) {
        return new BagPassageQueryPacket(buf.m_130135_(), buf.readLong());
    }

    public static void handle(BagPassageQueryPacket message,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The limit is given as a plain radius of 64 blocks; the method squares it itself.
            if (player == null || !message.core.m_203195_(player.m_20182_(), 64.0D)) {
                return;
            }
            CompoundTag data = player.getPersistentData();
            long tick = player.m_9236_().m_46467_();
            String key = "teldavo:bagPassageBudget";
            CompoundTag budget = data.m_128469_(key);
            // The counter resets whenever the stored tick differs from the current one. With Tick
            // equal to the current tick and Used at 4, the query is dropped without a reply.
            int used = budget.m_128454_("Tick") == tick ? budget.m_128451_("Used") : 0;
            if (used >= 4) {
                return;
            }
            budget.m_128356_("Tick", tick);
            budget.m_128405_("Used", used + 1);
            // Writes the budget compound back under the key so the updated Tick and Used are kept
            // in the player's data.
            data.m_128365_(key, budget);
            final boolean allowed = SectTokenItem.playerHasTokenForCoreNow(
                    player, player.m_9236_(), message.core);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BagPassageReplyPacket(player.m_9236_().m_46472_().m_135782_(),
                            message.core, message.requestId, allowed));
        });
        context.setPacketHandled(true);
    }
}
