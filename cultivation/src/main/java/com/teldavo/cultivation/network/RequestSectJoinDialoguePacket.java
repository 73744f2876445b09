package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client to server: the sect screen's join button, for the sect cultivator the screen was opened
 * from. The server answers with the join dialogue when that entity is a cultivator with a sect in
 * the sender's level; anything else is ignored.
 */
public record RequestSectJoinDialoguePacket(int targetEntityId) {
    /** Farthest (squared) the sender may be from the cultivator, 16 blocks. */
    static final double MAX_DISTANCE_SQR = 16.0 * 16.0;

    public static void encode(RequestSectJoinDialoguePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId);
    }

    public static RequestSectJoinDialoguePacket decode(FriendlyByteBuf buf) {
        return new RequestSectJoinDialoguePacket(buf.m_130242_());
    }

    public static void handle(RequestSectJoinDialoguePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || msg.targetEntityId < 0) return;
            Entity target = player.m_9236_().m_6815_(msg.targetEntityId);
            if (!(target instanceof WanderingCultivatorEntity cultivator) || !cultivator.hasSectMembership()
                    || cultivator.m_20280_(player) > MAX_DISTANCE_SQR) {
                return;
            }
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectJoinDialoguePacket(cultivator.m_19879_(), cultivator.getSectName(),
                            cultivator.getCultivatorNameStorage(),
                            SectSavedData.get(player.m_284548_()).snapshot(player, cultivator)));
        });
        ctx.setPacketHandled(true);
    }
}
