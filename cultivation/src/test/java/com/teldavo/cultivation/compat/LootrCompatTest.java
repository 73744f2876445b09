/*
 * Checks how LootrCompat handles generated chests on the shared host, first with Lootr absent and
 * then with it loaded by loadLootr. Each test places chests through chestAt at its own positions
 * near x 8000 and resets those blocks in finally. The Lootr tests also remove "lootr" from the mod
 * list again, so later tests see it absent. Without Lootr, fill and prepare leave loot to the
 * local code and mark containers in their persistent data. With Lootr, a plain chest becomes a
 * Lootr chest that keeps only a loot table, while an authored chest keeps its items under
 * FIXED_ITEMS.
 */
package com.teldavo.cultivation.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;
import noobanidus.mods.lootr.config.ConfigManager;
import noobanidus.mods.lootr.init.ModBlocks;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

/** Generated containers as the Lootr hooks see them, without Lootr (the host loads none) and with it. */
class LootrCompatTest {
    @Test
    void withoutLootrARogueCaveChestIsFilledWithItsOwnLoot() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(8_000, 70, 10);
        try {
            // With no Lootr loaded, this test exercises the local path.
            assertFalse(LootrCompat.loaded());
            RandomizableContainerBlockEntity chest = chestAt(host, pos);
            RogueCaveLoot.fill(host.level, chest, 42L, false);
            assertFalse(chest.m_7983_(), "the local fallback fills the chest");
            // A chest that stayed vanilla is not personal and carries no CONVERTED mark.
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
            // The last argument marks the container shared: prepare returns false and records
            // SHARED in the container's persistent data.
            assertFalse(LootrCompat.prepare(host.level, chest, LootrCompat.Profile.SECT, 7L, true));
            assertTrue(chest.getPersistentData().m_128471_(LootrCompat.SHARED));
            assertFalse(LootrCompat.prepare(host.level, chest, LootrCompat.Profile.SECT, 7L, false),
                    "without Lootr the caller fills the container itself");
            // menuMatches answers false even when the same shared chest is passed as both
            // arguments.
            assertFalse(LootrCompat.menuMatches(chest, chest));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Places a block at pos and returns its block entity, failing the test if that entity is not a
     * RandomizableContainerBlockEntity.
     */
    private static RandomizableContainerBlockEntity chestAt(Launcher host, BlockPos pos) {
        host.level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        return assertInstanceOf(RandomizableContainerBlockEntity.class, host.level.m_7702_(pos));
    }

    @Test
    void withLootrAGeneratedChestBecomesALootrChestThatRollsItsProfileTableForEachPlayer() {
        Launcher host = TestHost.get();
        BlockPos plain = new BlockPos(8_000, 70, 14);
        BlockPos authored = new BlockPos(8_000, 70, 16);
        // Lootr is loaded before the try, and the finally removes it again even when an assertion
        // fails.
        loadLootr();
        try {
            RandomizableContainerBlockEntity chest = chestAt(host, plain);
            RogueCaveLoot.fill(host.level, chest, 42L, false);
            // The block entity is fetched again after fill, since the conversion replaces the
            // block at the position.
            BlockEntity converted = host.level.m_7702_(plain);
            assertSame(ModBlocks.CHEST.get(), host.level.m_8055_(plain).m_60734_());
            assertInstanceOf(ILootBlockEntity.class, converted);
            assertTrue(LootrCompat.personal(converted));
            assertTrue(converted.getPersistentData().m_128471_(LootrCompat.CONVERTED));
            // The saved tag is read for the profile's table name and checked for the absence of an
            // Items list.
            CompoundTag saved = converted.m_187482_();
            assertEquals(LootrCompat.Profile.ROGUE_CAVE.table.toString(), saved.m_128461_("LootTable"),
                    "its table is left for each player to roll, and no shared loot is put in");
            assertFalse(saved.m_128441_("Items"));

            RandomizableContainerBlockEntity kept = chestAt(host, authored);
            kept.m_6836_(0, new ItemStack(Items.f_42416_, 5)); // items a builder put in by hand
            // The authored chest is converted even though it was prepared with the QINGQIU
            // profile; it takes the FIXED profile's table instead.
            assertTrue(LootrCompat.prepare(host.level, kept, LootrCompat.Profile.QINGQIU, 7L, false));
            BlockEntity fixed = host.level.m_7702_(authored);
            assertEquals(LootrCompat.Profile.FIXED.table.toString(), fixed.m_187482_().m_128461_("LootTable"));
            // One entry, for the single stack placed in slot 0.
            assertEquals(1, fixed.getPersistentData().m_128437_(LootrCompat.FIXED_ITEMS, 10).size(), "the authored stack is kept for every player");
        } finally {
            ModList.get().remove("lootr");
            host.level.m_7731_(plain, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(authored, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void withLootrSharedOrDisabledStorageStaysAVanillaChest() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(8_000, 70, 18);
        loadLootr();
        try {
            RandomizableContainerBlockEntity shared = chestAt(host, pos);
            assertFalse(LootrCompat.prepare(host.level, shared, LootrCompat.Profile.SECT, 7L, true));
            // Called again without the shared flag, prepare still refuses, because the first call
            // marked the chest shared.
            assertFalse(LootrCompat.prepare(host.level, shared, LootrCompat.Profile.SECT, 7L, false));
            assertSame(Blocks.f_50087_, host.level.m_8055_(pos).m_60734_(), "a shared container is never converted");
            RandomizableContainerBlockEntity chest = chestAt(host, pos.m_7494_());
            // Lootr's own disable switch also stops the conversion, and an inner finally sets it
            // back so later tests see it off.
            ConfigManager.DISABLE.set(true);
            try {
                assertFalse(LootrCompat.prepare(host.level, chest, LootrCompat.Profile.SECT, 7L, false));
            } finally {
                ConfigManager.DISABLE.set(false);
            }
            assertSame(Blocks.f_50087_, host.level.m_8055_(pos.m_7494_()).m_60734_());
        } finally {
            ModList.get().remove("lootr");
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Lootr is loaded, as when it is installed: it registers its blocks once and counts as loaded. */
    private static void loadLootr() {
        // Registration runs at most once per JVM; the presence check skips it when an earlier test
        // already registered Lootr's blocks.
        if (!ModBlocks.CHEST.isPresent()) {
            EventBus lootrBus = new EventBus();
            ModBlocks.REGISTER.register(lootrBus);
            // Posting a RegisterEvent for the block registry on a private bus makes Lootr's
            // deferred register add its blocks.
            lootrBus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCKS));
        }
        // Marks lootr as loaded, and callers remove it again in their finally.
        ModList.get().add("lootr");
    }
}
