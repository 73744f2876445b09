/*
 * Ages server players on each tick end, except in creative or spectator mode. Each tick advances
 * their chronological age and their bone age by one 24000-tick unit fraction. Bone age can also be
 * charged directly as a cultivation cost without touching chronological age. When lifespan runs
 * out, a player outside soul state gets a message and enters soul state. The client is synced when
 * the displayed bone age changes, or otherwise every 200 ticks.
 */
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
    private LifespanHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }

        boolean visibleAgeChanged = advanceBoneAge(player, data, 1L);
        // Syncs whenever the shown bone age has changed. Otherwise it syncs once every 200 ticks
        // of the player's own tick count, so smaller changes still reach the client.
        if (visibleAgeChanged || player.f_19797_ % 200 == 0) {
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Returns false without aging on non-positive ticks, in creative or spectator mode, or before
     * an identity is chosen. Otherwise it returns whether the displayed bone age changed.
     */
    public static boolean advanceBoneAge(ServerPlayer player, CultivationData data, long ticks) {
        if (player == null || data == null || ticks <= 0L) {
            return false;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return false;
        }
        if (!data.hasChosenIdentity()) {
            return false;
        }
        // 24000 ticks make one unit, so one tick adds 1/24000, about 0.0000417, to chronological
        // age.
        data.advanceChronologicalAge(1.0 * ticks / 24000.0);
        return advanceBoneAgeInternal(player, data, ticks);
    }

    /**
     * Skips the game-mode check and leaves chronological age alone. It returns true whenever aging
     * was applied, even if the displayed age did not change.
     */
    public static boolean advanceBoneAgeForCultivationCost(ServerPlayer player, CultivationData data, long ticks) {
        if (player == null || data == null || ticks <= 0L || !data.hasChosenIdentity()) {
            return false;
        }
        advanceBoneAgeInternal(player, data, ticks);
        return true;
    }

    private static boolean advanceBoneAgeInternal(ServerPlayer player, CultivationData data, long ticks) {
        int beforeDisplay = LifespanHelper.displayBoneAge(data);
        double inc = 1.0 * ticks / 24000.0;
        data.addBoneAge(inc);

        // The soul-state check keeps an already exhausted player in soul state from being messaged
        // and sent in again on every later tick.
        if (LifespanHelper.isExhausted(data) && !data.isSoulState()) {
            player.m_213846_(Component.m_237115_("message.teldavo_cultivation.lifespan.exhausted_death"));
            SoulStateHandler.enterSoulState(player);
        }

        return LifespanHelper.displayBoneAge(data) != beforeDisplay;
    }
}
