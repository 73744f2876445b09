package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server, from the sect screen's task list: accept a task ({@code turnIn} false) or turn
 * it in ({@code turnIn} true). {@code issuerId} is the entity id of the cultivator the screen was
 * opened on for issuer-bound tasks, or -1 (market tasks). The result goes to the action bar and a
 * fresh sect snapshot follows, as for the other sect task messages.
 */
public record SectTaskActionPacket(int issuerId, String taskId, boolean turnIn) {
    static final int MAX_TASK_ID = 192;

    public SectTaskActionPacket {
        taskId = taskId == null ? "" : taskId;
    }

    public static void encode(SectTaskActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.issuerId);
        buf.m_130072_(msg.taskId, MAX_TASK_ID);
        buf.writeBoolean(msg.turnIn);
    }

    public static SectTaskActionPacket decode(FriendlyByteBuf buf) {
        return new SectTaskActionPacket(buf.m_130242_(), buf.m_130136_(MAX_TASK_ID), buf.readBoolean());
    }

    public static void handle(SectTaskActionPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || msg.taskId.isEmpty()) return;
            // Only a wandering cultivator near the player can stand as the issuer; anything else
            // (or -1) is handed on as no issuer.
            WanderingCultivatorEntity issuer = null;
            if (msg.issuerId >= 0) {
                Entity entity = player.m_284548_().m_6815_(msg.issuerId);
                if (entity instanceof WanderingCultivatorEntity npc && npc.m_20280_(player) <= 64.0D) {
                    issuer = npc;
                }
            }
            SectSavedData data = SectSavedData.get(player.m_284548_());
            SectSavedData.TaskActionResult result = msg.turnIn
                    ? data.turnInTask(player, issuer, msg.taskId)
                    : data.acceptTask(player, issuer, msg.taskId);
            if (result != null) player.m_5661_(result.message(), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectScreenPacket(data.snapshot(player, issuer)));
        });
        ctx.setPacketHandled(true);
    }
}
