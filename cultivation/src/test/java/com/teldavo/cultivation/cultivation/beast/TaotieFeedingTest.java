package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A taotie grows by eating: each meal adds qi, breakthrough chance and evolution; other beasts gain nothing. */
class TaotieFeedingTest {
    @Test
    void aTaotieGrowsFromItsMealAndAnOrdinaryBeastDoesNot() {
        Launcher host = TestHost.get();
        TaotieEntity taotie = ModEntities.TAOTIE.get().m_20615_(host.level);
        HuangshulangEntity wolf = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        try {
            BeastCultivationData data = BeastCapability.get(taotie).orElseThrow();
            long qi = data.getQiAccumulated();
            int evolution = data.taotie.evolution();
            double chance = data.taotie.chance(data.getRealm().id());
            assertEquals(TaotieFeeding.BONE, TaotieFeeding.block(Blocks.f_50453_.m_49966_()));
            assertEquals(TaotieFeeding.IMMORTAL_BONE, TaotieFeeding.block(ModBlocks.IMMORTAL_BONE_BLOCK.get().m_49966_()));
            TaotieFeeding.grant(taotie, TaotieFeeding.BONE);
            assertEquals(qi + TaotieFeeding.BONE.cultivation(), data.getQiAccumulated());
            assertEquals(evolution + TaotieFeeding.BONE.evolution(), data.taotie.evolution());
            assertTrue(data.taotie.chance(data.getRealm().id()) > chance);

            BeastCultivationData other = BeastCapability.get(wolf).orElseThrow();
            long wolfQi = other.getQiAccumulated();
            assertFalse(TaotieFeeding.applies(wolf));
            TaotieFeeding.grant(wolf, TaotieFeeding.HIGH_CORPSE);
            assertEquals(wolfQi, other.getQiAccumulated());
        } finally {
            taotie.m_146870_();
            wolf.m_146870_();
        }
    }

    @Test
    void aCorpseIsAHighMealFromEarthImmortalOrAThousandQiLayers() {
        assertTrue(TaotieFeeding.highCorpse(Realm.EARTH_IMMORTAL, 0));
        assertTrue(TaotieFeeding.highCorpse(Realm.LOOSE_IMMORTAL, 0));
        assertTrue(TaotieFeeding.highCorpse(Realm.QI_REFINING, 1_000));
        assertFalse(TaotieFeeding.highCorpse(Realm.QI_REFINING, 999));
        assertFalse(TaotieFeeding.highCorpse(Realm.GOLDEN_CORE, 0));
    }
}
