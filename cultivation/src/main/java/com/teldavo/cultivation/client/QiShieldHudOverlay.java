package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.QiShieldHitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The qi shield's hit indicator: for a second after the local player's shield absorbs a hit, a
 * cyan frame pulses at the screen's edge and the absorbed amount shows under the crosshair, both
 * fading out.
 */
public final class QiShieldHudOverlay {
    private static final long SHOW_TICKS = 20L;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
        long since = QiShieldHitPacket.ticksSinceHit();
        if (since < 0L || since >= SHOW_TICKS) return;
        float fade = 1.0F - (since + partialTick) / SHOW_TICKS;
        if (fade <= 0.0F) return;
        int alpha = (int) (fade * 0x90);
        int color = (alpha << 24) | 0x5FD8FF;
        int edge = 3;
        graphics.m_280509_(0, 0, screenWidth, edge, color);
        graphics.m_280509_(0, screenHeight - edge, screenWidth, screenHeight, color);
        graphics.m_280509_(0, edge, edge, screenHeight - edge, color);
        graphics.m_280509_(screenWidth - edge, edge, screenWidth, screenHeight - edge, color);
        String absorbed = String.format(java.util.Locale.ROOT, "-%.1f", QiShieldHitPacket.lastAbsorbed());
        graphics.m_280653_(minecraft.f_91062_, Component.m_237113_(absorbed), screenWidth / 2, screenHeight / 2 + 12,
                ((int) (fade * 0xFF) << 24) | 0x9FE6FF);
    };

    private QiShieldHudOverlay() {
    }
}
