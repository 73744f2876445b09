/*
 * Draws the automation side panel of a core machine screen and tests mouse hits against it. The
 * caller owns the open flag and passes it to both background and tooltip. A tab button always
 * shows; the rest is drawn only while open. The hit tests repeat the button rectangles from
 * background, so a change to one must be copied to the other.
 */
package com.teldavo.cultivation.client.technology;

import com.teldavo.cultivation.client.screen.CultivationReferenceStyle;
import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;
import com.teldavo.cultivation.technology.CoreAutomation;
import com.teldavo.cultivation.technology.MachineScreenLayout;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;

public final class CoreAutomationPanel {
    /**
     * Prefixes the key, so "filter" becomes gui.teldavo_cultivation.tech.filter;
     * StorageTransferPanel builds its labels through this as well.
     */
    public static Component text(String key) { return Component.m_237115_("gui.teldavo_cultivation.tech." + key); }
    public static void background(GuiGraphics g, Font ignored, int left, int top, MachineScreenLayout layout, CoreAutomation automation, boolean open) {
        Font font = UnifiedPopupStyle.bodyFont();
        UnifiedPopupStyle.button(g, font, left + 182, top + 3,
                92, 15, text(open ? "collapse_input" : "expand_input"),
                true, false, false, 0.82F);
        // When collapsed, only the tab button is drawn.
        if (!open) { return; }
        MachineScreenLayout.Rect panel = layout.leftPanel();
        UnifiedPopupStyle.panel(g, left + panel.x(), top + panel.y(), panel.width(), panel.height());
        g.m_280614_(font, text("filter"), left - 90, top + 12, -13678493, false);
        g.m_280614_(font, text("ingredients"), left - 90, top + 36, -13678493, false);
        Component auxiliary = text(automation.isAlchemy() ? "catalyst_filter" : "blood_filter");
        // Shrink the label so it fits into the 78px wide column
        float scale = Math.min(1.0F, 78.0F / Math.max(1, font.m_92852_(auxiliary)));
        // The ratio is capped at 1 so short labels never grow, and the width is at least 1 so an
        // empty label cannot divide by zero; a 104 px label gives 78 / 104 = 0.75. The label is
        // drawn at 0,0 after the move to left - 90, top + 90, so the scale shrinks it towards that
        // corner.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left - 90, top + 90, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(font, auxiliary, 0, 0, -13678493, false);
        g.m_280168_().m_85849_();
        // Each 18 px frame starts one pixel up and left of the slot's position.
        for (Slot slot : automation.ghostSlots(() -> true)) { CultivationReferenceStyle.slot(g, left + slot.f_40220_ - 1, top + slot.f_40221_ - 1, 18, 18, false); }
        UnifiedPopupStyle.button(g, font, left - 88, top + 132, 70, 18, text(automation.enabled ? "enabled" : "paused"), true, automation.enabled, false, 0.82F);
        int y = top + 159;
        // The help is wrapped at 76 px, and each line sits 10 px below the last, starting at top +
        // 159.
        for (FormattedCharSequence line : font.m_92923_(text("core_short_help"), 76)) { g.m_280649_(font, line, left - 90, y, -13678493, false); y += 10; }
    }
    /**
     * This is the tab button's rectangle: 182 + 92 = 274 across and 3 + 15 = 18 down, with both
     * right and bottom edges excluded.
     */
    public static boolean tabHit(double mouseX, double mouseY, int left, int top) { return mouseX >= left + 182 && mouseX < left + 274 && mouseY >= top + 3 && mouseY < top + 18; }
    /**
     * This is the toggle's rectangle: -88 + 70 = -18 across and 132 + 18 = 150 down.
     */
    public static boolean toggleHit(double mouseX, double mouseY, int left, int top) { return mouseX >= left - 88 && mouseX < left - 18 && mouseY >= top + 132 && mouseY < top + 150; }
    public static void tooltip(GuiGraphics g, Font itemFont, int mouseX, int mouseY, int left, int top, boolean open) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The hover zone runs from left - 100 to left - 6 and covers two bands: the filter label
        // band and the band from the toggle down through the help.
        if (open && mouseX >= left - 100 && mouseX < left - 6 && ((mouseY >= top + 8 && mouseY < top + 30) || (mouseY >= top + 132 && mouseY < top + 200))) {
            ArrayList<FormattedCharSequence> lines = new ArrayList<>();
            // The help is first split with unlimited width, so only breaks written in the text
            // start new paragraphs; each paragraph is then wrapped at 300 and appended in order.
            for (FormattedText paragraph : font.m_92865_().m_92414_(text("core_help"), Integer.MAX_VALUE, Style.f_131099_)) { lines.addAll(font.m_92923_(paragraph, 300)); }
            g.m_280245_(font, lines, mouseX, mouseY);
        }
    }
    private CoreAutomationPanel() {}
}
