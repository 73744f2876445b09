/*
 * Each frame, reads the local player's cultivation data and draws a translucent dark frame with a
 * light-blue qi fill inside it, then the realm's display name 11 pixels above the bar; the overlay
 * keeps no state of its own.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The main cultivation HUD: the local player's realm above a qi bar in the bottom-left corner.
 * Hidden with the GUI (F1) and without cultivation data.
 */
public final class CultivationHud {
    private static final int BAR_WIDTH = 81;
    private static final int BAR_HEIGHT = 5;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        int x = 4;
        int y = screenHeight - 14;
        // The maximum is floored at 1 so a zero maximum cannot divide by zero, and the ratio is
        // clamped to 0..1. For example, 30 of 120 qi gives 81 × 0.25 = 20.25, which truncates to
        // 20 filled pixels; overfull or negative qi never draws outside the frame.
        long max = Math.max(1L, data.getMaxQi());
        int filled = (int) (BAR_WIDTH * Math.min(1.0, Math.max(0.0, (double) data.getCurrentQi() / max)));
        graphics.m_280509_(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, 0xA0000000);
        graphics.m_280509_(x, y, x + filled, y + BAR_HEIGHT, 0xFF4FC3F7);
        if (data.getRealm() != null) {
            graphics.m_280614_(minecraft.f_91062_, data.getRealm().displayName(), x, y - 11, 0xFFE8F4FF, true);
        }
    };

    private CultivationHud() {
    }
}
