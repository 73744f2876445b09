/*
 * A paged catalog of every SectConstructionPlan.Kind, six per page in two columns of three rows.
 * Each row shows a structure tile with a button under it, and the button passes the screen's data
 * and that kind to SectConstructionGhostRenderer.edit. open skips the catalog and edits straight
 * away when the data fixes a known kind and "Any" is false. The layout is built in a 410 by 280
 * space that m_7856_ scales down to fit the window and centers. Drawing and every mouse handler
 * share scale, left and top to map between window and layout coordinates.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.SectConstructionGhostRenderer;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class PalmAbodeScreen extends StyledPopupScreen {
    /**
     * page is a zero-based page index. scale, left and top are only set in m_7856_ and are read by
     * rendering and by all input handlers.
     */
    private static final int W = 410, H = 280; private final CompoundTag data; private int page; private float scale, left, top;
    public PalmAbodeScreen(CompoundTag data) { super(Component.m_237115_("palm_abode.catalog")); this.data = data.m_6426_(); }
    /**
     * If "Any" is true the catalog opens even when "Kind" names a valid kind. If "Kind" is unknown
     * the catalog opens even when "Any" is false.
     */
    public static void open(CompoundTag data) { var fixed = SectConstructionPlan.Kind.byId(data.m_128461_("Kind")); if (data.m_128471_("Any") || fixed == null) Minecraft.m_91087_().m_91152_(new PalmAbodeScreen(data)); else SectConstructionGhostRenderer.edit(data, fixed, 0); }
    /**
     * scale is never above 1, so the layout only shrinks. For a 300 by 200 window the ratios are
     * 292/410 ≈ 0.712 and 192/280 ≈ 0.686. That gives scale 0.686 and left ≈ (300 − 281.3) / 2 ≈
     * 9.4.
     */
    @Override protected void m_7856_() { super.m_7856_(); scale = Math.min(1f, Math.min((f_96543_ - 8f) / W, (f_96544_ - 8f) / H)); left = (f_96543_ - W * scale) / 2f; top = (f_96544_ - H * scale) / 2f; addClose(0, 0, W);
        // For slot i, x = 12 + (i % 2) * 198 and y = 48 + (i / 2) * 66. For i = 3 that gives x =
        // 210 and y = 114, with the button at y + 43 = 157. The loop stops early on a last page
        // that has fewer than six kinds.
        for (int i = 0; i < 6 && page * 6 + i < SectConstructionPlan.Kind.values().length; i++) { var kind = SectConstructionPlan.Kind.values()[page * 6 + i]; int x = 12 + i % 2 * 198, y = 48 + i / 2 * 66; m_142416_(new PopupButton(x, y + 43, 190, 19, Component.m_237115_("sect_construction.kind." + kind.id), b -> SectConstructionGhostRenderer.edit(data, kind, 0), false)); }
        // With 13 kinds, page 1 enables next because 12 < 13. Page 2 disables it because 18 is not
        // below 13. prev is enabled only when page > 0.
        var prev = m_142416_(new PopupButton(12, 252, 70, 19, Component.m_237113_("<"), b -> { page--; m_232761_(); }, false)); prev.f_93623_ = page > 0; var next = m_142416_(new PopupButton(328, 252, 70, 19, Component.m_237113_(">"), b -> { page++; m_232761_(); }, false)); next.f_93623_ = (page + 1) * 6 < SectConstructionPlan.Kind.values().length; }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The push here pairs with the pop at the end of the method. Everything drawn between
        // them, including super's widgets, uses layout coordinates.
        m_280273_(g); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1); popup(g, 0, 0, W, H);
        UnifiedPopupStyle.section(g, f_96547_, Component.m_237115_("palm_abode.choose"), 12, 29, 386);
        // This uses the same grid formula as the buttons in m_7856_, so each 42-high tile sits
        // directly above its button at y + 43.
        for (int i = 0; i < 6 && page * 6 + i < SectConstructionPlan.Kind.values().length; i++) { var kind = SectConstructionPlan.Kind.values()[page * 6 + i]; int x = 12 + i % 2 * 198, y = 48 + i / 2 * 66; g.m_280509_(x, y, x + 190, y + 42, 0xFFE4EDF4); SectPageStyle.outline(g, x, y, 190, 42); var art = SectDashboardView.structureArt(kind.id.startsWith("sky_") ? kind.id : kind.building); if (art != null) SectDashboardView.drawStructure(g, art, x, y, 190, 42); }
        // The page count rounds up: 13 kinds give (13 + 5) / 6 = 3 pages.
        g.m_280614_(f_96547_, Component.m_237110_("palm_abode.page", page + 1, (SectConstructionPlan.Kind.values().length + 5) / 6), 174, 258, 0xFF2F4863, false);
        // The mouse position is converted into layout space so hover checks match the scaled
        // widgets.
        super.m_88315_(g, (int) ((mx - left) / scale), (int) ((my - top) / scale), pt); g.m_280168_().m_85849_(); }
    @Override public boolean m_6375_(double x, double y, int b) { return super.m_6375_((x - left) / scale, (y - top) / scale, b); }
    @Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_((x - left) / scale, (y - top) / scale, b); }
    /**
     * Drag deltas are also divided by scale, so moves match the layout's units.
     */
    @Override public boolean m_7979_(double x, double y, int b, double dx, double dy) { return super.m_7979_((x - left) / scale, (y - top) / scale, b, dx / scale, dy / scale); }
    /**
     * Scrolling down (negative d) goes forward a page. The result is clamped to 0 through (n − 1)
     * / 6, so 13 kinds allow pages 0 to 2. The method always reports the scroll as handled.
     */
    @Override public boolean m_6050_(double x, double y, double d) { page = Math.max(0, Math.min((SectConstructionPlan.Kind.values().length - 1) / 6, page + (d < 0 ? 1 : -1))); m_232761_(); return true; }
    /**
     * PalmAbodeClient.close receives the data before the screen itself closes.
     */
    @Override public void m_7379_() { PalmAbodeClient.close(data); super.m_7379_(); }
    @Override public boolean m_7043_() { return false; } }
