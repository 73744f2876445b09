/*
 * Checks NPC life rules that come from other systems. These cover the qi a cultivator keeps when
 * absorbing at its world's ceiling, the layer a natural birth is capped at, and a demon's shown
 * lifespan and a Wu ancestor's muscle. They also cover the Taixuan technique's rank by realm and
 * the blueprint a structure birth stocks. The npc helper builds every cultivator at one fixed
 * position in the host level, and each test creates its own.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Random;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

/** A cultivator's life runs by the parts' rules: his world's share, his birth, lifespan, ancestry, arts and stock. */
class NpcLifeRulesTest {
    private static WanderingCultivatorEntity npc(Launcher host) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(156_900.5D, 64.0D, 140.5D);
        return npc;
    }

    @Test
    void atItsWorldsCeilingACultivatorKeepsAHundredthOfWhatItAbsorbs() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity capped = npc(host);
        capped.setRealmForGameTest(Realm.SOUL_FORMATION);
        // The 90 hundredths are carried, so nothing is kept yet.
        assertEquals(0L, capped.absorbCultivationQi(90), "90 of 100 carried");
        // Adding 20 brings the carry to 110, so one unit is kept and 10 carry on.
        assertEquals(1L, capped.absorbCultivationQi(20));
        WanderingCultivatorEntity below = npc(host);
        // Nascent Soul is below the ceiling, so the full 90 is kept.
        below.setRealmForGameTest(Realm.NASCENT_SOUL);
        assertEquals(90L, below.absorbCultivationQi(90));
    }

    @Test
    void aWildBirthsQiLayerStopsAtItsWorldsCeiling() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("forcedRealmId", Realm.QI_REFINING.id());
        // The forced layer of 2000 asks for far more than the ceiling allows.
        tag.m_128405_("forcedQiLayer", 2000);
        npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), MobSpawnType.NATURAL, null, tag);
        assertEquals(500L, npc.qiLayer(), "the Overworld's ceiling, Soul Formation, anchors at layer 500");
    }

    @Test
    void aDemonsShownLifespanIsFiveTimesItsRealmsAndAWuAncestorsMuscleCarriesItsBlood() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity demon = npc(host);
        demon.setRealmForGameTest(Realm.GOLDEN_CORE);
        demon.setNpcRace(Race.DEMON, BeastLineage.SHUANG_YA, false);
        // At Golden Core, the shown lifespan must be five times that realm's base lifespan.
        assertEquals(5 * Realm.GOLDEN_CORE.baseLifespan(), SectSavedData.displayedNpcLifespan(demon));
        WanderingCultivatorEntity wu = npc(host);
        wu.setNpcRace(Race.WU, null, false);
        // With an ancestral bloodline, final muscle must equal that bloodline's attribute bonus.
        wu.setWuBloodline(WuBloodline.ANCESTRAL);
        assertEquals(WuBloodline.ANCESTRAL.attributeBonus(), WuCultivationRules.finalMuscle(wu));
    }

    @Test
    void aTrueImmortalsTaixuanStandsAtItsRealmsRank() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // The technique is learned once. Its rank then follows the realm: 0 at Golden Core and 5
        // at True Immortal.
        npc.learnSectRewardTechnique(Technique.TAIXUAN_EXTINCTION);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        assertEquals(0, TaixuanTechnique.rank(npc));
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        assertEquals(5, TaixuanTechnique.rank(npc));
    }

    @Test
    void aStructureBirthStocksTheBlueprintItsUuidRolls() {
        Launcher host = TestHost.get();
        // The fixed seed makes the search repeatable: ids are drawn until one rolls a blueprint.
        Random random = new Random(1619L);
        UUID id;
        do {
            id = new UUID(random.nextLong(), random.nextLong());
        } while (RefiningBlueprintLootRules.rollNpcBlueprint(id) == null);
        // The same id is rolled again, and the test expects the same blueprint, so the roll
        // depends only on the UUID.
        Item blueprint = RefiningBlueprintLootRules.rollNpcBlueprint(id);
        WanderingCultivatorEntity npc = npc(host);
        // The UUID is set before spawn setup so that the stocked blueprint matches the roll above.
        npc.m_20084_(id);
        npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), MobSpawnType.STRUCTURE, null, null);
        // After a STRUCTURE spawn, exactly one copy of the rolled blueprint must be counted in the
        // NPC's stock.
        assertEquals(1, npc.m_35311_().m_18947_(blueprint));
    }
}
