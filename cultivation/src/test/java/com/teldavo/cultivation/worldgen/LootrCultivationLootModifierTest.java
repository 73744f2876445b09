/*
 * Tests the Lootr cultivation loot modifier directly. Its helper parses the modifier from JSON,
 * builds a chest loot context at the chest's centre with random seed 9, and applies it to a list
 * of starting items under a chosen table id. The test covers four tables: a fixed chest returns
 * the stacks stored in the block entity's persistent data, a sect chest gains loot, a Qingqiu
 * chest drops the starting items, and a vanilla dungeon table passes the starting stack through
 * unchanged. The chest is removed in finally.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.LootrCompat;
import host.Launcher;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LootrCultivationLootModifierTest {
    /**
     * Each call parses a new modifier and uses the same seed, so results differ only by table id,
     * chest data and starting items.
     */
    private static List<ItemStack> roll(Launcher host, ResourceLocation table, BlockPos chest, ItemStack... start) {
        LootrCultivationLootModifier modifier = LootrCultivationLootModifier.CODEC.get()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"conditions\":[]}")).result().orElseThrow();
        // The only parameter set is the loot origin, the centre of the chest block. That is how
        // the context ties the roll to this chest.
        LootParams params = new LootParams.Builder(host.level).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(chest))
                .m_287235_(LootContextParamSets.f_81411_);
        // The starting stacks go into a mutable list, because List.of cannot be changed and apply
        // returns a list built from it.
        return modifier.apply(new ObjectArrayList<>(List.of(start)), new LootContext(params, RandomSource.m_216335_(9L), table));
    }

    @Test
    void lootrChestsGetTheirProfilesLootAndOtherTablesAreLeftAlone() {
        Launcher host = TestHost.get();
        BlockPos chest = new BlockPos(17930, 64, 20);
        host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        try {
            ListTag fixed = new ListTag();
            // A single stack of three is written as a tag into a list. The fixed roll below must
            // give back exactly this one stack.
            fixed.add(new ItemStack(Items.f_42416_, 3).m_41739_(new CompoundTag()));
            // Stored under this exact key in the block entity's persistent data. The fixed roll is
            // asserted to return what is stored here.
            host.level.m_7702_(chest).getPersistentData().m_128365_("teldavo_cultivation.lootr_fixed_items_0266", fixed);
            List<ItemStack> fixedLoot = roll(host, LootrCompat.Profile.FIXED.table, chest);
            assertEquals(1, fixedLoot.size());
            // Compares the item and the count of the returned stack with a new stack of the same
            // item, three of them.
            assertTrue(ItemStack.m_41728_(new ItemStack(Items.f_42416_, 3), fixedLoot.get(0)), "a fixed chest gives back the items stored on it");

            List<ItemStack> sect = roll(host, LootrCompat.Profile.SECT.table, chest);
            assertFalse(sect.isEmpty(), "a sect chest is stocked with cultivation loot");
            // Five of this item are passed in as starting loot. The assertion below requires that
            // none of them survive the Qingqiu table.
            List<ItemStack> qingqiu = roll(host, LootrCompat.Profile.QINGQIU.table, chest, new ItemStack(Items.f_42410_, 5));
            assertTrue(qingqiu.stream().noneMatch(s -> s.m_150930_(Items.f_42410_)), "a Qingqiu chest holds only its own loot");

            // A vanilla table id with the same five-item start shows the modifier leaves tables
            // outside its profiles as they came in: one stack, count 5.
            List<ItemStack> vanilla = roll(host, new ResourceLocation("minecraft", "chests/simple_dungeon"), chest, new ItemStack(Items.f_42410_, 5));
            assertEquals(1, vanilla.size());
            assertEquals(5, vanilla.get(0).m_41613_(), "a vanilla table is not cut down");
        } finally {
            host.level.m_7731_(chest, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
