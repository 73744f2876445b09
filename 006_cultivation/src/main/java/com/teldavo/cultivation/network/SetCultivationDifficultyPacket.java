/*
 * Lets a player pick their cultivation difficulty by id, unless the common config forces one.
 * apply records the choice on the player's CultivationData and passes it to
 * InfernoWorld.hostChoice. It then reports changed, locked or invalid in a message and syncs the
 * data back to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetCultivationDifficultyPacket(String difficulty) {
    public static void encode(SetCultivationDifficultyPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.difficulty, 16);
    }

    public static SetCultivationDifficultyPacket decode(FriendlyByteBuf buffer) {
        return new SetCultivationDifficultyPacket(buffer.m_130136_(16));
    }

    public static boolean apply(ServerPlayer player, String difficulty) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        // This runs on every request, valid or not, before the id is checked.
        CapabilityEvents.applySpellTerrainRuleSnapshot(data);
        // A change needs both a valid id and an empty forced setting. A valid id while a forced
        // value is set gets the locked message, and an unknown id gets the invalid message.
        boolean changed = CultivationDifficulty.valid(difficulty) && ModCommonConfig.forcedCultivationDifficulty().isEmpty();
        if (changed) {
            CultivationDifficulty selected = CultivationDifficulty.byId(difficulty);
            data.setCultivationDifficulty(selected);
            InfernoWorld.hostChoice(player, selected);
        }
        // The label comes from the data after any change, so a refused request shows the
        // difficulty still in force.
        player.m_5661_(Component.m_237110_(
                changed ? "difficulty.teldavo_cultivation.changed"
                        : CultivationDifficulty.valid(difficulty) ? "difficulty.teldavo_cultivation.locked"
                        : "difficulty.teldavo_cultivation.invalid",
                data.getCultivationDifficulty().label()), false);
        // The sync happens even when nothing changed.
        CapabilityEvents.syncToClient(player);
        return changed;
    }

    public static void handle(SetCultivationDifficultyPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Requests without a sender player are dropped.
            if (player != null) {
                apply(player, packet.difficulty);
            }
        });
        context.setPacketHandled(true);
    }
}
