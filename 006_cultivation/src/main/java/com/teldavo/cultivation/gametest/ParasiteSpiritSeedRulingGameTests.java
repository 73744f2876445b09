/*
 * Game tests for the finer points of the seed's damage and Qi accounting, with a fake player as
 * the attacker. The five-hit test compares the target's measured health loss with the original
 * hits plus scaled riders and one scaled bloom, all read from SpellScalingHelper before any hit,
 * and then checks the pool's terminal state. The zero-loss test defers its checks by one tick
 * through m_177306_, so it cleans up from inside that callback. The Spirit Lock test confirms that
 * a locked attacker spends nothing and plants nothing.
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedRulingGameTests {
    private ParasiteSpiritSeedRulingGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void fifthHitPaysOnceAndResolvesFourThenTwentyFive(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115221", "SeedBloomAttacker", new BlockPos(4, 3, 8), 0F, 0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "fifth-hit target");
        ParasiteSpiritSeedEntity pool = null;
        try {
            // Health is sampled before the first hit so the loss over all five hits can be
            // compared as one sum.
            float before = target.m_21223_();
            // The base values 4 and 25 are passed through SpellScalingHelper for this attacker, so
            // the expected loss follows the attacker's scaling instead of fixed numbers.
            float rider = SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, 4F);
            float bloom = SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, 25F);
            for (int hit = 1; hit <= 5; hit++) {
                ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1F);
                // The pool is captured on the first hit and kept after the bloom, which is why the
                // final checks can read its terminal state even though activePool then returns
                // null.
                if (hit == 1) {
                    pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                            "First hit must expose the pool used by the fifth-hit terminal");
                }
                // Hit five is left out here because after it the pool is no longer in its active
                // phase.
                if (hit < 5) {
                    helper.m_246336_(pool.isActivePhase() && pool.getLayers() == hit,
                            "Hits one through four must expose their exact visible layer count");
                }
            }
            // Five original hits of 1 each, five riders and one bloom; for example, a rider of 4
            // and a bloom of 25 give 5 + 20 + 25 = 50.
            float expectedLoss = 5F + rider * 5F + bloom;
            // The 0.08 tolerance absorbs float rounding in the summed health loss.
            helper.m_246336_(Math.abs((before - target.m_21223_()) - expectedLoss) < 0.08F,
                    "Five hits must retain all originals, all five 4x riders, then one 25x bloom");
            // 100 Qi minus five triggers at 2 each leaves 90; a separate charge for the bloom
            // would leave less.
            helper.m_246336_(data.getCurrentQi() == 90L,
                    "Five triggers must cost 10 base Qi, not charge a second time for bloom");
            // A terminal count of 5 shows the pool keeps the layer count it bloomed at, and a null
            // activePool shows the target no longer has an active pool.
            helper.m_246336_(pool != null && !pool.isActivePhase()
                            && pool.getReleaseReason() == ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM
                            && pool.getTerminalLayers() == 5 && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Hit five must atomically reset the active pool and preserve a five-layer visual");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void zeroOriginalHealthLossStillTriggers(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115222", "SeedZeroLossAttacker", new BlockPos(4, 3, 8), 0F, 0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 20L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "zero-loss target");
        // Health and rider are read now because the checks run in a later tick.
        float before = target.m_21223_();
        float rider = SpellScalingHelper.scaledDamageFloat(attacker, Spell.PARASITE_SPIRIT_SEED, 4F);
        try {
            ParasiteSpiritSeedGameTestSupport.zeroLossMeleeHit(attacker, target);
        } catch (RuntimeException | Error failure) {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
            throw failure;
        }
        // The checks run one tick later, and the finally inside this callback does the cleanup on
        // the normal path.
        helper.m_177306_(1L, () -> {
            ParasiteSpiritSeedEntity pool = null;
            try {
                pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                        "A LOWEST event with amount zero must still plant one layer");
                // Qi going from 20 to 18 is the same 2-Qi charge as a normal hit, and one layer is
                // planted even though the hit itself removed no health.
                helper.m_246336_(pool.getLayers() == 1 && data.getCurrentQi() == 18L,
                        "Zero original loss must still pay two Qi and advance the pool");
                // With no original loss, the scaled rider should be the only health lost.
                helper.m_246336_(Math.abs((before - target.m_21223_()) - rider) < 0.08F,
                        "Zero original loss must still receive the full four-times rider");
                helper.m_177412_();
            } finally {
                ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedRulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void spiritLockRejectsPassiveTrigger(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115223", "SeedLockedAttacker", new BlockPos(4, 3, 8), 0F, 0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 20L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "lock target");
        try {
            helper.m_246336_(SpiritLockHandler.lockEntity(attacker), "The fixture attacker must enter Spirit Lock");
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1F);
            // Qi still at 20 and no pool must hold together, since no part of the trigger may take
            // effect for a locked attacker.
            helper.m_246336_(data.getCurrentQi() == 20L && ParasiteSpiritSeedHandler.activePool(level, target) == null,
                    "Spirit Lock must reject Qi, rider and stacking as one transaction");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, target);
        }
    }
}
