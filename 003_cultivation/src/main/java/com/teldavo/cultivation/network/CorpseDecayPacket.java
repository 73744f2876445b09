/*
 * Asks the server to speed up a corpse's decay. The client sends only an entity id. The server
 * looks it up in the sender's level and calls `accelerateDecay` with that player only when the
 * entity is a `CorpseEntity`.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CorpseEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record CorpseDecayPacket(int entityId) {
    public static void encode(CorpseDecayPacket packet, FriendlyByteBuf buf) {
        // The id is the only field; `decode` reads it back with the matching call.
        buf.m_130130_(packet.entityId);
    }

    public static CorpseDecayPacket decode(FriendlyByteBuf buf) {
        return new CorpseDecayPacket(buf.m_130242_());
    }

    public static void handle(CorpseDecayPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(packet.entityId);
            // Unknown ids and entities of other types are ignored silently.
            if (entity instanceof CorpseEntity corpse) {
                corpse.accelerateDecay(player);
            }
        });
        context.setPacketHandled(true);
    }
}
