package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loose Immortals must weather a tribulation again and again. Surviving one counts it, sets the
 * next one {@link #TRIBULATION_INTERVAL_TICKS} ahead and ends the running tribulation.
 */
public final class LooseImmortalHandler {
    private LooseImmortalHandler() {}

    /** Seven in-game days between two Loose Immortal tribulations. */
    public static final long TRIBULATION_INTERVAL_TICKS = 7L * 24000L;

    public static boolean completeTribulationSuccess(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) return false;
        long next = player.m_9236_().m_46467_() + TRIBULATION_INTERVAL_TICKS;
        CultivationData.LooseImmortalPromotionResult result = data.promoteLooseImmortal(next);
        data.clearTribulation();
        if (result.promoted()) {
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.loose_immortal.tribulation_survived",
                    result.tribulations()), false);
            TribulationHandler.sendBreakthroughParticles(player);
        }
        CapabilityEvents.syncToClient(player);
        return result.promoted();
    }
}
