/*
 * Carries a client request for Meng Po soup from the NPC with the given entity id. The server acts
 * only if the sender exists, passes the m_6084_ and m_5833_ checks, and is currently picking that
 * same NPC.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.mengpo.MengPoBowlInteraction;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TakeMengPoSoupPacket(int entityId) {
    public static void encode(TakeMengPoSoupPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
    }

    public static TakeMengPoSoupPacket decode(FriendlyByteBuf buffer) {
        return new TakeMengPoSoupPacket(buffer.m_130242_());
    }

    public static void handle(TakeMengPoSoupPacket message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            Optional<MengPoBowlInteraction.Pick> pick = MengPoBowlInteraction.pick(player, 1F);
            // The client's id only confirms the result of MengPoBowlInteraction.pick computed on
            // the server; an empty pick or a different entity does nothing.
            if (pick.isPresent() && pick.get().npc().m_19879_() == message.entityId) {
                MengPoReincarnationHandler.giveSoup(pick.get().npc(), player);
            }
        });
        context.setPacketHandled(true);
    }
}
