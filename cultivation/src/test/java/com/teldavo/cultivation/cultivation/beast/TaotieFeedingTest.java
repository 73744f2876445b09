/*
 * Exercises TaotieFeeding and the breakthrough roll of a fed taotie. One test snapshots a taotie's
 * beast capability, grants a meal and compares. It also checks that a HuangshulangEntity is left
 * unchanged. Another summons a taotie with seeded capability data and lets the host tick it until
 * it rolls. The last test checks the high-corpse threshold on its own.
 */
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
import net.minecraft.world.entity.Entity;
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
            // data is read live after grant, so the assertions compare it against the qi,
            // evolution and chance captured before the meal.
            BeastCultivationData data = BeastCapability.get(taotie).orElseThrow();
            long qi = data.getQiAccumulated();
            int evolution = data.taotie.evolution();
            double chance = data.taotie.chance(data.getRealm().id());
            // block maps a block state to its meal. Both the vanilla block and the mod's immortal
            // bone block are expected to resolve to a named meal.
            assertEquals(TaotieFeeding.BONE, TaotieFeeding.block(Blocks.f_50453_.m_49966_()));
            assertEquals(TaotieFeeding.IMMORTAL_BONE, TaotieFeeding.block(ModBlocks.IMMORTAL_BONE_BLOCK.get().m_49966_()));
            TaotieFeeding.grant(taotie, TaotieFeeding.BONE);
            assertEquals(qi + TaotieFeeding.BONE.cultivation(), data.getQiAccumulated());
            assertEquals(evolution + TaotieFeeding.BONE.evolution(), data.taotie.evolution());
            // Only a strict rise in chance at the current realm is checked, not its size.
            assertTrue(data.taotie.chance(data.getRealm().id()) > chance);

            BeastCultivationData other = BeastCapability.get(wolf).orElseThrow();
            long wolfQi = other.getQiAccumulated();
            // applies is expected to be false for a non-taotie, and grant on it must then change
            // nothing, even with the richest meal.
            assertFalse(TaotieFeeding.applies(wolf));
            TaotieFeeding.grant(wolf, TaotieFeeding.HIGH_CORPSE);
            assertEquals(wolfQi, other.getQiAccumulated());
        } finally {
            taotie.m_146870_();
            wolf.m_146870_();
        }
    }

    @Test
    void aFedTaotieClimbsOneRealmARollAndItsNextRollWaitsAMinute() {
        Launcher host = TestHost.get();
        // The summon's capability tag seeds the taotie at Qi Refining with 60000 qi and a chance
        // at that stage, so a roll is due once it ticks.
        host.run("/summon teldavo_cultivation:taotie 4 65 4 {ForgeCaps:{\"teldavo_cultivation:beast_cultivation\":{realm:"
                + "\"qi_refining\",qiAccumulated:60000L,TaotieProgression158:1b,Taotie158:{ChanceStage:\"qi_refining\","
                + "ChanceTenths:1000L}}}}");
        TaotieEntity taotie = null;
        // Several taotie may exist in the shared level, so the loop keeps the one with the largest
        // m_19879_ value.
        for (Entity entity : host.level.m_8583_()) {
            if (entity instanceof TaotieEntity found && (taotie == null || found.m_19879_() > taotie.m_19879_())) taotie = found;
        }
        host.run("tick 20");
        BeastCultivationData data = BeastCapability.get(taotie).orElseThrow();
        // The next roll is stored as an absolute tick in the entity's persistent data. After 20
        // ticks the test expects it to be 1200 past the level's m_46467_ value.
        long next = taotie.getPersistentData().m_128454_("TaotieNextBreakthrough158");
        assertEquals(host.level.m_46467_() + 1_200L, next, "a roll, the next a minute away");
        // A roll that misses (a fed taotie's chance is capped at 95 in a hundred) waits for the next.
        if (data.getRealm() == Realm.QI_REFINING) host.run("tick 1200");
        assertEquals(Realm.FOUNDATION_BUILDING, data.getRealm(), "its qi pays up to Golden Core, a roll climbs one realm");
    }

    @Test
    void aCorpseIsAHighMealFromEarthImmortalOrAThousandQiLayers() {
        // Earth Immortal and Loose Immortal count as high at zero layers. Below them 1000 layers
        // is the threshold, inclusive: 1000 passes and 999 fails.
        assertTrue(TaotieFeeding.highCorpse(Realm.EARTH_IMMORTAL, 0));
        assertTrue(TaotieFeeding.highCorpse(Realm.LOOSE_IMMORTAL, 0));
        assertTrue(TaotieFeeding.highCorpse(Realm.QI_REFINING, 1_000));
        assertFalse(TaotieFeeding.highCorpse(Realm.QI_REFINING, 999));
        assertFalse(TaotieFeeding.highCorpse(Realm.GOLDEN_CORE, 0));
    }
}
