/*
 * Opens the reincarnation screen, unless one is already showing; in that case the existing screen
 * and its state are kept.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.ReincarnationScreen;

import net.minecraft.client.Minecraft;

/**
 * Opens the reincarnation screen.
 */
public final class ClientReincarnationHooks {
    private ClientReincarnationHooks() {
    }

    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof ReincarnationScreen)) {
            mc.m_91152_(new ReincarnationScreen());
        }
    }
}
