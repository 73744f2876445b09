/*
 * A GameTest that activates a real sect protection dome and casts Flame Dash from a zombie outside
 * it toward a second zombie inside. It then checks that the dome, not range or obstruction, ends
 * the dash. Right after the cast it checks that the caster has not moved yet. A DomeProbe attached
 * to the dash records its tick movement and completion. A callback run through the helper waits
 * until the probe reports completion, and then it checks the stop reason, the timing, the travel
 * distance, the endpoint, and that the inside target and the formation Qi are unaffected. Every
 * exit path runs the same cleanup and marks the test settled, so the dome, the listener and both
 * zombies are released exactly once.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Flame Dash GameTests against an enemy sect protection dome.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FlameDashDomeGameTests {

    /**
     * Tag applied to the dash entity so the isolation hooks treat it as a fixture of this test.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:flame_dash_fixture";
    /**
     * Health tolerance for saying that the inside target took no damage.
     */
    private static final float DAMAGE_EPSILON = 0.035F;
    /**
     * Distance tolerance for both the caster not moving during the cast and the probe's threshold
     * for movement on a tick.
     */
    private static final double POSITION_EPSILON = 0.035D;

    private FlameDashDomeGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "flameDashDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 55
    )
    public static void enemySectDomeStopsDashOutsideWithoutSpendingFormationQi(GameTestHelper helper) {
        // Purges fixture entities left from earlier runs before the new dome and zombies are
        // created.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = FlameDashGameTestFixtures.prepareProtectionDome(
                helper, level, corePos, flagPos);
        // If activation or registration fails, the core is deactivated before the failure
        // propagates, so a dome does not outlive the test.
        try {
            helper.m_246336_(
                    core.configureGeneratedSectArray(
                            "flame-dash dome regression", Map.of(flagPos, 4), 4),
                    "The real protection-dome fixture must activate");
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The activated dome must be registered");
        } catch (RuntimeException | Error failure) {
            core.deactivate();
            throw failure;
        }

        // Caster at x 15 and target at x 10, with the core at x 8. A dash in -x from the caster
        // runs toward the core and the target.
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(15, 3, 8), "external dome caster");
        Zombie inside = FlameDashGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(10, 3, 8), "dome-inside target");
        // Baselines are captured after activation, so any change is put down to the dash alone.
        float insideHealth = inside.m_21223_();
        long qiAfterActivation = core.getCurrentQi();
        Vec3 castPosition = caster.m_20182_();
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(-1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = result.dash();
        // A failed cast or a missing handle cleans up everything by hand and reports failure
        // through the helper, since the probe and the cleanup lambda need a dash.
        if (!result.success() || dash == null) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, caster.m_20148_());
            core.deactivate();
            caster.m_146870_();
            inside.m_146870_();
            helper.m_177284_("Enemy-dome Flame Dash must return its authoritative entity handle");
            return;
        }

        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        DomeProbe probe = new DomeProbe(dash);
        // The listener must be attached before any tick advances the dash, or early movement and
        // the completion event could be missed.
        dash.addLifecycleListenerForGameTest(probe);
        Runnable cleanup = () -> {
            dash.removeLifecycleListenerForGameTest(probe);
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, caster.m_20148_());
            core.deactivate();
        };
        // One-element array so that the lambda can change it. Once it is true, later calls of the
        // callback return at once and the cleanup never runs twice.
        boolean[] settled = {false};
        try {
            // Checked immediately after cast: the caster is still within 0.035 of the start, the
            // dash is at age 0 and the stop reason is IN_PROGRESS. This shows that dome contact
            // happens during ticks and not inside the cast callback.
            helper.m_246336_(caster.m_20182_().m_82554_(castPosition) < POSITION_EPSILON
                            && dash.activeAge() == 0
                            && result.stopReason() == FlameDashHandler.StopReason.IN_PROGRESS,
                    "The enemy-dome cast callback must not teleport directly to the shell");
            helper.m_177423_(() -> {
                if (settled[0]) {
                    return;
                }
                try {
                    // Until the probe has seen onDashCompleted, the callback returns without
                    // checking anything.
                    if (!probe.completed()) {
                        return;
                    }
                    // The stop reason the event reports and the reason stored on the entity must
                    // both be SECT_DOME. The diagnostic shows both when they disagree.
                    helper.m_246336_(
                            probe.stopReason() == FlameDashHandler.StopReason.SECT_DOME
                                    && dash.stopReason() == FlameDashHandler.StopReason.SECT_DOME,
                            "Enemy sect dome must be the authoritative lifecycle stop; "
                                    + probe.diagnostic());
                    // Completion at an age from 1 to 9, with at least one tick above the movement
                    // threshold, shows that the dash moved on server ticks before it hit the
                    // shell.
                    helper.m_246336_(probe.completionAge() > 0 && probe.completionAge() < 10
                                    && probe.sawPositiveMovement(),
                            "Enemy dome contact must occur after partial server-tick movement");
                    helper.m_246336_(dash.travelDistance() > 0.5D && dash.travelDistance() < 12.0D,
                            "Enemy dome contact must stop near the shell, not at the start or end; travelled="
                                    + dash.travelDistance());
                    // The endpoint reported by the event must fall in no dome, so the stop leaves
                    // the dash on the outer side of the shell.
                    helper.m_246336_(SectProtectionDomeHandler.domeContaining(
                                    level, probe.end().f_82479_, probe.end().f_82480_,
                                    probe.end().f_82481_) == null,
                            "Flame Dash lifecycle endpoint must remain outside the enemy dome");
                    helper.m_246336_(Math.abs(inside.m_21223_() - insideHealth) < DAMAGE_EPSILON
                                    && inside.m_20094_() <= 0,
                            "A dome-inside target must receive neither swept damage nor ignition");
                    helper.m_246336_(core.getCurrentQi() == qiAfterActivation,
                            "A movement-only dome contact must not spend formation Qi");
                    // Mark settled before cleanup, so that even a failure inside cleanup does not
                    // make a later callback run the checks again.
                    settled[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    inside.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    settled[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    inside.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            settled[0] = true;
            cleanup.run();
            caster.m_146870_();
            inside.m_146870_();
            throw failure;
        }
    }

    /** Records the lifecycle events the dash publishes for the assertions above. */
    private static final class DomeProbe implements FlameDashEntity.LifecycleListener {

        private final FlameDashEntity dash;
        /**
         * Starts as IN_PROGRESS and changes only when this dash's completion event arrives.
         */
        private FlameDashHandler.StopReason stopReason = FlameDashHandler.StopReason.IN_PROGRESS;
        /**
         * -1 means there has been no completion yet. completed() relies on any real completion age
         * being 0 or more.
         */
        private int completionAge = -1;
        private Vec3 end = Vec3.f_82478_;
        private boolean sawPositiveMovement;

        private DomeProbe(FlameDashEntity dash) {
            this.dash = dash;
        }

        @Override
        public void onActiveAgeAdvanced(
                FlameDashEntity source, int previousAge, int currentAge, double distanceMoved) {
            // Events are filtered by identity to this dash. A tick counts as movement only when it
            // moved more than POSITION_EPSILON.
            if (source == dash && distanceMoved > POSITION_EPSILON) {
                sawPositiveMovement = true;
            }
        }

        @Override
        public void onDashCompleted(
                FlameDashEntity source,
                FlameDashHandler.StopReason reason,
                int activeAge,
                Vec3 start,
                Vec3 end,
                List<FlameDashHandler.TargetHit> hits) {
            // Completion events from other dashes are ignored, so that only this cast's outcome is
            // recorded.
            if (source != dash) {
                return;
            }
            stopReason = reason;
            completionAge = activeAge;
            this.end = end;
        }

        private boolean completed() {
            return completionAge >= 0;
        }

        private FlameDashHandler.StopReason stopReason() {
            return stopReason;
        }

        private int completionAge() {
            return completionAge;
        }

        private Vec3 end() {
            return end;
        }

        private boolean sawPositiveMovement() {
            return sawPositiveMovement;
        }

        /**
         * Puts the event's values beside the entity's own state, so a failed reason check shows
         * where the two views differ.
         */
        private String diagnostic() {
            return "eventReason=" + stopReason + ", eventCompletionAge=" + completionAge
                    + ", dashReason=" + dash.stopReason()
                    + ", dashActiveAge=" + dash.activeAge()
                    + ", dashCompletionAge=" + dash.completionAge()
                    + ", travelled=" + dash.travelDistance();
        }
    }
}
