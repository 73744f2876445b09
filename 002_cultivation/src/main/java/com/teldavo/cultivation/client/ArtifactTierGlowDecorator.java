/*
 * Draws a breathing colored glow behind item icons whose item has a tier. render looks the tier
 * up, turns it into a 24-bit color through tierColorRgb and derives a brightness factor from world
 * game time. It then fills four nested, centered squares, each with its alpha scaled by that
 * factor. Returning false leaves untiered items on the default rendering.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.util.TooltipUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

/**
 * 仙器动态发光。
 *
 * 在物品图标上叠 4 层居中的半透明方块近似柔和光晕,alpha 以 60 tick (3 秒) 为周期做呼吸。
 *
 * 色调由品阶动态决定:
 * <ul>
 *   <li>有品阶的物品 → 品阶颜色 (IMMORTAL 固定为红色)</li>
 *   <li>其余物品 → 返回 false,渲染走默认</li>
 * </ul>
 */
public final class ArtifactTierGlowDecorator implements IItemDecorator {

    /** 呼吸周期 ticks (60t = 3s) */
    private static final int CYCLE_TICKS = 60;

    /** 4 层光晕的边长像素 + alpha 基础值, 越外层越浅,模拟 falloff */
    private static final int[] LAYER_SIZES      = { 4, 8, 12, 16 };
    private static final int[] LAYER_BASE_ALPHA = { 175, 115, 55, 20 };

    @Override
    public boolean render(GuiGraphics gui, Font font, ItemStack stack, int xOffset, int yOffset) {
        ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
        // Untiered items return before any drawing is done, so they get no glow.
        if (tier == null) return false;

        int rgb = tierColorRgb(tier);
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, time is 0, which gives phase 0 and a steady factor of 0.65.
        long time = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        // Example: time 15 gives phase 0.25, sin 1 and intensity 1.0, so the innermost layer gets
        // alpha 175.
        double cyclePhase = (time % CYCLE_TICKS) / (double) CYCLE_TICKS;
        // sin 正弦 0.3→1.0 呼吸; 避免全黑
        float intensity = (float) (0.65 + 0.35 * Math.sin(cyclePhase * 2 * Math.PI));

        for (int i = 0; i < LAYER_SIZES.length; i++) {
            int alpha = (int) (LAYER_BASE_ALPHA[i] * intensity);
            if (alpha < 3) continue;
            int size = LAYER_SIZES[i];
            // Centers each square in the 16-pixel slot: size 4 gives offset 6, and size 16 gives
            // offset 0.
            int offset = (16 - size) / 2;
            int color = (alpha << 24) | rgb;
            gui.m_280509_(xOffset + offset, yOffset + offset,
                     xOffset + offset + size, yOffset + offset + size, color);
        }
        return true;
    }

    /** 将 ItemTier 映射到 RGB 24-bit 颜色。null tier 已避免调用。 */
    private static int tierColorRgb(ItemTier tier) {
        if (tier == ItemTier.IMMORTAL) return 0xFF3A1F;   // 红色
        ChatFormatting fmt = TooltipUtils.tierFormatting(tier);
        // A formatting entry without a color yields null, which falls back to white. The mask
        // keeps only the low 24 bits so that alpha can take the top byte.
        Integer rgb = fmt.m_126665_();
        return rgb == null ? 0xFFFFFF : (rgb & 0x00FFFFFF);
    }
}
