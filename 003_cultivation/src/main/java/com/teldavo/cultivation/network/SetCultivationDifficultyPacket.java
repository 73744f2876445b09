/*
 * Handles a client request to switch the player's cultivation difficulty. handle queues apply,
 * which changes the difficulty only when the requested id is valid and the config forces no
 * difficulty. Whatever the outcome, the player gets a message naming the difficulty now in effect,
 * and the capability is synced back to the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to change cultivation difficulty.
 */
public record SetCultivationDifficultyPacket(String difficulty) {
    public static void encode(SetCultivationDifficultyPacket msg, FriendlyByteBuf buf) {
        // The same bound of 16 is passed on the decode side; keep the two equal.
        buf.m_130072_(msg.difficulty, 16);
    }
    public static SetCultivationDifficultyPacket decode(FriendlyByteBuf buf) {
        return new SetCultivationDifficultyPacket(buf.m_130136_(16));
    }

    public static boolean apply(ServerPlayer player, String requested) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // This runs before the validity check, so the snapshot is applied even when the request is
        // rejected.
        CapabilityEvents.applySpellTerrainRuleSnapshot(data);
        boolean changed = CultivationDifficulty.valid(requested)
                && ModCommonConfig.forcedCultivationDifficulty().isEmpty();
        if (changed) data.setCultivationDifficulty(CultivationDifficulty.byId(requested));
        // The message key is changed on success. Otherwise it is locked for a valid id blocked by
        // the forced config, and invalid for an unknown id. The label argument is read after any
        // change, so it always names the current difficulty.
        player.m_5661_(Component.m_237110_(changed ? "difficulty.teldavo_cultivation.changed"
                        : CultivationDifficulty.valid(requested) ? "difficulty.teldavo_cultivation.locked"
                        : "difficulty.teldavo_cultivation.invalid",
                data.getCultivationDifficulty().label()), false);
        CapabilityEvents.syncToClient(player);
        // Returns true only when the difficulty was actually set; the message and the sync happen
        // either way.
        return changed;
    }

    public static void handle(SetCultivationDifficultyPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) apply(player, msg.difficulty);
        });
        ctx.setPacketHandled(true);
    }
}
