/*
 * Checks GrowingBagContainer's size and insertion rules. A growing bag keeps two spare rows of 9
 * past its highest used row and fills partial stacks first. A fixed bag never grows past its size.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GrowingBagContainerTest {
    @Test
    void aGrowingBagWidensAheadOfItsItemsAndAFixedOneStopsAtItsSize() {
        TestHost.get();
        GrowingBagContainer growing = new GrowingBagContainer(10, true);
        // Asked for 10 slots, it still reports 108, which is 12 rows of 9.
        assertEquals(108, growing.m_6643_());
        growing.m_6836_(95, new ItemStack(ModItems.DEMON_BONE.get(), 5));
        // Slot 95 lies in row 10, counting from 0, as 95 / 9 = 10. Two spare rows after it give 13
        // rows × 9 = 117 slots.
        assertEquals(117, growing.m_6643_(), "two spare rows past the row of slot 95");
        // The 5 bones in slot 95 are topped up to 64 with 59, and the other 11 go to slot 0, so
        // nothing is left over and the total is 75.
        ItemStack rest = growing.m_19173_(new ItemStack(ModItems.DEMON_BONE.get(), 70));
        assertTrue(rest.m_41619_());
        assertEquals(75, growing.m_18947_(ModItems.DEMON_BONE.get()));

        GrowingBagContainer loaded = new GrowingBagContainer(108, true);
        // The saved contents of `growing` are loaded into a new bag, and they must come back in
        // the same slots.
        loaded.m_7797_(growing.m_7927_());
        assertEquals(64, loaded.m_8020_(95).m_41613_(), "the partial stack is topped up first");
        assertEquals(11, loaded.m_8020_(0).m_41613_());
        assertEquals(growing.occupiedCount(), loaded.occupiedCount());

        GrowingBagContainer fixed = new GrowingBagContainer(108, false);
        // Slots run from 0 to 107, so 108 is one past the end.
        fixed.m_6836_(108, new ItemStack(ModItems.DEMON_BONE.get()));
        assertTrue(fixed.m_7983_(), "a fixed bag takes no write past its size");
        for (int slot = 0; slot < 108; slot++) {
            fixed.m_6836_(slot, new ItemStack(ModItems.STORAGE_BAG_LOW.get()));
        }
        // With all 108 slots full, the one bone comes back unplaced.
        assertEquals(1, fixed.m_19173_(new ItemStack(ModItems.DEMON_BONE.get())).m_41613_());
        assertEquals(108, fixed.m_6643_());
    }
}
