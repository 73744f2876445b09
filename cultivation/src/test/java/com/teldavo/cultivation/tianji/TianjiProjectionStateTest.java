/*
 * Exercises TianjiProjectionState on its own, without a world, feeding it cards built by card
 * along with explicit tick values. observe compares each board's ranked ids with what it saw
 * before. A changed board is shown at once while nothing is running; otherwise it is queued, and a
 * queued change that reverts before its turn is dropped. advance moves to the next queued board
 * only once DISPLAY_TICKS have passed since the running one began. Mode 2 queues nothing and shows
 * a board only after one is pinned with select.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

/** The stele's projection: one board change announced at a time, queued changes collapsing, hidden mode queuing nothing. */
class TianjiProjectionStateTest {
    /**
     * Each card names its board and lists its ids as rows ranked from 1 in the given order.
     */
    private static CompoundTag card(String board, String... ids) {
        CompoundTag card = new CompoundTag();
        card.m_128359_("Board", board);
        ListTag rows = new ListTag();
        for (int i = 0; i < ids.length; i++) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", ids[i]);
            row.m_128405_("Rank", i + 1);
            rows.add(row);
        }
        card.m_128365_("Entries", rows);
        return card;
    }

    @Test
    void changesAreAnnouncedOneAtATimeAndAChangeUndoneBeforeItsTurnIsDropped() {
        TianjiProjectionState state = new TianjiProjectionState();
        // The first observation returns true, so boards seen for the first time count as a change.
        assertTrue(state.observe(List.of(card("summit", "a", "b"), card("dragon", "x", "y")), 0));
        assertTrue(state.visible(10), "the first sight of the pinned board is announced");
        // The announcement's motion is halfway through at tick 50 after starting at tick 0.
        assertEquals(0.5F, state.motionProgress(50), 1e-6);
        assertFalse(state.visible(TianjiProjectionState.DISPLAY_TICKS), "in announcement mode it hides once done");

        // Swapping a and b on the summit board starts a new announcement at tick 200, and the
        // display already shows b first.
        state.observe(List.of(card("summit", "b", "a"), card("dragon", "x", "y")), 200);
        assertTrue(state.announcing(200));
        assertEquals("b", TianjiProjectionState.rows(state.display()).m_128728_(0).m_128461_("Id"));
        // The dragon board changes while summit is still being announced, so it is queued.
        state.observe(List.of(card("summit", "b", "a"), card("dragon", "y", "x")), 210);
        assertEquals(1, state.pendingCount(), "the dragon board waits for the summit announcement");
        // Dragon reverts to x, y, the order last shown, so its queued entry is removed.
        state.observe(List.of(card("summit", "b", "a"), card("dragon", "x", "y")), 220);
        assertEquals(0, state.pendingCount(), "a change undone before its turn is dropped");
        // Dragon changes again at tick 230 and is queued anew.
        state.observe(List.of(card("summit", "b", "a"), card("dragon", "y", "x")), 230);
        // advance refuses while the summit announcement begun at tick 200 is still running.
        assertFalse(state.advance(300), "not before the running announcement ends");
        // Exactly DISPLAY_TICKS after that start, advance moves to the queued dragon board.
        assertTrue(state.advance(200 + TianjiProjectionState.DISPLAY_TICKS));
        assertEquals("dragon", state.display().m_128461_("Board"));

        // From mode 2 on, observe queues no changes and nothing is visible until a board is
        // pinned.
        state.setMode(2);
        state.observe(List.of(card("summit", "a", "b"), card("dragon", "x", "y")), 500);
        assertEquals(0, state.pendingCount(), "hidden mode queues nothing");
        assertFalse(state.visible(501));
        // select returns false for an unknown board name and true for a board it has seen.
        assertFalse(state.select("no_such_board"));
        assertTrue(state.select("dragon"));
        assertTrue(state.visible(502), "pinning a board shows it always");
    }
}
