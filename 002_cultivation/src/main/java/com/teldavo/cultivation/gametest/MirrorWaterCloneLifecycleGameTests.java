/*
 * Game tests for the clone's lifetime: natural expiry and Time Stasis. Each test casts a real
 * clone for a fake player with 100 Qi and attaches a lifecycle probe that records every active-age
 * step and the release reason. It then polls through runUntil until the probe shows the state
 * under test. The expiry test checks release at exactly age 900 and an immediate recast without a
 * spell-book cooldown. The stasis test freezes the owner at age 2 and checks that the age stream
 * resumes without gaps.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods, registered under the mod namespace. Template names are used
 * without a class prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MirrorWaterCloneLifecycleGameTests {
    private MirrorWaterCloneLifecycleGameTests() {
    }

    /**
     * Waits until the probe leaves ACTIVE, then requires EXPIRED at exactly age 900. It also
     * requires 900 transitions with no gaps and the clone's own age at 900. No cooldown may be on
     * the spell book before or after recasting, and the recast must produce a new, active clone.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneLifecycleBatch",
            m_177042_ = 960,
            m_177047_ = 2L
    )
    public static void naturalExpiryAtNineHundredTicksAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011430", "MirrorExpiry",
                new BlockPos(5, 3, 7), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(
                helper, owner, 100L, Spell.MIRROR_WATER_CLONE);
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        // Built with no age callback, so it only records ages, transitions and the release reason.
        MirrorWaterCloneGameTestSupport.LifecycleProbe probe =
                new MirrorWaterCloneGameTestSupport.LifecycleProbe(null);
        clone.addLifecycleListenerForGameTest(probe);
        boolean[] finished = new boolean[1];
        Runnable cleanup = () -> {
            clone.removeLifecycleListenerForGameTest(probe);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        };
        MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (probe.reason == MirrorWaterCloneEntity.ReleaseReason.ACTIVE) {
                return false;
            }
            Item book = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            // A null book leaves this false and fails the test, so the missing-item case cannot
            // pass silently.
            boolean clearAfterExpiry = book != null && !owner.m_36335_().m_41519_(book);
            boolean recastSucceeded = CastSpellPacket.tryExecuteActiveSpell(
                    owner, Spell.MIRROR_WATER_CLONE);
            MirrorWaterCloneEntity replacement = MirrorWaterCloneHandler.activeEffect(owner);
            helper.m_246336_(
                    probe.reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED
                            && probe.releaseAge == 900
                            && probe.transitionCount == 900
                            && !probe.nonContiguous
                            && clone.activeAge() == 900
                            && clearAfterExpiry
                            && recastSucceeded
                            && replacement != null
                            && replacement != clone
                            && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "Expiry must own contiguous 0..900 age and allow an immediate recast without applying a spell-book cooldown");
            return true;
        });
    }

    /**
     * Uses the probe's age callback to stop the owner through the real Time Stasis handler at age
     * 2. It checks that age does not advance while the owner is stopped and that it resumes at age
     * three afterwards.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneLifecycleBatch",
            m_177042_ = 75,
            m_177047_ = 2L
    )
    public static void timeStasisFreezesCloneOwnedActiveAgeAndResumesContiguously(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011431", "MirrorStasis",
                new BlockPos(5, 3, 7), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(
                helper, owner, 100L, Spell.MIRROR_WATER_CLONE);
        boolean[] requested = new boolean[1];
        boolean[] stopped = new boolean[1];
        int[] stoppedObservations = new int[1];
        // Called on each age step. At age 2 it asks, once only, to stop the owner for 12, and the
        // requested flag blocks any repeat.
        MirrorWaterCloneGameTestSupport.LifecycleProbe probe =
                new MirrorWaterCloneGameTestSupport.LifecycleProbe(age -> {
                    if (age != 2 || requested[0]) {
                        return;
                    }
                    requested[0] = true;
                    stopped[0] = TimeStasisHandler.stopEntityForGameTest(owner, 12);
                });
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        clone.addLifecycleListenerForGameTest(probe);
        boolean[] finished = new boolean[1];
        Runnable cleanup = () -> {
            clone.removeLifecycleListenerForGameTest(probe);
            // Clears the owner's stasis state so it cannot carry into later tests.
            TimeStasisHandler.clearEntityRuntime(owner);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        };
        // Works in three phases. It waits for the stop request. While the owner is stopped, each
        // poll must show age 2 with exactly 2 transitions. After the thaw, it waits until age 5
        // and then requires at least two stopped observations and an unbroken age stream with one
        // transition per age.
        MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!requested[0]) {
                return false;
            }
            helper.m_246336_(stopped[0],
                    "The age callback must enter real Time Stasis");
            if (TimeStasisHandler.isEntityStopped(owner)) {
                stoppedObservations[0]++;
                helper.m_246336_(
                        clone.activeAge() == 2
                                && probe.lastAge == 2
                                && probe.transitionCount == 2,
                        "Stopped time must freeze age without hidden transitions");
                return false;
            }
            if (probe.lastAge < 5) {
                return false;
            }
            helper.m_246336_(
                    stoppedObservations[0] >= 2
                            && !probe.nonContiguous
                            && probe.transitionCount == probe.lastAge
                            && clone.isActivePhase(),
                    "Thaw must resume at age three with a contiguous active-age stream");
            return true;
        });
    }

}
