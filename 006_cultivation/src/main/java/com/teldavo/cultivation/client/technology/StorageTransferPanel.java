/*
 * Draws the transfer settings side panel of a storage network menu. The panel has an input row and
 * an output row 68 px apart, each with a toggle button, three slot frames and an "empty all"
 * label, followed by wrapped help. Both drawing and the tooltip do nothing unless the menu reports
 * the settings as available. buttonAt maps clicks on the two toggles to menu button ids.
 */
package com.teldavo.cultivation.client.technology;

import com.teldavo.cultivation.client.screen.CultivationReferenceStyle;
import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.technology.MachineScreenLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

public final class StorageTransferPanel {
    public static void background(GuiGraphics g, StorageNetworkMenu menu, int left, int top, MachineScreenLayout layout) {
        // Nothing is drawn when the settings are unavailable; tooltip checks the same condition.
        if (!menu.transferSettingsAvailable()) { return; }
        MachineScreenLayout.Rect panelRect = layout.leftPanel();
        int panelLeft = left + panelRect.x();
        Font font = UnifiedPopupStyle.bodyFont();
        UnifiedPopupStyle.panel(g, panelLeft, top + panelRect.y(), panelRect.width(), panelRect.height());
        g.m_280614_(font, CoreAutomationPanel.text("transfer_title"), panelLeft + 8, top + 12, -13678493, false);
        for (int index = 0; index < 2; index++) {
            // Row 0 is input and row 1 is output, and every y offset below adds index * 68.
            boolean active = index == 0 ? menu.automaticInput() : menu.automaticOutput();
            UnifiedPopupStyle.button(g, font, panelLeft + 8, top + 30 + index * 68, 84, 18,
                    CoreAutomationPanel.text(index == 0 ? (active ? "input_on" : "input_off") : (active ? "output_on" : "output_off")),
                    menu.transferSettingsEditable(), active, false, 0.82F);
            for (int column = 0; column < 3; column++) {
                CultivationReferenceStyle.slot(g, panelLeft + 12 + column * 18, top + 54 + index * 68, 18, 18, false);
            }
            g.m_280614_(font, CoreAutomationPanel.text("empty_all"), panelLeft + 9, top + 76 + index * 68, -13678493, false);
        }
        int textY = top + 166;
        for (FormattedCharSequence line : font.m_92923_(CoreAutomationPanel.text("transfer_short_help"), 82)) {
            g.m_280649_(font, line, panelLeft + 9, textY, -13678493, false);
            textY += 10;
        }
    }
    // Returns the menu button id of the input (262) or output (263) toggle under the mouse, or -1
    public static int buttonAt(double mouseX, double mouseY, int left, int top) {
        // Shifting by 98 makes localX 0 at left - 98, where the buttons start (panelLeft + 8),
        // which assumes the panel's x offset is -106. Example: a mouse at left - 90, top + 100
        // gives localX 8 and localY 100, which is in the second row, so 263.
        double localX = mouseX - left + 98; double localY = mouseY - top;
        if (localX < 0 || localX >= 84) { return -1; }
        // The first toggle spans top + 30 to top + 48, and the second spans 30 + 68 = 98 to 116.
        if (localY >= 30 && localY < 48) { return 262; }
        if (localY >= 98 && localY < 116) { return 263; }
        return -1;
    }
    public static void tooltip(GuiGraphics g, StorageNetworkMenu menu, int mouseX, int mouseY, int left, int top) {
        // The tooltip zone is the panel's lower strip, from top + 160 to the menu's image height,
        // with x from left - 106 to left - 6.
        if (!menu.transferSettingsAvailable() || mouseX < left - 106 || mouseX >= left - 6 || mouseY < top + 160 || mouseY >= top + menu.menuImageHeight()) { return; }
        Font font = Minecraft.m_91087_().f_91062_;
        // A read-only menu gets the locked text in place of the full help, wrapped at 240.
        g.m_280245_(font, font.m_92923_(CoreAutomationPanel.text(menu.transferSettingsEditable() ? "transfer_help" : "transfer_locked"), 240), mouseX, mouseY);
    }
    private StorageTransferPanel() {}
}
