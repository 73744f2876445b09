/*
 * Runs Flame Dash through real casts by husks, fake players and NPCs, then checks movement, Qi
 * cost, route damage, trail lifetime and block state over later server ticks. Each test casts
 * through FlameDashHandler, EscapeTechniqueInputHandler or NpcSpellCaster, attaches a DashProbe as
 * a lifecycle listener on the returned FlameDashEntity, then polls that probe from a repeating
 * callback until completion or expiry has been recorded. The probe is the shared record of what
 * happened: every active-age step with its distance, the stop reason, the route hits and the
 * expiration. Success and failure paths alike detach the probe and remove owner effects before the
 * spawned entities are discarded, and a finished flag keeps later polls from doing anything.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EscapeTechniqueInputHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods. PrefixGameTestTemplate(false) keeps the template name as
 * written, so each test points straight at the "sect_cleanup_empty" structure. The batch names
 * group the tests into movement, combat and trail runs.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FlameDashGameTests {
    /**
     * Tag handed to GameTestEntityIsolationHooks.markFixture for every dash carrier, and for the
     * held-chain fake player, created by these tests.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:flame_dash_fixture";
    /**
     * Tolerance for health and shield-value comparisons. An expected loss of 24.0 accepts any
     * measured loss strictly between 23.965 and 24.035.
     */
    private static final float DAMAGE_EPSILON = 0.035F;
    /**
     * Tolerance, in blocks, for "did not move" checks, endpoint distances and the 12-block travel
     * total.
     */
    private static final double POSITION_EPSILON = 0.035D;
    /**
     * Much tighter tolerance, used through close(), for exact cruise step lengths, direction
     * vectors and handoff start points, where any drift must fail.
     */
    private static final double DOUBLE_EPSILON = 0.0000001D;

    /**
     * Never instantiated; every test and helper is static.
     */
    private FlameDashGameTests() {
    }

    /**
     * A husk dashes toward (4, 3, 0) in open air. Nothing may move during the cast call itself.
     * The dash must then finish naturally at active age 10, after exactly 12 blocks along the
     * normalized 3D direction, with front-loaded easing, rotation left unchanged, fire resistance
     * still applied and one trail left behind.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashMovementBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void openThreeDimensionalDashTravelsExactlyTwelveBlocks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 6, 8),
                "3D Flame Dash caster");
        // Position, yaw and pitch are captured before the cast, so the completion checks can prove
        // the dash neither moved the caster early nor rotated its view.
        Vec3 start = caster.m_20182_();
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();

        // The direction is passed without normalizing. The endpoint check below normalizes the
        // same vector, so only its direction matters, and its length of 5 has no effect on the
        // 12-block travel.
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(4.0D, 3.0D, 0.0D));
        // requireDash throws when no dash came back, so every line below can rely on a non-null
        // carrier that is already tagged as a fixture.
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Open 3D Flame Dash must return its authoritative entity handle");
        // A null observer means the probe only records. All milestones in this test are read back
        // from it once completion is reported.
        DashProbe probe = observeDash(dash, caster, null);
        // One cleanup shared by the success path, the in-callback failure path and the outer
        // failure path. It detaches the probe and removes the owner's Flame Dash effects.
        Runnable cleanup = () -> cleanupDash(level, caster, dash, probe);
        // One-element array so the polling lambda can change it. Once it is set, later invocations
        // return at once, so cleanup and discard run only once.
        boolean[] finished = {false};
        try {
            // Runs synchronously, right after the cast returns. The caster must still be at start
            // and the dash at active age 0 with IN_PROGRESS, which shows that all movement happens
            // on later ticks.
            helper.m_246336_(caster.m_20182_().m_82554_(start) < POSITION_EPSILON
                            && dash.activeAge() == 0
                            && result.stopReason() == FlameDashHandler.StopReason.IN_PROGRESS,
                    "Starting Flame Dash must not teleport in the cast callback");

            // Polled repeatedly. Each call returns early until the probe's onDashCompleted has
            // fired, then checks every arrival condition in one pass.
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.completed()) {
                        return;
                    }
                    assertNaturalCompletion(helper, probe, 10, FlameDashHandler.StopReason.COMPLETED,
                            "Open Flame Dash must naturally complete at active age 10");
                    assertDashAgesContiguous(helper, probe, 10);
                    // Sum of the steps recorded at active ages 1, 2 and 3. With a 12-block route,
                    // 60% is 7.2 blocks, and the sum must fall within POSITION_EPSILON of that.
                    double firstThree = probe.stepDistance(1) + probe.stepDistance(2) + probe.stepDistance(3);
                    helper.m_246336_(Math.abs(firstThree - 12.0D * 0.6D) < POSITION_EPSILON,
                            "The first three active ticks must cover 60% of the route; moved=" + firstThree);
                    // Confirms the easing is front-loaded: the age-2 step must be more than three
                    // times the age-8 step. A linear profile would give a ratio of 1 and fail.
                    helper.m_246336_(probe.stepDistance(2) > probe.stepDistance(8) * 3.0D,
                            "The tick-2 step must exceed the tick-8 step by more than 3x; tick2="
                                    + probe.stepDistance(2) + ", tick8=" + probe.stepDistance(8));
                    // (4, 3, 0) has length 5, so it normalizes to (0.8, 0.6, 0). Scaled by 12,
                    // that gives an endpoint of start + (9.6, 7.2, 0). The probe's recorded end,
                    // the caster's live position and the dash's own travelDistance must all agree
                    // with it.
                    Vec3 expectedEnd = start.m_82549_(new Vec3(4.0D, 3.0D, 0.0D).m_82541_().m_82490_(12.0D));
                    helper.m_246336_(probe.completionEnd().m_82554_(expectedEnd) < POSITION_EPSILON
                                    && caster.m_20182_().m_82554_(expectedEnd) < POSITION_EPSILON
                                    && Math.abs(dash.travelDistance() - 12.0D) < POSITION_EPSILON,
                            "Open Flame Dash must preserve the full 3D direction and travel 12 blocks");
                    // Yaw and pitch are compared with exact equality, so any write to the view
                    // angles fails, even one that sets nearly the same value.
                    helper.m_246336_(caster.m_146908_() == yaw && caster.m_146909_() == pitch && caster.f_19789_ == 0.0F,
                            "The server dash must preserve free view rotation and suppress fall distance");
                    // The fire-resistance effect must still be present at arrival, with at least
                    // 25 remaining, after the ticks the dash itself took.
                    MobEffectInstance resistance = caster.m_21124_(MobEffects.f_19607_);
                    helper.m_246336_(resistance != null && resistance.m_19557_() >= 25,
                            "Flame Dash must retain its two-second Fire Resistance through arrival");
                    // Counts trails by owner UUID, so a trail left over from another owner cannot
                    // satisfy this condition.
                    helper.m_246336_(FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 1,
                            "A completed open dash must leave exactly one owner-scoped burning trail");
                    // finished is set before cleanup, so if anything below throws, the catch
                    // block's cleanup is its second run on an already detached probe. cleanupDash
                    // tolerates that.
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            caster.m_146870_();
            throw failure;
        }
    }

    /**
     * A solid wall appears in front of the dash only after it has started moving. The dash must
     * stop on a later tick with SOLID_BLOCK, leave the caster's box about half a block short of
     * the wall, and never hit the husk standing on the far side.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashMovementBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void solidWallStopsHalfBlockBeforeContactAndBlocksDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos wall = helper.m_177449_(new BlockPos(9, 3, 8));
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "wall-stop Flame Dash caster");
        // This husk starts behind the wall column on the dash axis. It is repositioned below so
        // that only a sweep passing through the wall could reach it.
        Zombie behindWall = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(10, 3, 8),
                "wall-protected route target");
        // Places the protected husk at the wall's x plus 1.35, on the far side of the block, with
        // its y and z kept as they are.
        behindWall.m_6027_(wall.m_123341_() + 1.35D, behindWall.m_20186_(), behindWall.m_20189_());
        // Baseline health, so the protected husk's health can be compared after arrival.
        float healthBefore = behindWall.m_21223_();

        Vec3 start = caster.m_20182_();
        // Latch so the wall is placed once, on the first age-1 event, even if the observer fires
        // again.
        boolean[] wallPlaced = {false};
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Wall-stop Flame Dash must return its authoritative entity handle");
        // The observer runs inside the dash's own age-1 step, after the probe has recorded it. The
        // wall block and the one above it are set there, so the obstacle did not exist at cast
        // time and must be found by per-tick collision.
        DashProbe probe = observeDash(dash, caster, (sourceProbe, source, previousAge, currentAge, movedDistance) -> {
            if (currentAge == 1 && !wallPlaced[0]) {
                wallPlaced[0] = true;
                level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
            }
        });
        Runnable cleanup = () -> cleanupDash(level, caster, dash, probe);
        boolean[] finished = {false};
        try {
            helper.m_246336_(caster.m_20182_().m_82554_(start) < POSITION_EPSILON,
                    "Wall-stop dash must begin without an instant endpoint teleport");
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.completed()) {
                        return;
                    }
                    // completionAge must be strictly between 1 and 10. Age 1 would mean the wall
                    // was seen before the step that placed it; age 10 would mean the wall was
                    // ignored and the dash ran its full course.
                    helper.m_246336_(wallPlaced[0]
                                    && probe.stopReason() == FlameDashHandler.StopReason.SOLID_BLOCK
                                    && probe.completionAge() > 1 && probe.completionAge() < 10,
                            "A wall inserted after active age 1 must end the dash on a later tick; "
                                    + probe.diagnostic());
                    // More than half a block of travel proves the caster actually moved before it
                    // was stopped, rather than being rejected on the first step.
                    helper.m_246336_(start.m_82554_(caster.m_20182_()) > 0.5D,
                            "The wall fixture must prove partial movement before collision");
                    // Distance from the wall's x to the caster box's f_82291_ field. The condition
                    // accepts [0.49, 0.58]: the nominal 0.5 with 0.01 of slack below and 0.08
                    // above.
                    double gap = wall.m_123341_() - caster.m_20191_().f_82291_;
                    helper.m_246336_(gap >= 0.49D && gap <= 0.58D,
                            "Caster AABB should stop 0.5 blocks before the wall, gap=" + gap);
                    // The protected husk must keep its health within DAMAGE_EPSILON and its
                    // m_20094_ value must stay at or below zero, so no route damage reached it
                    // through the inserted wall.
                    helper.m_246336_(Math.abs(behindWall.m_21223_() - healthBefore) < DAMAGE_EPSILON
                                    && behindWall.m_20094_() <= 0,
                            "Per-tick route sweeping must not hit through the dynamically inserted wall");
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    // The protected husk is discarded alongside the caster on every exit path,
                    // because it is not covered by cleanupDash.
                    behindWall.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    behindWall.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            caster.m_146870_();
            behindWall.m_146870_();
            throw failure;
        }
    }

    /**
     * A fake player casts through the dedicated escape-technique input rather than
     * FlameDashHandler.cast. The path must charge 15 Qi once at commit, move nothing during the
     * input call, dash 12 blocks backward from the player's yaw, and leave one trail.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashMovementBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void targetlessFormalCastCostsFifteenMovesAndLeavesTrail(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Yaw -90 with pitch 0 faces along +x, so a backward dash should travel toward -x. The
        // final position check relies on this.
        ServerPlayer caster = FlameDashGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011311", "FlameEmpty", new BlockPos(3, 3, 3), -90.0F, 0.0F);
        CultivationData data = FlameDashGameTestFixtures.preparePlayer(helper, caster, 0, 40L);
        // Qi is read before learning and equipping, so the only later change should be the cast
        // cost.
        long qiBefore = data.getCurrentQi();
        data.learnSpell(Spell.FLAME_DASH);
        data.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id());
        // Guards against setEquippedEscapeTechniqueId silently refusing an unlearned spell. If it
        // did, the PRESS below would do nothing and the failure would be misattributed.
        helper.m_246336_(Spell.FLAME_DASH.id().equals(data.getEquippedEscapeTechniqueId()),
                "The dedicated-input fixture must learn Flame Dash before equipping it");
        Vec3 start = caster.m_20182_();

        // The PRESS goes through the input handler so the whole cast transaction runs. The byte
        // pairs with the backward intent checked at arrival.
        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.PRESS, (byte) 2);
        // The dash handle comes from the handler's per-caster lookup, because the input path
        // returns no CastResult.
        FlameDashEntity dash = FlameDashHandler.activeDash(caster);
        // With no carrier there is no probe to detach, so only owner effects are removed and the
        // fake player is quarantined before the test fails and returns.
        if (dash == null) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, caster.m_20148_());
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            helper.m_177284_("The formal Flame Dash path must return a live authoritative dash");
            return;
        }
        // Tagged here by hand, because requireDash, which tags other carriers, is not used on this
        // path.
        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        DashProbe probe = observeDash(dash, caster, null);
        Runnable cleanup = () -> cleanupDash(level, caster, dash, probe);
        boolean[] finished = {false};
        try {
            // Checked right after the input call. The full 15 must already be gone, which shows
            // the cost is charged at commit and not spread over the movement ticks.
            helper.m_246336_(data.getCurrentQi() == qiBefore - 15,
                    "A targetless Flame Dash must deduct exactly 15 Qi at transaction commit");
            helper.m_246336_(caster.m_20182_().m_82554_(start) < POSITION_EPSILON,
                    "The formal cast callback must not teleport the player to the endpoint");
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.completed()) {
                        return;
                    }
                    assertNaturalCompletion(helper, probe, 10, FlameDashHandler.StopReason.COMPLETED,
                            "The formal targetless dash must naturally arrive");
                    // Straight-line distance from start to arrival must be 12 within
                    // POSITION_EPSILON, even though no target or aim vector was supplied.
                    helper.m_246336_(Math.abs(start.m_82554_(caster.m_20182_()) - 12.0D) < POSITION_EPSILON,
                            "A targetless formal cast must still move exactly 12 blocks");
                    // Starting from x0, the player must end below x0 − 11.9. A 12-block dash
                    // opposite the +x facing lands at x0 − 12, and pitch plays no part.
                    helper.m_246336_(caster.m_20185_() < start.f_82479_ - 11.9D,
                            "Dedicated BACK intent must dash opposite the player's horizontal yaw, independent of crosshair pitch");
                    // The same Qi value as the commit-time check. Any charge during the ten
                    // movement ticks would show up as a lower value.
                    helper.m_246336_(data.getCurrentQi() == qiBefore - 15,
                            "The asynchronous movement must not deduct Qi a second time");
                    helper.m_246336_(FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 1,
                            "A targetless formal cast must leave exactly one burning trail");
                    finished[0] = true;
                    cleanup.run();
                    // Fake players are quarantined, not discarded like mobs, on every exit path of
                    // this test.
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            throw failure;
        }
    }

    /**
     * Pressing and then holding the escape key chains paid 12-block segments. The first segment
     * keeps tap easing for two steps and then latches a 1.2-block cruise. Mid-flight steering only
     * affects the next segment. Each chained segment costs 15 Qi and leaves its own trail, and
     * releasing the key ends the chain without cutting short the segment in flight. Qi goes 100 →
     * 85 → 70 → 55 across three carriers.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashMovementBatch", m_177047_ = 2L, m_177042_ = 200)
    public static void heldPressChainsPaidCruiseSegmentsAndReleaseStopsChainExactly(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // This fixture sets up the player with 100 Qi and Flame Dash already learned, which the Qi
        // values 85, 70 and 55 below depend on.
        ServerPlayer caster = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011313", "FlameHeldChain", new BlockPos(4, 3, 3), 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, caster, FIXTURE_TAG);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(helper, caster, 100L, Spell.FLAME_DASH);
        data.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id());

        // A heartbeat is never sufficient authority: it must belong to a live carrier.
        helper.m_246336_(!FlameDashHandler.setPlayerHolding(caster, true, (byte) 0)
                        && !FlameDashHandler.isPlayerHolding(caster),
                "A forged hold heartbeat without an active carrier must not arm a held Flame Dash lease");

        // Yaw 0 and pitch 0 face +z, so the first segment's direction must have a z component
        // above 0.999.
        caster.m_146922_(0.0F);
        caster.m_146926_(0.0F);
        // PRESS with a zero intent byte. The direction then comes only from the player's view.
        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.PRESS, (byte) 0);
        FlameDashEntity dash = FlameDashHandler.activeDash(caster);
        if (dash == null) {
            FlameDashHandler.clearPlayerHold(caster);
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, caster.m_20148_());
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            helper.m_177284_("The held-chain fixture requires a committed production-path first segment");
            return;
        }
        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        // Kept for later comparisons: mid-flight steering must leave the live carrier's direction
        // within DOUBLE_EPSILON of this vector.
        Vec3 firstDirection = dash.direction();
        DashProbe probe = observeDash(dash, caster, null);
        boolean[] finished = {false};
        // Phase latches. Each milestone block below runs once, on the first poll where its
        // precondition holds, because the callback keeps firing every tick.
        boolean[] aimRaised = {false};
        boolean[] firstCompletionChecked = {false};
        boolean[] secondCompletionChecked = {false};
        boolean[] thirdCompletionChecked = {false};
        boolean[] released = {false};
        // Counts polls after the third completion, so the final check waits for a few extra ticks.
        int[] settleTicksAfterChainEnd = {0};
        // The second and third carriers and their probes are unknown until each chain handoff
        // happens. They are held in arrays so both the callback and cleanup can reach them.
        FlameDashEntity[] secondDash = {null};
        DashProbe[] secondProbe = {null};
        FlameDashEntity[] thirdDash = {null};
        DashProbe[] thirdProbe = {null};
        // Clears the hold lease first, then detaches the probes of the second and third carriers
        // if they were created, then runs the shared dash cleanup for the first carrier and owner
        // effects, and finally quarantines the player.
        Runnable cleanup = () -> {
            FlameDashHandler.clearPlayerHold(caster);
            if (secondDash[0] != null && secondProbe[0] != null) {
                secondDash[0].removeLifecycleListenerForGameTest(secondProbe[0]);
            }
            if (thirdDash[0] != null && thirdProbe[0] != null) {
                thirdDash[0].removeLifecycleListenerForGameTest(thirdProbe[0]);
            }
            cleanupDash(level, caster, dash, probe);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        try {
            // The dedicated X-key press preserves the first segment's tap easing; only a later
            // HOLD heartbeat upgrades the route to constant cruise.
            helper.m_246336_(data.getCurrentQi() == 85L
                            && FlameDashHandler.isPlayerHolding(caster)
                            && !dash.usesContinuousMotionProfile()
                            && firstDirection.f_82481_ > 0.999D,
                    "The dedicated X-key press must pay exactly fifteen Qi, open the hold lease, and preserve tap easing until the first HOLD heartbeat");

            // Polled every tick. The order of the blocks matters. Heartbeats are sent first, so a
            // completion seen in the same tick is evaluated with the hold still live, and the
            // completion blocks run before the release block.
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    FlameDashEntity active = FlameDashHandler.activeDash(caster);
                    // Sends a HOLD heartbeat each tick while some carrier is active and release
                    // has not happened. For the first carrier it waits until active age 2, so ages
                    // 1 and 2 keep the tap steps of 2.64 and 2.4 that are checked later.
                    if (!released[0] && active != null && (active != dash || dash.activeAge() >= 2)) {
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                        helper.m_246336_(FlameDashHandler.isPlayerHolding(caster),
                                "A live held segment must refresh its authoritative hold heartbeat");
                    }
                    // Runs once, at the first carrier's age 5 or later. It confirms the cruise
                    // upgrade, then sends an UP intent, turns the view to yaw -90, and sends a
                    // neutral heartbeat. The live direction must not change, but the second
                    // segment must start upward.
                    if (!aimRaised[0] && dash.isDashing() && dash.activeAge() >= 5) {
                        aimRaised[0] = true;
                        helper.m_246336_(dash.usesContinuousMotionProfile(),
                                "The first real HOLD heartbeat must upgrade the live carrier to the cruise profile");
                        // An UP intent and a turned view may only steer future segments.
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 32);
                        caster.m_146926_(0.0F);
                        caster.m_146922_(-90.0F);
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                        helper.m_246336_(dash.direction().m_82554_(firstDirection) <= DOUBLE_EPSILON,
                                "A mid-flight UP intent must never bend the straight current Flame Dash segment");
                    }
                    // First completion. The chained carrier is read in the same tick, and its
                    // probe is attached before its first step, so its age-1 step is recorded.
                    if (probe.completed() && !firstCompletionChecked[0]) {
                        firstCompletionChecked[0] = true;
                        helper.m_246336_(aimRaised[0],
                                "The mid-flight steering intent must be sent before the first completion");
                        secondDash[0] = FlameDashHandler.activeDash(caster);
                        helper.m_246336_(secondDash[0] != null && secondDash[0] != dash,
                                "A held natural completion must chain its next carrier in the same server tick");
                        if (secondDash[0] != null) {
                            GameTestEntityIsolationHooks.markFixture(helper, secondDash[0], FIXTURE_TAG);
                            // Attach before the new carrier's first step so its age-1 move is recorded.
                            secondProbe[0] = observeDash(secondDash[0], caster, null);
                        }
                        // The held first carrier completes at age 8, not 10, because cruise
                        // reaches the endpoint sooner than the eased tap profile would.
                        assertNaturalCompletion(helper, probe, 8, FlameDashHandler.StopReason.COMPLETED,
                                "A held first carrier must finish all twelve blocks as soon as cruise reaches its endpoint");
                        assertDashAgesContiguous(helper, probe, 8);
                        // Worked sum: 2.64 + 2.4 + 5 × 1.2 + 0.96 = 12.0. The last step is the
                        // remainder of the route, cut short at the 12-block endpoint.
                        helper.m_246336_(
                                close(probe.stepDistance(1), 2.64D)
                                        && close(probe.stepDistance(2), 2.4D)
                                        && close(probe.stepDistance(3), 1.2D)
                                        && close(probe.stepDistance(4), 1.2D)
                                        && close(probe.stepDistance(5), 1.2D)
                                        && close(probe.stepDistance(6), 1.2D)
                                        && close(probe.stepDistance(7), 1.2D)
                                        && close(probe.stepDistance(8), 0.96D)
                                        && close(dash.travelDistance(), 12.0D)
                                        && dash.usesContinuousMotionProfile(),
                                "The first HOLD must latch cruise from the live distance: two punchy tap steps, then an exact 1.2 cruise; "
                                        + probe.diagnostic());
                        // The finished first carrier must be marked as an internal continuation,
                        // keep its original direction, and end exactly at start + firstDirection ×
                        // 12.
                        helper.m_246336_(dash.isInternalContinuation()
                                        && dash.direction().m_82554_(firstDirection) <= DOUBLE_EPSILON
                                        && close(probe.completionEnd().m_82554_(dash.start().m_82549_(
                                        firstDirection.m_82490_(12.0D))), 0.0D),
                                "The handed-off first segment must record its silent internal continuation and stay perfectly straight");
                        // The second carrier must begin where the first one stopped and point
                        // upward from the UP intent, even though the view was later turned. It
                        // starts in cruise, is not yet a continuation, and the balance is 85 − 15
                        // = 70.
                        helper.m_246336_(secondDash[0] != null
                                        && close(secondDash[0].start().m_82554_(dash.m_20182_()), 0.0D)
                                        && secondDash[0].direction().f_82480_ > 0.999D
                                        && secondDash[0].usesContinuousMotionProfile()
                                        && !secondDash[0].isInternalContinuation()
                                        && data.getCurrentQi() == 70L,
                                "The chained segment must start at the arrival point on the last explicit upward intent and pay only fifteen more Qi");
                        helper.m_246336_(FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 1,
                                "The first completed segment must leave its own burning trail");
                    }
                    // Second completion. The third carrier is captured and probed in the same
                    // tick. The second one must have run ten 1.2-block steps, that is 12 blocks,
                    // with Qi at 70 − 15 = 55 and two trails present.
                    if (secondProbe[0] != null && secondProbe[0].completed() && !secondCompletionChecked[0]) {
                        secondCompletionChecked[0] = true;
                        thirdDash[0] = FlameDashHandler.activeDash(caster);
                        helper.m_246336_(thirdDash[0] != null && thirdDash[0] != secondDash[0],
                                "A continuously held second completion must chain a third paid carrier");
                        if (thirdDash[0] != null) {
                            GameTestEntityIsolationHooks.markFixture(helper, thirdDash[0], FIXTURE_TAG);
                            // Attach before the new carrier's first step.
                            thirdProbe[0] = observeDash(thirdDash[0], caster, null);
                        }
                        assertNaturalCompletion(helper, secondProbe[0], 10, FlameDashHandler.StopReason.COMPLETED,
                                "A from-spawn cruise segment must complete at exactly age ten");
                        assertDashAgesContiguous(helper, secondProbe[0], 10);
                        helper.m_246336_(steadyCruiseSteps(secondProbe[0])
                                        && close(secondDash[0].travelDistance(), 12.0D)
                                        && secondDash[0].isInternalContinuation()
                                        && thirdDash[0] != null
                                        && close(thirdDash[0].start().m_82554_(secondDash[0].m_20182_()), 0.0D)
                                        && thirdDash[0].direction().f_82480_ > 0.999D
                                        && thirdDash[0].usesContinuousMotionProfile()
                                        && data.getCurrentQi() == 55L
                                        && FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 2,
                                "Every chained segment must cruise at exactly 1.2 blocks per tick, hand its course to the next paid carrier, and leave its own trail");
                    }
                    // Releases once the third carrier is at active age 3 or later, so release
                    // happens mid-flight and must leave this carrier running.
                    if (!released[0] && thirdDash[0] != null && thirdDash[0].isDashing()
                            && thirdDash[0].activeAge() >= 3) {
                        released[0] = true;
                        EscapeTechniqueInputHandler.handle(caster, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                        helper.m_246336_(!FlameDashHandler.isPlayerHolding(caster)
                                        && thirdDash[0].isDashing()
                                        && FlameDashHandler.activeDash(caster) == thirdDash[0],
                                "Releasing the key must stop only future segments, never truncate the current carrier");
                        // A forged heartbeat after release must be refused, even while the third
                        // carrier still flies, so the ended session cannot be re-armed.
                        helper.m_246336_(!FlameDashHandler.setPlayerHolding(caster, true, (byte) 0)
                                        && !FlameDashHandler.isPlayerHolding(caster),
                                "A heartbeat after release must never re-arm the ended session while the carrier still flies");
                    }
                    // The released third carrier still runs a full ten cruise steps. It must not
                    // be marked as a continuation, no further carrier may exist, and Qi stays at
                    // 55.
                    if (thirdProbe[0] != null && thirdProbe[0].completed() && !thirdCompletionChecked[0]) {
                        thirdCompletionChecked[0] = true;
                        assertNaturalCompletion(helper, thirdProbe[0], 10, FlameDashHandler.StopReason.COMPLETED,
                                "The released third segment must still finish its full twelve blocks");
                        helper.m_246336_(released[0]
                                        && steadyCruiseSteps(thirdProbe[0])
                                        && close(thirdDash[0].travelDistance(), 12.0D)
                                        && !thirdDash[0].isInternalContinuation()
                                        && FlameDashHandler.activeDash(caster) == null
                                        && !FlameDashHandler.isPlayerHolding(caster)
                                        && data.getCurrentQi() == 55L,
                                "After release the finished third segment must neither chain a fourth carrier nor charge more Qi");
                    }
                    if (!thirdCompletionChecked[0]) {
                        return;
                    }

                    // Wait a few ticks after the chain ends; a chain miscount would mint a fourth carrier here.
                    if (settleTicksAfterChainEnd[0]++ < 3) {
                        return;
                    }
                    // After settling there is still no active carrier, Qi is 55, and exactly three
                    // trails exist, one for each paid segment.
                    helper.m_246336_(FlameDashHandler.activeDash(caster) == null
                                    && data.getCurrentQi() == 55L
                                    && FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 3,
                            "The settled chain must keep exactly three burning trails and never mint a fourth segment");
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * A fake player dashes along +x through two husks on the route and past a third husk 5 blocks
     * off the axis. Each route target must take exactly one hit at the spell-scaled damage, be set
     * on fire and be pushed sideways. The distant husk must stay untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashCombatBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void pathDamageUsesFullMultiplierHitsOnceIgnitesAndPushesSideways(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = FlameDashGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011312", "FlameDamage", new BlockPos(3, 3, 8), -90.0F, 0.0F);
        // The numeric arguments differ from the targetless test's 0. The check on expected below
        // confirms that this setup yields a multiplier above 1.
        FlameDashGameTestFixtures.preparePlayer(helper, caster, 2, 40L);
        Zombie center = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(6, 3, 8),
                "center route target");
        // One block off the route axis at z 9, inside the sweep radius, so a hit depends on width
        // and not only on the centerline.
        Zombie offset = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 9),
                "offset route target");
        // Five blocks off the axis at z 13, well beyond the 1.5-block radius named in the final
        // message.
        Zombie outside = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 13),
                "outside route control");
        // Raises every target to 80 maximum health and full health, so a single scaled hit above
        // 20 leaves each target alive and its health loss can be measured.
        for (Zombie target : List.of(center, offset, outside)) {
            AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
            helper.m_246336_(maxHealth != null,
                    "Flame Dash damage fixtures must expose max-health attributes");
            maxHealth.m_22100_(80.0D);
            target.m_21153_(80.0F);
        }
        float centerBefore = center.m_21223_();
        float offsetBefore = offset.m_21223_();
        float outsideBefore = outside.m_21223_();
        // Computed with the same scaling helper and base of 20, so the comparison follows any
        // change to the caster's multiplier.
        float expected = SpellScalingHelper.scaledDamageFloat(caster, Spell.FLAME_DASH, 20.0F);
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Combat Flame Dash must return its authoritative entity handle");
        DashProbe probe = observeDash(dash, caster, null);
        Runnable cleanup = () -> cleanupDash(level, caster, dash, probe);
        boolean[] sawCenterPush = {false};
        boolean[] sawOffsetPush = {false};
        int[] maxCenterFireTicks = {0};
        int[] maxOffsetFireTicks = {0};
        boolean[] finished = {false};
        try {
            // Fails if the multiplier is 1 or lower, which would let an unscaled hit pass the
            // damage comparison by coincidence.
            helper.m_246336_(expected > 20.0F,
                    "The fixture must exercise a non-trivial full spell multiplier");
            // Neither route target may lose health during the cast call. Hits must come from later
            // sweep ticks.
            helper.m_246336_(Math.abs(center.m_21223_() - centerBefore) < DAMAGE_EPSILON
                            && Math.abs(offset.m_21223_() - offsetBefore) < DAMAGE_EPSILON,
                    "Route targets must not be hit in the cast callback before the dash crosses them");

            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // Sticky OR across ticks. The push is visible only briefly after a hit, so a
                    // single end-of-dash sample could miss it.
                    sawCenterPush[0] |= center.m_20184_().m_165925_() > 0.01D;
                    sawOffsetPush[0] |= offset.m_20184_().m_165925_() > 0.01D;
                    // Keeps the peak rather than the current value, because that value counts down
                    // once set. 98 allows two ticks of decay from a five-second (100-tick)
                    // ignition.
                    maxCenterFireTicks[0] = Math.max(maxCenterFireTicks[0], center.m_20094_());
                    maxOffsetFireTicks[0] = Math.max(maxOffsetFireTicks[0], offset.m_20094_());
                    if (!probe.completed()) {
                        return;
                    }

                    // The hit list recorded at completion must hold two entries with two distinct
                    // target ids. A duplicate id would mean one target was hit twice across
                    // overlapping sweeps.
                    List<FlameDashHandler.TargetHit> hits = probe.completionHits();
                    helper.m_246336_(hits.size() == 2
                                    && hits.stream().map(FlameDashHandler.TargetHit::targetId).distinct().count() == 2L,
                            "Per-tick sweeping must resolve every in-route target exactly once; hits=" + hits);
                    assertDamage(helper, center, centerBefore, expected, "center route target");
                    assertDamage(helper, offset, offsetBefore, expected, "offset route target");
                    helper.m_246336_(maxCenterFireTicks[0] >= 98 && maxOffsetFireTicks[0] >= 98,
                            "Accepted route hits must each enter a five-second fire window");
                    helper.m_246336_(sawCenterPush[0] && sawOffsetPush[0],
                            "Accepted route hits must produce visible sideways movement");
                    helper.m_246336_(Math.abs(outside.m_21223_() - outsideBefore) < DAMAGE_EPSILON
                                    && outside.m_20094_() <= 0,
                            "A target beyond the 1.5-block route radius must remain untouched");

                    finished[0] = true;
                    cleanup.run();
                    center.m_146870_();
                    offset.m_146870_();
                    outside.m_146870_();
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    center.m_146870_();
                    offset.m_146870_();
                    outside.m_146870_();
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            center.m_146870_();
            offset.m_146870_();
            outside.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
            throw failure;
        }
    }

    /**
     * An NPC whose Personal Spirit Shield is already raised stands on a husk's dash route. The
     * single route hit must be absorbed by the shield, which drops by exactly one scaled hit. The
     * body takes no damage, fire or push, and the shield must not block the dasher's movement.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashCombatBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void personalShieldConsumesExactlyOneRouteHitAndBodyIsSafe(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Shielded NPC on the route at x 8. The caster starts at x 3 and dashes along +x, so it
        // must cross this position.
        WanderingCultivatorEntity shielded = FlameDashGameTestFixtures.createShieldedNpc(helper, level,
                new BlockPos(8, 3, 8));
        shielded.makeEphemeralForGameTest();
        Zombie trigger = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(9, 3, 8),
                "shield activation trigger");
        // This setup has its own try block, because no dash or probe exists yet. Its failure path
        // only clears the shield and discards the two mobs.
        try {
            // The damage call with 4.0 must return false, so the shield both activates and absorbs
            // this first hit before the dash begins.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit should activate and be absorbed by the shield");
            helper.m_246336_(!PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded).isEmpty(),
                    "The fixture must expose real personal shield blocks");
        } catch (RuntimeException | Error failure) {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            shielded.m_146870_();
            throw failure;
        }
        // The trigger husk is discarded once the shield is up, so it cannot appear in the dash's
        // hit list.
        trigger.m_146870_();
        // Combat Qi is set to 0 out of the maximum before the shield baseline is read.
        shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
        // Shield and body baselines are read after setup, so any change measured later comes from
        // the dash alone.
        double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
        float bodyBefore = shielded.m_21223_();

        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "shield route caster");
        float expected = SpellScalingHelper.scaledDamageFloat(caster, Spell.FLAME_DASH, 20.0F);
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Shield-route Flame Dash must return its authoritative entity handle");
        DashProbe probe = observeDash(dash, caster, null);
        // Adds shield clearing to the usual dash cleanup, so a raised barrier cannot outlive this
        // test.
        Runnable cleanup = () -> {
            cleanupDash(level, caster, dash, probe);
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
        };
        boolean[] finished = {false};
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.completed()) {
                        return;
                    }
                    // Shield drop measured from the post-setup baseline. It must match one scaled
                    // route hit within DAMAGE_EPSILON: two hits would double it, and zero would
                    // mean the hit was not routed through the shield.
                    double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
                    // Some recorded hit on this NPC must have the shield-intercepted flag set and
                    // the hurt-accepted flag clear.
                    helper.m_246336_(probe.completionHits().stream().anyMatch(hit ->
                                    hit.targetId().equals(shielded.m_20148_())
                                            && hit.shieldIntercepted() && !hit.hurtAccepted()),
                            "The crossing route hit must be intercepted by Personal Spirit Shield");
                    helper.m_246336_(Math.abs(consumed - expected) < DAMAGE_EPSILON,
                            "Shield value must decrease by exactly one scaled route hit; consumed=" + consumed
                                    + ", expected=" + expected);
                    // Body health unchanged, no fire, and the value derived from the delta
                    // movement under 0.001, so interception also suppresses the ignition and push
                    // that accepted hits apply.
                    helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON
                                    && shielded.m_20094_() <= 0
                                    && shielded.m_20184_().m_165925_() < 0.001D,
                            "Shield interception must prevent body damage, ignition, and knockback");
                    // The caster must end more than 4 blocks past the shielded NPC along x. Blocks
                    // placed by the shield must therefore not stop the living dasher.
                    helper.m_246336_(caster.m_20185_() > shielded.m_20185_() + 4.0D,
                            "Personal shield geometry must not block living Flame Dash movement");

                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    shielded.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    shielded.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            caster.m_146870_();
            shielded.m_146870_();
            throw failure;
        }
    }

    /**
     * An NPC casts Flame Dash at a husk through NpcSpellCaster. It must pay the base cost of 15
     * once at commit, stay put during the cast call, dash more than 8 blocks toward the target
     * over later ticks, and damage and ignite the target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashCombatBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void npcDashMovesTowardTargetPaysQiAndAppliesRouteDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = FlameDashGameTestFixtures.createFlameDashNpc(helper, level,
                new BlockPos(3, 3, 8), "Flame Dash NPC");
        npc.makeEphemeralForGameTest();
        Zombie target = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "NPC route target");
        long qiBefore = npc.getCurrentQi();
        // The expected cost comes from the caster's own cost query. The condition below also pins
        // it to 15.
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.FLAME_DASH);
        Vec3 start = npc.m_20182_();
        float healthBefore = target.m_21223_();

        // castWithOutcome exposes the entities spawned by the cast, so the dash is taken from
        // there rather than from a per-owner lookup.
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.FLAME_DASH, target);
        List<FlameDashEntity> dashes = outcome.spawnedEntitiesOfType(FlameDashEntity.class);
        // Fails unless the cast succeeded with exactly one dash. Two carriers would make the
        // probe's view incomplete.
        if (!outcome.success() || dashes.size() != 1) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, npc.m_20148_());
            npc.m_146870_();
            target.m_146870_();
            helper.m_177284_("NPC CastOutcome must return exactly one committed Flame Dash entity");
            return;
        }
        FlameDashEntity dash = dashes.get(0);
        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        DashProbe probe = observeDash(dash, npc, null);
        Runnable cleanup = () -> cleanupDash(level, npc, dash, probe);
        boolean[] finished = {false};
        try {
            helper.m_246336_(expectedCost == 15L && npc.getCurrentQi() == qiBefore - expectedCost,
                    "NPC Flame Dash must deduct its base 15-Qi cost exactly once");
            helper.m_246336_(npc.m_20182_().m_82554_(start) < POSITION_EPSILON,
                    "NPC Flame Dash must not teleport in the cast transaction");

            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    if (!probe.completed()) {
                        return;
                    }
                    // Target is 5 blocks ahead on x. Passing more than 8 blocks beyond the start
                    // shows the dash crossed and continued past it.
                    helper.m_246336_(npc.m_20185_() > start.f_82479_ + 8.0D,
                            "The NPC simplified cast must dash toward its target over time");
                    helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
                            "NPC Flame Dash must not deduct Qi again during movement");
                    // Health must drop and the husk must be burning. No exact damage amount is
                    // checked for the NPC path.
                    helper.m_246336_(target.m_21223_() < healthBefore && target.m_20094_() > 0,
                            "NPC Flame Dash must apply production route damage and ignition");
                    finished[0] = true;
                    cleanup.run();
                    npc.m_146870_();
                    target.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    npc.m_146870_();
                    target.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            npc.m_146870_();
            target.m_146870_();
            throw failure;
        }
    }

    /**
     * An NPC frozen in time stasis must be refused a Flame Dash with no Qi, movement or damage.
     * Once thawed, its cast is accepted. A second stasis at active age 2 must freeze the dash, and
     * after thawing the ages must continue with no gap and complete at 10.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashCombatBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void timeStoppedNpcIsRejectedWithoutQiMovementOrDamage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = FlameDashGameTestFixtures.createFlameDashNpc(helper, level,
                new BlockPos(3, 3, 8), "stopped Flame Dash NPC");
        npc.makeEphemeralForGameTest();
        Zombie target = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "stopped-cast target");
        long qiBefore = npc.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.FLAME_DASH);
        Vec3 initialPosition = npc.m_20182_();
        float healthBefore = target.m_21223_();
        // Covers only the rejected-cast phase. On failure it clears stasis and owner effects
        // before discarding both mobs.
        try {
            // Stasis lasts 100, long enough to cover the immediate rejected cast below.
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 100),
                    "The NPC fixture must enter authoritative time stasis");
            // The cast is attempted while stopped. It must fail and spawn no dash entity.
            NpcSpellCaster.CastOutcome rejected = NpcSpellCaster.castWithOutcome(npc, Spell.FLAME_DASH, target);
            helper.m_246336_(!rejected.success()
                            && rejected.spawnedEntitiesOfType(FlameDashEntity.class).isEmpty(),
                    "A time-stopped NPC must fail Flame Dash preflight without a dash entity");
            helper.m_246336_(npc.getCurrentQi() == qiBefore
                            && npc.m_20182_().m_82554_(initialPosition) < POSITION_EPSILON
                            && Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON,
                    "Rejected stopped casting must spend no Qi, move nobody, and deal no damage");
        } catch (RuntimeException | Error failure) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, npc.m_20148_());
            TimeStasisHandler.clearEntityRuntime(npc);
            npc.m_146870_();
            target.m_146870_();
            throw failure;
        }

        // Stasis must be cleared before the second attempt; otherwise that cast would be rejected
        // the same way.
        TimeStasisHandler.clearEntityRuntime(npc);
        NpcSpellCaster.CastOutcome accepted = NpcSpellCaster.castWithOutcome(npc, Spell.FLAME_DASH, target);
        List<FlameDashEntity> dashes = accepted.spawnedEntitiesOfType(FlameDashEntity.class);
        if (!accepted.success() || dashes.size() != 1) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, npc.m_20148_());
            TimeStasisHandler.clearEntityRuntime(npc);
            npc.m_146870_();
            target.m_146870_();
            helper.m_177284_("The resumed NPC cast must return one authoritative Flame Dash entity");
            return;
        }

        FlameDashEntity dash = dashes.get(0);
        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        // Flags and captured values from the second stasis. They are written by the probe's
        // observer inside the dash tick and read by the polling callback.
        boolean[] stasisRequested = {false};
        boolean[] stasisSucceeded = {false};
        boolean[] sawStoppedTick = {false};
        int[] frozenAge = {-1};
        int[] frozenTransitionCount = {-1};
        Vec3[] frozenPosition = {Vec3.f_82478_};
        // The observer fires inside the age-2 step. It records the age, the probe's transition
        // count and the carrier position, then stops the NPC for 12 through the game-test entry
        // point.
        DashProbe probe = observeDash(dash, npc, (sourceProbe, source, previousAge, currentAge, movedDistance) -> {
            if (currentAge == 2 && !stasisRequested[0]) {
                stasisRequested[0] = true;
                frozenAge[0] = currentAge;
                // The probe records the transition before notifying this observer, so the count
                // already includes the age-2 step.
                frozenTransitionCount[0] = sourceProbe.dashTransitionCount();
                frozenPosition[0] = source.m_20182_();
                // Its result is kept and checked in the poll loop, because a failure thrown inside
                // the dash tick would not reach this test's handlers.
                stasisSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(npc, 12);
            }
        });
        Runnable cleanup = () -> {
            cleanupDash(level, npc, dash, probe);
            TimeStasisHandler.clearEntityRuntime(npc);
        };
        boolean[] finished = {false};
        try {
            // The only Qi change allowed is the accepted cast's cost. The rejected attempt must
            // have spent nothing.
            helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
                    "Only the accepted resumed cast may deduct Flame Dash Qi");
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // Nothing is checked until the observer has requested the second stasis at
                    // active age 2.
                    if (!stasisRequested[0]) {
                        return;
                    }
                    helper.m_246336_(stasisSucceeded[0],
                            "The active-age event must enter the production stasis path");
                    // While stopped, each poll requires the same frozen age 2, the same carrier
                    // and NPC positions, and no new transitions recorded.
                    if (TimeStasisHandler.isEntityStopped(npc)) {
                        sawStoppedTick[0] = true;
                        helper.m_246336_(dash.activeAge() == frozenAge[0]
                                        && dash.m_20182_().m_82554_(frozenPosition[0]) < POSITION_EPSILON
                                        && npc.m_20182_().m_82554_(frozenPosition[0]) < POSITION_EPSILON
                                        && probe.dashTransitionCount() == frozenTransitionCount[0],
                                "Stopped time must freeze active age, controller position, and caster position");
                        return;
                    }

                    // After thaw, every poll checks the transitions recorded since the freeze.
                    // With a frozen count of 2 and a frozen age of 2, index 2 must be 2→3, index 3
                    // must be 3→4, and so on.
                    assertResumePrefix(helper, probe, frozenTransitionCount[0], frozenAge[0]);
                    if (!probe.completed()) {
                        return;
                    }
                    // Stopped ticks must actually have been observed, and the probe must never
                    // have recorded an age step while the NPC was stopped.
                    helper.m_246336_(sawStoppedTick[0] && !probe.advancedWhileStopped(),
                            "The test must observe stopped ticks with zero active-age advancement");
                    assertNaturalCompletion(helper, probe, 10, FlameDashHandler.StopReason.COMPLETED,
                            "The thawed dash must resume and naturally complete");
                    assertDashAgesContiguous(helper, probe, 10);
                    finished[0] = true;
                    cleanup.run();
                    npc.m_146870_();
                    target.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    npc.m_146870_();
                    target.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            npc.m_146870_();
            target.m_146870_();
            throw failure;
        }
    }

    /**
     * A finished dash's trail normally lasts 60 active ticks past arrival. A Permafrost shortening
     * must halve the remaining ticks once, rounding up, refuse a second attempt, and keep both the
     * new deadline and the once-only latch through an NBT save and load into a new entity.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashTrailBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void permafrostShorteningIsOnceOnlyAndPersistsThroughNbt(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "permafrost trail owner");
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Permafrost shortening must receive the authoritative Flame Dash carrier");
        DashProbe probe = observeDash(dash, caster, null);
        // The reloaded entity is created outside the world. Cleanup discards it if it exists and
        // has not already been removed.
        FlameDashEntity[] restored = {null};
        boolean[] baselineVerified = {false};
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            if (restored[0] != null && !restored[0].m_213877_()) {
                restored[0].m_146870_();
            }
            cleanupDash(level, caster, dash, probe);
            caster.m_146870_();
        };
        try {
            helper.m_177423_(() -> {
                if (finished[0] || !probe.completed()) {
                    return;
                }
                try {
                    // Checked once, on the first poll after completion. The trail deadline must be
                    // completionAge + 60 and the latch must be clear before any shortening.
                    if (!baselineVerified[0]) {
                        helper.m_246336_(dash.trailEndActiveAge() == dash.completionAge() + 60
                                        && !dash.wasPermafrostShortened(),
                                "A trail outside Permafrost must begin with its complete 60-active-tick lifetime and an unset once-only latch");
                        baselineVerified[0] = true;
                    }

                    int remainingBefore = dash.remainingTrailTicks();
                    // Skips while nothing is left or the remaining count is even. Only an odd
                    // count shows that the halving rounds up; an even count such as 60 → 30 could
                    // not.
                    if (remainingBefore <= 0 || remainingBefore % 2 == 0) {
                        // Test an odd intermediate value rather than a coincidental 60 -> 30 path;
                        // even values are retried on the next tick.
                        return;
                    }

                    int activeAgeBefore = dash.activeAge();
                    // Ceiling half. With 45 remaining: 45 / 2 = 22, plus 45 % 2 = 1, gives 23. The
                    // new deadline must be activeAge + 23 and the effective duration trailAge +
                    // 23.
                    int expectedRemaining = remainingBefore / 2 + (remainingBefore % 2);
                    helper.m_246336_(dash.halveRemainingTrailDurationByPermafrost()
                                    && dash.remainingTrailTicks() == expectedRemaining
                                    && dash.trailEndActiveAge() == activeAgeBefore + expectedRemaining
                                    && dash.effectiveTrailDurationTicks() == dash.trailAge() + expectedRemaining
                                    && dash.wasPermafrostShortened(),
                            "The first Permafrost overlap must ceil-half an odd number of remaining active ticks; remainingBefore="
                                    + remainingBefore);

                    // A second shortening attempt must be rejected and leave the deadline unchanged.
                    int latchedDeadline = dash.trailEndActiveAge();
                    // A second call must return false and leave both the deadline and the
                    // remaining count unchanged.
                    helper.m_246336_(!dash.halveRemainingTrailDurationByPermafrost()
                                    && dash.trailEndActiveAge() == latchedDeadline
                                    && dash.remainingTrailTicks() == expectedRemaining,
                            "Repeated or overlapping domains must not shorten one carrier twice");

                    // The live dash is written to a new tag, a fresh entity of the registered
                    // Flame Dash type is created, and the tag is loaded into it.
                    CompoundTag snapshot = dash.m_20240_(new CompoundTag());
                    restored[0] = ModEntities.FLAME_DASH.get().m_20615_(level);
                    helper.m_246336_(restored[0] != null,
                            "Flame Dash must be recreatable for the Permafrost NBT regression");
                    restored[0].m_20258_(snapshot);
                    // The reloaded carrier must be on its trail with the latch set, the same
                    // deadline and remaining count, and it must refuse a further halving. A latch
                    // that was not saved would let it halve again.
                    helper.m_246336_(restored[0].isTrailActive()
                                    && restored[0].wasPermafrostShortened()
                                    && restored[0].trailEndActiveAge() == latchedDeadline
                                    && restored[0].remainingTrailTicks() == expectedRemaining
                                    && !restored[0].halveRemainingTrailDurationByPermafrost(),
                            "NBT must preserve both the shortened deadline and the once-only latch");

                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * A husk walks onto the trail at trail age 40 and must be set on fire. Stasis then freezes
     * both the trail age and its 20-active-tick reignition throttle. A husk placed there at trail
     * age 60 must not be ignited. The trail expires naturally 60 active ticks after arrival and
     * leaves every nearby block as it was.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashTrailBatch", m_177047_ = 2L, m_177042_ = 105)
    public static void tickFortyEntrantIgnitesTrailExpiresAndBlocksRemainUnchanged(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "trail owner");
        // Starts at z 15, off the route, and is moved onto the trail by the observer at the chosen
        // trail ages.
        Zombie entrant = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 15),
                "delayed trail entrant");

        // Taken before the cast, so any later block change along the route is visible.
        Map<BlockPos, BlockState> snapshot = snapshotRoute(helper, level);
        // Trail point at x 8 on the route. The entrant is placed at its block center.
        BlockPos path = helper.m_177449_(new BlockPos(8, 3, 8));
        boolean[] enteredAtForty = {false};
        boolean[] enteredAtExpiry = {false};
        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Trail Flame Dash must return its authoritative entity handle");
        // The observer runs inside the carrier's active-age step. At trail age 40, and again at
        // 60, it moves the entrant onto the trail point and calls m_20095_ on it. Each latch keeps
        // its placement to one time.
        DashProbe probe = observeDash(dash, caster, (sourceProbe, source, previousAge, currentAge, movedDistance) -> {
            if (source.trailAge() == 40 && !enteredAtForty[0]) {
                enteredAtForty[0] = true;
                entrant.m_6027_(path.m_123341_() + 0.5D, path.m_123342_(), path.m_123343_() + 0.5D);
                entrant.m_20095_();
            } else if (source.trailAge() == 60 && !enteredAtExpiry[0]) {
                enteredAtExpiry[0] = true;
                entrant.m_6027_(path.m_123341_() + 0.5D, path.m_123342_(), path.m_123343_() + 0.5D);
                entrant.m_20095_();
            }
        });
        Runnable cleanup = () -> cleanupDash(level, caster, dash, probe);
        boolean[] verifiedForty = {false};
        boolean[] cooldownStasisRequested = {false};
        boolean[] cooldownStasisSucceeded = {false};
        boolean[] sawCooldownStoppedTick = {false};
        int[] frozenCooldownAge = {-1};
        int[] postExpiryObservations = {0};
        boolean[] finished = {false};
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // Runs once, when the age-40 placement has happened and the entrant is seen
                    // burning. It then stops the caster for 24, longer than the 20-tick throttle,
                    // and records the frozen active age.
                    if (enteredAtForty[0] && !verifiedForty[0] && entrant.m_20094_() > 0) {
                        verifiedForty[0] = true;
                        // Called right after the ignition is confirmed. The following conditions
                        // require the entrant's value to stay at or below zero, so any later
                        // positive reading is a new ignition.
                        entrant.m_20095_();
                        // Stop time for longer than the 20-active-tick reignition throttle so the
                        // check depends on frozen ages rather than scheduler timing.
                        cooldownStasisRequested[0] = true;
                        frozenCooldownAge[0] = dash.activeAge();
                        cooldownStasisSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(caster, 24);
                    }
                    // While stopped, the trail age must not advance and the entrant must not
                    // reignite, although ticks keep passing.
                    if (cooldownStasisRequested[0] && TimeStasisHandler.isEntityStopped(caster)) {
                        sawCooldownStoppedTick[0] = true;
                        helper.m_246336_(cooldownStasisSucceeded[0]
                                        && dash.activeAge() == frozenCooldownAge[0]
                                        && entrant.m_20094_() <= 0,
                                "Stopped time must freeze both trail age and its 20-active-tick reignition throttle");
                        return;
                    }
                    // After thawing and before expiry, the entrant must stay unlit. Wall-clock
                    // ticks spent frozen must not count toward the throttle.
                    if (cooldownStasisRequested[0] && !probe.expired()) {
                        helper.m_246336_(entrant.m_20094_() <= 0,
                                "Wall-clock time spent frozen must not make the trail reignite early");
                    }
                    if (!probe.expired()) {
                        return;
                    }

                    // Expiry must be DURATION_COMPLETE at exactly completionAge + 60. With arrival
                    // at age 10, that means 70.
                    helper.m_246336_(probe.expirationReason() ==
                                    FlameDashEntity.ExpirationReason.DURATION_COMPLETE
                                    && probe.expirationAge() == probe.completionAge() + 60,
                            "The trail must emit natural duration completion exactly 60 active ticks after arrival; "
                                    + probe.diagnostic());
                    // Every milestone must have been seen: completion, a positive trail id, the
                    // age-40 ignition, the age-60 placement, a stopped tick, and no age step while
                    // stopped.
                    helper.m_246336_(probe.completed() && result.trailId() > 0L
                                    && enteredAtForty[0] && verifiedForty[0]
                                    && enteredAtExpiry[0] && sawCooldownStoppedTick[0]
                                    && !probe.advancedWhileStopped(),
                            "The semantic trail milestones at age 40 and expiry must both be observed");
                    // Skips the poll on which expiry is first seen and checks on the next one. The
                    // entrant placed at age 60 then gets a tick in which it could wrongly be lit.
                    if (postExpiryObservations[0]++ == 0) {
                        return;
                    }
                    helper.m_246336_(entrant.m_20094_() <= 0,
                            "An entrant placed at the duration-complete event must remain unignited");
                    helper.m_246336_(FlameDashHandler.activeTrailCountForOwnerForGameTest(level, caster.m_20148_()) == 0,
                            "The owner trail must be absent after its natural expiry event");
                    // Every one of the 180 positions captured before the cast must still hold the
                    // same block state.
                    assertSnapshot(helper, level, snapshot);
                    finished[0] = true;
                    cleanup.run();
                    TimeStasisHandler.clearEntityRuntime(caster);
                    caster.m_146870_();
                    entrant.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    TimeStasisHandler.clearEntityRuntime(caster);
                    caster.m_146870_();
                    entrant.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            TimeStasisHandler.clearEntityRuntime(caster);
            caster.m_146870_();
            entrant.m_146870_();
            throw failure;
        }
    }

    /**
     * Two NPCs of the same generated sect. The master dashes through an outer disciple standing on
     * the route. The ally must be absent from the hit list, take no damage or fire during the
     * dash, and stay unaffected while standing in the trail at trail age 20.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "flameDashTrailBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void sameSectTargetTakesNeitherImmediateNorTrailEffects(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(3, 3, 8));
        // Builds a sect at the caster's spawn position, with a fixed numeric seed, so both NPCs
        // can be enrolled in it.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 113109L, center,
                false, 32);
        WanderingCultivatorEntity caster = FlameDashGameTestFixtures.createSectNpc(helper, level, data, sect,
                SectRole.MASTER, new BlockPos(3, 3, 8));
        // Ally at x 7, four blocks down the +x route from the caster at x 3, so the route sweep
        // crosses it.
        WanderingCultivatorEntity ally = FlameDashGameTestFixtures.createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, new BlockPos(7, 3, 8));
        caster.makeEphemeralForGameTest();
        ally.makeEphemeralForGameTest();
        float healthBefore = ally.m_21223_();
        boolean[] trailAgeTwenty = {false};

        FlameDashHandler.CastResult result = FlameDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D));
        FlameDashEntity dash = requireDash(helper, level, caster, result,
                "Same-sect Flame Dash must return its authoritative entity handle");
        // Latches once any age step reports trail age 20 or more, which marks the ally as having
        // stood in a trail at least that old.
        DashProbe probe = observeDash(dash, caster, (sourceProbe, source, previousAge, currentAge, movedDistance) -> {
            if (source.trailAge() >= 20) {
                trailAgeTwenty[0] = true;
            }
        });
        // Also removes both NPCs from the sect record, because sect membership persists in saved
        // data beyond the entities.
        Runnable cleanup = () -> {
            cleanupDash(level, caster, dash, probe);
            data.removeNpcMember(caster);
            data.removeNpcMember(ally);
        };
        int[] milestoneObservations = {0};
        boolean[] finished = {false};
        try {
            helper.m_177423_(() -> {
                if (finished[0]) {
                    return;
                }
                try {
                    // From completion on, every poll checks that no hit names the ally and that
                    // its health and fire are unchanged.
                    if (probe.completed()) {
                        helper.m_246336_(probe.completionHits().stream()
                                        .noneMatch(hit -> hit.targetId().equals(ally.m_20148_()))
                                        && Math.abs(ally.m_21223_() - healthBefore) < DAMAGE_EPSILON
                                        && ally.m_20094_() <= 0,
                                "A same-sect ally must be excluded from every immediate route segment");
                    }
                    if (!trailAgeTwenty[0]) {
                        return;
                    }
                    // Skips the first poll after the age-20 flag, so one full trail tick with the
                    // ally inside has passed before checking.
                    if (milestoneObservations[0]++ == 0) {
                        return;
                    }
                    helper.m_246336_(Math.abs(ally.m_21223_() - healthBefore) < DAMAGE_EPSILON
                                    && ally.m_20094_() <= 0,
                            "A same-sect ally standing in the age-20 trail must remain unaffected");
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    ally.m_146870_();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    caster.m_146870_();
                    ally.m_146870_();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            caster.m_146870_();
            ally.m_146870_();
            throw failure;
        }
    }

    /**
     * Callback that DashProbe invokes after it has recorded a step. Inside it,
     * probe.dashTransitionCount() already includes the current age.
     */
    @FunctionalInterface
    private interface AgeObserver {
        void onAdvanced(DashProbe probe, FlameDashEntity source, int previousAge, int currentAge, double movedDistance);
    }

    /**
     * One recorded active-age step: the ages before and after, the distance moved in that step,
     * and the carrier position after it.
     */
    private record AgeTransition(int previousAge, int currentAge, double movedDistance, Vec3 position) {
    }

    /**
     * Returns the cast's dash, tagged as a fixture. On a null result, an unsuccessful result or a
     * missing dash, it removes the owner's effects, reports the failure with the result text, and
     * throws IllegalStateException, so callers never receive null.
     */
    private static FlameDashEntity requireDash(GameTestHelper helper, ServerLevel level, LivingEntity owner,
                                               FlameDashHandler.CastResult result, String failureMessage) {
        FlameDashEntity dash = result == null ? null : result.dash();
        if (result == null || !result.success() || dash == null) {
            if (owner != null) {
                FlameDashHandler.removeEffectsForOwnerForGameTest(level, owner.m_20148_());
            }
            helper.m_177284_(failureMessage + "; result=" + result);
            throw new IllegalStateException(failureMessage);
        }
        GameTestEntityIsolationHooks.markFixture(helper, dash, FIXTURE_TAG);
        return dash;
    }

    /**
     * Attaches the probe right away, before the carrier's first tick, so the age-1 step is
     * recorded.
     */
    private static DashProbe observeDash(FlameDashEntity dash, LivingEntity observedOwner, AgeObserver observer) {
        DashProbe probe = new DashProbe(dash, observedOwner, observer);
        dash.addLifecycleListenerForGameTest(probe);
        return probe;
    }

    /**
     * Works with null arguments. It detaches only when both the dash and the probe exist, and
     * strips effects only when there is an owner.
     */
    private static void cleanupDash(ServerLevel level, LivingEntity owner, FlameDashEntity dash, DashProbe probe) {
        if (dash != null && probe != null) {
            dash.removeLifecycleListenerForGameTest(probe);
        }
        if (owner != null) {
            FlameDashHandler.removeEffectsForOwnerForGameTest(level, owner.m_20148_());
        }
    }

    /**
     * Requires the probe's recorded completion and the dash's own fields to agree on both age and
     * stop reason, so a dash that reports one thing and notifies another fails.
     */
    private static void assertNaturalCompletion(GameTestHelper helper, DashProbe probe, int expectedAge,
                                                FlameDashHandler.StopReason expectedReason, String message) {
        helper.m_246336_(probe.completed()
                        && probe.completionAge() == expectedAge
                        && probe.stopReason() == expectedReason
                        && probe.dash().completionAge() == expectedAge
                        && probe.dash().stopReason() == expectedReason,
                message + "; " + probe.diagnostic());
    }

    /**
     * For an expected age of 10: exactly ten transitions, 0→1 through 9→10, in order, with the
     * last reaching 10. A skipped or repeated age fails.
     */
    private static void assertDashAgesContiguous(GameTestHelper helper, DashProbe probe, int expectedCompletionAge) {
        List<AgeTransition> transitions = probe.dashTransitions();
        helper.m_246336_(transitions.size() == expectedCompletionAge,
                "Dash must emit exactly one advancement per active age; " + probe.diagnostic());
        int expectedPrevious = 0;
        for (AgeTransition transition : transitions) {
            helper.m_246336_(transition.previousAge() == expectedPrevious
                            && transition.currentAge() == expectedPrevious + 1,
                    "Dash active ages must be contiguous; expected " + expectedPrevious + "->"
                            + (expectedPrevious + 1) + " but saw " + transition.previousAge()
                            + "->" + transition.currentAge());
            expectedPrevious = transition.currentAge();
        }
        helper.m_246336_(expectedPrevious == expectedCompletionAge,
                "Dash active-age events must reach the completion age exactly");
    }

    /**
     * Walks transitions from startIndex on, expecting them to continue from frozenAge. startIndex
     * equal to the list size is allowed, so a poll right after thawing, with no new steps yet,
     * passes.
     */
    private static void assertResumePrefix(GameTestHelper helper, DashProbe probe, int startIndex, int frozenAge) {
        List<AgeTransition> transitions = probe.dashTransitions();
        helper.m_246336_(startIndex >= 0 && startIndex <= transitions.size(),
                "The thaw transition cursor must remain inside the dash event stream");
        int expectedPrevious = frozenAge;
        for (int index = startIndex; index < transitions.size(); index++) {
            AgeTransition transition = transitions.get(index);
            helper.m_246336_(transition.previousAge() == expectedPrevious
                            && transition.currentAge() == expectedPrevious + 1,
                    "Thawed dash ages must resume without gaps or duplicates; expected "
                            + expectedPrevious + "->" + (expectedPrevious + 1)
                            + " but saw " + transition.previousAge() + "->" + transition.currentAge());
            expectedPrevious = transition.currentAge();
        }
    }

    /**
     * Records x 2 to 16, y 2 to 5 and z 7 to 9: 15 × 4 × 3 = 180 positions along the route.
     * LinkedHashMap keeps that x, y, z order, so the first reported mismatch is stable.
     */
    private static Map<BlockPos, BlockState> snapshotRoute(GameTestHelper helper, ServerLevel level) {
        Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (int x = 2; x <= 16; x++) {
            for (int y = 2; y <= 5; y++) {
                for (int z = 7; z <= 9; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    snapshot.put(pos.m_7949_(), level.m_8055_(pos));
                }
            }
        }
        return snapshot;
    }

    private static void assertSnapshot(GameTestHelper helper, ServerLevel level,
                                       Map<BlockPos, BlockState> snapshot) {
        // Flame Dash is entity-only. No block may be modified, scorched, placed, or converted.
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            // State equality per position. Any placed, removed or altered block, fire included,
            // fails with its position.
            helper.m_246336_(level.m_8055_(entry.getKey()).equals(entry.getValue()),
                    "Flame Dash must not change block state at " + entry.getKey());
        }
    }

    /**
     * Compares the measured loss, not the final health, with the expected damage. From 80 with an
     * expected 24, the final health must be within DAMAGE_EPSILON of 56.
     */
    private static void assertDamage(GameTestHelper helper, Zombie target, float healthBefore, float expected,
                                     String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual);
    }

    /**
     * Listener that records one carrier's lifecycle. Events from any other FlameDashEntity are
     * ignored, so it can stay attached while the handler chains new carriers. Its fields are
     * written on the server tick and read by the polling callbacks.
     */
    private static final class DashProbe implements FlameDashEntity.LifecycleListener {
        private final FlameDashEntity dash;
        private final LivingEntity observedOwner;
        private final AgeObserver observer;
        private final List<AgeTransition> transitions = new ArrayList<>();
        /**
         * Defaults mean "not yet": IN_PROGRESS, a completion age of -1, a zero end vector, no
         * hits, and ACTIVE for a trail that has not expired.
         */
        private FlameDashHandler.StopReason stopReason = FlameDashHandler.StopReason.IN_PROGRESS;
        private int completionAge = -1;
        private Vec3 completionEnd = Vec3.f_82478_;
        private List<FlameDashHandler.TargetHit> completionHits = List.of();
        private FlameDashEntity.ExpirationReason expirationReason =
                FlameDashEntity.ExpirationReason.ACTIVE;
        private int expirationAge = -1;
        private boolean advancedWhileStopped;

        private DashProbe(FlameDashEntity dash, LivingEntity observedOwner, AgeObserver observer) {
            this.dash = dash;
            this.observedOwner = observedOwner;
            this.observer = observer;
        }

        @Override
        public void onActiveAgeAdvanced(FlameDashEntity source, int previousAge, int currentAge, double movedDistance) {
            // Compared by identity, because only this probe's own carrier counts.
            if (source != dash) {
                return;
            }
            // Checked before recording, so a step that happens while the owner is stopped sets the
            // flag permanently, even if time resumes later.
            if (observedOwner != null && TimeStasisHandler.isEntityStopped(observedOwner)) {
                advancedWhileStopped = true;
            }
            // The recording is made before the observer is called, which lets observers read
            // counts that include the current step.
            transitions.add(new AgeTransition(previousAge, currentAge, movedDistance, source.m_20182_()));
            if (observer != null) {
                observer.onAdvanced(this, source, previousAge, currentAge, movedDistance);
            }
        }

        @Override
        public void onDashCompleted(FlameDashEntity source, FlameDashHandler.StopReason reason,
                                    int activeAge, Vec3 start, Vec3 end, List<FlameDashHandler.TargetHit> hits) {
            if (source != dash) {
                return;
            }
            stopReason = reason;
            completionAge = activeAge;
            completionEnd = end;
            // Stores an immutable copy, and an empty list for null, so later changes to the
            // handler's list cannot alter what was recorded.
            completionHits = hits == null ? List.of() : List.copyOf(hits);
        }

        @Override
        public void onExpired(FlameDashEntity source, FlameDashEntity.ExpirationReason reason, int activeAge) {
            if (source != dash) {
                return;
            }
            expirationReason = reason;
            expirationAge = activeAge;
        }

        private FlameDashEntity dash() {
            return dash;
        }

        /**
         * Uses -1 as the "not completed" marker, so a dash completing at age 0 would still count
         * as completed.
         */
        private boolean completed() {
            return completionAge >= 0;
        }

        private int completionAge() {
            return completionAge;
        }

        private Vec3 completionEnd() {
            return completionEnd;
        }

        private List<FlameDashHandler.TargetHit> completionHits() {
            return completionHits;
        }

        private FlameDashHandler.StopReason stopReason() {
            return stopReason;
        }

        /**
         * Expired once any reason other than ACTIVE has arrived.
         */
        private boolean expired() {
            return expirationReason != FlameDashEntity.ExpirationReason.ACTIVE;
        }

        private FlameDashEntity.ExpirationReason expirationReason() {
            return expirationReason;
        }

        private int expirationAge() {
            return expirationAge;
        }

        private boolean advancedWhileStopped() {
            return advancedWhileStopped;
        }

        private int dashTransitionCount() {
            return dashTransitions().size();
        }

        /**
         * Active age keeps advancing through the trail phase, so only steps up to the completion
         * age count as dash steps. Before completion the cap is 10. With completion at 8, steps 1
         * to 8 are kept and trail steps from 9 on are dropped.
         */
        private List<AgeTransition> dashTransitions() {
            int lastDashAge = completionAge >= 0 ? completionAge : 10;
            return transitions.stream().filter(transition -> transition.currentAge() <= lastDashAge).toList();
        }

        /**
         * Distance of the first recorded step that reached the given age, or -1.0 when none did. A
         * missing age therefore fails any positive comparison.
         */
        private double stepDistance(int currentAge) {
            return transitions.stream()
                    .filter(transition -> transition.currentAge() == currentAge)
                    .mapToDouble(AgeTransition::movedDistance)
                    .findFirst()
                    .orElse(-1.0D);
        }

        /**
         * Summary of the probe's fields and the carrier's live ages, appended to failure messages.
         */
        private String diagnostic() {
            return "completionAge=" + completionAge
                    + ", stopReason=" + stopReason
                    + ", transitionCount=" + transitions.size()
                    + ", dashActiveAge=" + dash.activeAge()
                    + ", dashCompletionAge=" + dash.completionAge()
                    + ", dashTrailAge=" + dash.trailAge()
                    + ", expirationReason=" + expirationReason
                    + ", expirationAge=" + expirationAge;
        }
    }

    /**
     * True only for exactly ten dash steps of 1.2 within DOUBLE_EPSILON each, that is a 12-block
     * pure cruise segment. Eight steps, or one eased step, return false.
     */
    private static boolean steadyCruiseSteps(DashProbe probe) {
        List<AgeTransition> transitions = probe.dashTransitions();
        if (transitions.size() != 10) {
            return false;
        }
        for (AgeTransition transition : transitions) {
            if (!close(transition.movedDistance(), 1.2D)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive tolerance test against DOUBLE_EPSILON, used for exact step lengths and
     * zero-distance handoffs.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= DOUBLE_EPSILON;
    }
}
