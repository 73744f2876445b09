/*
 * Lets a client ask to leave its sect and replies with the result. The request carries the id of
 * the sect the client thinks it is in, capped at 160 characters and never null. The server passes
 * that id to SectSavedData.leavePlayer, shows the player a translated status message, and then
 * always sends a fresh sect-screen snapshot so the client's view matches the saved data.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaveSectPacket {
    /**
     * The same cap is used by encode and decode, so a longer id fails when written or read rather
     * than reaching the handler.
     */
    private static final int MAX_SECT_ID_LENGTH = 160;

    private final String expectedSectId;

    public LeaveSectPacket(String expectedSectId) {
        // Null becomes an empty string so encode never writes null.
        this.expectedSectId = expectedSectId == null ? "" : expectedSectId;
    }

    public static void encode(LeaveSectPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.expectedSectId, MAX_SECT_ID_LENGTH);
    }

    public static LeaveSectPacket decode(FriendlyByteBuf buf) {
        return new LeaveSectPacket(buf.m_130136_(MAX_SECT_ID_LENGTH));
    }

    public static void handle(LeaveSectPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // The expected id lets leavePlayer report STALE_SECT when the player's sect has
            // changed since the client sent the request.
            SectSavedData.LeaveSectResult result = data.leavePlayer(player, msg.expectedSectId);
            // The true flag sends it as an overlay message rather than a chat line.
            player.m_5661_(resultMessage(result), true);
            // The snapshot is sent whatever the status, so even a rejected request refreshes the
            // client's screen.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectScreenPacket(data.snapshot(player, null)));
        });
        ctx.setPacketHandled(true);
    }

    private static Component resultMessage(SectSavedData.LeaveSectResult result) {
        String prefix = "message.teldavo_cultivation.sect.leave.";
        // Keys are prefix plus a suffix; only SUCCESS passes an argument, the sect's display name.
        return switch (result.status()) {
            case SUCCESS -> Component.m_237110_(prefix + "success",
                    SectNameGenerator.display(result.sectName()));
            case NOT_MEMBER -> Component.m_237115_(prefix + "not_member");
            case MASTER_BLOCKED -> Component.m_237115_(prefix + "master_blocked");
            // Stale and invalid requests share one message.
            case STALE_SECT, INVALID_REQUEST -> Component.m_237115_(prefix + "invalid_request");
        };
    }
}
