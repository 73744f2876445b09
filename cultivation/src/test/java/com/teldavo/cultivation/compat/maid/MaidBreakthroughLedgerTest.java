/*
 * Checks the breakthrough ledger that a maid's cultivation state keeps. Pill spends on the current
 * attempt merge into one row per item and kind. A clearing close moves those rows into a history
 * entry, and all of it survives a save and load round trip. The second test overfills both lists
 * to show that the oldest rows and the oldest closed attempts are dropped first. It also shows
 * that a stored decision text is cut to 160 characters.
 */
package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A maid's breakthrough ledger: what she spent on the attempt at hand, and the attempts she closed, kept in her save. */
class MaidBreakthroughLedgerTest {
    @Test
    void spentPillsMergeByKindAndAClosedAttemptMovesToHistoryAndSurvivesHerSave() {
        Launcher host = TestHost.get();
        EntityMaid maid = new EntityMaid(host.level);
        MaidCultivationState state = new MaidCultivationState();
        ItemStack pill = new ItemStack(ModItems.ZHUJI_DAN.get(), 3);
        // The two CHANCE spends of the same pill, 1 and 2, fold into one row with Count 3. The
        // ROUTE spend of that pill gets its own row, because rows are keyed by item and kind
        // together.
        MaidBreakthroughLedger.record(maid, state, pill, 1L, MaidBreakthroughLedger.Kind.CHANCE);
        MaidBreakthroughLedger.record(maid, state, pill, 2L, MaidBreakthroughLedger.Kind.CHANCE);
        MaidBreakthroughLedger.record(maid, state, pill, 1L, MaidBreakthroughLedger.Kind.ROUTE);
        // An empty stack and a spend of 0 are both expected to leave the ledger untouched, which
        // is why the size check below expects 2 rows and not 4.
        MaidBreakthroughLedger.record(maid, state, ItemStack.f_41583_, 5L, MaidBreakthroughLedger.Kind.CHANCE);
        MaidBreakthroughLedger.record(maid, state, pill, 0L, MaidBreakthroughLedger.Kind.CHANCE);
        ListTag current = MaidBreakthroughLedger.current(state);
        assertEquals(2, current.size(), "one row per item and kind; empty and zero spends leave none");
        assertEquals(3L, current.m_128728_(0).m_128454_("Count"));
        assertEquals("route", current.m_128728_(1).m_128461_("Kind"));
        // The owner's route flag is set before the close, so the reload below can show that a
        // clearing close also resets it.
        MaidBreakthroughLedger.ownerRouteChosen(state, true);
        // The true argument makes this a clearing close. The two current rows become one history
        // entry, the cycle goes from 0 to 1 and the route flag returns to false.
        MaidBreakthroughLedger.close(maid, state, "success", "pure", 80.0, true, 2, 0, 0L);

        // Loading from the saved tag proves that the rows, cycle, flag and history are all stored
        // in the state's save and not only in memory.
        MaidCultivationState loaded = MaidCultivationState.load(state.save());
        assertEquals(0, MaidBreakthroughLedger.current(loaded).size(), "a clearing close starts a new attempt");
        assertEquals(1, MaidBreakthroughLedger.cycle(loaded));
        assertFalse(MaidBreakthroughLedger.ownerRouteChosen(loaded));
        ListTag history = MaidBreakthroughLedger.history(loaded);
        assertEquals(1, history.size());
        assertEquals("success", history.m_128728_(0).m_128461_("Result"));
        // Used holds both rows of the closed attempt, the chance row and the route row; 10 is the
        // NBT tag type for compounds.
        assertEquals(2, history.m_128728_(0).m_128437_("Used", 10).size());
    }

    @Test
    void theLedgerKeepsTheNewest64RowsAnd16ClosedAttempts() {
        Launcher host = TestHost.get();
        EntityMaid maid = new EntityMaid(host.level);
        MaidCultivationState state = new MaidCultivationState();
        // MAX_CURRENT + 3 distinct rows force out exactly three: Batch 0, 1 and 2.
        for (int i = 0; i < MaidBreakthroughLedger.MAX_CURRENT + 3; i++) {
            ItemStack named = new ItemStack(ModItems.ZHUJI_DAN.get());
            named.m_41784_().m_128405_("Batch", i); // tags tell the rows apart
            MaidBreakthroughLedger.record(maid, state, named, 1L, MaidBreakthroughLedger.Kind.CHANCE);
        }
        ListTag current = MaidBreakthroughLedger.current(state);
        assertEquals(MaidBreakthroughLedger.MAX_CURRENT, current.size());
        // The row at index 0 is now Batch 3, the oldest one that survived.
        assertEquals(3, ItemStack.m_41712_(current.m_128728_(0).m_128469_("Item")).m_41783_().m_128451_("Batch"), "the oldest go first");
        // Each close with false appends one history entry without clearing. After MAX_HISTORY + 2
        // closes, "failure 0" and "failure 1" have been evicted and "failure 2" leads.
        for (int i = 0; i < MaidBreakthroughLedger.MAX_HISTORY + 2; i++) {
            MaidBreakthroughLedger.close(maid, state, "failure " + i, "", 10.0, false, 1, 0, 0L);
        }
        ListTag history = MaidBreakthroughLedger.history(state);
        assertEquals(MaidBreakthroughLedger.MAX_HISTORY, history.size());
        assertEquals("failure 2", history.m_128728_(0).m_128461_("Result"));
        assertEquals(MaidBreakthroughLedger.MAX_CURRENT, MaidBreakthroughLedger.current(state).size(), "a close without clearing keeps the rows");
        // Closes that do not clear never advance the cycle.
        assertEquals(0, MaidBreakthroughLedger.cycle(state));
        // A 300-character decision is expected to come back shortened to 160 characters.
        MaidBreakthroughLedger.lastDecision(state, "x".repeat(300));
        assertEquals(160, MaidBreakthroughLedger.lastDecision(state).length());
    }
}
