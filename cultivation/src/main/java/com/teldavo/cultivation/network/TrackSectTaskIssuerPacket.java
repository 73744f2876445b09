package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server, from the sect screen's "track issuer" button: the player wants to find the
 * cultivator who issued a task. SectSavedData answers with where the issuer is (or why not) on
 * the action bar.
 */
public record TrackSectTaskIssuerPacket(String taskId) {
    static final int MAX_TASK_ID = 192;

    public TrackSectTaskIssuerPacket {
        taskId = taskId == null ? "" : taskId;
    }

    public static void encode(TrackSectTaskIssuerPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.taskId, MAX_TASK_ID);
    }

    public static TrackSectTaskIssuerPacket decode(FriendlyByteBuf buf) {
        return new TrackSectTaskIssuerPacket(buf.m_130136_(MAX_TASK_ID));
    }

    public static void handle(TrackSectTaskIssuerPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || msg.taskId.isEmpty()) return;
            SectSavedData.TaskActionResult result = SectSavedData.get(player.m_284548_()).trackTaskIssuer(player, msg.taskId);
            if (result != null) player.m_5661_(result.message(), true);
        });
        ctx.setPacketHandled(true);
    }
}
