/*
 * Drops are read by posting a LivingDropsEvent for an unspawned cultivator with a player-caused
 * death, and collecting whatever the handlers add to the list. Both materials' death chances are
 * forced to 1.0 so that every roll hits. A Mahayana cultivator must drop one Dharma Bone and one
 * Dao Trace, and a second post for the same body must drop nothing. A Foundation Building
 * cultivator must drop nothing, and a Body Integration one only the Dharma Bone. The finally block
 * resets both overrides to null.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A slain high-realm cultivator may leave a Dharma Bone and a Dao Trace. */
class ProgressionMaterialDropsTest {
    /**
     * The list starts empty, so its size after the post is exactly the number of drops the
     * handlers added.
     */
    private static List<ItemEntity> drops(Launcher host, WanderingCultivatorEntity victim) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, host.player), drops));
        return drops;
    }

    /**
     * The cultivator is positioned and given a realm but never added to the level; the drop event
     * only needs the entity itself.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(18_900.5, 80, 400.5);
        npc.setRealmForGameTest(realm);
        return npc;
    }

    @Test
    void aMahayanaCultivatorDropsBothMaterialsOnceAndALowerOneNone() {
        Launcher host = TestHost.get();
        try {
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(ModItems.DHARMA_BONE.get()).deathChance(), 1.0);
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(ModItems.DAO_TRACE.get()).deathChance(), 1.0); // every roll hits
            WanderingCultivatorEntity master = cultivator(host, Realm.MAHAYANA);
            List<ItemEntity> drops = drops(host, master);
            assertEquals(2, drops.size());
            assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(ModItems.DHARMA_BONE.get())));
            assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(ModItems.DAO_TRACE.get())));
            // The same cultivator is posted again, so an empty list shows the roll is remembered
            // per body and not repeated.
            assertEquals(0, drops(host, master).size(), "the progression roll happens once per death");

            assertEquals(0, drops(host, cultivator(host, Realm.FOUNDATION_BUILDING)).size(), "below Body Integration nothing drops");
            WanderingCultivatorEntity integration = cultivator(host, Realm.BODY_INTEGRATION);
            List<ItemEntity> bone = drops(host, integration);
            assertEquals(1, bone.size(), "Body Integration rolls only the Dharma Bone");
            assertTrue(bone.get(0).m_32055_().m_150930_(ModItems.DHARMA_BONE.get()));
        } finally {
            // Passing null clears each override, so later tests roll with the configured chances.
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(ModItems.DHARMA_BONE.get()).deathChance(), null);
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.rule(ModItems.DAO_TRACE.get()).deathChance(), null);
        }
    }
}
