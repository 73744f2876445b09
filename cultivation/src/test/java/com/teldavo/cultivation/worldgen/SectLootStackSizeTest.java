package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Sect chest loot never hands out a stack larger than its item holds (fragment books come two at a time). */
class SectLootStackSizeTest {
    @Test
    void everySectLootStackFitsItsItem() {
        TestHost.get();
        boolean fragmentPair = false;
        for (long seed = 0L; seed < 512L; seed++) {
            for (ItemStack stack : CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seed))) {
                assertTrue(stack.m_41613_() <= stack.m_41741_(), stack.m_41720_() + " x" + stack.m_41613_() + " at seed " + seed);
                fragmentPair |= stack.m_150930_(ModItems.TECHNIQUE_BOOK_FRAGMENT.get()) && stack.m_41613_() == 2;
            }
        }
        assertTrue(fragmentPair, "the seeds reach a pair of fragment books");
    }
}
