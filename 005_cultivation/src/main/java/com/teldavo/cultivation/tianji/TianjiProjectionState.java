/*
 * Keeps one card of at most ten rows per board in catalog, plus a pinned board, a mode and a queue
 * of per-board rank changes. Mode 0 always shows, 1 shows only during an announcement, and 2 hides
 * and queues nothing. observe replaces the catalog from a full set of cards and queues a
 * before/after Change for each board whose Id/Rank order moved. advance dequeues one change at a
 * time once the current DISPLAY_TICKS window has expired, setting previous, display and startedAt.
 * While idle, display and previous both mirror the pinned board, and write/read round-trip the
 * state, with catalog and queue saved only in persistent form.
 */
package com.teldavo.cultivation.tianji;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Projection state: queues board rank changes and times their announcement animation.
 */
public final class TianjiProjectionState {
    /**
     * An announcement waits 20 ticks, moves for 60 ticks and stays on screen until tick 160 of its
     * window.
     */
    public static final int LEAD_TICKS = 20, MOVE_TICKS = 60, DISPLAY_TICKS = 160;

    private record Change(CompoundTag before, CompoundTag after) {}

    private int mode = 1;
    private TianjiAudience audience = TianjiAudience.ALL;
    private String pinned = TianjiBoard.SUMMIT.id();
    private ListTag catalog = new ListTag();
    /**
     * Keyed by board id. Insertion order makes advance show the oldest board first, and replacing
     * a board's change keeps its place in line.
     */
    private final LinkedHashMap<String, Change> pending = new LinkedHashMap<>();
    private CompoundTag display = empty(pinned), previous = empty(pinned);
    /**
     * initialized stays false until the first observe, which seeds the catalog without queueing
     * changes.
     */
    private boolean initialized, announcing; private long startedAt;

    public int mode() { return mode; }
    public TianjiAudience audience() { return audience; }
    public String pinned() { return pinned; }
    public CompoundTag display() { return display; }
    public CompoundTag previous() { return previous; }
    public long startedAt() { return startedAt; }
    public int pendingCount() { return pending.size(); }

    /** Whether an observed transition still owns this client frame. */
    public boolean announcing(long now) {
        // With startedAt at 1000, this holds for now from 1000 through 1159.
        return announcing && now < startedAt + DISPLAY_TICKS;
    }

    public boolean visible(long now) {
        // Mode 0 always paints, mode 1 paints only during an announcement, and mode 2 never does.
        return mode == 0
                || mode == 1 && announcing(now);
    }

    /** Normalised post-lead translation phase; static pages finish every motion. */
    public float motionProgress(double now) {
        if (!announcing) return 1;
        // Phase 0 until the lead ends, then eased with smoothstep. At startedAt+50, t is
        // (50−20)/60 = 0.5 and the result is 0.5; at startedAt+35, t is 0.25 and the result is
        // 0.15625.
        float t = (float) Math.max(0, Math.min(1, (now - startedAt - LEAD_TICKS) / MOVE_TICKS));
        return t * t * (3 - 2 * t);
    }

    public void setMode(int value) {
        // Out-of-range values are clamped, so 5 becomes hidden mode 2 and −1 becomes 0.
        mode = Math.max(0, Math.min(2, value));
        // Hidden mode drops pending announcements and never paints.
        if (mode == 2) { pending.clear(); announcing = false; }
        // When idle, the display snaps back to the pinned board.
        if (!announcing) showPinned();
    }

    /** Discards the per-audience reconstruction before the next authority apply. */
    public void setAudience(TianjiAudience value, List<CompoundTag> cards, long now) {
        // Reapplying the same audience keeps all state.
        if (audience == value) return;
        // Clearing initialized makes the following observe a first observation, so the new
        // audience's cards are not replayed as rank changes.
        audience = value; catalog = new ListTag(); pending.clear(); initialized = false;
        announcing = false; display = empty(pinned); previous = empty(pinned);
        observe(cards, now);
    }

