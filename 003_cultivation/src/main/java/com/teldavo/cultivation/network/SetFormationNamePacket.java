/*
 * Applies a custom name sent from the client to the formation core plate behind the sender's open
 * FormationMenu. The name is stored on the block entity first, and for a plate with an active
 * teleport formation the transport directory and runtime are then updated. The player is told
 * whether the name was cleared or saved, based on what the block entity holds after setCustomName.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.transport.TransportSavedData;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Saves the custom name of the formation open in the player's formation menu.
 */
public class SetFormationNamePacket {
    private final String name;

    public SetFormationNamePacket(String name) {
        // Null becomes an empty string, so encode never receives null.
        this.name = name == null ? "" : name;
    }

    public static void encode(SetFormationNamePacket msg, FriendlyByteBuf buf) {
        // Uses the same bound of 32 as decode; keep the two equal.
        buf.m_130072_(msg.name, 32);
    }

    public static SetFormationNamePacket decode(FriendlyByteBuf buf) {
        return new SetFormationNamePacket(buf.m_130136_(32));
    }

    public static void handle(SetFormationNamePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // If any other menu is open, the request is ignored without a message.
            if (player.f_36096_ instanceof FormationMenu menu) {
                FormationCorePlateBlockEntity be = menu.getBlockEntity();
                if (be == null) return;
                be.setCustomName(msg.name);
                // Only plates with an active TELEPORT formation touch transport data.
                // takePendingName is called with the plate's transportId, then
                // TransportRuntime.note is given the plate. Both run after setCustomName, so the
                // plate already holds the new name.
                if (be.hasActiveFormation(FormationType.TELEPORT)) {
                    TransportSavedData directory = TransportSavedData.get(player.f_8924_);
                    directory.takePendingName(be.transportId());
                    TransportRuntime.note(be);
                }
                // Reads back the stored name rather than msg.name, so the message matches what the
                // block entity actually kept. An empty result selects the cleared message;
                // otherwise the saved message shows it through SectNameGenerator.display.
                String saved = be.getCustomName();
                if (saved.isEmpty()) {
                    player.m_5661_(Component.m_237115_(
                                    "message.teldavo_cultivation.formation.name_cleared")
                            .m_130940_(ChatFormatting.GRAY), true);
                } else {
                    player.m_5661_(Component.m_237110_(
                                    "message.teldavo_cultivation.formation.name_saved",
                                    SectNameGenerator.display(saved))
                            .m_130940_(ChatFormatting.GOLD), true);
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
