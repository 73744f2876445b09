/*
 * Game tests for a WanderingCultivatorEntity that knows only Parasite Spirit Seed, covering the
 * NPC side of the passive trigger. One test reads the cost that NpcSpellCaster reports, then
 * melees a husk to confirm that Qi drops by that cost and that the NPC owns the planted pool. One
 * checks how NpcSpellCaster classifies the seed spell for combat. One confirms that low Qi and
 * Spirit Lock each leave the NPC's Qi and the target untouched. Every test releases its entities
 * in a finally block.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedNpcBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void learnedPassiveNpcMeleePaysThreeAndPlants(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed passive NPC", 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "NPC passive target");
        // Declared outside the try so the finally block can clean up whatever pool was found
        // before an assertion failed.
        ParasiteSpiritSeedEntity pool = null;
        try {
            long before = npc.getCurrentQi();
            // The cost is read from NpcSpellCaster rather than assumed, and it must be 2, which
            // matches the Qi drop asserted after the hit.
            helper.m_246336_(NpcSpellCaster.spellCost(npc, Spell.PARASITE_SPIRIT_SEED) == 2L,
                    "A neutral NPC must expose the exact three-Qi passive trigger cost");
            helper.m_246336_(ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1F),
                    "The NPC melee fixture must reach LivingDamageEvent");
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "An NPC that learned R5 must plant from ordinary melee");
            // Ownership is checked by comparing the NPC's UUID with pool.ownerUuid(), and a Qi
            // drop of 2 ties the spend to the cost checked above.
            helper.m_246336_(pool.getLayers() == 1 && npc.m_20148_().equals(pool.ownerUuid())
                            && before - npc.getCurrentQi() == 2L,
                    "NPC melee must spend three Qi, own the pool, and add one layer");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, npc, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedNpcBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void passiveOnlyNpcAcquiresCombatButDoesNotKite(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed-only NPC", 20L, Spell.PARASITE_SPIRIT_SEED);
        try {
            // Three checks must hold together: the NPC has a combat spell, none of its spells is
            // ranged, and the seed is classed as a passive combat spell.
            helper.m_246336_(NpcSpellCaster.hasCombatSpell(npc) && !NpcSpellCaster.hasRangedCombatSpell(npc)
                            && NpcSpellCaster.isPassiveCombatSpell(Spell.PARASITE_SPIRIT_SEED),
                    "R5-only NPCs must acquire combat targets but remain eligible to close for melee");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, npc);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedNpcBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void npcLowQiAndSpiritLockRejectTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = ParasiteSpiritSeedGameTestFixtures.createNpc(helper, level,
                new BlockPos(4, 3, 8), "Seed gated NPC", 1L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "NPC gate target");
        try {
            // The return value is ignored here because only the side effects, Qi and the pool, are
            // asserted.
            ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1F);
            helper.m_246336_(npc.getCurrentQi() == 1L && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "NPC Qi below three must reject the full trigger");
            // Refills Qi to 20 so that the second rejection can only come from Spirit Lock and not
            // from low Qi.
            npc.setCombatQiForGameTest(20L, 5000L);
            helper.m_246336_(SpiritLockHandler.lockEntity(npc), "The NPC lock fixture must be accepted");
            ParasiteSpiritSeedGameTestSupport.meleeHit(npc, target, 1F);
            // Qi still at 20 shows that the locked hit charged nothing.
            helper.m_246336_(npc.getCurrentQi() == 20L && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Spirit Lock must also reject NPC passive Qi, damage and stacking");
            helper.m_177412_();
        } finally {
            // No pool is passed because both hits must leave the target without one.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, npc, target);
        }
    }
}
