/*
 * Paints a pulsing square glow behind a cultivation fruit item icon, coloured by the tier that
 * CultivationFruitItem derives from the stack's years. Game time drives one shared sine brightness
 * factor, which scales each layer's base alpha. Nested squares centred in the 16x16 slot are then
 * filled from smallest to largest.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.util.TooltipUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

/** Multi-layer pulsing glow behind cultivation fruit icons, coloured by tier. */
public final class CultivationFruitGlowDecorator implements IItemDecorator {

    /**
     * One full pulse lasts 60 game ticks.
     */
    private static final int CYCLE_TICKS = 60;
    private static final int[] LAYER_SIZES = {4, 8, 12, 16};
    /**
     * The alphas pair index by index with LAYER_SIZES, so smaller inner squares are more opaque.
     */
    private static final int[] LAYER_BASE_ALPHA = {175, 115, 55, 20};

    @Override
    public boolean render(GuiGraphics gui, Font font, ItemStack stack, int xOffset, int yOffset) {
        long years = CultivationFruitItem.getYears(stack);
        ItemTier tier = CultivationFruitItem.tierForYears(years);
        int rgb = tierColorRgb(tier);

        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_ the phase stays at 0, which gives a steady factor of 0.65.
        long gameTime = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        double phase = (gameTime % CYCLE_TICKS) / (double) CYCLE_TICKS;
        // The factor swings between 0.3 and 1.0, for example 1.0 at tick 15.
        float baseAlpha = (float) (0.65 + 0.35 * Math.sin(phase * 2.0 * Math.PI));

        for (int layer = 0; layer < LAYER_SIZES.length; layer++) {
            int alpha = (int) (LAYER_BASE_ALPHA[layer] * baseAlpha);
            // Layers whose scaled alpha falls below 3 are not drawn.
            if (alpha < 3) {
                continue;
            }
            int size = LAYER_SIZES[layer];
            // Example: size 4 gives off 6, which fills pixels 6 to 10 in the slot.
            int off = (16 - size) / 2;
            int color = (alpha << 24) | rgb;
            gui.m_280509_(xOffset + off, yOffset + off, xOffset + off + size, yOffset + off + size, color);
        }
        return true;
    }

    private static int tierColorRgb(ItemTier tier) {
        if (tier == ItemTier.IMMORTAL) {
            return 0xFF3A1F;
        }
        ChatFormatting fmt = TooltipUtils.tierFormatting(tier);
        Integer color = fmt.m_126665_();
        // The colour falls back to white when the formatting has no colour, and the mask keeps the
        // alpha byte free.
        return color == null ? 0xFFFFFF : color & 0xFFFFFF;
    }
}
