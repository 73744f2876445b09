/*
 * Each frame, while a local player exists, the GUI is shown and SoulHookProgressPacket reports an
 * active hook, draws the shared progress bar filled to the packet's fraction. All progress state
 * lives on the packet side.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.SoulHookProgressPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** The soul hook's pull bar, from the server's progress reports, while a hook is in progress. */
public final class SoulHookProgressHud {
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || !SoulHookProgressPacket.active()) return;
        ProgressBars.draw(graphics, screenWidth, screenHeight, SoulHookProgressPacket.fraction(), 0xFF7FD1C7,
                Component.m_237115_("hud.teldavo_cultivation.soul_hook_progress"));
    };

    private SoulHookProgressHud() {
    }
}
