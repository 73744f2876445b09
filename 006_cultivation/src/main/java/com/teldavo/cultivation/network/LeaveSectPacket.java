/*
 * Handles a client request to leave a sect. The request carries the sect id the client believes
 * the player belongs to, and leavePlayer judges it against saved data. The server shows the
 * outcome as a message and sends back a sect-screen snapshot tagged with the result status and the
 * requested id.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client requests leaving the sect it expects to belong to. */
public class LeaveSectPacket {
    /**
     * The writer and the reader get the same cap, so both sides agree on the longest id.
     */
    private static final int MAX_SECT_ID_LENGTH = 160;
    private final String expectedSectId;

    public LeaveSectPacket(String expectedSectId) {
        // A null id becomes empty so encode always has a string to write. leavePlayer then decides
        // what an empty id means.
        this.expectedSectId = expectedSectId == null ? "" : expectedSectId;
    }

    public static void encode(LeaveSectPacket message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.expectedSectId, MAX_SECT_ID_LENGTH);
    }

    public static LeaveSectPacket decode(FriendlyByteBuf buffer) {
        return new LeaveSectPacket(buffer.m_130136_(MAX_SECT_ID_LENGTH));
    }

    public static void handle(LeaveSectPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            SectSavedData data = SectSavedData.get(player.m_284548_());
            SectSavedData.LeaveSectResult result = data.leavePlayer(player, message.expectedSectId);
            // The flag is false here, while every reply in JoinSectPacket passes true.
            player.m_5661_(resultMessage(result), false);

            // No NPC is passed, unlike the join path, which builds its snapshot with the master.
            CompoundTag snapshot = data.snapshot(player, null);
            // The status name is lowercased with Locale.ROOT, so STALE_SECT is stored as
            // "stale_sect" whatever the server's locale.
            snapshot.m_128359_("LeaveResult369", result.status().name()
                .toLowerCase(Locale.ROOT));
            snapshot.m_128359_("LeaveSectId369", message.expectedSectId);
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenSectScreenPacket(snapshot));
        });
        context.setPacketHandled(true);
    }

    /**
     * Adds a suffix to the shared key prefix. Only SUCCESS adds an argument, the sect's display
     * name. The switch expression has no default, so a new status constant stops compiling until
     * it gets a case here.
     */
    private static Component resultMessage(SectSavedData.LeaveSectResult result) {
        String key = "message.teldavo_cultivation.sect.leave.";
        return switch (result.status()) {
            case SUCCESS -> Component.m_237110_(
                key + "success", SectNameGenerator.display(result.sectName()));
            case NOT_MEMBER -> Component.m_237115_(key + "not_member");
            case INVALID_MEMBER -> Component.m_237115_(key + "invalid_member");
            case MASTER_BLOCKED -> Component.m_237115_(key + "master_blocked");
            case STALE_SECT -> Component.m_237115_(key + "stale_sect");
            case INVALID_REQUEST -> Component.m_237115_(key + "invalid_request");
        };
    }
}
