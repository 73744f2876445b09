/*
 * Decides whether death costs a player realm. A configured mode of "enabled" or "disabled" forces
 * the result; any other mode forces it on for dedicated servers and otherwise defers to the
 * player's stored preference.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.config.ModCommonConfig;

import net.minecraft.server.level.ServerPlayer;

public final class DeathRealmLossRules {
    private DeathRealmLossRules() {
    }

    /**
     * Returns 1 for forced on, 0 for forced off, or -1 for player choice.
     */
    public static int override(boolean dedicated, String mode) {
        return switch (mode) {
            case "enabled" -> 1;
            case "disabled" -> 0;
            default -> dedicated ? 1 : -1;
        };
    }

    private static int override(ServerPlayer player) {
        return override(player.f_8924_.m_6982_(), ModCommonConfig.deathRealmLossMode());
    }

    public static boolean enabled(ServerPlayer player, CultivationData data) {
        int forced = override(player);
        // Only -1 reads the preference, and the player may choose only in that case.
        return forced < 0 ? data.isDeathRealmLossPreferenceEnabled() : forced == 1;
    }

    public static boolean mayChoose(ServerPlayer player) {
        return override(player) < 0;
    }

    /**
     * Stores the current override in the data and returns whatever the setter reports.
     */
    public static boolean refresh(ServerPlayer player, CultivationData data) {
        return data.setDeathRealmLossOverride(override(player));
    }
}
