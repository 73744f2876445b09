/*
 * Paints a translucent dark red frame each frame while the bleeding effect is on the local player,
 * as four rectangles whose alpha and width derive from the effect level and a tick-based sine
 * pulse.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The bleeding vignette: while the local player bleeds, dark red bands close in from the screen's
 * edges, wider at higher bleeding levels, and pulse once a second.
 */
public final class BleedingHudOverlay {
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_) return;
        MobEffectInstance bleeding = player.m_21124_(ModEffects.BLEEDING.get());
        if (bleeding == null) return;
        // The amplifier is zero-based, so amplifier 0 is level 1; the cap at 5 bounds both alpha
        // and band width.
        int level = Math.min(5, bleeding.m_19564_() + 1);
        // The pulse swings between 0.5 and 1.0 with a period of 20 ticks; adding partialTick
        // smooths it between ticks.
        float pulse = 0.75F + 0.25F * (float) Math.sin((player.f_19797_ + partialTick) * Math.PI / 10.0);
        // At level 1 this is 0x42 (66), scaled to 33–66; at level 5 it is 0x8A (138), scaled to
        // 69–138.
        int alpha = (int) (pulse * (0x30 + 0x12 * level));
        int color = (alpha << 24) | 0x6A0008;
        // For example, level 2 on a 480-pixel-high screen gives 24 pixels; tiny screens still get
        // 4.
        int band = Math.max(4, screenHeight * level / 40);
        graphics.m_280509_(0, 0, screenWidth, band, color);
        graphics.m_280509_(0, screenHeight - band, screenWidth, screenHeight, color);
        // The side bands span only between the top and bottom bands, so the corners are not
        // painted twice and do not look darker.
        graphics.m_280509_(0, band, band, screenHeight - band, color);
        graphics.m_280509_(screenWidth - band, band, screenWidth, screenHeight - band, color);
    };

    private BleedingHudOverlay() {
    }
}
