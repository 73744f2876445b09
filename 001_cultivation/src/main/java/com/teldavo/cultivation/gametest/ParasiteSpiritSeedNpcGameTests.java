/*
 * Game tests for a wandering cultivator NPC that has learned only the parasite spirit seed spell.
 * They check that its ordinary melee pays the three-Qi cost and plants a one-layer pool it owns,
 * that NpcSpellCaster counts the spell as a passive, non-ranged combat spell, and that too little
 * Qi or Spirit Lock rejects the trigger with no Qi spent and no pool planted. createNpc takes the
 * starting Qi and the learned spell, so each test sets up its gate by choosing that amount.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedNpcGameTests {
    private ParasiteSpiritSeedNpcGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedNpcBatch",
            m_177047_ = 2L, m_177042_ = 65)
    public static void learnedPassiveNpcMeleePaysThreeAndPlants(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        // Starts with 20L Qi, well above the three-Qi cost, so only the price of the trigger can
        // explain the drop checked below.
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed passive NPC", 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "NPC passive target");
        ParasiteSpiritSeedEntity pool = null;
        try {
            // Read before the hit so the exact amount the trigger takes can be computed
            // afterwards.
            long before = npc.getCurrentQi();
            helper.m_246336_(NpcSpellCaster.spellCost(npc, Spell.PARASITE_SPIRIT_SEED) == 3L,
                    "A neutral NPC must expose the exact three-Qi passive trigger cost");
            // The return value of meleeHit is checked, so a hit that never reaches the damage
            // event fails here instead of passing as a rejected trigger.
            helper.m_246336_(ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1.0F),
                    "The NPC melee fixture must reach LivingDamageEvent");
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(
                    helper, level, target, "An NPC that learned R5 must plant from ordinary melee");
            // One layer, NPC ownership and a drop of exactly three Qi must all hold after a single
            // hit.
            helper.m_246336_(pool.getLayers() == 1
                            && npc.m_20148_().equals(pool.ownerUuid())
                            && before - npc.getCurrentQi() == 3L,
                    "NPC melee must spend three Qi, own the pool, and add one layer");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, npc, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedNpcBatch",
            m_177047_ = 2L, m_177042_ = 65)
    public static void passiveOnlyNpcAcquiresCombatButDoesNotKite(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed-only NPC", 20L, Spell.PARASITE_SPIRIT_SEED);
        try {
            // All three conditions must hold: the NPC has a combat spell so it picks targets, has
            // no ranged one so it does not keep its distance, and the spell itself is passive.
            helper.m_246336_(NpcSpellCaster.hasCombatSpell(npc)
                            && !NpcSpellCaster.hasRangedCombatSpell(npc)
                            && NpcSpellCaster.isPassiveCombatSpell(Spell.PARASITE_SPIRIT_SEED),
                    "R5-only NPCs must acquire combat targets but remain eligible to close for melee");
            helper.m_177412_();
        } finally {
            // No target was spawned in this test, so only the NPC is freed.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, npc);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedNpcBatch",
            m_177047_ = 2L, m_177042_ = 70)
    public static void npcLowQiAndSpiritLockRejectTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        // Starts at 2L Qi, one below the three-Qi cost.
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed gated NPC", 2L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "NPC gate target");
        try {
            // With two Qi the hit must leave Qi at exactly two and plant nothing, so the trigger
            // takes no part of the cost.
            ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1.0F);
            helper.m_246336_(npc.getCurrentQi() == 2L
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "NPC Qi below three must reject the full trigger");
            // Puts the Qi back to 20L so that the next rejection can only come from the lock, not
            // from a lack of Qi.
            npc.setCombatQiForGameTest(20L, 5000L);
            helper.m_246336_(SpiritLockHandler.lockEntity(npc),
                    "The NPC lock fixture must be accepted");
            ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1.0F);
            // Qi still at 20L shows the lock blocked the whole trigger before any Qi was spent.
            helper.m_246336_(npc.getCurrentQi() == 20L
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Spirit Lock must also reject NPC passive Qi, damage and stacking");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, npc, target);
        }
    }
}
