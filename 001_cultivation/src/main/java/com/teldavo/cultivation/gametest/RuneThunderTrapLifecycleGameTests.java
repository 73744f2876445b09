/*
 * Drives one directly built trap through its whole lifetime, freezing it with the production
 * TimeStasisHandler at active age 19 and checking that neither arming, active age nor lifetime
 * advances while frozen. The probe callback requests the stop once. runUntil is given a predicate,
 * the finished flag and a cleanup that detaches the probe, clears stasis state and removes the
 * entities. Once released, the trap must have armed at 20 after thawing and expired at exactly age
 * 1200.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Production Time Stasis at the active-freeze and exact twelve-hundred-tick lifetime boundary. */
@GameTestHolder(value = "teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneThunderTrapLifecycleGameTests {
  private RuneThunderTrapLifecycleGameTests() {}

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "runeThunderTrapLifecycleBatch",
      m_177047_ = 2L,
      m_177042_ = 1_270)
  public static void stasisFreezesArmingAndLifetimeThenExpiresAtTwelveHundred(
      GameTestHelper helper) {
    ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
    Zombie owner = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
        new BlockPos(3, 3, 8), "Rune Trap stasis owner");
    // One-element arrays let the lambdas below update these values.
    boolean[] stopRequested = {false};
    boolean[] stopSucceeded = {false};
    int[] stoppedObservations = {0};
    RuneThunderTrapGameTestSupport.LifecycleProbe probe =
        new RuneThunderTrapGameTestSupport.LifecycleProbe((trap, age) -> {
          // The flag makes the stop happen only once, even if age 19 is reported again.
          if (age == 19 && !stopRequested[0]) {
            stopRequested[0] = true;
            stopSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(trap, 12);
          }
        });
    RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(helper, level,
        owner, new BlockPos(8, 3, 8), 1L, 15.0F);
    trap.addLifecycleListenerForGameTest(probe);
    boolean[] finished = {false};
    Runnable cleanup = () -> {
      trap.removeLifecycleListenerForGameTest(probe);
      // Stasis state is cleared before entity removal so no frozen-entity state outlives the test.
      TimeStasisHandler.clearEntityRuntime(trap);
      RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, owner);
    };

    RuneThunderTrapGameTestSupport.runUntil(helper, finished, cleanup, () -> {
      // Until the age-19 stop has been requested, there is nothing to check yet.
      if (!stopRequested[0]) {
        return false;
      }
      helper.m_246336_(stopSucceeded[0],
          "The age-nineteen event must enter production Time Stasis");
      // Each poll while frozen must still see age 19, 19 transitions and no arming.
      if (TimeStasisHandler.isEntityStopped(trap)) {
        stoppedObservations[0]++;
        helper.m_246336_(trap.activeAge() == 19
            && probe.transitionCount == 19
            && probe.armedCount == 0
            && probe.reason == RuneThunderTrapEntity.ReleaseReason.ACTIVE,
            "Stopped time must advance neither arming, active age, nor lifetime");
        return false;
      }
      // After the thaw, polling continues until the release reason leaves ACTIVE.
      if (probe.reason == RuneThunderTrapEntity.ReleaseReason.ACTIVE) {
        return false;
      }

      // Two or more frozen observations show the freeze lasted across polls, and 1200 transitions
      // with no gaps show the ages resumed from 19 to 20 without skipping; the message dumps every
      // value for diagnosis.
      helper.m_246336_(stoppedObservations[0] >= 2 && !probe.nonContiguous
          && probe.transitionCount == 1200
          && probe.lastAge == 1200
          && probe.armedCount == 1
          && probe.armedAge == 20
          && probe.reason == RuneThunderTrapEntity.ReleaseReason.EXPIRED
          && probe.releaseAge == 1200
          && trap.activeAge() == 1200,
          "Thaw must resume nineteen-to-twenty and end in one exact age-1200 expiry "
              + "[stopped=" + stoppedObservations[0] + ", nonContiguous="
              + probe.nonContiguous + ", transitions=" + probe.transitionCount
              + ", lastAge=" + probe.lastAge + ", armed=" + probe.armedCount + "@"
              + probe.armedAge + ", reason=" + probe.reason + ", releaseAge="
              + probe.releaseAge + ", entityAge=" + trap.activeAge() + "]");
      // Returning true ends the polling.
      return true;
    });
  }
}
