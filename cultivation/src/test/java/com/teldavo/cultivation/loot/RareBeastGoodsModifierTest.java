/*
 * For 400 seeds, runs RareBeastGoodsModifier over a one-item table and requires the items it
 * appends to equal RareBeastGoods.roll on a fresh random source built from the same seed. The same
 * seed on a non-chest table must leave the loot unchanged, and the count of chests that gained
 * anything must fall strictly between 10 and 80.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.cultivation.TestHost;
import host.Launcher;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import org.junit.jupiter.api.Test;

/** Chests anywhere may hold a rare beast good: blood essence, a demon core or a beast material. */
class RareBeastGoodsModifierTest {
    /**
     * Every call builds a new random source from seed, so the modifier and the expected roll start
     * from the same sequence; the somemod namespace shows a non-vanilla chest table still counts.
     */
    private static List<Item> roll(Launcher host, RareBeastGoodsModifier modifier, String table, long seed) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(List.of(new ItemStack(Items.f_42410_)));
        LootContext context = new LootContext(new LootParams.Builder(host.level).m_287235_(LootContextParamSets.f_81411_),
                RandomSource.m_216335_(seed), new ResourceLocation("somemod", table));
        return modifier.apply(loot, context).stream().map(ItemStack::m_41720_).toList();
    }

    @Test
    void chestTablesGainTheSeededRollAndOtherTablesNothing() {
        Launcher host = TestHost.get();
        RareBeastGoodsModifier modifier = RareBeastGoodsModifier.CODEC.get()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"conditions\":[]}")).result().orElseThrow();
        int enriched = 0;
        for (long seed = 0; seed < 400; seed++) {
            List<Item> chest = roll(host, modifier, "chests/any_chest", seed);
            List<Item> expected = RareBeastGoods.roll(RandomSource.m_216335_(seed)).stream().map(ItemStack::m_41720_).toList();
            // subList(1, …) skips the table's own item; the appended items must match, in order,
            // the roll from an untouched source with that seed.
            assertEquals(expected, chest.subList(1, chest.size()), "seed " + seed);
            assertEquals(Items.f_42410_, chest.get(0), "the table's own loot stays");
            if (chest.size() > 1) enriched++;
            assertEquals(List.of(Items.f_42410_), roll(host, modifier, "entities/zombie", seed), "not a chest");
        }
        // One in nine of 400 seeds is about 44 chests; the 10 to 80 window allows for seed spread
        // without pinning the exact rate.
        assertTrue(enriched > 10 && enriched < 80, "about one chest in nine gains something: " + enriched);
    }
}
