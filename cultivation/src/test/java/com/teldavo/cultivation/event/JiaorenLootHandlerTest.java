/*
 * Checks Jiaoren drops by reproducing the handler's seeded roll. rollDrops is called with a seed
 * made of an id, the level's game time and SEED_NONCE combined by xor. Ids are tried from 1 until
 * a roll yields the wanted item. A Jiaoren is then built with UUID (0, id) and killed through a
 * posted drop event, and its drops must match that roll. That match relies on the game time
 * staying the same between the search and the event.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A slain Jiaoren leaves what its realm and sex allow: the trident only from a male of Soul Formation or above. */
class JiaorenLootHandlerTest {
    /**
     * Posts a drop event with an empty list, the player given to the damage source, and returns
     * whatever the handlers add to the list.
     */
    private static List<ItemEntity> drops(Launcher host, JiaorenEntity victim) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, host.player), drops));
        return drops;
    }

    /**
     * Builds an unspawned Jiaoren whose UUID carries the id in its low bits, so its drop roll
     * repeats for a given id, and sets its realm and sex through its test hooks.
     */
    private static JiaorenEntity jiaoren(Launcher host, Realm realm, boolean male, long id) {
        JiaorenEntity jiaoren = ModEntities.JIAOREN.get().m_20615_(host.level);
        jiaoren.m_6034_(20_200.5, 70, 100.5);
        jiaoren.m_20084_(new UUID(0L, id));
        BeastCapability.get(jiaoren).orElseThrow().setRealm(realm);
        jiaoren.syncCultivationForGameTest();
        jiaoren.setGenderForGameTest(male);
        return jiaoren;
    }

    private static boolean has(List<ItemEntity> drops, Item item) {
        return drops.stream().anyMatch(d -> d.m_32055_().m_150930_(item));
    }

    @Test
    void theTridentFallsOnlyFromAMaleAndThePearlOnlyFromNascentSoulUp() {
        Launcher host = TestHost.get();
        Realm realm = Realm.VOID_REFINING;
        long id = 1;
        // Searches ids from 1 until a male roll at VOID_REFINING contains the trident; the loop
        // has no upper bound.
        while (!JiaorenLootHandler.rollDrops(false, realm, true,
                RandomSource.m_216335_(id ^ host.level.m_46467_() ^ JiaorenLootHandler.SEED_NONCE))
                .stream().anyMatch(s -> s.m_150930_(ModItems.CANGLAN_TRIDENT.get()))) {
            id++;
        }
        JiaorenEntity male = jiaoren(host, realm, true, id);
        assertEquals(realm, male.getRealm());
        assertTrue(has(drops(host, male), ModItems.CANGLAN_TRIDENT.get()), "the male's lucky roll yields the trident");
        // A second drop event on the same entity must yield nothing.
        assertEquals(0, drops(host, male).size(), "drops are rolled once");
        // A female with the same id, and so the same seed, must not get the trident.
        assertFalse(has(drops(host, jiaoren(host, realm, false, id)), ModItems.CANGLAN_TRIDENT.get()),
                "the same roll leaves a female without the trident");

        // A second search, this time for an id whose roll yields the pearl.
        long pearl = 1;
        while (!JiaorenLootHandler.rollDrops(false, realm, true,
                RandomSource.m_216335_(pearl ^ host.level.m_46467_() ^ JiaorenLootHandler.SEED_NONCE))
                .stream().anyMatch(s -> s.m_150930_(ModItems.JIAO_PEARL.get()))) {
            pearl++;
        }
        assertTrue(has(drops(host, jiaoren(host, realm, true, pearl)), ModItems.JIAO_PEARL.get()));
        // Golden Core males with ids 1 to 40 must all lack the pearl, which checks the realm rule
        // across 40 different seeds.
        for (long other = 1; other <= 40; other++) {
            assertFalse(has(drops(host, jiaoren(host, Realm.GOLDEN_CORE, true, other)), ModItems.JIAO_PEARL.get()),
                    "below Nascent Soul no pearl");
        }
    }
}
