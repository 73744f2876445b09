/*
 * Opens the Loose Immortal choice screen on request; a second request while that screen is already
 * showing does nothing, so the screen is not rebuilt and its state is kept.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.LooseImmortalChoiceScreen;

import net.minecraft.client.Minecraft;

/**
 * Opens the Loose Immortal path-choice screen.
 */
public final class ClientLooseImmortalHooks {
    private ClientLooseImmortalHooks() {
    }

    public static void openChoice() {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof LooseImmortalChoiceScreen)) {
            mc.m_91152_(new LooseImmortalChoiceScreen());
        }
    }
}
