/*
 * Overlays up to three centred translucent squares in the sword's glow colour on a slot while the
 * stack is imbued, with their alpha pulsing on a 12-tick cycle. It returns false without drawing
 * when the stack has no imbuable sword, no level is loaded, or the imbuement has lapsed.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

/**
 * Draws pulsing nested squares in the sword's glow colour over imbued swords
 * in item slots.
 */
public final class PeachSwordImbueDecorator implements IItemDecorator {
    private static final int CYCLE_TICKS = 12;
    private static final int[] LAYER_SIZES = {8, 12, 16};
    private static final int[] LAYER_BASE_ALPHA = {74, 44, 22};

    @Override
    public boolean render(GuiGraphics gui, Font font, ItemStack stack, int x, int y) {
        StormImbuableSword sword = StormImbueState.swordOf(stack);
        if (sword == null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return false;

        long now = minecraft.f_91073_.m_46467_();
        if (!StormImbueState.isImbued(stack, now)) return false;

        int rgb = sword.glowRgb();
        float phase = (now % CYCLE_TICKS) / (float) CYCLE_TICKS;
        float breath = 0.5F + 0.5F * Mth.m_14089_(phase * (float) (Math.PI * 2D));
        // pulse = 0.22 + 0.78·breath², so breath 1 gives 1.0, breath 0 gives 0.22 and breath 0.5
        // gives 0.415.
        float pulse = 0.22F + 0.78F * breath * breath;
        for (int i = 0; i < LAYER_SIZES.length; i++) {
            int alpha = (int) (LAYER_BASE_ALPHA[i] * pulse);
            // Layers that fade below alpha 3 are skipped.
            if (alpha < 3) continue;
            int size = LAYER_SIZES[i];
            // Centres each square in the 16-pixel slot; size 8 gives offset 4.
            int offset = (16 - size) / 2;
            // The alpha goes in the top byte, so glowRgb must not set bits above 0xFFFFFF.
            gui.m_280509_(x + offset, y + offset, x + offset + size, y + offset + size,
                    (alpha << 24) | rgb);
        }
        return true;
    }
}
