/*
 * Shows a seven-page manual on one stretched paper texture. Each page's body text comes from a
 * translation key and is wrapped into plain rows, which are stored in lines and scrolled by the
 * scroll offset. Page, scroll and lines are shared by the layout, rendering and input code. layout
 * must run after the previous and next buttons exist, because it sets their f_93623_ flags from
 * the current page. Pages change through those buttons, the mouse wheel when the text fits, and
 * four key codes.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.client.screen.widget.PopupButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Seven-page illustrated paper manual drawn as one complete texture. */
public final class JiangshiGuideScreen extends StyledPopupScreen {
    private static final ResourceLocation PAPER =
            new ResourceLocation("teldavo_cultivation", "textures/gui/jiangshi_guide_paper.png");
    private static final String PREFIX = "guide.teldavo_cultivation.jiangshi.";
    public static final int PAGES = 7;

    private int page;
    private int x, y, w, h, scroll;
    private PopupButton previous, next;
    /**
     * The scrollbar reads and writes the screen's scroll field through these lambdas, so dragging
     * it and using the wheel move the same offset.
     */
    private final PopupScrollBar scrollbar = new PopupScrollBar(() -> scroll, v -> scroll = v);
    private List<FormattedCharSequence> lines = List.of();

    public JiangshiGuideScreen() {
        super(Component.m_237115_("item.teldavo_cultivation.jiangshi_guide"));
    }

