/*
 * Feeds WorldNaturalLootModifier a list holding one vanilla item followed by the Qingyuan sword,
 * with a fixed seed of 1, under three contexts: an overworld chest table, where the sword is
 * removed; an overworld fishing table, where both stay; and a chest table in the level the server
 * returns for Level.f_46429_, where both stay as well.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.qingyuan.QingyuanContent;
import host.Launcher;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import org.junit.jupiter.api.Test;

class WorldNaturalLootModifierTest {
    /**
     * A fresh list is built for each call, so one case's result cannot leak into the next.
     */
    private static List<net.minecraft.world.item.Item> roll(WorldNaturalLootModifier modifier, ServerLevel level, String table) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(List.of(new ItemStack(Items.f_42410_), new ItemStack(QingyuanContent.SWORD.get())));
        // Only the level and table id are supplied, with no position or entity parameters, so the
        // cap decision can rest only on those two.
        LootContext context = new LootContext(new LootParams.Builder(level).m_287235_(LootContextParamSets.f_81411_), RandomSource.m_216335_(1L),
                new ResourceLocation("minecraft", table));
        return modifier.apply(loot, context).stream().map(ItemStack::m_41720_).toList();
    }


    @Test
    void overworldChestsLoseLootAboveTheCapAndOtherWorldsKeepIt() {
        Launcher host = TestHost.get();
        WorldNaturalLootModifier modifier = WorldNaturalLootModifier.CODEC.get()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"conditions\":[]}")).result().orElseThrow();
        // The whole list is compared in order, so the sword must be removed while the vanilla item
        // stays first.
        assertEquals(List.of(Items.f_42410_), roll(modifier, host.level, "chests/simple_dungeon"), "a supreme sword is over the overworld cap");
        assertEquals(List.of(Items.f_42410_, QingyuanContent.SWORD.get()), roll(modifier, host.level, "gameplay/fishing"),
                "tables that are neither chests nor capped deaths keep everything");
        assertEquals(List.of(Items.f_42410_, QingyuanContent.SWORD.get()),
                roll(modifier, host.server.m_129880_(Level.f_46429_), "chests/simple_dungeon"), "the nether has no cap");
    }
}
