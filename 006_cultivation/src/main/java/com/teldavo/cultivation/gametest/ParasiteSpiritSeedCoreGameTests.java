/*
 * Game tests for the Parasite Spirit Seed passive. The first test checks its enum definition and
 * registrations only. The other two build a fake player holding 20 Qi and a husk target, deliver a
 * melee hit through the support class, then read the attacker's Qi, the target's health and the
 * seed pool that `ParasiteSpiritSeedHandler` reports. The gate test reuses one `CultivationData`
 * for two hits, so its enable and Qi changes must come before each hit. Every world test releases
 * its entities in a `finally` block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Core passive transaction of the Parasite Spirit Seed: melee hit, Qi cost, damage rider and one seed layer. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedCoreGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private ParasiteSpiritSeedCoreGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177042_ = 40, m_177047_ = 2L)
    public static void definitionIsPassiveThreeQiFourDamage(GameTestHelper helper) {
        // Runs the shared level setup even though this test reads only static definitions; the
        // returned level is discarded.
        ParasiteSpiritSeedGameTestSupport.prepare(helper);
        helper.m_246336_(Spell.PARASITE_SPIRIT_SEED.type() == SpellType.PASSIVE
                        && Spell.PARASITE_SPIRIT_SEED.element() == SpellElement.WOOD
                        && Spell.PARASITE_SPIRIT_SEED.tier() == ItemTier.HIGH,
                "Parasite Spirit Seed must be a high-tier passive Wood spell");
        // These are the raw enum values (damage 4, Qi cost 2), checked before any attacker scaling
        // is applied.
        helper.m_246336_(Spell.PARASITE_SPIRIT_SEED.damage() == 4
                        && Spell.PARASITE_SPIRIT_SEED.qiCost() == 2,
                "The enum must expose the four-times rider and three-Qi trigger economy");
        // The id is null-checked first, so a missing registration fails the check instead of
        // throwing on the path lookup.
        helper.m_246336_(ModEntities.PARASITE_SPIRIT_SEED.getId() != null
                        && "parasite_spirit_seed".equals(
                        ModEntities.PARASITE_SPIRIT_SEED.getId().m_135815_()),
                "The saveable target-pool entity must retain its registry id");
        helper.m_246336_(ModItems.spellBookItem(Spell.PARASITE_SPIRIT_SEED) != null,
                "The enum-driven spell book must remain registered");
        // The spell must be absent from active NPC casting and present in passive combat
        // knowledge; both conditions are required.
        helper.m_246336_(!NpcSpellCaster.SUPPORTED.contains(Spell.PARASITE_SPIRIT_SEED)
                        && NpcSpellCaster.PASSIVE_COMBAT.contains(Spell.PARASITE_SPIRIT_SEED),
                "R5 must leave active NPC dispatch and enter passive combat knowledge");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177042_ = 60, m_177047_ = 2L)
    public static void enabledMeleeHitPaysThreeDealsFourAndPlants(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115201", "SeedPassiveAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        // The attacker starts with 20 Qi, which is well above the spell's cost, so the trigger is
        // not limited by Qi.
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper,
                attacker, 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "passive melee target");
        // Declared outside the `try` so `cleanup` can receive it. It stays null if the pool lookup
        // fails before assignment.
        ParasiteSpiritSeedEntity pool = null;
        try {
            float healthBefore = target.m_21223_();
            long qiBefore = data.getCurrentQi();
            // The expected rider comes from the attacker's own scaling of the 4.0 base. The test
            // therefore holds for whatever multiplier the fixture player has.
            float rider = SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, 4.0F);

            helper.m_246336_(ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F),
                    "The fixture melee hit must reach LivingDamageEvent");
            // Fails the test if no active pool exists on the target after the hit.
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "An enabled melee hit must create one active seed pool");
            helper.m_246336_(pool.getLayers() == 1,
                    "The first valid hit must create exactly one layer");
            // The Qi is compared as a difference from the snapshot. Starting from 20, it must end
            // at exactly 18.
            helper.m_246336_(qiBefore - data.getCurrentQi() == 2L,
                    "One passive trigger must spend exactly three base Qi in the neutral fixture");
            // Expected health loss is the 1.0 melee hit plus the rider. For example, with a rider
            // of 4.0 the health must drop by 5.0, within 0.08 to absorb float rounding.
            helper.m_246336_(Math.abs(healthBefore - target.m_21223_()
                            - (1.0F + rider)) < 0.08F,
                    "One hit must retain its original damage and add exactly four-times scaling");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177042_ = 60, m_177047_ = 2L)
    public static void disabledOrLowQiNeverTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115202", "SeedGateAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper,
                attacker, 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "passive gate target");
        try {
            // The passive is disabled while Qi stays at 20, so only the toggle can block this
            // first hit.
            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, false);
            long disabledQi = data.getCurrentQi();
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            // Both conditions must hold: Qi is unchanged and no pool was created.
            helper.m_246336_(data.getCurrentQi() == disabledQi
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "A toggled-off passive must neither charge Qi nor create a pool");

            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, true);
            // Re-enabled with Qi of 1, below the cost of 2, so only the Qi gate differs from the
            // successful case.
            data.setCurrentQi(1L);
            target.f_19802_ = 0;
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            // Qi must remain exactly 1. This shows the rejected trigger spends nothing rather than
            // a partial amount.
            helper.m_246336_(data.getCurrentQi() == 1L
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Qi below three must reject the entire passive trigger transaction");
            helper.m_177412_();
        } finally {
            // Uses the overload without a pool, since neither hit in this test is expected to
            // create one.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
        }
    }
}
