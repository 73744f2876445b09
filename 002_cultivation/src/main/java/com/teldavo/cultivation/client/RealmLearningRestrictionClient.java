package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetRealmLearningRestrictionsPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Client-side access to the local player's realm learning restriction setting. */
public final class RealmLearningRestrictionClient {
    private RealmLearningRestrictionClient() {
    }

    /**
     * True only while there is a local player; isEnabled and toggle do nothing useful without one.
     */
    public static boolean isAvailable() {
        return Minecraft.m_91087_().f_91074_ != null;
    }

    /**
     * Defaults to enabled when there is no local player or no cultivation data.
     */
    public static boolean isEnabled() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return true;
        }
        return CultivationCapability.get(player).map(data -> data.isRealmLearningRestrictionsEnabled()).orElse(true);
    }

    public static void toggle() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // Without cultivation data the toggle is a no-op and nothing is sent. The local value
        // flips first so the client reflects it at once, and the server gets the new absolute
        // value, not a "flip", so a repeated packet cannot invert it twice.
        CultivationCapability.get(player).ifPresent(data -> {
            boolean enabled = !data.isRealmLearningRestrictionsEnabled();
            data.setRealmLearningRestrictionsEnabled(enabled);

            ModNetwork.CHANNEL.sendToServer(new SetRealmLearningRestrictionsPacket(enabled));
        });
    }

    /** True while the server forces the restrictions on, so the player cannot turn them off. */
    public static boolean isForced() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && CultivationCapability.get(player).map(data -> data.isRealmLearningRestrictionsForcedByServer()).orElse(false);
    }
}
