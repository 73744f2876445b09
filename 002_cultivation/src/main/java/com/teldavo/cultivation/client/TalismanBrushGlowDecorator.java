/*
 * Draws a pulsing square glow behind talisman brush items in inventory slots, using a colour
 * chosen from the brush tier. Four filled squares of growing size are centred in the 16-pixel
 * slot. Each is drawn with its own alpha, scaled by a sine pulse that repeats every 60 world
 * ticks. The smaller squares lie inside the larger ones, so the overlapping fills build up the
 * strongest colour at the centre.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.util.TooltipUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

/**
 * 灵气符笔 inventory slot 发光描边.
 *
 * <p>依 brush tier 取色（{@code TooltipUtils.tierFormatting}，仙品单独指定颜色），画 4 层同心方框，
 * alpha 由内到外递减，并随世界时间做正弦柔光脉冲。
 */
public final class TalismanBrushGlowDecorator implements IItemDecorator {

    /** 脉冲周期（ticks）. */
    private static final int CYCLE_TICKS = 60;
    /** 4 层同心方框边长（像素，由内到外）. */
    private static final int[] LAYER_SIZES = { 4, 8, 12, 16 };
    /** 4 层对应 alpha (0-255, 由内到外递减). */
    private static final int[] LAYER_BASE_ALPHA = { 175, 115, 55, 20 };

    @Override
    public boolean render(GuiGraphics gui, Font font, ItemStack stack, int x, int y) {
        if (!(stack.m_41720_() instanceof TalismanBrushItem brush)) {
            return false; // 不属 talisman_brush → 跳过 decorator
        }
        ItemTier tier = brush.tier();
        if (tier == null) {
            return false;
        }

        int rgb = tier == ItemTier.IMMORTAL
                ? 0xFF3A1F // 仙品 hardcode 颜色
                : formattingColor(tier);
        // 每槽同色 / 随周期动态 alpha 凭 sin 微调
        Minecraft mc = Minecraft.m_91087_();
        // With no loaded world the time is 0, which gives a steady pulse of 0.65.
        long time = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        double phase = (double) (time % CYCLE_TICKS) / CYCLE_TICKS;
        // The pulse ranges from 0.3 to 1.0, so the outermost layer runs from alpha 6 to 20.
        float pulse = (float) (0.65 + 0.35 * Math.sin(phase * Math.PI * 2.0));
        for (int i = 0; i < LAYER_SIZES.length; i++) {
            int alpha = (int) (LAYER_BASE_ALPHA[i] * pulse);
            if (alpha < 3) continue; // skip 极淡层
            int size = LAYER_SIZES[i];
            // Centres each square in the slot; size 4 gives an inset of 6 pixels.
            int inset = (16 - size) / 2;
            gui.m_280509_(x + inset, y + inset, x + inset + size, y + inset + size, (alpha << 24) | rgb);
        }
        return true;
    }

    /** ChatFormatting 颜色 → 24-bit RGB（无 alpha）/ 无颜色时 fallback 白. */
    private static int formattingColor(ItemTier tier) {
        // The formatting colour can be null, so the code falls back to white. Masking keeps only
        // the RGB bits, leaving the high byte free for the alpha shifted in by render.
        Integer color = TooltipUtils.tierFormatting(tier).m_126665_();
        return color == null ? 0xFFFFFF : color & 0xFFFFFF;
    }

}
