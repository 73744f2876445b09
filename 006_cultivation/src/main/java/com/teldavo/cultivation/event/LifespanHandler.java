package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LifespanHandler {
    private LifespanHandler() {}

    /**
     * Server-authoritative age advance: every server tick, a survival or adventure player's
     * chronological and bone age grow by one tick's share of a day.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;

        var cap = CultivationCapability.get(player);
        CultivationData data = cap.orElse(null);
        if (data == null) return;

        // One tick of age per server tick. The return value reports whether the displayed bone age
        // changed.
        boolean visibleAgeChanged = advanceBoneAge(player, data, 1L);
        // Sync immediately when the visible bone age changes, otherwise every 200 ticks.
        if (visibleAgeChanged || player.f_19797_ % 200 == 0)
            CapabilityEvents.syncLifespanToClient(player);
    }

    /** Advances the normal chronological and bone-age timelines in the same fixed server-tick unit. */
    public static boolean advanceBoneAge(ServerPlayer player, CultivationData data, long ticks) {
        // Zero or negative tick counts change nothing and report no change.
        if (player == null || data == null || ticks <= 0L) return false;
        if (player.m_7500_() || player.m_5833_()) return false;
        // Age does not advance before an identity has been chosen.
        if (!data.hasChosenIdentity()) return false;

        // 24,000 ticks count as one day, so one tick adds 1/24,000.
        data.advanceChronologicalAge(ticks / 24000.0);
        return advanceBoneAgeInternal(player, data, ticks);
    }

    /**
     * Ages bone age only, with no chronological age and no game-mode check. Returns true whenever
     * the cost was applied, even if the shown age did not change.
     */
    public static boolean advanceBoneAgeForCultivationCost(ServerPlayer player, CultivationData data, long ticks) {
        if (player == null || data == null || ticks <= 0L || !data.hasChosenIdentity()) return false;
        advanceBoneAgeInternal(player, data, ticks);
        return true;
    }

    private static boolean advanceBoneAgeInternal(ServerPlayer player, CultivationData data, long ticks) {
        // The displayed age is captured first, so the caller can sync as soon as the shown value
        // changes.
        int beforeDisplay = LifespanHelper.displayBoneAge(data);
        double inc = (double) ticks / 24000.0;
        data.addBoneAge(inc);

        // An exhausted lifespan sends the player into soul state unless already there.
        if (LifespanHelper.isExhausted(data)) {
            // The message and soul state fire only on the transition. Later ticks keep aging
            // without repeating them.
            if (!data.isSoulState()) {
                player.m_213846_(Component.m_237115_("message.teldavo_cultivation.lifespan.exhausted_death"));
                SoulStateHandler.enterSoulState(player);
            }
        }
        return LifespanHelper.displayBoneAge(data) != beforeDisplay;
    }
}
