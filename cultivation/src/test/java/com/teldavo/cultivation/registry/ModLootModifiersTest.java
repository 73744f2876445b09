/*
 * Registers a throwaway loot table on the server under a real chest-table id, places a chest, sets
 * that table and a seed on it, and reads back the slots as "item" + "x" + "count" strings. The
 * tests compare those lists while varying what the mod's modifiers check: the level, a stored item
 * list, or a grave flag in the chest's persistent data.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.loot.JiangshiGuideLoot;
import com.teldavo.cultivation.loot.RareBeastGoods;
import com.teldavo.cultivation.qingyuan.QingyuanContent;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;
import org.junit.jupiter.api.Test;

/** The global loot modifiers the mod's data lists change what a chest's loot table rolls when it is opened. */
class ModLootModifiersTest {
    /**
     * One fixed spot shared by every test; open() places the chest there and removes it each time.
     */
    private static final BlockPos CHEST = new BlockPos(30000, 64, 10);

    /** Rolls the table (known to the server's loot data as holding the stacks) into a chest placed in the level. */
    private static List<String> open(Launcher host, ServerLevel level, ResourceLocation table, long seed, CompoundTag chestData, ItemStack... stacks) {
        // Replaces whatever the server holds under this id; the finally block registers
        // LootTable.f_79105_ there afterwards, so the id does not keep the test's stacks.
        host.server.m_278653_().register(table, new LootTable(table, List.of(stacks)));
        level.m_7731_(CHEST, Blocks.f_50087_.m_49966_(), 3);
        try {
            RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) level.m_7702_(CHEST);
            // Merged into the chest's persistent data before the table and seed are applied.
            chest.getPersistentData().m_128391_(chestData);
            chest.m_59626_(table, seed);
            List<String> items = new ArrayList<>();
            // Reads every slot in order and skips empty ones; the order matters because callers
            // compare whole lists.
            for (int i = 0; i < chest.m_6643_(); i++) {
                if (!chest.m_8020_(i).m_41619_()) items.add(chest.m_8020_(i).m_41720_() + "x" + chest.m_8020_(i).m_41613_());
            }
            return items;
        } finally {
            level.m_7731_(CHEST, Blocks.f_50016_.m_49966_(), 3);
            host.server.m_278653_().register(table, LootTable.f_79105_);
        }
    }

    @Test
    void aChestTableGainsTheRareBeastGoodsOfItsSeededRoll() {
        Launcher host = TestHost.get();
        // The expected list starts with the table's single stack and then adds what RareBeastGoods
        // rolls from a fresh random seeded with 38, the same seed the chest gets, so the modifier
        // must draw the same sequence.
        List<String> expected = new ArrayList<>(List.of(Items.f_42410_ + "x1"));
        RareBeastGoods.roll(RandomSource.m_216335_(38L)).forEach(s -> expected.add(s.m_41720_() + "x" + s.m_41613_()));
        // Guards against a seed that rolls no goods, which would let the comparison pass without
        // testing the modifier.
        assertTrue(expected.size() > 1, "seed 38 draws rare goods");
        assertEquals(expected, open(host, host.server.m_129880_(Level.f_46429_), new ResourceLocation("minecraft", "chests/simple_dungeon"),
                38L, new CompoundTag(), new ItemStack(Items.f_42410_)));
    }

    @Test
    void anOverworldChestLosesLootAboveTheWorldsCap() {
        Launcher host = TestHost.get();
        // The table holds an ordinary stack and the Qingyuan sword; in host.level only the
        // ordinary one should remain.
        List<String> items = open(host, host.level, new ResourceLocation("minecraft", "chests/simple_dungeon"), 5L, new CompoundTag(),
                new ItemStack(Items.f_42410_), new ItemStack(QingyuanContent.SWORD.get()));
        assertTrue(items.contains(Items.f_42410_ + "x1"), items.toString());
        assertFalse(items.contains(QingyuanContent.SWORD.get() + "x1"), "a supreme sword is over the overworld cap: " + items);
    }

    @Test
    void aFixedLootrTableGivesTheItemsStoredOnTheChest() {
        Launcher host = TestHost.get();
        ListTag fixed = new ListTag();
        fixed.add(new ItemStack(Items.f_42416_, 3).m_41739_(new CompoundTag()));
        CompoundTag data = new CompoundTag();
        data.m_128365_("teldavo_cultivation.lootr_fixed_items_0266", fixed);
        // No stacks are registered, so every item in the result must come from the list stored in
        // the chest data under that key.
        assertEquals(List.of(Items.f_42416_ + "x3"), open(host, host.level, LootrCompat.Profile.FIXED.table, 5L, data));
    }

    @Test
    void aGraveChestGainsAJiangshiGuideWhereAnOrdinaryOneDoesNot() {
        Launcher host = TestHost.get();
        CompoundTag grave = new CompoundTag();
        grave.m_128379_(JiangshiGuideLoot.GRAVE, true);
        String guide = ModItems.JIANGSHI_GUIDE.get() + "x1";
        ResourceLocation table = new ResourceLocation("minecraft", "chests/abandoned_mineshaft");
        // The same table, seed and stack are used both times; only the grave flag in the chest
        // data differs.
        assertTrue(open(host, host.level, table, 7L, grave, new ItemStack(Items.f_42410_)).contains(guide));
        assertFalse(open(host, host.level, table, 7L, new CompoundTag(), new ItemStack(Items.f_42410_)).contains(guide));
    }
}