    public static void open() { Minecraft.m_91087_().m_91152_(new JiangshiGuideScreen()); }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Keep the complete illustrated paper inside small game windows:
        // never crop the title or navigation, and let body text scroll inside.
        w = Math.min(480, f_96543_ - 16);
        h = Math.min(320, f_96544_ - 16);
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        addClose(x + 10, y + 10, w - 20);
        // The navigation buttons are anchored 40 px above the bottom edge, so they stay visible
        // when the window shrinks the paper.
        previous = m_142416_(new PopupButton(x + 28, y + h - 40, 72, 18,
                Component.m_237115_(PREFIX + "previous"), b -> turn(-1), false));
        next = m_142416_(new PopupButton(x + w - 100, y + h - 40, 72, 18,
                Component.m_237115_(PREFIX + "next"), b -> turn(1), false));
        layout();
    }

    private void layout() {
        // Leaves 72 px for side margins and the scrollbar, with a floor of 40 px so very narrow
        // windows still wrap.
        int viewportWidth = Math.max(40, w - 72);
        ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
        // A limit of -1 keeps trailing empty pieces, so blank lines in the text survive as empty
        // rows.
        for (String manuscriptLine : Component.m_237115_(PREFIX + "page." + page + ".body")
                .getString().split("\n", -1)) {
            // Each source line is its own paragraph; wrap it to the viewport.
            ArrayList<String> visual = new ArrayList<>();
            // The wrapped parts are turned back into plain strings by collecting their code
            // points; styling is dropped, and the rows are rebuilt as unstyled text later.
            for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_(manuscriptLine),
                    viewportWidth)) {
                StringBuilder text = new StringBuilder();
                part.m_13731_((index, styleAtPoint, codePoint) -> {
                    text.appendCodePoint(codePoint);
                    return true;
                });
                visual.add(text.toString());
            }
            // An empty source line can wrap to no parts at all; adding an empty row keeps the
            // blank line visible.
            if (visual.isEmpty()) visual.add("");

            // Starts at row 1 because each fix-up looks back at the row above it.
            for (int i = 1; i < visual.size(); i++) {
                String current = visual.get(i), previous = visual.get(i - 1);
                // Greedy CJK wrapping may separate a closing punctuation mark
                // from the word it closes. Keep it attached to its character.
                if (!current.isEmpty() && !previous.isEmpty()
                        && "。，、；：！？）】」』".indexOf(current.codePointAt(0)) >= 0) {
                    // The offset is measured in code points, so a surrogate pair is moved as a
                    // whole. For example, rows "ABC" and "。DE" become "AB" and "C。DE".
                    int start = previous.offsetByCodePoints(previous.length(), -1);
                    visual.set(i - 1, previous.substring(0, start));
                    current = previous.substring(start) + current;
                }
                // While the row is still wider than the viewport, push its
                // trailing glyph down onto the next row.
                String spill = "";
                // After pulling a character down, the row may be too wide. The loop keeps at least
                // one code point on the row, so it cannot empty it.
                while (f_96547_.m_92895_(current) > viewportWidth
                        && current.codePointCount(0, current.length()) > 1) {
                    int start = current.offsetByCodePoints(current.length(), -1);
                    spill = current.substring(start) + spill;
                    current = current.substring(0, start);
                }
                visual.set(i, current);
                // Spilled text goes to the front of the next row, or into a new last row. Because
                // the loop bound is the list size, that row is checked on a later pass, so
                // overflow cascades downward.
                if (!spill.isEmpty()) {
                    if (i + 1 == visual.size()) visual.add(spill);
                    else visual.set(i + 1, spill + visual.get(i + 1));
                }
            }
            for (String row : visual) {
                wrapped.add(Component.m_237113_(row).m_7532_());
            }
        }
        // The page's text is re-read on every layout, so scroll and the scrollbar are reset, which
        // makes each page open at its top.
        lines = List.copyOf(wrapped);
        scroll = 0;
        scrollbar.reset();
        previous.f_93623_ = page > 0;
        next.f_93623_ = page < PAGES - 1;
    }

    private void turn(int delta) {
        // Clamps to pages 0 to 6. A turn past either end leaves the page unchanged and skips the
        // relayout.
        int requested = Math.max(0, Math.min(PAGES - 1, page + delta));
        if (requested != page) { page = requested; layout(); }
    }

    /**
     * Reserves 132 px for the title, header and footer and allows 14 px per row; a 320 px paper
     * gives 13 rows. At least one row is always shown.
     */
    private int visibleLines() { return Math.max(1, (h - 132) / 14); }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        RenderSystem.enableBlend();
        // The whole 768 by 512 texture is scaled into w by h, so the illustration is never
        // cropped.
        g.m_280411_(PAPER, x, y, w, h, 0.0F, 0.0F, 768, 512, 768, 512);
        // Caps the title at 1.2 times its size but shrinks it to fit w minus 100; with w = 480 and
        // a 200 px title, 380 / 200 = 1.9, which is capped at 1.2. Math.max avoids dividing by a
        // zero width.
        float titleScale = Math.min(1.2F, (w - 100F) / Math.max(1, f_96547_.m_92852_(f_96539_)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2F, y + 25, 0);
        g.m_280168_().m_85841_(titleScale, titleScale, 1);
        // Draw the title centered while preserving an intentionally large
        // relative scale on wide screens (narrow screens shrink instead of
        // overflowing the drawing).
        g.m_280614_(f_96547_, f_96539_, -f_96547_.m_92852_(f_96539_) / 2, 0, 0x56371F, false);
        g.m_280168_().m_85849_();
        g.m_280614_(f_96547_, Component.m_237115_(PREFIX + "page." + page + ".title"),
                x + 30, y + 51, 0x7B3D29, false);
        int rows = visibleLines();
        // Draws up to rows lines starting at the scroll offset, and stops early on the last page
        // of text.
        for (int i = 0; i < rows && i + scroll < lines.size(); i++) {
            g.m_280649_(f_96547_, lines.get(i + scroll), x + 30, y + 76 + i * 14, 0x423525, false);
        }
        scrollbar.render(g, x + w - 35, y + 76, 5, rows * 14, rows,
                Math.max(0, lines.size() - rows));
        Component pageLabel = Component.m_237110_(PREFIX + "page_number", page + 1, PAGES);
        g.m_280614_(f_96547_, pageLabel, x + (w - f_96547_.m_92852_(pageLabel)) / 2, y + h - 34,
                0x69523A, false);
        super.m_88315_(g, mouseX, mouseY, delta);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // When the text overflows, each wheel notch moves three rows against the sign of delta,
        // clamped to the valid range. Otherwise the wheel turns pages, with a negative delta going
        // forward. The event is always reported as handled.
        if (lines.size() > visibleLines()) {
            scroll = Math.max(0, Math.min(lines.size() - visibleLines(),
                    scroll - (int) Math.signum(delta) * 3));
        } else {
            turn(delta < 0 ? 1 : -1);
        }
        return true;
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Two key codes turn back a page and two turn forward; other keys fall through to the
        // parent handling.
        if (key == 263 || key == 266) { turn(-1); return true; }
        if (key == 262 || key == 267) { turn(1); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar sees clicks, drags and releases first, and only unhandled events reach the
        // buttons.
        return scrollbar.mouseClicked(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button,
                                     double deltaX, double deltaY) {
        return scrollbar.mouseDragged(mouseX, mouseY, button)
                || super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return scrollbar.mouseReleased(button) || super.m_6348_(mouseX, mouseY, button);
    }

    @Override public boolean m_7043_() { return false; }
}
