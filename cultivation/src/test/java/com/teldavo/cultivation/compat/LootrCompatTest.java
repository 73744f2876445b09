package com.teldavo.cultivation.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

/** Generated containers as the Lootr hooks see them when Lootr is not installed (the host loads no "lootr"). */
class LootrCompatTest {
    @Test
    void withoutLootrARogueCaveChestIsFilledWithItsOwnLoot() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(8_000, 70, 10);
        try {
            assertFalse(LootrCompat.loaded());
            RandomizableContainerBlockEntity chest = chestAt(host, pos);
            RogueCaveLoot.fill(host.level, chest, 42L, false);
            assertFalse(chest.m_7983_(), "the local fallback fills the chest");
            assertFalse(LootrCompat.personal(chest));
            assertFalse(chest.getPersistentData().m_128441_(LootrCompat.CONVERTED));
            // the chest keeps the world it was made in, for the natural-loot filter
            assertEquals("minecraft:overworld", chest.getPersistentData().m_128461_("NaturalLootWorld277"));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aSharedContainerIsProtectedAndNeverCountsAsPersonal() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(8_000, 70, 12);
        try {
            RandomizableContainerBlockEntity chest = chestAt(host, pos);
            assertFalse(LootrCompat.prepare(host.level, chest, LootrCompat.Profile.SECT, 7L, true));
            assertTrue(chest.getPersistentData().m_128471_(LootrCompat.SHARED));
            assertFalse(LootrCompat.prepare(host.level, chest, LootrCompat.Profile.SECT, 7L, false),
                    "without Lootr the caller fills the container itself");
            assertFalse(LootrCompat.menuMatches(chest, chest));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static RandomizableContainerBlockEntity chestAt(Launcher host, BlockPos pos) {
        host.level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        return assertInstanceOf(RandomizableContainerBlockEntity.class, host.level.m_7702_(pos));
    }
}
