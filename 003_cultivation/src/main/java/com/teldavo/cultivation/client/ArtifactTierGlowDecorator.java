/*
 * Draws a pulsing square glow behind item slots for items that have an artifact tier. render takes
 * the color from the stack's explicit grade, or otherwise from its tier, and hands it to
 * renderGlow. renderGlow layers up to four centered squares whose alpha rises and falls with a
 * sine wave over the client game time.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.util.TooltipUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

public final class ArtifactTierGlowDecorator implements IItemDecorator {
  /**
   * This is one pulse period in game ticks. Tick 15 gives phase 0.25, sin 1 and pulse 1.0, while
   * tick 45 gives phase 0.75 and pulse 0.3.
   */
  private static final int CYCLE_TICKS = 60;
  /**
   * The sizes are paired by index with LAYER_BASE_ALPHA, and all are centered in the 16-pixel
   * slot. Smaller squares get more alpha and are overlapped by every larger layer, so the center
   * reads brightest.
   */
  private static final int[] LAYER_SIZES = new int[] {4, 8, 12, 16};
  private static final int[] LAYER_BASE_ALPHA = new int[] {175, 115, 55, 20};

  @Override
  public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
    ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
    if (tier == null) {
      // Items with no registered tier get no glow at all.
      return false;
    }
    int rgb = ArtifactGradeData.hasExplicitGrade(stack)
        ? ArtifactGradeData.grade(stack).rgb()
        : tierColorRgb(tier);
    return renderGlow(graphics, x, y, rgb);
  }

  // 绘制随游戏时间脉动的多层居中光晕。
  public static boolean renderGlow(GuiGraphics graphics, int x, int y, int rgb) {
    Minecraft minecraft = Minecraft.m_91087_();
    // With no client world the tick is 0, so the phase is 0 and the pulse stays at 0.65.
    long tick = minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() : 0L;
    double phase = (tick % CYCLE_TICKS) / (double) CYCLE_TICKS;
    float pulse = (float) (0.65 + 0.35 * Math.sin(phase * 2.0 * Math.PI));

    for (int i = 0; i < LAYER_SIZES.length; i++) {
      int alpha = (int) (LAYER_BASE_ALPHA[i] * pulse);
      if (alpha < 3) {
        continue;
      }
      int size = LAYER_SIZES[i];
      // The inset centers each square: size 4 gives inset 6, which spans pixels 6 to 10.
      int inset = (16 - size) / 2;
      // Alpha is shifted into the top byte, so rgb must fit in 24 bits.
      graphics.m_280509_(x + inset, y + inset, x + inset + size, y + inset + size, (alpha << 24) | rgb);
    }
    return true;
  }

  private static int tierColorRgb(ItemTier tier) {
    if (tier == ItemTier.IMMORTAL) {
      // 仙品使用专门的 RGB 以保持辨识度。
      return 0xFF3A1F;
    }
    Integer color = TooltipUtils.tierFormatting(tier).m_126665_();
    // The mask strips any alpha bits, and a formatting with no color falls back to white.
    return color == null ? 0xFFFFFF : color & 0xFFFFFF;
  }
}
