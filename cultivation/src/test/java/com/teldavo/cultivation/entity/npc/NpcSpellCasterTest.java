/*
 * Exercises NpcSpellCaster's rules on a WanderingCultivatorEntity: which spells count as known,
 * how the Qi cost is built from technique multipliers, which passive spells make an NPC a fighter,
 * and the fixed mega cost. A cast at one Qi short fails without charging, while one at exact cost
 * spends all Qi and adds a repeat penalty. Meng Po's Shatter Void at a nether target defers both
 * travel and payment to MengPoTravelHandler. The static lists separate spells the NPC casts from
 * spells it only knows.
 */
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
        // Fireball is unknown until it is forced in, and learning it does not make Ice Lance
        // known.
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
        // Each multiplier is applied and rounded up, and the result is kept at least 1. For a base
        // cost of 30 and a multiplier of 0.85, 25.5 rounds up to 26.
        assertEquals(Math.max(1L, (long) Math.ceil(Spell.FIREBALL.qiCost() * multiplier)),
                NpcSpellCaster.spellCost(npc, Spell.FIREBALL));
        // Channelling for zero ticks costs nothing.
        assertEquals(0L, NpcSpellCaster.channelQiCost(npc, Spell.FIREBALL, 0L));
    }

    @Test
    void aPassiveCombatSpellAloneMakesAFighterButNotARangedOne() {
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(TestHost.get());
        // The passive Parasite Spirit Seed alone is enough to count as a combat spell, but it does
        // not count as a ranged one.
        npc.forceLearnSpellForGameTest(Spell.PARASITE_SPIRIT_SEED);
        assertTrue(NpcSpellCaster.hasCombatSpell(npc));
        assertFalse(NpcSpellCaster.hasRangedCombatSpell(npc));
    }

    @Test
    void aMegaCastOfAChargeableSpellCostsTheFixedMegaPrice() {
        // Both chargeable spells share the same fixed mega cost of 120.
        assertEquals(120L, NpcSpellCaster.megaCost(Spell.SKY_SPLITTING_SWORD_AURA));
        assertEquals(120L, NpcSpellCaster.megaCost(Spell.BUDDHA_FIRE_LOTUS));
    }

    @Test
    void aCastPaysItsCostAndAnUnaffordableCastTakesNothing() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(host);
        // Beside the player on the spawn's ground, in sight of him.
        npc.m_6034_(host.player.m_20185_() + 3.0D, host.player.m_20186_(), host.player.m_20189_());
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        // The cost is read through the same path the cast uses, so one short and exactly enough
        // are measured against what is really charged.
        long cost = NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL);
        // With one Qi short of the cost, the cast fails, no Qi is taken, and no repeat penalty is
        // recorded.
        npc.setCombatQiForGameTest(cost - 1, 1_000L);
        assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, host.player).success());
        assertEquals(cost - 1, npc.getCurrentQi());
        assertEquals(0, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));

        // With exactly the cost, the cast succeeds, so the affordability check accepts equality.
        // Qi falls to 0 and the repeat penalty for Fireball becomes 1.
        npc.setCombatQiForGameTest(cost, 1_000L);
        assertTrue(NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, host.player).success());
        assertEquals(0L, npc.getCurrentQi());
        assertEquals(1, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));
    }

    /** Meng Po's Shatter Void at a target in another level requests her trip; the qi is paid at departure. */
    @Test
    void mengPoShatterVoidRequestsATripToATargetInAnotherLevel() {
        Launcher host = TestHost.get();
        // The target is spawned in the nether while Meng Po is in the host level, which is what
        // makes the cast a trip request instead of a direct strike.
        net.minecraft.server.level.ServerLevel nether = host.server.m_129880_(net.minecraft.world.level.Level.f_46429_);
        MengPoEntity mengPo = com.teldavo.cultivation.registry.ModEntities.MENG_PO.get().m_20615_(host.level);
        net.minecraft.world.entity.monster.Husk target = net.minecraft.world.entity.EntityType.f_20458_.m_20615_(nether);
        try {
            net.minecraft.core.BlockPos home = new net.minecraft.core.BlockPos(400_100, 70, 0);
            mengPo.m_20219_(home.m_252807_());
            mengPo.bindBridge(host.level, home.m_6625_(3), home);
            mengPo.m_6518_(host.level, host.level.m_6436_(home), net.minecraft.world.entity.MobSpawnType.STRUCTURE, null, null);
            host.level.m_7967_(mengPo);
            target.m_20219_(new net.minecraft.world.phys.Vec3(400_110.5D, 70.0D, 0.5D));
            nether.m_7967_(target);
            // Qi is read before the cast and must be unchanged afterwards, since payment waits for
            // the departure handled by MengPoTravelHandler.
            long qi = mengPo.getCurrentQi();
            assertTrue(NpcSpellCaster.cast(mengPo, Spell.SHATTER_VOID, target));
            assertTrue(com.teldavo.cultivation.event.MengPoTravelHandler.isPending(mengPo));
            assertEquals(qi, mengPo.getCurrentQi());
        } finally {
            // The pending trip is cancelled before the entities are discarded, so the handler does
            // not hold a trip for a removed entity.
            com.teldavo.cultivation.event.MengPoTravelHandler.cancel(mengPo);
            mengPo.m_146870_();
            target.m_146870_();
        }
    }

    @Test
    void passiveCombatSpellsAreNeverCastButCanBeRolled() {
        // Parasite Spirit Seed is outside SUPPORTED, so it is never cast, yet it still counts as
        // passive and can be given to an NPC at random.
        assertFalse(NpcSpellCaster.SUPPORTED.contains(Spell.PARASITE_SPIRIT_SEED));
        assertTrue(NpcSpellCaster.isPassiveCombatSpell(Spell.PARASITE_SPIRIT_SEED));
        assertTrue(NpcSpellCaster.isRandomlyKnowableByNpc(Spell.PARASITE_SPIRIT_SEED));
    }

    @Test
    void utilityAndPassiveSpellsAreLearnableKnowledge() {
        // Utility spells and passive ones are all accepted as learnable. Personal Spirit Shield is
        // both learnable and passive.
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.ITEM_ATTRACTION));
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.TREASURE_SEIZING));
        assertTrue(NpcSpellCaster.isLearnableByNpc(Spell.PERSONAL_SPIRIT_SHIELD));
        assertTrue(NpcSpellCaster.isPassiveCombatSpell(Spell.PERSONAL_SPIRIT_SHIELD));
    }
}
