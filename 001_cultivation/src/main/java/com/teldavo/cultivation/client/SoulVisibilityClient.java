package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.client.Minecraft;

/**
 * The local player can see souls when the yin-yang eye spell is enabled; without
 * cultivation data, it falls back to whether the local player is a soul.
 */
public final class SoulVisibilityClient {
    private SoulVisibilityClient() {}

    public static boolean localCanSeeSouls() {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91074_ == null) {
            return false;
        }

        // When cultivation data exists, only the spell flag decides. localIsSoul() still runs
        // either way, because orElse receives a value rather than a supplier.
        return CultivationCapability.get(mc.f_91074_)
                .map(data -> data.isSpellEnabled(Spell.YIN_YANG_EYE))
                .orElse(ClientSoulRegistry.localIsSoul());
    }
}
