/*
 * Shows a popup over the sect screen in one of three modes: an activity log filtered by day and
 * category, a notice editor, or a sect rename editor that reuses the notice path. Drawing happens
 * in a 520x368 logical panel that is translated by left/top and multiplied by scale, and mouse
 * events are mapped back into that space before the scroll bar and widgets see them. Data comes
 * from the parent's dashboard, snapshot and activity list, and saves and refreshes go out through
 * parent.requestDashboard. Filter changes, returned results and the end of a wait call m_232761_
 * so button labels and enabled states are rebuilt.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Sect dashboard popups opened from the main sect screen: the activity log,
 * the notice editor and the sect rename editor.
 */
final class SectDashboardPopup extends StyledPopupScreen {
    final SectScreen parent;
    private final boolean notice;
    /**
     * True only for the rename popup, which also sets notice so it shares the editor and save
     * button.
     */
    private boolean rename;
    /**
     * Editor text, seeded from the dashboard Notice and replaced by sectName for rename; the
     * editor's responder keeps it current.
     */
    private String draft;
    private String category = "all";
    /**
     * -1 means no day filter.
     */
    private int day = -1;
    /**
     * Vertical offset in logical units; renderActivity clamps it each frame.
     */
    private int scroll;
    private float scale;
    private float left;
    private float top;
    private final PopupScrollBar bar = new PopupScrollBar(() -> scroll, v -> scroll = v);
    private PopupEditBox editor;
    /**
     * Tooltip areas of visible rows, cleared and refilled each frame.
     */
    private final List<Hover> hover = new ArrayList<>();

    private SectDashboardPopup(SectScreen parent, boolean notice) {
        this(parent, notice, false);
    }

    private SectDashboardPopup(SectScreen parent, boolean notice, boolean rename) {
        super(rename ? Component.m_237115_("mentorship.rename") : tr(notice ? "notice.edit" : "activity"));
        this.rename = rename;
        this.parent = parent;
        this.notice = notice;
        this.draft = parent.dashboard().m_128461_("Notice");
    }

    static SectDashboardPopup activity(SectScreen parent) { return new SectDashboardPopup(parent, false); }

    static SectDashboardPopup notice(SectScreen parent) { return new SectDashboardPopup(parent, true); }

    static SectDashboardPopup rename(SectScreen parent) {
        // Overwrites the notice draft set by the constructor with the current sect name.
        SectDashboardPopup p = new SectDashboardPopup(parent, true, true);
        p.draft = parent.snapshot().m_128461_("sectName");
        return p;
    }

    private static Component tr(String key, Object... args) {
        return SectDashboardView.tr(key, args);
    }

    private void button(int x, int y, int w, Component text, Runnable action, boolean enabled) {
        PopupButton b = PopupButton.primary(text, p -> action.run()).bounds(x, y, w, 20).build();
        b.f_93623_ = enabled;
        m_142416_(b);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Panel placement is recomputed on every rebuild, so left, top and scale follow window
        // size changes.
        scale = SectPopupLayout.scale(640, 386);
        left = SectPopupLayout.left(520, scale);
        top = SectPopupLayout.top(368, scale);
        addClose(0, 0, 520);
        if (notice) {
            editor = new PopupEditBox(f_96547_, 16, 65, 488, 22, tr("notice.edit"));
            // Names are limited to 48 characters, notices to 240.
            editor.m_94199_(rename ? 48 : 240);
            editor.m_94144_(draft);
            editor.m_94151_(s -> draft = s);
            editor.m_94186_(!parent.waiting());
            m_142416_(editor);
            // Sends action "rename" or "notice" with the draft; saving needs no pending request
            // and a true Manage flag.
            button(280, 332, 106, tr("save"), () -> { parent.requestDashboard(rename ? "rename" : "notice", draft); m_232761_(); },
                    !parent.waiting() && parent.dashboard().m_128471_("Manage"));
        } else {
            button(16, 43, 232, day < 0 ? tr("date.all") : tr("day", day), () -> {
                // Steps through dates sorted newest first, then back to all. With dates [12,10,7]:
                // -1 gives index -1, so 12; 7 is last, so -1. A day missing after a refresh also
                // gives index -1 and jumps to the newest.
                List<Integer> dates = dates(); int i = dates.indexOf(day); day = i + 1 < dates.size() ? dates.get(i + 1) : -1; scroll = 0; m_232761_();
            }, true);
            button(260, 43, 244, categoryName(category), () -> {
                // The list always starts with "all", so the modulo never divides by zero, and an
                // unknown category wraps to "all".
                List<String> categories = categories(); int i = categories.indexOf(category); category = categories.get((i + 1) % categories.size()); scroll = 0; m_232761_();
            }, true);
            button(16, 332, 106, tr("refresh"), () -> { parent.requestDashboard("view", ""); m_232761_(); },
                    parent.isMember() && !parent.waiting());
            button(130, 332, 106, tr("filter.reset"), () -> { day = -1; category = "all"; scroll = 0; m_232761_(); }, true);
        }
        button(398, 332, 106, tr("back"), this::m_7379_, true);
    }

