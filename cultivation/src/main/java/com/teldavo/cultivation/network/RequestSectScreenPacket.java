package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client to server: asks for a fresh sect screen, opened from the NPC with this entity id, or
 * from no NPC with -1 (the sub-screens send -1 when they close back to the sect screen).
 */
public record RequestSectScreenPacket(int targetEntityId) {

    public static void encode(RequestSectScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId);
    }

    public static RequestSectScreenPacket decode(FriendlyByteBuf buf) {
        return new RequestSectScreenPacket(buf.m_130242_());
    }

    public static void handle(RequestSectScreenPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) sendScreen(player, msg.targetEntityId);
        });
        ctx.setPacketHandled(true);
    }

    /** Sends the sect screen for the NPC with this id (none when it is -1 or not in the player's level). */
    static void sendScreen(ServerPlayer player, int targetEntityId) {
        Entity npc = targetEntityId < 0 ? null : player.m_9236_().m_6815_(targetEntityId);
        SectSavedData data = SectSavedData.get(player.m_284548_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenSectScreenPacket(data.snapshot(player, npc)));
    }
}
