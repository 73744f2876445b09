/*
 * Cycles every LootrCompat.Profile through one chest position: the block is replaced, the FIXED
 * profile gets its item list, the chest is handed the profile's table with seed 7 and then the
 * player, and at least one slot must end up filled. The position is cleared in finally.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

/** Each Lootr profile's table ships, so a chest that names it rolls the loot that the Lootr modifier gives that profile. */
class LootrCompatTablesTest {
    @Test
    void aChestOfEachProfileRollsItsTable() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(18200, 64, 40);
        TestHost.keepLoaded(host.level, pos, pos); // an opened chest's chunk is loaded
        try {
            for (LootrCompat.Profile profile : LootrCompat.Profile.values()) {
                // Setting another block before the chest gives each profile a fresh block entity,
                // with no table or contents left from the previous profile.
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                host.level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
                RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) host.level.m_7702_(pos);
                // Only FIXED needs prepared input, a list under FIXED_ITEMS in the chest's
                // persistent data, here one stack of three low spirit stones.
                if (profile == LootrCompat.Profile.FIXED) {
                    ListTag fixed = new ListTag();
                    fixed.add(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3).m_41739_(new net.minecraft.nbt.CompoundTag()));
                    chest.getPersistentData().m_128365_(LootrCompat.FIXED_ITEMS, fixed);
                }
                // The seed is fixed at 7L, so a profile that rolls nothing fails every run the
                // same way.
                chest.m_59626_(profile.table, 7L);
                chest.m_59640_(host.player);
                boolean rolled = false;
                // Any non-empty slot passes; which items appear is not checked.
                for (int i = 0; i < chest.m_6643_(); i++) {
                    rolled |= !chest.m_8020_(i).m_41619_();
                }
                assertTrue(rolled, profile + " rolled nothing");
            }
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
