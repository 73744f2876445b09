package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import java.util.List;
import org.junit.jupiter.api.Test;

class NpcSpellCasterTest {
    @Test
    void anNpcKnowsOnlyTheSpellsItLearned() {
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(TestHost.get());
        assertFalse(NpcSpellCaster.knows(npc, Spell.FIREBALL));
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        assertTrue(NpcSpellCaster.knows(npc, Spell.FIREBALL));
        assertFalse(NpcSpellCaster.knows(npc, Spell.ICE_LANCE));
    }

    @Test
    void theCostIsTheBaseCostWithEachTechniqueMultiplierRoundedUpInTurn() {
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(TestHost.get());
        assertEquals(Spell.FIREBALL.qiCost(), NpcSpellCaster.spellCost(npc, Spell.FIREBALL));
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_BODY));
        double multiplier = Technique.BASIC_BODY.bonus().qiCostMult;
        assertEquals(Math.max(1L, (long) Math.ceil(Spell.FIREBALL.qiCost() * multiplier)),
                NpcSpellCaster.spellCost(npc, Spell.FIREBALL));
        assertEquals(0L, NpcSpellCaster.channelQiCost(npc, Spell.FIREBALL, 0L));
    }

    @Test
    void aPassiveCombatSpellAloneMakesAFighterButNotARangedOne() {
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(TestHost.get());
        npc.forceLearnSpellForGameTest(Spell.PARASITE_SPIRIT_SEED);
        assertTrue(NpcSpellCaster.hasCombatSpell(npc));
        assertFalse(NpcSpellCaster.hasRangedCombatSpell(npc));
    }

    @Test
    void aMegaCastOfAChargeableSpellCostsTheFixedMegaPrice() {
        assertEquals(120L, NpcSpellCaster.megaCost(Spell.SKY_SPLITTING_SWORD_AURA));
        assertEquals(120L, NpcSpellCaster.megaCost(Spell.BUDDHA_FIRE_LOTUS));
    }

    @Test
    void aCastPaysItsCostAndAnUnaffordableCastTakesNothing() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(host);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        long cost = NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL);
        npc.setCombatQiForGameTest(cost - 1, 1_000L);
        assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, host.player).success());
        assertEquals(cost - 1, npc.getCurrentQi());
        assertEquals(0, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));

        npc.setCombatQiForGameTest(cost, 1_000L);
        assertTrue(NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, host.player).success());
        assertEquals(0L, npc.getCurrentQi());
        assertEquals(1, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));
    }

    @Test
    void passiveCombatSpellsAreNeverCastButCanBeRolled() {
        assertFalse(NpcSpellCaster.SUPPORTED.contains(Spell.PARASITE_SPIRIT_SEED));
        assertTrue(NpcSpellCaster.isPassiveCombatSpell(Spell.PARASITE_SPIRIT_SEED));
        assertTrue(NpcSpellCaster.isRandomlyKnowableByNpc(Spell.PARASITE_SPIRIT_SEED));
    }

    @Test
    void utilityAndPassiveSpellsAreLearnableKnowledge() {
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.ITEM_ATTRACTION));
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.TREASURE_SEIZING));
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.PERSONAL_SPIRIT_SHIELD));
        assertTrue(NpcSpellCaster.isPassiveCombatSpell(Spell.PERSONAL_SPIRIT_SHIELD));
    }
}
