/*
 * Checks a sect smelter's claim rules. While unclaimed, it accepts an item in slot 0. One sect can
 * claim it, and may claim it again. A second sect is refused, and while claimed the smelter
 * refuses items. The owner survives a save into a freshly built entity. After release, a smelter
 * that holds items cannot be claimed.
 */
package com.teldavo.cultivation.block.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A sect may claim an empty smelter; while claimed nobody else puts items in, and the claim is saved with it. */
class SectSmelterBlockEntityTest {
    @Test
    void anEmptySmelterIsClaimedByOneSectLockedAndSaved() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(11_600, 70, 100);
        host.level.m_7731_(pos, ModBlocks.SECT_SMELTER.get().m_49966_(), 3);
        try {
            SectSmelterBlockEntity smelter = (SectSmelterBlockEntity) host.level.m_7702_(pos);
            assertTrue(smelter.m_7013_(0, new ItemStack(Items.f_42416_)), "an unclaimed smelter takes ore");
            assertTrue(smelter.claim("sect-a"));
            // Repeating the claim with the same owner must still return true, so a claim is not a
            // one-shot toggle.
            assertTrue(smelter.claim("sect-a"), "the owner may claim again");
            assertFalse(smelter.claim("sect-b"));
            assertFalse(smelter.m_7013_(0, new ItemStack(Items.f_42416_)), "locked while claimed");

            // A separate entity at the same position and state loads the saved tag, so its owner
            // value can only have come through the save.
            SectSmelterBlockEntity copy = new SectSmelterBlockEntity(pos, smelter.m_58900_());
            copy.m_142466_(smelter.m_187482_());
            assertEquals("sect-a", copy.owner);

            smelter.release();
            assertEquals("", smelter.owner);
            smelter.m_6836_(0, new ItemStack(Items.f_42416_));
            // Ownership was cleared just above, so the refusal here rests only on slot 0 holding
            // an item.
            assertFalse(smelter.claim("sect-b"), "a smelter holding items cannot be claimed");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
