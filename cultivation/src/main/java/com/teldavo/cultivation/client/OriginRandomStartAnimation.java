package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.OriginRandomizedPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The reveal of a randomly drawn origin: when the server's draw arrives, its identity, spirit
 * root and physique are shown in the middle of the screen for three seconds, fading in and out.
 */
public final class OriginRandomStartAnimation {
    private static final long SHOW_TICKS = 60L;
    private static OriginRandomizedPacket shown;
    private static long shownAt;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91066_.f_92062_) return;
        OriginRandomizedPacket latest = OriginRandomizedPacket.latest();
        if (latest == null) return;
        if (latest != shown) {
            // A new draw: the animation starts now.
            shown = latest;
            shownAt = level.m_46467_();
        }
        float t = (level.m_46467_() - shownAt + partialTick) / SHOW_TICKS;
        if (t < 0.0F || t >= 1.0F) return;
        float fade = Math.min(1.0F, Math.min(t * 5.0F, (1.0F - t) * 5.0F));
        int alpha = Math.max(4, (int) (fade * 0xFF));
        int y = screenHeight / 2 - 20;
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("identity.teldavo_cultivation." + latest.identityId()),
                screenWidth / 2, y, (alpha << 24) | 0xFFE08A);
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("spirit_root.teldavo_cultivation." + latest.spiritRootId()),
                screenWidth / 2, y + 14, (alpha << 24) | 0xFFFFFF);
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("physique.teldavo_cultivation." + latest.physiqueId()),
                screenWidth / 2, y + 28, (alpha << 24) | 0xFFFFFF);
    };

    private OriginRandomStartAnimation() {
    }
}