    private List<Integer> dates() {
        return parent.activities().stream().map(SectScreen.Activity::day).distinct()
                .sorted(Comparator.reverseOrder()).toList();
    }

    private List<String> categories() {
        ArrayList<String> list = new ArrayList<>();
        list.add("all");
        parent.activities().stream().map(SectScreen.Activity::category).distinct().sorted().forEach(list::add);
        return list;
    }

    private Component categoryName(String id) {
        String key = "screen.teldavo_cultivation.sect.events.filter." + id;
        // Uses the filter key if a translation exists, otherwise the sect category key.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : tr("category." + id);
    }

    void updated() {
        // Only a "saved" result closes an editor; anything else just rebuilds.
        if (notice && parent.result().equals("saved")) m_7379_();
        else m_232761_();
    }

    @Override
    public void m_86600_() {
        boolean wasWaiting = parent.waiting();
        parent.m_86600_();
        // When the parent's request finishes, a rebuild re-evaluates the waiting-dependent enabled
        // flags.
        if (wasWaiting && !parent.waiting()) m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        m_280273_(g);
        // Maps the cursor into panel units; with left 100 and scale 2, mx 132 gives x 16.
        int x = (int) ((mx - left) / scale); int y = (int) ((my - top) / scale);
        hover.clear(); bar.beginFrame();
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1);
        popup(g, 0, 0, 520, 368);
        if (notice) {
            text(g, rename ? Component.m_237115_("mentorship.rename")
                    : tr("notice.limit", draft.length()), 16, 42, 488, -11441022);
            UnifiedPopupStyle.card(g, 16, 104, 488, 176, false);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(draft), 460);
            // The preview shows at most 12 wrapped lines of 460 units.
            for (int i = 0; i < Math.min(12, lines.size()); i++) {
                g.m_280649_(f_96547_, lines.get(i), 30, 118 + i * 12, -13546398, false);
            }
            text(g, rename ? Component.m_237115_("mentorship.rename_help") : tr("notice.help"), 16, 296, 488, -9139815);
        } else renderActivity(g);
        // Results are shown except for an empty result and the plain "view" refresh.
        if (!parent.result().isBlank() && !parent.result().equals("view")) text(g, tr("result." + parent.result()), 16, 316, 488, -11441022);
        super.m_88315_(g, x, y, dt);
        g.m_280168_().m_85849_();
        // Drawn after the pop, in real screen coordinates, and only for the first hit.
        for (Hover h : hover) if (x >= h.x && x < h.x + h.w && y >= h.y && y < h.y + h.h) { SectTooltip.text(g, List.of(h.text), mx, my); break; }
    }

    private void renderActivity(GuiGraphics g) {
        text(g, tr("activity.retention", parent.activities().size(), parent.dashboard().m_128451_("EventLimit")), 16, 72, 488, -9139815);
        List<SectScreen.Activity> rows = parent.activities().stream()
                .filter(e -> (day < 0 || e.day() == day) && (category.equals("all") || category.equals(e.category()))).toList();
        // Total list height: 20 per day header plus 48 per row. Three rows over two days give 40 +
        // 144 = 184.
        int content = 0;
        int lastDay = Integer.MIN_VALUE;
        for (SectScreen.Activity e : rows) {
            if (e.day() != lastDay) {
                content += 20;
                lastDay = e.day();
            }
            content += 48;
        }
        // 218 is the visible band from 92 to 310, so 184 of content allows no scrolling.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, content - 218)));

        // The scissor takes screen pixels, so the panel bounds are scaled and offset by hand.
        g.m_280588_(Math.round(left + 16 * scale), Math.round(top + 92 * scale), Math.round(left + 496 * scale), Math.round(top + 310 * scale));
        try {
            int y = 92 - scroll;
            lastDay = Integer.MIN_VALUE;
            if (rows.isEmpty()) text(g, tr("activity.empty"), 28, 115, 450, -9139815);
            // Headers are emitted whenever the day changes, so rows of one day are assumed
            // adjacent in the activity list.
            for (SectScreen.Activity e : rows) {
                if (e.day() != lastDay) {
                    text(g, tr("day", e.day()), 24, y + 4, 456, -11441022);
                    g.m_280509_(107, y + 11, 484, y + 12, 1433505444);
                    y += 20;
                    lastDay = e.day();
                }
                // Rows outside the visible list area are skipped
                if (y + 46 < 92 || y >= 310) { y += 48; continue; }
                UnifiedPopupStyle.card(g, 20, y, 466, 44, false);
                g.m_280509_(20, y + 2, 23, y + 42, e.color());
                text(g, e.time(), 32, y + 5, 116, -9139815);
                text(g, categoryName(e.category()), 32, y + 23, 116, e.color());
                List<FormattedCharSequence> lines = f_96547_.m_92923_(e.description(), 322);
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g.m_280649_(f_96547_, lines.get(i), 154, y + 6 + i * 13, -13546398, false);
                }
                // Hover boxes are clipped to the visible band so hidden parts of partly scrolled
                // rows give no tooltip.
                int hy = Math.max(92, y);
                hover.add(new Hover(24, hy, 460, Math.max(0, Math.min(310, y + 44) - hy), e.description()));
                y += 48;
            }
        } finally { g.m_280618_(); }
        // Passes the same maximum scroll used for the clamp above.
        bar.render(g, 498, 92, 6, 218, 218, Math.max(0, content - 218));
    }

    private void text(GuiGraphics g, Component value, int x, int y, int width, int color) {
        // Shrinks text to fit width, capped at 0.85; Math.max(1, ...) keeps empty text from
        // dividing by zero.
        float size = Math.min(0.85F, (float) width / Math.max(1, f_96547_.m_92852_(value)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280614_(f_96547_, value, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        double lx = (x - left) / scale; double ly = (y - top) / scale;
        // The scroll bar gets the click first; widgets get panel coordinates.
        return bar.mouseClicked(lx, ly, b) || super.m_6375_(lx, ly, b);
    }

    @Override
    public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        // Drag deltas are divided by scale too, so dragging matches the scaled panel.
        return bar.mouseDragged((x - left) / scale, (y - top) / scale, b)
                || super.m_7979_((x - left) / scale, (y - top) / scale, b, dx / scale, dy / scale);
    }

    @Override
    public boolean m_6348_(double x, double y, int b) {
        return bar.mouseReleased(b) || super.m_6348_((x - left) / scale, (y - top) / scale, b);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (!notice) {
            // Each wheel unit moves 32 units; only the lower bound is applied here, and the upper
            // bound waits for the next render.
            scroll = Math.max(0, scroll - (int) (delta * 32));
            return true;
        }
        // In editor modes the wheel goes to the widgets in panel coordinates.
        return super.m_6050_((x - left) / scale, (y - top) / scale, delta);
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    /**
     * Rectangle in panel units that shows text as a tooltip.
     */
    private record Hover(int x, int y, int w, int h, Component text) {}
}