    /**
     * Unknown boards are rejected; a valid pick forces mode 0 and drops the queue so the chosen
     * board shows at once.
     */
    public boolean select(String board) {
        if (TianjiBoard.find(board) == null) return false;
        pinned = board; mode = 0; pending.clear();
        announcing = false; showPinned(); return true;
    }

    /** Applies one complete board observation. */
    public boolean observe(List<CompoundTag> cards, long now) {
        ListTag next = new ListTag();
        // Builds one card per known board in TianjiBoard order. The first card carrying that
        // board's id wins, a missing board gets an empty card, and each card is cut to ten rows.
        for (TianjiBoard board : TianjiBoard.values()) next.add(boundedCard(cards.stream()
                .filter(c -> board.id().equals(c.m_128461_("Board"))).findFirst().orElseGet(() -> empty(board.id()))));
        // An unchanged catalog only moves the animation clock.
        if (initialized && next.equals(catalog)) return advance(now);
        // Hidden mode queues no announcements.
        if (initialized && mode != 2) {
            for (Tag value : next) {
                CompoundTag card = (CompoundTag) value;
                String board = card.m_128461_("Board");
                CompoundTag old = find(catalog, board); Change queued = pending.get(board);
                // Boards with unchanged ranks and nothing queued are skipped.
                if (sameRanks(old, card) && queued == null) continue;
                // A queued change keeps its original before card and takes the new after card, so
                // several moves collapse into one. If the order returns to that before state, for
                // example A,B to B,A and back to A,B, the queued change is removed.
                CompoundTag from = queued == null ? old.m_6426_() : queued.before;
                if (sameRanks(from, card)) pending.remove(board);
                else pending.put(board, new Change(from, card.m_6426_()));
            }
        }
        boolean first = !initialized; initialized = true; catalog = next;
        // On the first observation, a pinned board with rows is announced once with identical
        // before and after cards.
        if (first && mode != 2 && !rows(find(catalog, pinned)).isEmpty()) {
            display = find(catalog, pinned).m_6426_();
            previous = display.m_6426_();
            startedAt = now; announcing = true;
        }
        // advance may start a queued announcement in the same call.
        advance(now); if (!announcing) showPinned(); return true;
    }

    /** The only pending-dequeue transition and therefore the only overlap boundary. */
    public boolean advance(long now) {
        boolean changed = false;
        // An expired window ends the announcement and counts as a change.
        if (announcing && now >= startedAt + DISPLAY_TICKS) { announcing = false; changed = true; }
        // Hidden mode never dequeues; otherwise the oldest queued change becomes the new
        // announcement.
        if (!announcing && mode != 2 && !pending.isEmpty()) {
            var first = pending.entrySet().iterator(); Change change = first.next().getValue(); first.remove();
            previous = change.before.m_6426_(); display = change.after.m_6426_();
            startedAt = now; announcing = true; changed = true;
        } else if (!announcing && changed) showPinned();
        return changed;
    }

    private void showPinned() {
        display = find(catalog, pinned).m_6426_(); previous = display.m_6426_();
    }

