/*
 * Posts LivingDropsEvent by hand for Huangshulang beasts of chosen realms to check the
 * breakthrough drops: four pills and the demon core of the beast's realm. Each pill's death chance
 * is forced to 1.0 through ModCommonConfig, so every case is a sure drop or a sure miss. The cases
 * are no killer, a self-kill, a kill by the player, a repeat kill of the same beast and a mortal
 * beast. Only a kill by another entity rolls, it rolls once per beast, and a killerless death
 * leaves that roll unused. The overrides are cleared with null in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A cultivated beast slain by someone leaves its demon core and, by the breakthrough loot table, the qi and origin pills: once. */
class EternalQiPillDropHandlerTest {
    /**
     * Posts a drops event with an empty list that handlers may append to, then returns that list;
     * killer may be null to stand for a death with no slayer.
     */
    private static List<ItemEntity> drops(HuangshulangEntity victim, Entity killer) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, killer), drops));
        return drops;
    }

    /**
     * Counts the dropped item entities whose stack holds the given item.
     */
    private static long count(List<ItemEntity> drops, Item item) {
        return drops.stream().filter(d -> d.m_32055_().m_150930_(item)).count();
    }

    private static HuangshulangEntity beast(Launcher host, Realm realm) {
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        // The beast gets a position but is never added to the level; the handlers see it only
        // through the drops event.
        beast.m_6034_(20_400.5, 80, 100.5);
        BeastCapability.get(beast).orElseThrow().setRealm(realm);
        return beast;
    }

    @Test
    void aSlainCultivatedBeastDropsEachPillAndItsCoreOnceAndAMortalOrUnslainOneNothing() {
        Launcher host = TestHost.get();
        List<Item> pills = List.of(ModItems.ETERNAL_QI_GATHERING_PILL.get(), ModItems.MYRIAD_QI_GATHERING_PILL.get(),
                ModItems.ORIGIN_ASCENSION_PILL.get(), ModItems.ORIGIN_RENEWAL_PILL.get());
        try {
            for (Item pill : pills) {
                // A chance of 1.0 takes chance out of the pill rolls, so a zero count below means
                // the handler chose not to roll.
                ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(pill).deathChance(), 1.0);
            }
            Item core = ModItems.DEMON_CORES.get(Realm.GOLDEN_CORE).get();
            HuangshulangEntity beast = beast(host, Realm.GOLDEN_CORE);
            List<ItemEntity> none = drops(beast, null);
            assertTrue(pills.stream().allMatch(p -> count(none, p) == 0) && count(none, core) == 0, "no slayer, no roll");
            // A second, fresh golden-core beast with no killer also drops no pills, so the zero
            // above is not caused by that beast's earlier event.
            assertEquals(0, pills.stream().mapToLong(p -> count(drops(beast(host, Realm.GOLDEN_CORE), null), p)).sum());
            // The beast credited as its own killer earns neither its core nor any pill.
            List<ItemEntity> self = drops(beast, beast);
            assertEquals(0, count(self, core) + pills.stream().mapToLong(p -> count(self, p)).sum(), "a self-kill earns nothing");

            // This beast has already died once with no killer and once by its own hand, yet it now
            // drops every pill once, so those deaths left its roll unused.
            List<ItemEntity> slain = drops(beast, host.player);
            for (Item pill : pills) {
                assertEquals(1, count(slain, pill), pill + " drops once the beast is slain (a killerless death did not use the roll)");
            }
            assertEquals(1, count(slain, core), "the intact core of its realm");
            // A second player kill of the same beast drops nothing, because the first paid kill
            // spent its roll.
            List<ItemEntity> again = drops(beast, host.player);
            assertEquals(0, count(again, core) + pills.stream().mapToLong(p -> count(again, p)).sum(), "rolled once per beast");

            List<ItemEntity> mortal = drops(beast(host, Realm.MORTAL), host.player);
            assertEquals(0, pills.stream().mapToLong(p -> count(mortal, p)).sum(), "a mortal beast is no material source");
        } finally {
            for (Item pill : pills) {
                // Passing null removes each override so the configured chances apply again.
                ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(pill).deathChance(), null);
            }
        }
    }
}
