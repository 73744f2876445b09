/*
 * Shows a scrollable about page as a popup over a parent screen, with five headed paragraphs whose
 * text comes from translation keys; two of them embed clickable links. Layout is worked out once
 * per init into fields and the paragraph list. The render pass, linkAt and the content-height sum
 * all walk the same vertical steps (heading offset, 12 pixels per line, 4 pixels after each
 * paragraph), so changing one of those steps means changing all three. The scroll value is shared
 * with the PopupScrollBar through a getter and a setter lambda. Clicking a link opens a
 * confirmation screen that comes back here afterwards.
 */
package com.teldavo.cultivation.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class CultivationAboutScreen extends StyledPopupScreen {
    private final Screen parent;
    private final List<Paragraph> paragraphs = new ArrayList<>();
    /**
     * The viewport is the clipped band between the panel header and bottom margin; its height is
     * what gets scrolled.
     */
    private int left, top, panelWidth, panelHeight, viewportTop, viewportBottom;
    private int scroll, maxScroll;
    private float sectionScale;
    /**
     * Vertical distance from a paragraph's top to its first body line: the scaled 12-pixel heading
     * plus a 7-pixel gap. At scale 1 this is 19; at scale 1.5 it is 18 + 7 = 25.
     */
    private int sectionBodyOffset;
    private final PopupScrollBar scrollbar = new PopupScrollBar(() -> scroll, value -> scroll = value);

    public CultivationAboutScreen(Screen parent) { super(text("title")); this.parent = parent; }
    private static Component text(String key) { return Component.m_237115_("screen.teldavo_cultivation.about." + key); }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Resizes the parent when its size differs, so the backdrop drawn under the popup matches
        // the current window.
        if (parent.f_96543_ != f_96543_ || parent.f_96544_ != f_96544_) parent.m_6575_(f_96541_, f_96543_, f_96544_);
        sectionScale = parent instanceof CultivationScreen book ? book.panelScale() : 1.0F;
        sectionBodyOffset = (int) Math.ceil(12.0F * sectionScale) + 7;
        // The panel caps at 320 by 248 and keeps 20 and 24 pixel margins on smaller windows; a
        // 300-wide window gives a 260-wide panel.
        panelWidth = Math.min(320, f_96543_ - 40); panelHeight = Math.min(248, f_96544_ - 48);
        left = (f_96543_ - panelWidth) / 2; top = (f_96544_ - panelHeight) / 2;
        viewportTop = top + 27; viewportBottom = top + panelHeight - 12;
        scrollbar.reset();
        paragraphs.clear();
        for (String key : List.of("panel", "mod", "author")) {
            // Body text is wrapped ahead of time to the panel width minus 38, the same width later
            // given to the headings.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(text(key + ".body"), panelWidth - 38);
            paragraphs.add(new Paragraph(text(key + ".title"), lines));
        }
        addLinkedParagraph("support", link("kofi", "https://donate-one.example/creator"),
                link("afdian", "https://donate-two.example/creator"));
        addLinkedParagraph("community", link("qq", "https://group-chat.example/invite"),
                link("discord", "https://voice-chat.example/invite"));
        // Each paragraph takes the heading offset, its lines at 12 pixels each, and a 4-pixel gap;
        // at scale 1 a 3-line paragraph is 19 + 36 + 4 = 59.
        int contentHeight = paragraphs.stream().mapToInt(p -> sectionBodyOffset + 4 + p.lines().size() * 12).sum();
        maxScroll = Math.max(0, contentHeight - (viewportBottom - viewportTop));
        // The scroll value survives re-init, so it is clamped again because a resize can shrink
        // maxScroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        addClose(left, top, panelWidth);
    }

    private static Component link(String label, String url) {
        // The link is a copy of the translated label, coloured, underlined and given an OPEN_URL
        // click event, which linkAt later reads back.
        return text(label).m_6881_().m_130938_(style -> style.m_178520_(0x235B91).m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url)));
    }

    /**
     * Unlike the plain paragraphs, the heading key has no ".title" suffix, and the two links fill
     * the body's format arguments.
     */
    private void addLinkedParagraph(String key, Component first, Component second) {
        Component body = Component.m_237110_("screen.teldavo_cultivation.about." + key + ".body", first, second);
        paragraphs.add(new Paragraph(text(key), f_96547_.m_92923_(body, panelWidth - 38)));
    }

    // Returns the URL of the link under the given point, or null.
    private String linkAt(double x, double y) {
        // The x range stops short of the scrollbar column, so hovering the bar never counts as a
        // link.
        if (x < left + 14 || x >= left + panelWidth - 24 || y < viewportTop || y >= viewportBottom) return null;
        int lineY = viewportTop - scroll;
        for (Paragraph paragraph : paragraphs) {
            lineY += sectionBodyOffset;
            for (FormattedCharSequence line : paragraph.lines()) {
                // A hit needs y inside the font's line height and x within the line's drawn width;
                // the style is then looked up at the pixel offset into that line.
                if (y >= lineY && y < lineY + f_96547_.f_92710_
                        && x < left + 14 + f_96547_.m_92724_(line)) {
                    Style style = f_96547_.m_92865_().m_92338_(line, (int) (x - left - 14));
                    ClickEvent click = style == null ? null : style.m_131182_();
                    return click != null && click.m_130622_() == ClickEvent.Action.OPEN_URL
                            ? click.m_130623_() : null;
                }
                lineY += 12;
            }
            lineY += 4;
        }
        return null;
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A book parent is given a fixed point as its mouse position, derived from its panel
        // scale; other parents get -1, -1.
        if (parent instanceof CultivationScreen book)
            parent.m_88315_(g, (int) (f_96543_ / 2.0F - 101.0F * book.panelScale()), (int) (f_96544_ / 2.0F - 47.0F * book.panelScale()), partialTick);
        else parent.m_88315_(g, -1, -1, partialTick);
        // The z translation of 400 puts the popup in front of everything the parent drew.
        g.m_280262_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 400);
        try {
            popup(g, left, top, panelWidth, panelHeight);
            // The scissor clips scrolled lines to the viewport, and it is turned off before the
            // scrollbar and close widgets are drawn.
            g.m_280588_(left + 10, viewportTop, left + panelWidth - 10, viewportBottom);
            int y = viewportTop - scroll;
            for (Paragraph paragraph : paragraphs) {
                renderSection(g, paragraph.heading(), y);
                y += sectionBodyOffset;
                for (FormattedCharSequence line : paragraph.lines()) { g.m_280649_(f_96547_, line, left + 14, y, 0xFF2F4863, false); y += 12; }
                y += 4;
            }
            g.m_280618_(); scrollbar.render(g, left + panelWidth - 17, viewportTop, 5, viewportBottom - viewportTop, viewportBottom - viewportTop, maxScroll);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            String url = linkAt(mouseX, mouseY);
            // While a link is hovered, its target URL is shown as a tooltip.
            if (url != null) g.m_280557_(f_96541_.f_91062_, Component.m_237113_(url), mouseX, mouseY);
            g.m_280262_();
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            g.m_280168_().m_85849_();
        }
    }

    private void renderSection(GuiGraphics g, Component heading, int y) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + 12, y, 0);
        g.m_280168_().m_85841_(sectionScale, sectionScale, 1);
        // The width is divided by the scale so that, once scaled, the heading spans panelWidth -
        // 38 pixels; for example 282 / 1.5 = 188 units.
        try { UnifiedPopupStyle.section(g, f_96547_, heading, 0, 0, (int) ((panelWidth - 38) / sectionScale)); g.m_280262_(); }
        finally { g.m_280168_().m_85849_(); }
    }

    @Override public boolean m_6050_(double x, double y, double delta) {
        if (x >= left && x < left + panelWidth && y >= viewportTop && y < viewportBottom) {
            // One wheel notch moves 24 pixels, and a positive delta scrolls up; only the panel
            // area over the viewport takes the wheel.
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (delta * 24))); return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        if (scrollbar.mouseClicked(x, y, button)) return true;
        String url = button == 0 ? linkAt(x, y) : null;
        if (url != null) {
            // The callback opens the URL only when it is accepted, then shows this screen again
            // either way.
            f_96541_.m_91152_(new ConfirmLinkScreen(accepted -> {
                if (accepted) Util.m_137581_().m_137646_(url);
                f_96541_.m_91152_(this);
            }, url, false));
            return true;
        }
        return super.m_6375_(x, y, button);
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { return scrollbar.mouseDragged(x, y, button) || super.m_7979_(x, y, button, dx, dy); }
    @Override public boolean m_6348_(double x, double y, int button) { return scrollbar.mouseReleased(button) || super.m_6348_(x, y, button); }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        // GLFW codes for Page Up, Page Down, Home and End. A page step is the viewport height less
        // one line, but at least 12, so a 153-pixel viewport moves 141.
        if (key == 266 || key == 267 || key == 268 || key == 269) {
            scroll = switch (key) { case 268 -> 0; case 269 -> maxScroll;
                    default -> Math.max(0, Math.min(maxScroll, scroll + (key == 267 ? 1 : -1) * Math.max(12, viewportBottom - viewportTop - 12))); };
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    /**
     * Closing returns to the parent instead of leaving the menu.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    /**
     * Heading plus body lines already wrapped for the current panel width.
     */
    private record Paragraph(Component heading, List<FormattedCharSequence> lines) {}
}
