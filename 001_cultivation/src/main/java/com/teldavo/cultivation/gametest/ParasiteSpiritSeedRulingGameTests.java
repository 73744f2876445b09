/*
 * Game tests that check the passive's rulings against a live husk, with expected damage taken from
 * SpellScalingHelper applied to base values 4.0F for the rider and 25.0F for the bloom, so the
 * checks follow the attacker's scaling instead of fixed numbers. Each test tracks Qi through the
 * CultivationData returned by preparePlayer and finds the pool through
 * ParasiteSpiritSeedHandler.activePool. One test defers its checks to a callback scheduled with
 * m_177306_, which moves its cleanup into that callback, so a throw before the callback is
 * scheduled must be cleaned up by hand.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Live rulings: fifth-hit bloom, zero-loss melee, and Spirit Lock rejection. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedRulingGameTests {
    private ParasiteSpiritSeedRulingGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void fifthHitPaysOnceAndResolvesFourThenTwentyFive(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115221", "SeedBloomAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker,
                100L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "fifth-hit target");
        ParasiteSpiritSeedEntity pool = null;
        try {
            // Health and both scaled amounts are captured before any hit so the total loss can be
            // compared with one sum.
            float before = target.m_21223_();
            float rider = SpellScalingHelper.scaledDamageFloat(
                    attacker, Spell.PARASITE_SPIRIT_SEED, 4.0F);
            float bloom = SpellScalingHelper.scaledDamageFloat(
                    attacker, Spell.PARASITE_SPIRIT_SEED, 25.0F);
            for (int hit = 1; hit <= 5; hit++) {
                ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
                // The pool is found once after the first hit; if that hit plants nothing,
                // requireActivePool fails, so later hits never use a null pool.
                if (hit == 1) {
                    pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                            "First hit must expose the pool used by the fifth-hit terminal");
                }
                // The fifth hit is not checked here because it resolves the pool instead of adding
                // a visible layer.
                if (hit < 5) {
                    helper.m_246336_(pool.isActivePhase() && pool.getLayers() == hit,
                            "Hits one through four must expose their exact visible layer count");
                }
            }
            // Each hit deals 1.0F, so the originals add up to 5.0F. If the rider scaled to 4.0F
            // and the bloom to 25.0F, the expected loss would be 5 + 20 + 25 = 50, with a 0.08F
            // margin for float rounding.
            float expectedLoss = 5.0F + rider * 5.0F + bloom;
            helper.m_246336_(Math.abs(before - target.m_21223_() - expectedLoss) < 0.08F,
                    "Five hits must retain all originals, all five 4x riders, then one 25x bloom");
            // 100 minus five triggers at three each gives 85; a separate charge for the bloom
            // would leave 82.
            helper.m_246336_(data.getCurrentQi() == 85L,
                    "Five triggers must cost 15 base Qi, not charge a second time for bloom");
            // After the bloom the handler has no active pool for the target, yet the old entity
            // keeps five terminal layers for its visual and reports the bloom as its release
            // reason.
            helper.m_246336_(pool != null && !pool.isActivePhase()
                            && pool.getReleaseReason()
                            == ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM
                            && pool.getTerminalLayers() == 5
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Hit five must atomically reset the active pool and preserve a five-layer visual");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void zeroOriginalHealthLossStillTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115222", "SeedZeroLossAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        // Starts at 20L, so one paid trigger must leave exactly 17.
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker,
                20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "zero-loss target");
        // Captured outside the try so the deferred callback compares against the health before the
        // zero-loss hit.
        float before = target.m_21223_();
        float rider = SpellScalingHelper.scaledDamageFloat(
                attacker, Spell.PARASITE_SPIRIT_SEED, 4.0F);
        // If the hit throws, the callback below is never scheduled and its finally block never
        // runs, so the fixtures are freed here and the failure is rethrown.
        try {
            ParasiteSpiritSeedGameTestSupport.zeroLossMeleeHit(attacker, target);
        } catch (RuntimeException | Error failure) {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
            throw failure;
        }
        // The pool and health checks run in the callback passed to m_177306_ with 1L, and that
        // callback's finally block owns cleanup from here on.
        helper.m_177306_(1L, () -> {
            ParasiteSpiritSeedEntity pool = null;
            try {
                pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                        "A LOWEST event with amount zero must still plant one layer");
                helper.m_246336_(pool.getLayers() == 1 && data.getCurrentQi() == 17L,
                        "Zero original loss must still pay three Qi and advance the pool");
                // With an original amount of zero, the whole health loss must equal one scaled
                // rider.
                helper.m_246336_(Math.abs(before - target.m_21223_() - rider) < 0.08F,
                        "Zero original loss must still receive the full four-times rider");
                helper.m_177412_();
            } finally {
                ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void spiritLockRejectsPassiveTrigger(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115223", "SeedLockedAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker,
                20L, Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "lock target");
        try {
            // The lock is applied before the hit so the passive is tested while the attacker is
            // already locked.
            helper.m_246336_(SpiritLockHandler.lockEntity(attacker),
                    "The fixture attacker must enter Spirit Lock");
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            // Qi unchanged at 20L and no pool together show that the locked hit neither paid nor
            // planted.
            helper.m_246336_(data.getCurrentQi() == 20L
                            && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Spirit Lock must reject Qi, rider and stacking as one transaction");
            helper.m_177412_();
        } finally {
            // No pool should exist here, so only the attacker and the husk are freed.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
        }
    }
}
