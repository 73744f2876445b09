/*
 * Game tests for the mirror-water clone's active-age lifecycle: natural expiry at 900 ticks and
 * freezing under Time Stasis. Each test casts the real clone on a fake player and attaches a
 * lifecycle probe. The probe records the last age, the number of transitions, any gap in the age
 * stream and the release reason. The test then polls with the support helper's runUntil until the
 * probe shows the awaited state. A shared cleanup runnable removes the listener, the player and
 * the clone, and for stasis also clears the owner's stasis state.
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MirrorWaterCloneLifecycleGameTests {

    private MirrorWaterCloneLifecycleGameTests() {
    }

    /**
     * The 960-tick limit leaves 60 ticks of margin past the 900-tick expiry, so the recast check
     * can run before the test times out.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneLifecycleBatch", m_177047_ = 2L, m_177042_ = 960)
    public static void naturalExpiryAtNineHundredTicksAllowsImmediateRecast(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011430",
                "MirrorExpiry", new BlockPos(5, 3, 7), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, owner, 100L, Spell.MIRROR_WATER_CLONE);
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        MirrorWaterCloneGameTestSupport.LifecycleProbe probe =
                new MirrorWaterCloneGameTestSupport.LifecycleProbe(null);
        clone.addLifecycleListenerForGameTest(probe);
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            clone.removeLifecycleListenerForGameTest(probe);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        };
        MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // Polling waits while the probe still reports ACTIVE; any other reason means the clone
            // has been released.
            if (probe.reason == MirrorWaterCloneEntity.ReleaseReason.ACTIVE) {
                return false;
            }
            // The spell-book cooldown is read both before and after the recast. Expiry must not
            // leave a cooldown behind, and the recast must not add one.
            Item book = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            boolean clearAfterExpiry = book != null
                    && !owner.m_36335_().m_41519_(book);
            boolean recastSucceeded = CastSpellPacket.tryExecuteActiveSpell(
                    owner, Spell.MIRROR_WATER_CLONE);
            MirrorWaterCloneEntity replacement = MirrorWaterCloneHandler.activeEffect(owner);
            // The probe must show an EXPIRED release at age 900 after exactly 900 transitions with
            // no gaps. This means every tick from 0 to 900 was counted once.
            helper.m_246336_(probe.reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED
                            && probe.releaseAge == 900 && probe.transitionCount == 900
                            && !probe.nonContiguous && clone.activeAge() == 900
                            && clearAfterExpiry
                            && recastSucceeded && replacement != null
                            && replacement != clone && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "Expiry must own contiguous 0..900 age and allow an immediate recast without applying a spell-book cooldown");
            return true;
        });
    }

    /**
     * The probe requests a 12-tick stasis on the owner when the clone reaches age 2. While the
     * owner is stopped, age and transition count must both stay at 2. After thaw, polling
     * continues to age 5, by which point the stream must still be unbroken.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneLifecycleBatch", m_177047_ = 2L, m_177042_ = 75)
    public static void timeStasisFreezesCloneOwnedActiveAgeAndResumesContiguously(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011431",
                "MirrorStasis", new BlockPos(5, 3, 7), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, owner,
                100L, Spell.MIRROR_WATER_CLONE);
        boolean[] requested = {false};
        boolean[] stopped = {false};
        int[] stoppedObservations = {0};
        MirrorWaterCloneGameTestSupport.LifecycleProbe probe =
                new MirrorWaterCloneGameTestSupport.LifecycleProbe(age -> {
                    // The requested flag keeps the stasis from being requested again if age 2 is
                    // reported a second time.
                    if (age == 2 && !requested[0]) {
                        requested[0] = true;
                        stopped[0] = TimeStasisHandler.stopEntityForGameTest(owner, 12);
                    }
                });
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        clone.addLifecycleListenerForGameTest(probe);
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            clone.removeLifecycleListenerForGameTest(probe);
            // Stasis state is cleared in cleanup so a failed or early-ending test does not leave
            // the owner frozen.
            TimeStasisHandler.clearEntityRuntime(owner);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        };
        MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!requested[0]) {
                return false;
            }
            helper.m_246336_(stopped[0], "The age callback must enter real Time Stasis");
            // Each tick seen while stopped is counted. Requiring at least two shows that the
            // freeze lasted across ticks rather than being seen only once.
            if (TimeStasisHandler.isEntityStopped(owner)) {
                stoppedObservations[0]++;
                helper.m_246336_(clone.activeAge() == 2 && probe.lastAge == 2
                                && probe.transitionCount == 2,
                        "Stopped time must freeze age without hidden transitions");
                return false;
            }
            // Waiting until age 5 makes sure several ticks have passed since the thaw before the
            // unbroken-stream check is made.
            if (probe.lastAge < 5) {
                return false;
            }
            helper.m_246336_(stoppedObservations[0] >= 2 && !probe.nonContiguous
                            && probe.transitionCount == probe.lastAge && clone.isActivePhase(),
                    "Thaw must resume at age three with a contiguous active-age stream");
            return true;
        });
    }
}
