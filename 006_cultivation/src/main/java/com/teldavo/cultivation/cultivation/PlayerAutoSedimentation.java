/*
 * Runs a player's automatic sedimentation by repeating single exchanges until one fails or 64 have
 * run, then syncs the player and reports the count.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerAutoSedimentation {
    private PlayerAutoSedimentation() {}

    /** Performs up to 64 automatic sedimentation exchanges; meant to run once per second. */
    public static int applySecond(ServerPlayer player, CultivationData data) {
        if (!player.m_6084_() || player.m_5833_() || !data.isAutoSedimentation() ||
            data.isSoulState()) return 0;
        int count = 0;
        while (count < 64 && RealmSedimentation.exchange(data)) count++;
        // Sync and message are skipped when no exchange happened.
        if (count > 0) {
            CapabilityEvents.syncToClient(player);
            player.m_5661_(Component.m_237110_("sedimentation.auto.applied", new Object[]{count}), true);
        }
        return count;
    }
}
