/*
 * Tests the remains' one-time intake of a corpse snapshot and how menu edits are committed.
 * acceptCorpseSnapshot takes a list only when it has exactly CONTAINER_SIZE slots and the heap is
 * still empty. commitMenuContents applies the edited list only when the list the menu first saw
 * still matches the current contents.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Bone remains take a dead body's belongings once, 54 slots, and a menu commits only from the contents it saw. */
class BoneRemainsBlockEntityTest {
    /**
     * Builds a full-size list with five in slot 0 and two in slot 7, a total of 7. Slot 9 is null,
     * and the snapshot is still accepted.
     */
    private static List<ItemStack> snapshot() {
        List<ItemStack> slots = new ArrayList<>(Collections.nCopies(BoneRemainsBlockEntity.CONTAINER_SIZE, ItemStack.f_41583_));
        slots.set(0, new ItemStack(Items.f_42415_, 5));
        slots.set(7, new ItemStack(Items.f_42416_, 2));
        slots.set(9, null);
        return slots;
    }

    @Test
    void anEmptyHeapTakesTheSnapshotOnceAndAStaleMenuCannotCommit() {
        TestHost.get();
        BoneRemainsBlockEntity remains = new BoneRemainsBlockEntity(new BlockPos(12_200, 70, 100), ModBlocks.BONE_REMAINS.get().m_49966_());
        // Refused because a one-element list is not CONTAINER_SIZE long.
        assertFalse(remains.acceptCorpseSnapshot(List.of(new ItemStack(Items.f_42415_))), "54 slots or nothing");
        assertTrue(remains.acceptCorpseSnapshot(snapshot()));
        assertEquals(7, remains.totalItemCount());
        // The second full snapshot is refused because the heap now holds 7 items.
        assertFalse(remains.acceptCorpseSnapshot(snapshot()), "only an empty heap takes a body's belongings");
        assertFalse(remains.matchesNpcDeathReceipt(UUID.randomUUID(), UUID.randomUUID()), "not linked to a receipt");

        // Records, slot by slot, what a menu would have seen when it opened.
        List<ItemStack> seen = new ArrayList<>();
        for (int i = 0; i < BoneRemainsBlockEntity.CONTAINER_SIZE; i++) {
            seen.add(remains.m_8020_(i).m_41777_());
        }
        // taken empties slot 0 (the five items), while stale pretends slot 7 was already empty, as
        // if the contents had changed under the menu.
        List<ItemStack> taken = new ArrayList<>(seen);
        taken.set(0, ItemStack.f_41583_);
        List<ItemStack> stale = new ArrayList<>(seen);
        stale.set(7, ItemStack.f_41583_);
        // The stale list differs from the real contents, so nothing is applied and the total stays
        // 7.
        assertFalse(remains.commitMenuContents(stale, taken), "the menu saw other contents");
        assertEquals(7, remains.totalItemCount());
        assertTrue(remains.commitMenuContents(seen, taken));
        // 7 minus the five taken from slot 0 leaves 2.
        assertEquals(2, remains.totalItemCount());
    }
}
