/*
 * Draws item and text tooltips at the sect popup's scale instead of the GUI's. Canvas copies the
 * parent's pose, scales it for a 640×386 design, reports a screen size divided by that scale, and
 * maps mouse positions into the scaled space, so placement and edge clamping happen in design
 * units. paragraphs splits any line containing '\n' into several lines first. Both entry points
 * call m_280262_ in finally, so it runs even if drawing throws.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.Window;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

final class SectTooltip {
    private SectTooltip() {
    }

    static void item(GuiGraphics parent, ItemStack stack, int mouseX, int mouseY) {
        Canvas g = new Canvas(parent);
        try {
            Minecraft mc = Minecraft.m_91087_();
            List<Component> lines = Screen.m_280152_(mc, stack);
            List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
            for (FormattedText line : paragraphs(mc.f_91062_, lines)) {
                elements.add(Either.left(line));
            }
            // Counts how many lines the first line became, so the item's image goes right below
            // the title even if the title spans several lines; e.g. a title with one '\n' gives 2,
            // and an empty list gives 0.
            int titleEnd = paragraphs(mc.f_91062_, lines.subList(0, Math.min(1, lines.size()))).size();
            stack.m_150921_().ifPresent(image -> elements.add(titleEnd, Either.right(image)));
            g.renderComponentTooltipFromElements(mc.f_91062_, elements,
                    g.x(mouseX), g.y(mouseY), stack);
        } finally {
            g.m_280262_();
        }
    }

    static void text(GuiGraphics parent, List<Component> lines, int mouseX, int mouseY) {
        Canvas g = new Canvas(parent);
        try {
            Font font = Minecraft.m_91087_().f_91062_;
            g.renderComponentTooltip(font, paragraphs(font, lines),
                    g.x(mouseX), g.y(mouseY), ItemStack.f_41583_);
        } finally {
            g.m_280262_();
        }
    }

    private static List<FormattedText> paragraphs(Font font, List<Component> lines) {
        List<FormattedText> result = new ArrayList<>();
        for (Component line : lines) {
            // Lines without '\n' pass through unchanged; the rest go through the font's splitter
            // with the largest int as the width argument.
            if (line.getString().indexOf('\n') < 0) {
                result.add(line);
                continue;
            }
            result.addAll(font.m_92865_().m_92414_(line, Integer.MAX_VALUE, Style.f_131099_));
        }
        return result;
    }

    private static final class Canvas extends GuiGraphics {
        private final float scale;
        private final int width;
        private final int height;

        Canvas(GuiGraphics parent) {
            super(Minecraft.m_91087_(), parent.m_280091_());
            parent.m_280262_();
            scale = SectPopupLayout.scale(640F, 386F);
            Window window = Minecraft.m_91087_().m_91268_();
            // E.g. scale 1.315 at GUI scale 2 is 2.63 physical pixels per unit, so a 1920-wide
            // window gives width 730; Math.max keeps both sizes at least 1.
            double physicalScale = scale * window.m_85449_();
            width = Math.max(1, (int) (window.m_85441_() / physicalScale));
            height = Math.max(1, (int) (window.m_85442_() / physicalScale));
            // Copies both matrices of the parent's last pose entry, then applies the popup scale
            // on top of them.
            m_280168_().m_85850_().m_252922_().set(parent.m_280168_().m_85850_().m_252922_());
            m_280168_().m_85850_().m_252943_().set(parent.m_280168_().m_85850_().m_252943_());
            m_280168_().m_85841_(scale, scale, 1F);
        }

        int x(int raw) {
            // Turns a raw mouse x into scaled units and keeps it within 4 to width - 5; e.g. 100 /
            // 1.315 gives 76. If width is below 9, the outer max makes the result 4.
            return Math.max(4, Math.min(width - 5, (int) (raw / scale)));
        }

        int y(int raw) {
            return Math.max(16, Math.min(height - 5, (int) (raw / scale)));
        }

        /**
         * Reports the scaled width and height instead of the real ones, so tooltip positioning
         * stays inside the scaled screen.
         */
        @Override
        public int m_280182_() {
            return width;
        }

        @Override
        public int m_280206_() {
            return height;
        }
    }
}