    /**
     * Type 10 selects the compound rows under Entries.
     */
    public static ListTag rows(CompoundTag card) { return card.m_128437_("Entries", 10); }
    /**
     * Rows without an Id never match and give −1.
     */
    public static int indexOf(ListTag rows, CompoundTag row) {
        Tag id = row.m_128423_("Id");
        if (id == null) return -1;
        for (int i = 0; i < rows.size(); i++) if (id.equals(rows.m_128728_(i).m_128423_("Id"))) return i;
        return -1;
    }
    /**
     * Only row count, Id and Rank are compared, so changes to any other row field do not count as
     * a move.
     */
    public static boolean sameRanks(CompoundTag a, CompoundTag b) {
        ListTag left = rows(a), right = rows(b); if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            CompoundTag l = left.m_128728_(i), r = right.m_128728_(i);
            if (!Objects.equals(l.m_128423_("Id"), r.m_128423_("Id")) || l.m_128451_("Rank") != r.m_128451_("Rank")) return false;
        }
        return true;
    }

    private static CompoundTag empty(String board) {
        CompoundTag card = new CompoundTag(); card.m_128359_("Board", board);
        card.m_128365_("Entries", new ListTag()); return card;
    }
    private static CompoundTag find(ListTag cards, String board) {
        for (Tag value : cards) if (value instanceof CompoundTag c && board.equals(c.m_128461_("Board"))) return c;
        // A missing board yields a fresh empty card that is not added to the list.
        return empty(board);
    }
    /**
     * An unknown Board id is refiled under SUMMIT, and at most the first ten rows are copied.
     */
    private static CompoundTag boundedCard(CompoundTag raw) {
        String board = raw.m_128461_("Board");
        if (TianjiBoard.find(board) == null) board = TianjiBoard.SUMMIT.id();
        CompoundTag card = empty(board); ListTag entries = rows(card);
        ListTag source = rows(raw);
        for (int i = 0; i < Math.min(10, source.size()); i++) entries.add(source.m_128728_(i).m_6426_());
        return card;
    }

    public CompoundTag write(boolean persistent) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Projection", mode); tag.m_128359_("PinnedBoard", pinned);
        tag.m_128359_("ProjectionAudience", audience.id());
        tag.m_128365_("Display", display.m_6426_()); tag.m_128365_("Previous", previous.m_6426_());
        tag.m_128379_("Announcing", announcing); tag.m_128356_("AnimationStart", startedAt);
        // The non-persistent form omits catalog, initialized and the queue, carrying only what is
        // needed to draw the current frame.
        if (persistent) {
            tag.m_128379_("Initialized", initialized); tag.m_128365_("Catalog", catalog.m_6426_());
            ListTag queue = new ListTag();
            for (Change c : pending.values()) {
                CompoundTag item = new CompoundTag(); item.m_128365_("Before", c.before.m_6426_());
                item.m_128365_("After", c.after.m_6426_()); queue.add(item);
            } tag.m_128365_("Pending", queue);
        } return tag;
    }

    /** Restores every fact before the first render or transition. */
    public void read(CompoundTag tag) {
        audience = TianjiAudience.fromId(tag.m_128461_("ProjectionAudience"));
        mode = tag.m_128441_("Projection")
                ? Math.max(0, Math.min(2, tag.m_128451_("Projection")))
                : 1;
        // An unknown or absent pinned board falls back to SUMMIT.
        pinned = TianjiBoard.find(tag.m_128461_("PinnedBoard")) == null
                ? TianjiBoard.SUMMIT.id() : tag.m_128461_("PinnedBoard");
        catalog = new ListTag();
        // Falls back to the Entries list when no Catalog is saved.
        ListTag saved = tag.m_128441_("Catalog") ? tag.m_128437_("Catalog", 10)
                : tag.m_128437_("Entries", 10);
        for (TianjiBoard board : TianjiBoard.values()) {
            CompoundTag card = find(saved, board.id());
            if (!card.m_128456_()) catalog.add(boundedCard(card));
        } initialized = tag.m_128441_("Initialized") ? tag.m_128471_("Initialized") : !saved.isEmpty();
        pending.clear(); ListTag queue = tag.m_128437_("Pending", 10);
        // Reads at most one queue item per board; items whose before and after boards differ, or
        // whose board is unknown, are dropped.
        for (int i = 0; i < Math.min(TianjiBoard.values().length, queue.size()); i++) {
            CompoundTag c = queue.m_128728_(i); CompoundTag after = c.m_128469_("After");
            CompoundTag before = c.m_128469_("Before");
            String board = after.m_128461_("Board");
            if (TianjiBoard.find(board) != null && board.equals(before.m_128461_("Board")))
                pending.put(board, new Change(boundedCard(before), boundedCard(after)));
        }
        display = tag.m_128441_("Display") ? boundedCard(tag.m_128469_("Display"))
                : find(catalog, pinned).m_6426_();
        previous = tag.m_128441_("Previous") ? boundedCard(tag.m_128469_("Previous")) : display.m_6426_();
        // Hidden mode never resumes an announcement or keeps a queue.
        announcing = tag.m_128471_("Announcing") && mode != 2;
        startedAt = tag.m_128454_("AnimationStart");
        if (mode == 2) pending.clear();
    }
}
