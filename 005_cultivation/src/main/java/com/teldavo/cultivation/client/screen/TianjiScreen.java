/*
 * Client screen for the Tianji ranking boards, drawn on a fixed 558×378 plate that is scaled and
 * centred in the window. It draws whatever the held snapshot tag describes: a scrolling grid of
 * board cards when Selected is empty, or one paged board otherwise, plus projection controls when
 * Stele is set. Every user choice leaves through the request callback as a key and an int, and new
 * data arrives through receive, which replaces the snapshot. Each render rebuilds the hits and
 * rowHints lists in plate coordinates, and the mouse handlers map window coordinates back into
 * that space to test them.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.tianji.TianjiAudience;
import com.teldavo.cultivation.tianji.TianjiBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TianjiScreen extends Screen {
    /**
     * Clickable rectangle in plate coordinates. The half-open bounds mean two touching buttons
     * never both match one point.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Hover area for one board entry, carrying the board id and row tag that TianjiEntryTooltip
     * needs.
     */
    private record RowHint(int x, int y, int w, int h, String board, CompoundTag row) {}

    private CompoundTag snapshot;
    private final BiConsumer<String, Integer> request;
    private final List<Hit> hits = new ArrayList<>();
    private final List<RowHint> rowHints = new ArrayList<>();
    /**
     * hoveredRow, tooltipLines and tooltipWidth cache the last built tooltip. hoverKey remembers
     * which entry it belongs to, so the scroll position survives refreshes of that same entry.
     */
    private CompoundTag hoveredRow;
    private List<FormattedCharSequence> tooltipLines = List.of();
    /**
     * Index of the first tooltip line shown; tooltipLimit is how many lines fit in the window,
     * recomputed each frame while hovering.
     */
    private int tooltipScroll;
    private int tooltipLimit;
    private String hoverKey = "";
    private int tooltipWidth;
    /**
     * page is the detail-view page (10 entries each); scroll is the overview's vertical offset in
     * plate pixels.
     */
    private int page;
    private int scroll;
    /**
     * scale, left and top map plate coordinates to the window. They are recomputed each render and
     * reused by the input handlers.
     */
    private float scale;
    private int left;
    private int top;
    private int ticks;
    /**
     * While true, the projection picker covers the plate and takes all clicks and wheel input.
     */
    private boolean choosingProjection;
    /**
     * Reads and writes the scroll field through the two lambdas, so wheel input and scrollbar
     * dragging move the same value.
     */
    private final PopupScrollBar overviewScrollbar = new PopupScrollBar(
            () -> scroll, v -> scroll = v, 22,
            (g, x, y, w, h, top, thumb) -> {
                g.m_280509_(x + 1, y, x + 3, y + h, -2042696);
                g.m_280509_(x, top, x + w, top + thumb, -4940963);
            });

    public TianjiScreen(CompoundTag snapshot, BiConsumer<String, Integer> request) {
        super(Component.m_237115_("tianji.title"));
        // Copied so that later changes to the caller's tag do not alter what is drawn.
        this.snapshot = snapshot.m_6426_();
        this.request = request;
    }

    public UUID session() { return snapshot.m_128342_("Session"); }

    /**
     * Page and scroll reset only when the selected board or the audience changes; a periodic
     * refresh of the same view keeps the reader's position.
     */
    public void receive(CompoundTag next) {
        if (!snapshot.m_128461_("Selected").equals(next.m_128461_("Selected"))
                || !snapshot.m_128461_("Audience").equals(next.m_128461_("Audience"))) {
            page = 0;
            scroll = 0;
            overviewScrollbar.reset();
        }
        snapshot = next.m_6426_();
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        overviewScrollbar.reset();
    }

    // Re-request the current view every 100 ticks to keep the boards fresh.
    @Override
    public void m_86600_() {
        // With Selected empty, this sends the same empty key the back button uses, refreshing the
        // overview.
        if (++ticks % 100 == 0) request.accept(snapshot.m_128461_("Selected"), 0);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        overviewScrollbar.beginFrame();
        m_280273_(g);
        hits.clear();
        // Fits the plate with an 8 px margin on each side, capped at 1.7. For example, f_96543_
        // 960 and f_96544_ 540 give min(1.7, 944/558 ≈ 1.69, 524/378 ≈ 1.386) = 1.386.
        rowHints.clear(); scale = Math.min(1.7F, Math.min((f_96543_ - 16F) / 558.0F,
                (f_96544_ - 16F) / 378.0F));
        // Centres the scaled plate; with the numbers above, left = round((960 − 773.5) / 2) = 93.
        left = Math.round((f_96543_ - 558.0F * scale) / 2F);
        top = Math.round((f_96544_ - 378.0F * scale) / 2F);
        // Everything drawn until the matching pop further down uses plate coordinates.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0.0F); g.m_280168_().m_85841_(scale, scale, 1.0F);
        FatePlateArt.shell(g, 0, 0, 558, 378);
        centered(g, f_96539_, 279, 16, 200, -7705825, 1.3F);
        // The rule's half-width follows the title's scaled width, capped at 200 like the title
        // itself, plus 9 px.
        FatePlateArt.titleRule(g, 279, 22, (int) Math.ceil(Math.min(200F, f_96547_.m_92852_(f_96539_) * 1.3F) / 2F) + 9);
        TianjiAudience audience = TianjiAudience.fromId(snapshot.m_128461_("Audience"));
        // One tab per audience, 92 px apart, highlighted when it matches the snapshot's audience;
        // clicking sends that audience's ordinal.
        for (TianjiAudience value : TianjiAudience.values()) {
            button(g, 144 + value.ordinal() * 92, 32, 86, 20, value.title(),
                    () -> request.accept("audience", value.ordinal()), value == audience);
        }
        button(g, 526, 12, 20, 20, Component.m_237113_("×"), this::m_7379_);
        ListTag boards = snapshot.m_128437_("Boards", 10);
        if (snapshot.m_128461_("Selected").isEmpty()) overview(g, boards);
        else if (!boards.isEmpty()) detail(g, boards.m_128728_(0));
        g.m_280509_(18, 335, 540, 336, -2042696);
        if (snapshot.m_128471_("Stele")) {
            button(g, 18, 344, 140, 23, Component.m_237115_(
                    "tianji.projection." + snapshot.m_128451_("Projection")),
                    () -> request.accept("projection", (snapshot.m_128451_("Projection") + 1) % 3));
            String pinned = snapshot.m_128461_("PinnedBoard");
            button(g, 166, 344, 208, 23, Component.m_237110_("tianji.projection.pinned",
                    title(TianjiBoard.find(pinned) == null ? "summit" : pinned)), () -> choosingProjection = true);
            TianjiAudience projectionAudience = TianjiAudience.fromId(snapshot.m_128461_("ProjectionAudience"));
            button(g, 382, 344, 158, 23, Component.m_237110_("tianji.projection.audience",
                    projectionAudience.title()), () -> request.accept("projection_audience",
                            (projectionAudience.ordinal() + 1) % 3));
        } else centered(g, Component.m_237115_("tianji.observed_only"), 371, 352, 300,
                -9740471, 0.75F);
        // Drawn last so it sits on top. It also clears hits, leaving only its own buttons
        // clickable.
        if (choosingProjection) projectionPicker(g);
        g.m_280168_().m_85849_();
        RowHint hovered = null;
        // Row hints are skipped while the picker is open, so no tooltip shows through it; the
        // first hint that contains the mouse in plate space wins.
        if (!choosingProjection) for (RowHint hint : rowHints) {
            double mx = (mouseX - left) / scale, my = (mouseY - top) / scale;
            if (mx >= hint.x && mx < hint.x + hint.w
                    && my >= hint.y && my < hint.y + hint.h) { hovered = hint; break; }
        }
        if (hovered == null) {
            hoveredRow = null;
            // Leaving all rows resets the tooltip scroll, so the next hover starts at the top.
            tooltipScroll = 0;
        } else {
            // Identifies the entry by board and the row's Id. A refreshed row with the same key
            // rebuilds the text but keeps tooltipScroll.
            String key = hovered.board + ":" + hovered.row.m_128423_("Id");
            // The wrap width is the window width less 32, kept within 100 to 320.
            int wrapWidth = Math.max(100, Math.min(320, f_96543_ - 32));
            // Rebuild the wrapped tooltip only when the hovered row or the wrap width changes.
            if (hoveredRow == null || !hoveredRow.equals(hovered.row) || tooltipWidth != wrapWidth) {
                if (!hoverKey.equals(key)) tooltipScroll = 0;
                hoverKey = key;
                hoveredRow = hovered.row;
                tooltipWidth = wrapWidth;
                List<FormattedCharSequence> wrapped = new ArrayList<>();
                for (Component line : TianjiEntryTooltip.lines(
                        hovered.board, hovered.row, f_96541_.f_91074_)) {
                    wrapped.addAll(f_96547_.m_92923_(line, wrapWidth));
                }
                tooltipLines = List.copyOf(wrapped);
            }
            // Lines that fit in the window at 10 px each, at least 3; for example, f_96544_ 240
            // gives 20. The clamp below pulls the scroll back if the list has shrunk.
            tooltipLimit = Math.max(3, (f_96544_ - 40) / 10);
            tooltipScroll = Math.min(tooltipScroll, Math.max(0, tooltipLines.size() - tooltipLimit));
            List<FormattedCharSequence> shown = new ArrayList<>(tooltipLines.subList(
                    tooltipScroll, Math.min(tooltipLines.size(), tooltipScroll + tooltipLimit)));
            if (tooltipLines.size() > tooltipLimit) shown.add(Component.m_237110_("tianji.tooltip.scroll",
                    tooltipScroll + 1, Math.min(tooltipLines.size(), tooltipScroll + tooltipLimit),
                    tooltipLines.size()).m_130940_(ChatFormatting.DARK_GRAY).m_7532_());
            g.m_280245_(f_96547_, shown, mouseX, mouseY);
        }
    }

    private void projectionPicker(GuiGraphics g) {
        // Clearing hits drops every button drawn underneath, so a click either picks a board or,
        // through m_6375_, closes the picker.
        hits.clear();
        g.m_280509_(12, 51, 546, 369, -1724169917);
        FatePlateArt.card(g, 64, 104, 430, 224, -7705825);
        centered(g, Component.m_237115_("tianji.projection.choose"), 279, 115, 400,
                -12756381, 1.1F);
        centered(g, Component.m_237115_("tianji.projection.hint"), 279, 136, 400,
                -9740471, 0.8F);
        TianjiBoard[] boards = TianjiBoard.values();
        for (int i = 0; i < boards.length; i++) {
            TianjiBoard board = boards[i];
            // Three columns 138 px apart and rows 30 px apart, in TianjiBoard order; the pick is
            // sent as projection/<id>.
            button(g, 76 + i % 3 * 138, 155 + i / 3 * 30, 130, 25, board.title(), () -> {
                choosingProjection = false;
                request.accept("projection/" + board.id(), 0);
            });
        }
    }

    private void overview(GuiGraphics g, ListTag boards) {
        // Clips drawing to the card viewport between plate y 55 and 329 while the cards are drawn.
        FatePlateArt.scissor(g, 15, 55, 543, 329);
        for (int i = 0; i < boards.size(); i++) {
            // Three columns 176 px apart and rows 177 px apart, shifted up by scroll; for example,
            // card 4 is in column 1, row 1, at x 194, y 236 − scroll.
            int x = 18 + i % 3 * 176, y = 59 + i / 3 * 177 - scroll;
            // Cards wholly outside the viewport are skipped and add neither hints nor hits.
            if (y + 170 < 55 || y > 329) continue;
            CompoundTag board = boards.m_128728_(i);
            String id = board.m_128461_("Board");
            FatePlateArt.card(g, x, y, 170, 169, -7705825);
            centered(g, title(id), x + 85, y + 12, 146, -12756381, 1F);
            g.m_280509_(x + 12, y + 27, x + 158, y + 28, -2042696);
            ListTag rows = board.m_128437_("Entries", 10);
            for (int j = 0; j < rows.size(); j++) {
                CompoundTag r = rows.m_128728_(j);
                int yy = y + 36 + j * 11;
                // Hint rectangles are clipped to the viewport so rows scrolled out of sight cannot
                // raise a tooltip; fully hidden rows add no hint.
                int hintTop = Math.max(yy - 2, 55);
                int hintBottom = Math.min(yy + 9, 329);
                if (hintBottom > hintTop)
                    rowHints.add(new RowHint(x + 8, hintTop, 154, hintBottom - hintTop, id, r));
                text(g, Component.m_237113_(Integer.toString(r.m_128451_("Rank"))),
                        x + 11, yy, 22, -7705825, .75F);
                text(g, name(r), x + 33, yy, 91, -13752296, .75F);
                text(g, status(r), x + 128, yy, 34, -9740471, .62F);
            }
            if (rows.isEmpty()) centered(g, Component.m_237115_("tianji.empty"), x + 85, y + 79, 140, -9740471, .8F);
            centered(g, Component.m_237115_(factionHint(id)
                    ? "tianji.audience.factions" : "tianji.more"), x + 85, y + 151, 145, -7705825, .8F);
            // The click area is clipped the same way; a height of 0 leaves a hit that contains no
            // point.
            int hitY = Math.max(y, 55), hitBottom = Math.min(y + 169, 329);
            hits.add(new Hit(x, hitY, 170, Math.max(0, hitBottom - hitY), () -> request.accept(id, 0)));
        }
        g.m_280618_();
        // Content height is the number of card rows times 177. For example, 7 boards make 3 rows,
        // or 531 px, so scroll can reach 531 − 271 = 260.
        int content = ((boards.size() + 2) / 3) * 177;
        overviewScrollbar.render(g, 544, 59, 4, 271, 271, Math.max(0, content - 271));
    }

    private void detail(GuiGraphics g, CompoundTag board) {
        button(g, 18, 56, 75, 21, Component.m_237115_("tianji.back"), () -> request.accept("", 0));
        centered(g, title(board.m_128461_("Board")), 279, 62, 260, -12756381, 1.1F);
        if (factionHint(board.m_128461_("Board"))) centered(g, Component.m_237115_("tianji.audience.factions"), 279, 76, 350, -9740471, .7F);
        ListTag entries = board.m_128437_("Entries", 10);
        // Ten entries per page: 23 entries give 3 pages, and 0 entries still give 1. page is
        // clamped because a refresh can shorten the list.
        int pages = Math.max(1, (entries.size() + 9) / 10);
        page = Math.min(page, pages - 1);
        FatePlateArt.card(g, 18, 86, 522, 225, -7705825);
        for (int i = 0; i < 10 && page * 10 + i < entries.size(); i++) {
            CompoundTag row = entries.m_128728_(page * 10 + i);
            int y = 96 + i * 21;
            // Each row is a 508×20 hover area for the entry tooltip; even rows also get a shaded
            // band.
            rowHints.add(new RowHint(25, y - 3, 508, 20, board.m_128461_("Board"), row));
            if (i % 2 == 0) FatePlateArt.rounded(g, 25, y - 3, 508, 20, 4, -658970);
            text(g, Component.m_237113_(Integer.toString(row.m_128451_("Rank"))), 32, y, 28, -7705825, .95F);
            text(g, name(row), 69, y, 164, -13752296, .95F);
            text(g, status(row), 242, y, 66, -9740471, .8F);
            if (row.m_128441_("Race")) text(g, Component.m_237115_("race.teldavo_cultivation." + row.m_128461_("Race")), 242, y + 10, 66, -9740471, .65F);
            text(g, parsed(row.m_128461_("Detail")), 324, y, 191, -12756381, .8F);
            if (board.m_128461_("Board").equals("prodigy")) text(g, Component.m_237110_("tianji.true_age", row.m_128454_("Age")), 324, y + 10, 191, -9740471, .65F);
        }
        if (entries.isEmpty()) centered(g, Component.m_237115_("tianji.empty"), 279, 190, 450, -9740471, 1F);
        // A Self value above 0 shows the viewer's rank; 0 or less shows the unranked text.
        int self = board.m_128451_("Self");
        text(g, Component.m_237110_(self > 0 ? "tianji.self" : "tianji.unranked", self), 24, 321, 235, -7705825, .85F);
        // The next-page button's upper bound uses pages as it was when the button was drawn.
        button(g, 421, 317, 28, 20, Component.m_237113_("‹"), () -> page = Math.max(0, page - 1));
        centered(g, Component.m_237113_((page + 1) + " / " + pages), 475, 323, 49, -9740471, .8F);
        button(g, 503, 317, 28, 20, Component.m_237113_("›"), () -> page = Math.min(pages - 1, page + 1));
    }

    /**
     * True for faction boards when the audience is anything but ALL; in that case a note about the
     * faction audience is shown.
     */
    private boolean factionHint(String id) {
        TianjiBoard board = TianjiBoard.find(id);
        return board != null && board.faction()
                && TianjiAudience.fromId(snapshot.m_128461_("Audience")) != TianjiAudience.ALL;
    }

    /**
     * Uses the same rules as the tooltip's status line: Fallen first, nothing without a Player
     * key, otherwise online, offline or npc.
     */
    private Component status(CompoundTag row) {
        if (row.m_128471_("Fallen")) return Component.m_237115_("tianji.fallen");
        if (!row.m_128441_("Player")) return Component.m_237119_();
        return Component.m_237115_(row.m_128471_("Player")
                ? row.m_128471_("Online") ? "tianji.online" : "tianji.offline" : "tianji.npc");
    }

    private Component name(CompoundTag row) {
        return parsed(row.m_128461_("Name"));
    }

    private Component parsed(String value) {
        try {
            Component c = Component.Serializer.m_130701_(value);
            return c == null ? Component.m_237119_() : c;
        } catch (RuntimeException e) { return Component.m_237113_(value); }
    }

    private Component title(String id) {
        TianjiBoard board = TianjiBoard.find(id);
        return board == null ? Component.m_237119_() : board.title();
    }

    // Draws text shrunk to fit the given width, never scaled above maxScale.
    private void text(GuiGraphics g, Component c, int x, int y, int width, int color, float maxScale) {
        // Max(1, …) keeps an empty text from dividing by zero. For example, 130 px of text in a 91
        // px slot with a .75 maximum is drawn at 0.7.
        float s = Math.min(maxScale, (float) width / Math.max(1, f_96547_.m_92852_(c)));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0.0F); g.m_280168_().m_85841_(s, s, 1.0F);
        g.m_280614_(f_96547_, c, 0, 0, color, false); g.m_280168_().m_85849_();
    }

    private void centered(GuiGraphics g, Component c, int x, int y, int width, int color, float maxScale) {
        // Repeats the scale calculation from text so the left edge can be moved back by half the
        // scaled width.
        float s = Math.min(maxScale, (float) width / Math.max(1, f_96547_.m_92852_(c)));
        text(g, c, Math.round(x - f_96547_.m_92852_(c) * s / 2F), y, width, color, maxScale);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component c, Runnable action) {
        button(g, x, y, w, h, c, action, false);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component c,
            Runnable action, boolean selected) {
        FatePlateArt.surface(g, x, y, w, h, 7, selected
                ? -858426 : -5,
                selected ? -7705825 : -2042696);
        centered(g, c, x + w / 2, y + 6, w - 10, -12756381, .9F);
        // Buttons are added in drawing order, and a click runs the first matching hit.
        hits.add(new Hit(x, y, w, h, action));
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The scrollbar gets the click first, but only in the overview with the picker closed;
        // coordinates are mapped into plate space like the hit tests.
        if (!choosingProjection && snapshot.m_128461_("Selected").isEmpty()
                && overviewScrollbar.mouseClicked((x - left) / scale, (y - top) / scale, button)) {
            return true;
        }
        // Iterates a copy so an action that alters hits cannot disturb the loop; only button 0
        // triggers hits.
        if (button == 0) for (Hit hit : List.copyOf(hits)) if (hit.contains((x - left) / scale, (y - top) / scale)) {
            hit.action.run();
            return true;
        }
        // While the picker is open, a click that hits nothing just dismisses it.
        if (choosingProjection) {
            choosingProjection = false;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape closes the projection picker before the screen itself.
        if (key == 256 && choosingProjection) {
            choosingProjection = false;
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (!choosingProjection && snapshot.m_128461_("Selected").isEmpty()
                && overviewScrollbar.mouseDragged((x - left) / scale, (y - top) / scale, button)) {
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // The release always goes to the scrollbar, so a drag ends even if the view changed during
        // it.
        if (overviewScrollbar.mouseReleased(button)) return true;
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Wheel input is swallowed while the scrollbar is being dragged or the picker is open.
        if (overviewScrollbar.isDragging()) return true;
        if (choosingProjection) return true;
        // An overflowing tooltip takes the wheel first, at 3 lines per notch, clamped so the last
        // window stays full.
        if (hoveredRow != null && tooltipLines.size() > tooltipLimit) {
            tooltipScroll = Math.max(0, Math.min(tooltipLines.size() - tooltipLimit,
                    tooltipScroll - (int) Math.signum(delta) * 3));
            return true;
        }
        // In the detail view the wheel turns pages, with upward scrolling going back a page;
        // detail applies the upper bound on the next render.
        if (!snapshot.m_128461_("Selected").isEmpty()) { page = Math.max(0, page - (int) Math.signum(delta)); return true; }
        int rows = (snapshot.m_128437_("Boards", 10).size() + 2) / 3;
        // Overview scroll moves 28 px per notch, kept between 0 and the same maximum the scrollbar
        // uses.
        scroll = Math.max(0, Math.min(Math.max(0, rows * 177 - 271), scroll - (int) (delta * 28)));
        return true;
    }
}
