/*
 * A container screen with a fixed 218 by 224 popup panel. It shows the artwork of the construction
 * kind named in the menu data, frames for the menu's slots and a few labels. It has a confirm
 * button and a close button. Confirming calls f_96541_.f_91072_.m_105208_ with the menu's f_38840_
 * and 0.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.inventory.PalmAbodeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PalmAbodeInputScreen extends AbstractContainerScreen<PalmAbodeMenu> {
    /**
     * The 218 and 224 stored here are the width and height that m_7286_ later passes to
     * UnifiedPopupStyle.panel and header.
     */
    public PalmAbodeInputScreen(PalmAbodeMenu menu, Inventory inv, Component title) { super(menu, inv, title); f_97726_ = 218; f_97727_ = 224; f_96547_ = UnifiedPopupStyle.bodyFont(); }
    /**
     * The confirm button spans x 9 to 209, inside the 218-wide panel. The 12-pixel close button
     * sits at x 197, so it ends 9 pixels before the right edge.
     */
    @Override protected void m_7856_() { super.m_7856_(); m_142416_(new PopupButton(f_97735_ + 9, f_97736_ + 99, 200, 20, Component.m_237115_("palm_abode.confirm"), b -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0), true)); m_142416_(new PopupButton(f_97735_ + 197, f_97736_ + 5, 12, 12, Component.m_237113_("×"), b -> m_7379_(), false)); }
    /**
     * The artwork key is the kind id itself when it starts with "sky_", otherwise kind.building.
     * An unknown or missing "Kind" makes byId return null, and then no artwork is drawn.
     */
    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) { UnifiedPopupStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_); UnifiedPopupStyle.header(g, f_96547_, Component.m_237115_("palm_abode.input"), f_97735_, f_97736_, f_97726_); var kind = SectConstructionPlan.Kind.byId(f_97732_.data.m_128461_("Kind")); if (kind != null) { var art = SectDashboardView.structureArt(kind.id.startsWith("sky_") ? kind.id : kind.building); if (art != null) SectDashboardView.drawStructure(g, art, f_97735_ + 58, f_97736_ + 28, 146, 62); }
        // 固定位置的槽框；其余槽位（跳过 0 号槽）按各自坐标绘制。
        g.m_280509_(f_97735_ + 27, f_97736_ + 66, f_97735_ + 45, f_97736_ + 84, 0xFFCBD8DE); SectPageStyle.outline(g, f_97735_ + 27, f_97736_ + 66, 18, 18);
        // The loop starts at 1 so slot 0 is not framed twice. Each frame starts one pixel up and
        // left of the slot and is 18 wide, so a slot at (8, 10) gets a frame from (7, 9) to (25,
        // 27).
        for (int i = 1; i < f_97732_.f_38839_.size(); i++) { var s = f_97732_.f_38839_.get(i); g.m_280509_(f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1, f_97735_ + s.f_40220_ + 17, f_97736_ + s.f_40221_ + 17, 0xFFDFE7EA); SectPageStyle.outline(g, f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1, 18, 18); } }
    /**
     * All three labels are placed relative to the panel and drawn without shadow. The f_169604_
     * text sits at (28, 125), below the confirm button.
     */
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) { g.m_280614_(f_96547_, Component.m_237115_("palm_abode.put"), 12, 28, 0xFF2F4863, false); g.m_280614_(f_96547_, Component.m_237115_("palm_abode.return"), 12, 43, 0xFF607385, false); g.m_280614_(f_96547_, f_169604_, 28, 125, 0xFF2F4863, false); }
    /**
     * m_280273_ runs first so its output lies under everything super draws. m_280072_ runs last so
     * it draws on top.
     */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) { m_280273_(g); super.m_88315_(g, mx, my, pt); m_280072_(g, mx, my); } }
