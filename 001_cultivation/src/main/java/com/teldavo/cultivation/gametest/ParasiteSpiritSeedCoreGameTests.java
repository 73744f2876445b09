/*
 * Game tests for the passive seed spell's static definition and its first-hit behaviour. Each test
 * calls the support class's prepare and builds its actors through the fixtures class: a fake
 * player holding Qi and the spell, and a husk target. It then performs melee hits and compares Qi,
 * pool layers and target health before and after. The tests that spawn entities put their checks
 * inside try and pass the attacker, the target and any pool to cleanup in finally, so the entities
 * are cleaned up even when a check fails part way.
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

/**
 * Core passive combat contract.  A hit charges three Qi, keeps its original
 * damage, adds a scaled four-damage rider, and plants exactly one layer on that
 * exact entity.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedCoreGameTests {
    private ParasiteSpiritSeedCoreGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void definitionIsPassiveThreeQiFourDamage(GameTestHelper helper) {
        // The level returned by prepare is not used here, because every check below reads only
        // enum values, registry entries and static sets. No entity is spawned, so this test needs
        // no cleanup.
        ParasiteSpiritSeedGameTestSupport.prepare(helper);
        helper.m_246336_(
                Spell.PARASITE_SPIRIT_SEED.type() == SpellType.PASSIVE
                        && Spell.PARASITE_SPIRIT_SEED.element() == SpellElement.WOOD
                        && Spell.PARASITE_SPIRIT_SEED.tier() == ItemTier.HIGH,
                "Parasite Spirit Seed must be a high-tier passive Wood spell");
        helper.m_246336_(
                Spell.PARASITE_SPIRIT_SEED.damage() == 4
                        && Spell.PARASITE_SPIRIT_SEED.qiCost() == 3,
                "The enum must expose the four-times rider and three-Qi trigger economy");
        // The id is read twice, so the null test must come first and short-circuit the comparison;
        // otherwise the path lookup on a missing id would throw instead of reporting the message.
        helper.m_246336_(
                ModEntities.PARASITE_SPIRIT_SEED.getId() != null
                        && "parasite_spirit_seed".equals(
                                ModEntities.PARASITE_SPIRIT_SEED.getId().m_135815_()),
                "The saveable target-pool entity must retain its registry id");
        helper.m_246336_(
                ModItems.spellBookItem(Spell.PARASITE_SPIRIT_SEED) != null,
                "The enum-driven spell book must remain registered");
        // Both halves must hold together: the spell is absent from SUPPORTED and present in
        // PASSIVE_COMBAT. One condition alone would pass a spell listed in both sets or in
        // neither.
        helper.m_246336_(
                !NpcSpellCaster.SUPPORTED.contains(Spell.PARASITE_SPIRIT_SEED)
                        && NpcSpellCaster.PASSIVE_COMBAT.contains(
                        Spell.PARASITE_SPIRIT_SEED),
                "R5 must leave active NPC dispatch and enter passive combat knowledge");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void enabledMeleeHitPaysThreeDealsFourAndPlants(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        // Each test in these files passes a different fixed UUID string and name, so no two fake
        // players share an identity.
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115201", "SeedPassiveAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        // The 20L argument is the starting Qi: the projectile test in the dome file starts from
        // the same 20L and expects 17 after a single three-Qi trigger.
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(
                helper, attacker, 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "passive melee target");
        // Stays null until requireActivePool returns, and cleanup receives it in either case, so a
        // failure before the pool is found still releases the attacker and the target.
        ParasiteSpiritSeedEntity pool = null;
        try {
            float healthBefore = target.m_21223_();
            long qiBefore = data.getCurrentQi();
            // The expected rider comes from the same scaling helper with base 4.0F, read before
            // the hit, so the test follows whatever scaling the attacker has. If the helper
            // returned 4.0, the target would have to lose 1.0 + 4.0 = 5.0 health.
            float rider = SpellScalingHelper.scaledDamageFloat(attacker,
                    Spell.PARASITE_SPIRIT_SEED, 4.0F);
            helper.m_246336_(
                    ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F),
                    "The fixture melee hit must reach LivingDamageEvent");
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "An enabled melee hit must create one active seed pool");
            helper.m_246336_(pool.getLayers() == 1,
                    "The first valid hit must create exactly one layer");
            // With 20 Qi before the hit, exactly 17 must remain afterwards; any other result means
            // the cost was scaled or charged twice.
            helper.m_246336_(qiBefore - data.getCurrentQi() == 3L,
                    "One passive trigger must spend exactly three base Qi in the neutral fixture");
            // The 0.08F tolerance absorbs float rounding. A drop of only 1.0 shows that no rider
            // was added, and a drop below 1.0 shows that the original damage was reduced.
            helper.m_246336_(
                    Math.abs(healthBefore - target.m_21223_() - (1.0F + rider)) < 0.08F,
                    "One hit must retain its original damage and add exactly four-times scaling");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void disabledOrLowQiNeverTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115202", "SeedGateAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(
                helper, attacker, 20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "passive gate target");
        try {
            // The disabled phase comes first, while Qi is still at 20, so Qi must stay unchanged
            // because of the toggle and not because of a shortfall.
            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, false);
            long disabledQi = data.getCurrentQi();
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            helper.m_246336_(
                    data.getCurrentQi() == disabledQi
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "A toggled-off passive must neither charge Qi nor create a pool");

            // Re-enabling the spell before lowering Qi makes the Qi shortfall the only condition
            // left that can block this trigger.
            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, true);
            // Two is one below the three-Qi cost. Qi that still reads 2 afterwards shows that
            // nothing was partly charged before the rejection.
            data.setCurrentQi(2L);
            // Reset before the second hit, because this phase reuses the target that the first
            // phase already struck.
            target.f_19802_ = 0;
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            helper.m_246336_(
                    data.getCurrentQi() == 2L
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Qi below three must reject the entire passive trigger transaction");
            helper.m_177412_();
        } finally {
            // This cleanup has no pool argument, because neither phase may create a pool.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
        }
    }
}
