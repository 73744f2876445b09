/*
 * Game tests for the wandering cultivator NPC's combat behaviour: flight relaunch cooldowns,
 * thin-wall breaching, detour routing, airborne melee, the emergency self-destruct channel,
 * facing, Dharma manifestation and pursuit arts. Each test first purges tagged fixtures, then
 * builds a stone-and-air arena in absolute coordinates and spawns NPCs and zombie targets through
 * createNpc and createTarget. Most checks call test-only hooks on the entity directly instead of
 * waiting for real ticks, so results can be asserted at exact tick counts. Tests that change
 * server-wide state (config switches, the mobGriefing rule, dome blocks, live projectiles) restore
 * it in finally or catch blocks. runCleanupStep keeps running later cleanup steps after one fails
 * and rethrows the first failure with the others suppressed.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcObstacleBreaching;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorEmergencyRetreatGoal;
import com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.entity.npc.ai.NpcObstacleBreachingGoal;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Phase8NpcCombatGameTests {
/**
 * Structure template every test here loads; with PrefixGameTestTemplate(false) the name is used as
 * given rather than prefixed with the class name.
 */
private static final String TEMPLATE = "sect_cleanup_empty";
/**
 * Batch shared by the first five tests; the facing, Dharma and pursuit tests use their own batch
 * string instead.
 */
private static final String BATCH = "npc_combat_mobility_phase_8";
/**
 * Tag handed to GameTestEntityIsolationHooks.markFixture for every NPC and zombie spawned here,
 * including the hand-built zombie in the Dharma test and the legacy NPC admitted during
 * armRelaunchCase.
 */
private static final String FIXTURE_TAG = "teldavo_gametest:phase_8_npc_combat";
/**
 * Keys the tests read from, and rewrite in, saved NPC snapshots to fabricate loaded states; they
 * must match the keys the entity itself writes, or the snapshot assertions fail and the rewritten
 * values are ignored on load.
 */
private static final String NBT_RELAUNCH_PENDING = "npcCombatFlightRelaunchPending";
private static final String NBT_RELAUNCH_RETRY = "npcCombatFlightRelaunchRetryTicks";
private static final String NBT_RELAUNCH_READY_GAME_TIME = "npcCombatFlightRelaunchReadyGameTime";
private static final String NBT_SAFE_LANDING = "npcSafeLandingActive";
private static final String NBT_FLIGHT_MODE = "npcCombatFlightMode";

/**
 * Holder for static test methods only; never instantiated.
 */
private Phase8NpcCombatGameTests() {
}

/**
 * Arms one Qi Flight NPC and one Sword Flight NPC in the same tick, so both get the same absolute
 * relaunch deadline (arming time + 60). It then checks that routine handoffs leave that lease
 * intact and runs the targetless and Spirit Lock sub-cases in the same tick. Scheduled callbacks
 * at delays 59 and 60 check that every case is still grounded one tick early and relaunches
 * exactly on the deadline. The 180-tick timeout leaves room after the 60-tick wait.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 180)
public static void exhaustedQiAndSwordFlightRelaunchOnlyAfterCooldownAndReserve(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    prepareFlightArena(helper, level);

    WanderingCultivatorEntity qiNpc = createNpc(helper, level, new BlockPos(4, 3, 4));
    Zombie qiTarget = createTarget(helper, level, new BlockPos(7, 7, 4));
    WanderingCultivatorEntity swordNpc = createNpc(helper, level, new BlockPos(4, 3, 11));
    Zombie swordTarget = createTarget(helper, level, new BlockPos(7, 7, 11));
    // Targets float without gravity and off the ground, so each fight stays one that needs flight.
    // armRelaunchCase briefly lowers the target to the ground to show that a level ground fight
    // does not justify relaunch, then puts this state back.
    qiTarget.m_20242_(true);
    qiTarget.m_6853_(false);
    swordTarget.m_20242_(true);
    swordTarget.m_6853_(false);
    try {
        RelaunchCase qiCase = armRelaunchCase(helper, level, qiNpc, qiTarget, false);
        RelaunchCase swordCase = armRelaunchCase(helper, level, swordNpc, swordTarget, true);
        // Both arm calls run synchronously within one game tick, and each deadline is that tick
        // plus 60. Equal values let the two scheduled checks test both modes at one moment.
        helper.m_246336_(qiCase.readyGameTime() == swordCase.readyGameTime(),
                "Both flight modes armed in one tick must share the same deadline");

        // The retry counter is captured before the handoff so the check below can prove the
        // handoff did not reset or re-arm it.
        int qiRetryTicks = qiNpc.npcCombatFlightRelaunchRetryTicksForGameTest();
        // Raw no-gravity without an owning flight mode simulates drift. The handoff must put
        // gravity back while keeping the pending relaunch, its counter and its deadline.
        qiNpc.m_20242_(true);
        qiNpc.routineCombatFlightHandoffForGameTest();
        helper.m_246336_(!qiNpc.m_20068_()
                        && qiNpc.isNpcCombatFlightRelaunchPendingForGameTest()
                        && qiNpc.npcCombatFlightRelaunchRetryTicksForGameTest() == qiRetryTicks
                        && qiNpc.npcCombatFlightRelaunchReadyGameTimeForGameTest() == qiCase.readyGameTime(),
                "A routine handoff must ground raw noGravity drift without erasing an existing Qi-flight knockdown lease");

        // Forgetting Qi Flight and setting noPhysics shows the handoff repairs raw physics even
        // when the NPC can no longer fly. The spell is relearned right after, so the deadline
        // check at delay 60 can still relaunch.
        qiNpc.forgetSpellForGameTest(Spell.QI_FLIGHT);
        qiNpc.m_20242_(true);
        qiNpc.f_19794_ = true;
        qiNpc.routineCombatFlightHandoffForGameTest();
        helper.m_246336_(!qiNpc.m_20068_()
                        && !qiNpc.f_19794_
                        && qiNpc.isNpcCombatFlightRelaunchPendingForGameTest()
                        && qiNpc.npcCombatFlightRelaunchRetryTicksForGameTest() == qiRetryTicks
                        && qiNpc.npcCombatFlightRelaunchReadyGameTimeForGameTest() == qiCase.readyGameTime(),
                "A routine handoff must also repair raw flight physics after Qi Flight capability disappears, without erasing the knockdown lease");
        qiNpc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        // The Sword Flight NPC is already grounded by armRelaunchCase, so this handoff must only
        // leave its pending state and deadline untouched.
        swordNpc.routineCombatFlightHandoffForGameTest();
        helper.m_246336_(swordNpc.isNpcCombatFlightRelaunchPendingForGameTest()
                        && swordNpc.npcCombatFlightRelaunchReadyGameTimeForGameTest() == swordCase.readyGameTime(),
                "A trading/sleep routine handoff must not erase an already-grounded Sword Flight knockdown lease");
        // Both sub-cases run in this same tick. The targetless NPC's deadline therefore coincides
        // with the two main cases and can be checked by the same 59 and 60 callbacks; the Spirit
        // Lock case is fully asserted inline.
        TargetlessRelaunchCase targetlessCase =
                assertTargetlessQiKnockdownStillArmsCooldown(helper, level);
        assertSpiritLockUsesSharedRelaunchGate(helper, level, qiTarget);

        // Delay 59 is one tick before the shared deadline. The outer catch only covers the
        // synchronous setup that has already returned, so a failure here must discard fireballs
        // and purge fixtures itself before rethrowing.
        helper.m_177306_(59L, () -> {
            try {
                assertBeforeRelaunchDeadline(helper, level, qiCase);
                assertBeforeRelaunchDeadline(helper, level, swordCase);
                assertTargetlessBeforeRelaunchDeadline(helper, level, targetlessCase);
            } catch (RuntimeException | Error failure) {
                cleanupOwnedFireballs(level, qiNpc);
                cleanupOwnedFireballs(level, swordNpc);
                GameTestEntityIsolationHooks.purgeFixture(helper);
                throw failure;
            }
        });
        // At delay 60 the deadline has arrived. Success is reported only inside the try, and
        // cleanup runs in finally whatever the outcome, because this is the last scheduled step.
        helper.m_177306_(60L, () -> {
            try {
                assertAtRelaunchDeadline(helper, level, qiCase);
                assertAtRelaunchDeadline(helper, level, swordCase);
                assertTargetlessAtRelaunchDeadline(helper, level, targetlessCase);
                helper.m_177412_();
            } finally {
                cleanupOwnedFireballs(level, qiNpc);
                cleanupOwnedFireballs(level, swordNpc);
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
    } catch (RuntimeException | Error failure) {
        cleanupOwnedFireballs(level, qiNpc);
        cleanupOwnedFireballs(level, swordNpc);
        GameTestEntityIsolationHooks.purgeFixture(helper);
        throw failure;
    }
}

/**
 * One long synchronous script around a sealed stone cage enclosing npcCell. It checks that an
 * ordinary fireball is refused when the target is unseen, that the breach whitelist holds only
 * FIREBALL, and that one- and two-thick walls give the expected plans. It covers the 40-tick stall
 * trigger on foot and in flight, and vetoes by elevation, stale target, pending opener, range,
 * config, mobGriefing, unbreakable blocks and a sect dome. Launched projectiles must re-check
 * their lease at impact. Each sub-case rebuilds the cage it changed, and the finally block
 * restores all global state.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
public static void wallBreachRequiresTheExactBlockedNavigationEnvelope(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    // Absolute positions are needed because the cage builders and block checks address the level
    // directly; the near target cell is seven blocks east of the NPC.
    BlockPos npcCell = helper.m_177449_(new BlockPos(3, 3, 7));
    BlockPos nearTargetCell = helper.m_177449_(new BlockPos(10, 3, 7));
    clearWallArena(level, npcCell);

    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 7));
    Zombie target = createTarget(helper, level, new BlockPos(10, 3, 7));
    // Automatic targeting is off so the target slot only changes where the script sets it; the
    // stale-target and restore steps depend on that.
    npc.disableAutomaticCombatTargetingForGameTest();
    npc.setRealmForGameTest(Realm.VOID_REFINING);
    npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
    npc.forceLearnSpellForGameTest(Spell.FIREBALL);
    // A huge Qi pool keeps cost from ever blocking a cast. Every charge or refusal is detected by
    // comparing Qi before and after.
    npc.setCombatQiForGameTest(100_000L, 100_000L);
    npc.m_6710_(target);
    npc.m_20242_(true);
    target.m_20242_(true);
    // The zombie stays invulnerable until the last impact, where invulnerability is lifted and its
    // health is recorded to prove the terrain-only blast deals no damage.
    target.m_20331_(true);

    // These config switches and the game rule are global to the server. Their prior values are
    // captured before any change so the finally block can put them back and avoid leaking into
    // other tests.
    boolean terrainEnabledBefore = ModCommonConfig.spellTerrainDestructionEnabled();
    boolean terrainForceOffBefore = ModCommonConfig.spellTerrainDestructionForceDisabled();
    GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
    boolean mobGriefingBefore = mobGriefing.m_46223_();
    // The dome core and flag sit south of the cage. The four fixture positions are the block under
    // the core, the core, the block under the flag, and the flag; their original states are
    // captured index by index before the dome exists so cleanup can write them back.
    BlockPos domeCoreLocal = new BlockPos(3, 3, 13);
    BlockPos domeFlagLocal = new BlockPos(4, 3, 11);
    BlockPos domeCorePos = helper.m_177449_(domeCoreLocal);
    BlockPos domeFlagPos = helper.m_177449_(domeFlagLocal);
    List<BlockPos> domeFixturePositions = List.of(
            domeCorePos.m_7495_(), domeCorePos, domeFlagPos.m_7495_(), domeFlagPos);
    List<BlockState> domeFixtureOriginalStates = domeFixturePositions.stream()
            .map(level::m_8055_)
            .toList();
    FormationShellMaintenanceSavedData phase8Maintenance =
            FormationShellMaintenanceSavedData.get(level);
    // A one-element array acts as a mutable flag readable from lambdas.
    // cleanupProtectionDomeFixture sets it on its first call, so the inner finally and the outer
    // finally never tear the dome down twice.
    boolean[] domeFixtureClosed = {false};
    FormationCorePlateBlockEntity protectionDome = null;
    try {
        ModCommonConfig.setSpellTerrainDestructionEnabled(true);
        ModCommonConfig.setSpellTerrainDestructionForceDisabled(false);
        mobGriefing.m_46246_(true, level.m_7654_());
        // Thickness 1 gives a one-by-two pocket for the NPC with a single solid wall column at
        // npcCell+1 east, facing the target.
        buildSealedFlightCage(level, npcCell, 1, Blocks.f_50069_);

        // The ordinary cast must fail while charging nothing and spawning no projectile; the
        // counts taken here are the baseline.
        long qiBeforeOrdinaryCast = npc.getCurrentQi();
        int fireballsBeforeOrdinaryCast = ownedFireballs(level, npc).size();
        NpcSpellCaster.CastOutcome ordinaryCast =
                NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, target);
        helper.m_246336_(npc.canSenseCombatTarget(target)
                        && npc.canPursueCombatTarget(target)
                        && !npc.canAttackCombatTarget(target)
                        && !ordinaryCast.success()
                        && npc.getCurrentQi() == qiBeforeOrdinaryCast
                        && ownedFireballs(level, npc).size() == fireballsBeforeOrdinaryCast,
                "Phase 7 must keep an unseen living target illegal for ordinary FIREBALL");
        helper.m_246336_(NpcSpellCaster.obstacleBreachSpellsForGameTest().size() == 1
                        && NpcSpellCaster.obstacleBreachSpellsForGameTest().contains(Spell.FIREBALL),
                "The wall exception whitelist must remain the immutable singleton FIREBALL");

        // The third argument true stands for a proven navigation stall; the later call with false
        // on the same wall yields no plan. Expected order is upper cell, then lower cell of the
        // one-thick wall.
        Optional<NpcObstacleBreaching.Plan> oneBlock =
                NpcObstacleBreaching.findPlan(npc, target, true);
        helper.m_246336_(oneBlock.isPresent()
                        && oneBlock.get().barrierBlocks().equals(List.of(
                                npcCell.m_122029_().m_7494_(), npcCell.m_122029_())),
                "A one-block-thick wall must lease a two-block-high passage");

        // Switches to grounded physics so the breach goal's ground-navigation path is exercised.
        // The flight goal instance is only needed by the constructor and is never ticked here.
        npc.m_20242_(false);
        npc.m_6853_(true);
        CultivatorFlightCombatGoal unusedGroundFlightGoal = new CultivatorFlightCombatGoal(npc);
        NpcObstacleBreachingGoal groundBreachGoal =
                new NpcObstacleBreachingGoal(npc, unusedGroundFlightGoal);
        boolean groundTriggerReady = false;
        // Steps the NPC's tick counter from 0 to 50 in strides of five (eleven samples) and asks
        // canUse at each. The assertion below requires the first success to report exactly 40
        // stalled ticks, so opening at 35 or staying closed through 50 both fail.
        for (int sampledTick = 0; sampledTick <= 50; sampledTick += 5) {
            npc.f_19797_ = sampledTick;
            if (groundBreachGoal.m_8036_()) {
                groundTriggerReady = true;
                break;
            }
        }
        long qiBeforeGroundBreach = npc.getCurrentQi();
        int fireballsBeforeGroundBreach = ownedFireballs(level, npc).size();
        helper.m_246336_(groundTriggerReady
                        && groundBreachGoal.stalledTicksForGameTest() == 40,
                "GroundPathNavigation must prove a real forty-tick stall before the thin-wall exception becomes eligible");
        // Starting the goal performs the breach cast; Qi must drop and exactly one new owned
        // fireball must exist.
        groundBreachGoal.m_8056_();
        helper.m_246336_(groundBreachGoal.lastOutcomeForGameTest().success()
                        && npc.getCurrentQi() < qiBeforeGroundBreach
                        && ownedFireballs(level, npc).size() == fireballsBeforeGroundBreach + 1,
                "A grounded stalled NPC must publish exactly one terrain-only breach cast");
        // The fireball is discarded before it ever ticks, so the one-thick wall is still intact
        // for the oneBlock plan reused below. Qi and flight physics are reset for the rest of the
        // script.
        cleanupOwnedFireballs(level, npc);
        npc.setCombatQiForGameTest(100_000L, 100_000L);
        npc.m_20242_(true);
        npc.m_6853_(false);

        // Lifting the target eight blocks must withdraw plan eligibility; it is put back at its
        // original height right after.
        Vec3 levelTargetPosition = target.m_20182_();
        target.m_7678_(levelTargetPosition.f_82479_, levelTargetPosition.f_82480_ + 8.0,
                levelTargetPosition.f_82481_, 0.0F, 0.0F);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "An elevated target must not authorize a floating sight hole as a ground navigation passage");
        target.m_7678_(levelTargetPosition.f_82479_, levelTargetPosition.f_82480_,
                levelTargetPosition.f_82481_, 0.0F, 0.0F);

        // Reuses the earlier one-block plan against the still-intact wall. Disabling mobGriefing
        // after launch, then ticking the projectile manually up to 20 times until it is removed,
        // shows the lease is re-checked at impact and both wall cells stay stone.
        NpcSpellCaster.CastOutcome revokedImpact =
                NpcSpellCaster.castObstacleBreach(npc, oneBlock.get());
        List<TeldavoFireballEntity> revokedBalls = revokedImpact.spawnedEntitiesOfType(TeldavoFireballEntity.class);
        helper.m_246336_(revokedImpact.success() && revokedBalls.size() == 1,
                "The impact-TOCTOU fixture must first launch a valid leased projectile");
        mobGriefing.m_46246_(false, level.m_7654_());
        TeldavoFireballEntity revokedBall = revokedBalls.get(0);
        for (int tick = 0; tick < 20 && !revokedBall.m_213877_(); tick++) {
            revokedBall.m_8119_();
        }
        helper.m_246336_(revokedBall.m_213877_()
                        && level.m_8055_(npcCell.m_122029_().m_7494_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122029_()).m_60713_(Blocks.f_50069_),
                "Revoking mobGriefing after launch must discard the projectile without mutating its formerly leased wall");
        // mobGriefing is re-enabled and the target slot cleared, so the only failing condition is
        // the stale target UUID. Planning and committing the old plan must both be refused at no
        // cost.
        mobGriefing.m_46246_(true, level.m_7654_());
        long staleTargetQi = npc.getCurrentQi();
        int staleTargetFireballs = ownedFireballs(level, npc).size();
        npc.m_6710_(null);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty()
                        && !NpcSpellCaster.castObstacleBreach(npc, oneBlock.get()).success()
                        && npc.getCurrentQi() == staleTargetQi
                        && ownedFireballs(level, npc).size() == staleTargetFireballs,
                "A plan must lose authority when its UUID is no longer the NPC's active target, even if Phase-7 retained memory still permits pursuit");
        // The passage is opened to air while the target is reassigned and sealed with stone again
        // afterwards. The assertion confirms the target slot really holds the zombie before later
        // cases rely on it.
        BlockPos breachLow = npcCell.m_122029_();
        BlockPos breachHigh = npcCell.m_122029_().m_7494_();
        level.m_7731_(breachLow, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(breachHigh, Blocks.f_50016_.m_49966_(), 3);
        npc.m_6710_(target);
        level.m_7731_(breachLow, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(breachHigh, Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(npc.m_5448_() == target,
                "The stale-plan case must restore a legally acquired active target");

        // Raising to TRUE_IMMORTAL with Nine Heavens learned creates a pending opener. Both a new
        // plan and a commit of the stored plan must be refused with Qi and fireball counts
        // unchanged. Both changes are then reverted, and the opener must clear.
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.forceLearnSpellForGameTest(Spell.NINE_HEAVENS_THUNDER_PRISON);
        long openerReservedQi = npc.getCurrentQi();
        int openerReservedFireballs = ownedFireballs(level, npc).size();
        helper.m_246336_(npc.hasPendingNineHeavensCombatOpener()
                        && NpcObstacleBreaching.findPlan(npc, target, true).isEmpty()
                        && !NpcSpellCaster.castObstacleBreach(npc, oneBlock.get()).success()
                        && npc.getCurrentQi() == openerReservedQi
                        && ownedFireballs(level, npc).size() == openerReservedFireballs,
                "Nine Heavens' pending opener must retain first claim on Qi at both wall-plan and stale-plan commit boundaries");
        npc.setRealmForGameTest(Realm.VOID_REFINING);
        npc.forgetSpellForGameTest(Spell.NINE_HEAVENS_THUNDER_PRISON);
        helper.m_246336_(!npc.hasPendingNineHeavensCombatOpener(),
                "Removing the immortal opener must release the ordinary wall exception");

        // Thickness 2 makes npcCell+1 and +2 east solid. The expected lease order is +1 upper, +2
        // upper, +2 lower, +1 lower.
        buildSealedFlightCage(level, npcCell, 2, Blocks.f_50069_);
        Optional<NpcObstacleBreaching.Plan> twoBlocks =
                NpcObstacleBreaching.findPlan(npc, target, true);
        helper.m_246336_(twoBlocks.isPresent()
                        && twoBlocks.get().barrierBlocks().equals(List.of(
                                npcCell.m_122029_().m_7494_(), npcCell.m_122030_(2).m_7494_(),
                                npcCell.m_122030_(2), npcCell.m_122029_())),
                "A two-block-thick wall must lease one bounded two-block-high passage");
        NpcSpellCaster.CastOutcome thickenedInFlight =
                NpcSpellCaster.castObstacleBreach(npc, twoBlocks.get());
        List<TeldavoFireballEntity> thickenedBalls =
                thickenedInFlight.spawnedEntitiesOfType(TeldavoFireballEntity.class);
        helper.m_246336_(thickenedInFlight.success() && thickenedBalls.size() == 1,
                "The wall-thickness TOCTOU fixture must first launch a valid projectile");
        // Placing stone at +3 east after launch makes the wall three thick. The impact must then
        // leave every cell stone, including the two leased columns, so the lease is dropped whole
        // rather than cell by cell.
        level.m_7731_(npcCell.m_122030_(3).m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(npcCell.m_122030_(3), Blocks.f_50069_.m_49966_(), 3);
        TeldavoFireballEntity thickenedBall = thickenedBalls.get(0);
        for (int tick = 0; tick < 20 && !thickenedBall.m_213877_(); tick++) {
            thickenedBall.m_8119_();
        }
        helper.m_246336_(thickenedBall.m_213877_()
                        && level.m_8055_(npcCell.m_122029_().m_7494_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(2).m_7494_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(3).m_7494_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122029_()).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(2)).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(3)).m_60713_(Blocks.f_50069_),
                "Adding a third wall cell after launch must revoke the entire lease before its first mutation");
        // Rebuilding the cage first clears the arena, which removes the added +3 column and
        // restores the exact two-thick shape.
        buildSealedFlightCage(level, npcCell, 2, Blocks.f_50069_);
        twoBlocks = NpcObstacleBreaching.findPlan(npc, target, true);
        helper.m_246336_(twoBlocks.isPresent(),
                "Restoring the exact two-cell envelope must restore breach eligibility");
        long qiBeforeSuccessfulBreach = npc.getCurrentQi();
        NpcSpellCaster.CastOutcome twoBlockBreach =
                NpcSpellCaster.castObstacleBreach(npc, twoBlocks.get());
        List<TeldavoFireballEntity> twoBlockBalls =
                twoBlockBreach.spawnedEntitiesOfType(TeldavoFireballEntity.class);
        helper.m_246336_(twoBlockBreach.success() && twoBlockBalls.size() == 1
                        && npc.getCurrentQi() < qiBeforeSuccessfulBreach
                        && twoBlockBalls.get(0).obstacleBreachBlocksForGameTest()
                                .equals(twoBlocks.get().barrierBlocks()),
                "A two-cell plan must lease both cells to one terrain-only projectile");
        TeldavoFireballEntity twoBlockBall = twoBlockBalls.get(0);
        for (int tick = 0; tick < 20 && !twoBlockBall.m_213877_(); tick++) {
            twoBlockBall.m_8119_();
        }
        // After impact the four leased cells are air while the ceiling cells two blocks up stay
        // stone. The +3 column lies outside the two-thick cage and is still air, so nothing beyond
        // the lease was touched.
        helper.m_246336_(twoBlockBall.m_213877_()
                        && level.m_8055_(npcCell.m_122029_().m_7494_()).m_60795_()
                        && level.m_8055_(npcCell.m_122030_(2).m_7494_()).m_60795_()
                        && level.m_8055_(npcCell.m_122029_()).m_60795_()
                        && level.m_8055_(npcCell.m_122030_(2)).m_60795_()
                        && level.m_8055_(npcCell.m_122029_().m_6630_(2)).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(2).m_6630_(2)).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122030_(3).m_7494_()).m_60795_(),
                "The four-cell impact must remove exactly one two-block-high passage");
        // The NPC is marked grounded only while asking ground navigation for a path; a reachable
        // path proves the opening is walkable, not just a sight line.
        npc.m_6853_(true);
        Path openedPassagePath = npc.m_21573_().m_6570_(target, 1);
        helper.m_246336_(openedPassagePath != null && openedPassagePath.m_77403_(),
                "The breach must restore a real ground-navigation route, not LOS alone");
        npc.m_6853_(false);

        buildSealedFlightCage(level, npcCell, 3, Blocks.f_50069_);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "A three-block barrier must remain outside the narrow wall exception");

        // Target placed seventeen blocks east at ground height; distanceTo must exceed 16 and the
        // plan must be withheld.
        buildSealedFlightCage(level, npcCell, 1, Blocks.f_50069_);
        target.m_7678_(npc.m_20185_() + 17.0, nearTargetCell.m_123342_(),
                npc.m_20189_(), 0.0F, 0.0F);
        helper.m_246336_(npc.m_20270_(target) > 16.0
                        && NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "A target seventeen blocks away must remain outside the sixteen-block gate");

        // Target returns to the near cell. Each veto is then turned on and restored one at a time,
        // so exactly one condition fails per check.
        target.m_7678_(nearTargetCell.m_123341_() + 0.5, nearTargetCell.m_123342_(),
                nearTargetCell.m_123343_() + 0.5, 0.0F, 0.0F);
        ModCommonConfig.setSpellTerrainDestructionEnabled(false);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "The common terrain-destruction switch must veto NPC wall breaching");
        ModCommonConfig.setSpellTerrainDestructionEnabled(true);
        ModCommonConfig.setSpellTerrainDestructionForceDisabled(true);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "The force-off terrain authority must veto NPC wall breaching");
        ModCommonConfig.setSpellTerrainDestructionForceDisabled(false);
        mobGriefing.m_46246_(false, level.m_7654_());
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "mobGriefing=false must veto a FIREBALL wall plan");
        mobGriefing.m_46246_(true, level.m_7654_());
        buildSealedFlightCage(level, npcCell, 1, Blocks.f_50752_);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "An unbreakable collision cell must never become a wall plan");
        buildSealedFlightCage(level, npcCell, 1, Blocks.f_50069_);
        // Builds and registers a real dome over the cage with an otherwise breakable wall. The
        // inner finally removes it right away so later checks run without it, and protectionDome
        // is nulled afterwards because cleanup has already closed the fixture.
        protectionDome = SpiritAltarGameTestFixtures.prepareProtectionDome(
                helper, level, domeCoreLocal, domeFlagLocal, 7);
        try {
            long protectedQi = npc.getCurrentQi();
            int protectedFireballs = ownedFireballs(level, npc).size();
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(protectionDome)
                            && SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(
                                    level, npcCell.m_122029_().m_7494_())
                            && SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(
                                    level, npcCell.m_122029_())
                            && NpcObstacleBreaching.findPlan(npc, target, true).isEmpty()
                            && !NpcSpellCaster.castObstacleBreach(npc, oneBlock.get()).success()
                            && npc.getCurrentQi() == protectedQi
                            && ownedFireballs(level, npc).size() == protectedFireballs
                            && level.m_8055_(npcCell.m_122029_().m_7494_()).m_60713_(Blocks.f_50069_)
                            && level.m_8055_(npcCell.m_122029_()).m_60713_(Blocks.f_50069_),
                    "A real registered sect dome must veto both plan and stale-plan commit for an otherwise breakable wall cell");
        } finally {
            cleanupProtectionDomeFixture(level, protectionDome, domeFixturePositions,
                    domeFixtureOriginalStates, phase8Maintenance, domeFixtureClosed);
        }
        protectionDome = null;

        // With the cage gone the NPC has clear sight of the target, so no wall plan may be
        // produced.
        clearWallArena(level, npcCell);
        helper.m_246336_(npc.m_142582_(target)
                        && NpcObstacleBreaching.findPlan(npc, target, true).isEmpty(),
                "Clear line of sight must use the ordinary Phase-7 attack path");

        buildSealedFlightCage(level, npcCell, 1, Blocks.f_50069_);
        helper.m_246336_(NpcObstacleBreaching.findPlan(npc, target, false).isEmpty(),
                "A valid wall alone must not bypass the navigation-stall requirement");

        // The target sits at +3 east, just past the one-thick wall (cage front ends at +1), so the
        // real flight goal engages inside the sealed cage.
        BlockPos closeTargetCell = npcCell.m_122030_(3);
        target.m_7678_(closeTargetCell.m_123341_() + 0.5, closeTargetCell.m_123342_(),
                closeTargetCell.m_123343_() + 0.5, 0.0F, 0.0F);
        CultivatorFlightCombatGoal flightGoal = new CultivatorFlightCombatGoal(npc);
        NpcObstacleBreachingGoal breachGoal = new NpcObstacleBreachingGoal(npc, flightGoal);
        helper.m_246336_(flightGoal.m_8036_(),
                "The sealed-cage fixture must enter the real combat-flight goal");
        flightGoal.m_8056_();
        // Tick count 0 is the first route observation and must record no stall. Each tick from 1
        // to 39 keeps the exception closed, and only tick 40 opens it.
        npc.f_19797_ = 0;
        helper.m_246336_(!breachGoal.m_8036_() && breachGoal.stalledTicksForGameTest() == 0,
                "The first route observation must not be treated as an existing stall");
        for (int tick = 1; tick < 40; tick++) {
            npc.f_19797_ = tick;
            flightGoal.m_8037_();
            helper.m_246336_(!breachGoal.m_8036_(),
                    "The wall exception must remain closed before forty stalled ticks; tick="
                            + tick + ", observed=" + breachGoal.stalledTicksForGameTest());
        }
        npc.f_19797_ = 40;
        flightGoal.m_8037_();
        helper.m_246336_(breachGoal.m_8036_() && breachGoal.stalledTicksForGameTest() == 40,
                "The same unmoving failed 3D route must open only on stalled tick forty");

        long qiBeforeBreach = npc.getCurrentQi();
        // Starting the breach goal casts through the same path as the ground case; its recorded
        // outcome is inspected instead of scanning the level.
        breachGoal.m_8056_();
        NpcSpellCaster.CastOutcome breach = breachGoal.lastOutcomeForGameTest();
        List<TeldavoFireballEntity> breachBalls =
                breach.spawnedEntitiesOfType(TeldavoFireballEntity.class);
        helper.m_246336_(breach.success()
                        && breachBalls.size() == 1
                        && npc.getCurrentQi() < qiBeforeBreach
                        && breachBalls.get(0).isTerrainOnlyObstacleBreach()
                        && breachBalls.get(0).obstacleBreachBlocksForGameTest().equals(
                                List.of(npcCell.m_122029_().m_7494_(), npcCell.m_122029_())),
                "The forty-tick exception must launch one terrain-only wall projectile");
        TeldavoFireballEntity breachBall = breachBalls.get(0);
        // NPC AI is frozen and the zombie's invulnerability lifted before the impact ticks, so any
        // blast damage would show up in the recorded health.
        npc.m_21557_(true);
        target.m_20331_(false);
        float hiddenTargetHealth = target.m_21223_();
        for (int tick = 0; tick < 20 && !breachBall.m_213877_(); tick++) {
            breachBall.m_8119_();
        }
        // Only the two leased cells become air. The ceiling above and the side-wall cell north of
        // the upper breach stay stone, showing the impact carved no wider crater.
        helper.m_246336_(breachBall.m_213877_()
                        && level.m_8055_(npcCell.m_122029_().m_7494_()).m_60795_()
                        && level.m_8055_(npcCell.m_122029_()).m_60795_()
                        && level.m_8055_(npcCell.m_122029_().m_6630_(2)).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(npcCell.m_122029_().m_7494_().m_122012_()).m_60713_(Blocks.f_50069_)
                        && target.m_21223_() == hiddenTargetHealth,
                "Terrain-only impact must open only the leased body-height passage, without an ordinary explosion or hidden-target damage");
        assertMalformedTerrainOnlyMarkerStaysFailClosed(helper, level);
        helper.m_177412_();
    } finally {
        // Every restore runs through runCleanupStep, so one failure does not skip the rest. The
        // dome is torn down first while its blocks still exist, then the game rule, config,
        // fireballs, arena and fixtures. domeToCleanup copies protectionDome because the lambda
        // needs an effectively final value.
        Throwable cleanupFailure = null;
        FormationCorePlateBlockEntity domeToCleanup = protectionDome;
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> cleanupProtectionDomeFixture(level, domeToCleanup,
                        domeFixturePositions, domeFixtureOriginalStates,
                        phase8Maintenance, domeFixtureClosed));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> mobGriefing.m_46246_(mobGriefingBefore, level.m_7654_()));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> ModCommonConfig.setSpellTerrainDestructionForceDisabled(
                        terrainForceOffBefore));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> ModCommonConfig.setSpellTerrainDestructionEnabled(terrainEnabledBefore));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> cleanupOwnedFireballs(level, npc));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> clearWallArena(level, npcCell));
        cleanupFailure = runCleanupStep(cleanupFailure,
                () -> GameTestEntityIsolationHooks.purgeFixture(helper));
        rethrowCleanupFailure(cleanupFailure);
    }
}

/**
 * Builds a floor nine blocks wide with a five-block-wide, five-high wall three blocks east of the
 * NPC, leaving open columns at both sides. Ground navigation must find a reachable path around the
 * wall. The shared 3D planner must refuse the blocked straight segment and pick a detour whose
 * first step is clear.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
public static void groundAndFlightRoutesDetourAroundLoadedObstacle(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    BlockPos npcCell = helper.m_177449_(new BlockPos(3, 3, 8));
    BlockPos destinationCell = helper.m_177449_(new BlockPos(9, 3, 8));
    prepareDetourArena(level, npcCell);
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 8));
    Zombie target = createTarget(helper, level, new BlockPos(9, 3, 8));
    try {
        npc.m_6853_(true);
        npc.m_20242_(false);
        Path groundPath = npc.m_21573_().m_6570_(target, 1);
        helper.m_246336_(groundPath != null && groundPath.m_77403_()
                        && npc.m_21573_().m_5624_(target, 1.0),
                "GroundPathNavigation must route around a finite wall through the open side");
        // Ground navigation is stopped and the target discarded because the flight check plans
        // toward a fixed destination point. Gravity is then switched off to enter flight physics.
        npc.m_21573_().m_26573_();
        target.m_146870_();
        npc.m_20242_(true);
        npc.f_19794_ = false;

        Vec3 destination = Vec3.m_82539_(destinationCell);
        NpcFlightRoutePlanner.Route flightRoute = NpcFlightRoutePlanner.plan(npc, destination);
        helper.m_246336_(flightRoute != null && !flightRoute.direct(),
                "The shared 3D planner must reject the blocked direct segment and choose a loaded collision-free detour");
        // The first step is the first waypoint minus the NPC position. It must be non-zero, and a
        // 0.42-block move along its normalized direction must be clear of collisions.
        Vec3 firstStep = flightRoute.firstWaypoint().m_82546_(npc.m_20182_());
        helper.m_246336_(firstStep.m_82556_() > 1.0e-6
                        && NpcFlightRoutePlanner.isImmediateStepClear(npc, firstStep.m_82541_().m_82490_(0.42)),
                "The selected flight detour must remain clear for the next real body step");
        helper.m_177412_();
    } finally {
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }
}

/**
 * An NPC with only Qi Flight and a mainhand item attacks a zombie with 10,000 health that cannot
 * die from a few hits. A per-tick callback succeeds as soon as the zombie's health drops while the
 * NPC is airborne. A watchdog at delay 100, inside the 110-tick timeout, fails with a state dump
 * if no damage arrives.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 110)
public static void airborneMeleeUsesTheSharedFlightControllerAndPhase7DamageGate(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    prepareFlightArena(helper, level);
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 4));
    Zombie target = createTarget(helper, level, new BlockPos(7, 3, 4));
    try {
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.NASCENT_SOUL);
        // Every spell is forgotten before Qi Flight is relearned, so no ranged spell can be the
        // damage source; the check below confirms none remain.
        for (Spell spell : Spell.values()) {
            npc.forgetSpellForGameTest(spell);
        }
        npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        npc.setCombatQiForGameTest(100_000L, 100_000L);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        npc.m_6710_(target);
        npc.m_20242_(true);
        npc.m_6853_(false);
        npc.f_19794_ = false;
        // The max-health base value is raised before setting health, since current health is
        // clamped to the maximum.
        AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
        helper.m_246336_(maxHealth != null, "Expected zombie max-health attribute");
        maxHealth.m_22100_(10_000.0);
        target.m_21153_(10_000.0F);
        target.m_20331_(false);
        target.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        float healthBefore = target.m_21223_();
        helper.m_246336_(!NpcSpellCaster.hasRangedCombatSpell(npc),
                "The airborne melee fixture must have no ranged attack spell");

        // The per-tick callback and the watchdog both race to report; compareAndSet lets exactly
        // one of them assert and purge, and the other returns.
        AtomicBoolean finished = new AtomicBoolean();
        helper.m_177423_(() -> {
            if (finished.get() || target.m_21223_() >= healthBefore) {
                return;
            }
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            try {
                helper.m_246336_(npc.m_20068_()
                                && target.m_6084_()
                                && target.m_21223_() < healthBefore,
                        "A pure-melee Qi flyer must approach and deal real damage through the shared flight goal");
                helper.m_177412_();
            } finally {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
        helper.m_177306_(100L, () -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            try {
                helper.m_246336_(false,
                        "A pure-melee Qi flyer did not deal damage before the bounded watchdog; npc="
                                + npc.m_20182_() + ", target=" + target.m_20182_()
                                + ", targetSlot=" + (npc.m_5448_() == target)
                                + ", canFly=" + npc.canUseCombatFlight()
                                + ", noGravity=" + npc.m_20068_()
                                + ", canPursue=" + npc.canPursueCombatTarget(target)
                                + ", canAttack=" + npc.canAttackCombatTarget(target));
            } finally {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
    } catch (RuntimeException | Error failure) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        throw failure;
    }
}

/**
 * A Golden Core NPC with only Core Self Destruct, 1 of 1,000 Qi and health at 12 percent of
 * maximum (at least 1) starts the emergency channel. After the mob target slot is cleared, one
 * tick of a fresh retreat goal must neither cancel the channel nor add to its charged Qi.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
public static void emergencyChannelKeepsItsImmutableTargetAuthority(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    prepareFlightArena(helper, level);
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 8));
    Zombie target = createTarget(helper, level, new BlockPos(7, 3, 8));
    try {
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        for (Spell spell : Spell.values()) {
            npc.forgetSpellForGameTest(spell);
        }
        npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        npc.setCombatQiForGameTest(1L, 1_000L);
        npc.m_6710_(target);
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() * 0.12F));
        npc.beginEmergencySelfDestruct(target);
        helper.m_246336_(npc.isEmergencySelfDestructCharging(),
                "Expected the emergency channel fixture to be admitted");
        long chargedBeforeGoal = npc.getEmergencySelfDestructChargedQi();

        npc.m_6710_(null);
        CultivatorEmergencyRetreatGoal goal = new CultivatorEmergencyRetreatGoal(npc);
        goal.m_8037_();
        helper.m_246336_(npc.isEmergencySelfDestructCharging()
                        && npc.getEmergencySelfDestructChargedQi() == chargedBeforeGoal,
                "Emergency goal must neither cancel nor double-tick a channel whose immutable target UUID is independent from the mutable Mob target slot");
        helper.m_177412_();
    } finally {
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }
}

/**
 * Prepares one NPC in the chosen flight mode and proves the production controller launches when Qi
 * equals the reserve. Exhausting Qi in the air must arm safe landing and a 60-tick retry. The
 * armed state must survive a save and load, legacy counter-only NBT must be upgraded on admission,
 * and loaded NPCs must honour the reserve boundary. It returns the armed NPC refilled to the
 * reserve, with its deadline and health, for the scheduled checks.
 */
private static RelaunchCase armRelaunchCase(GameTestHelper helper, ServerLevel level,
        WanderingCultivatorEntity npc, Zombie target, boolean swordFlight) {
    // Sword Flight uses a lower realm and needs a mainhand item, while Qi Flight uses an empty
    // hand; all other spells are forgotten so only the tested mode can act.
    npc.setRealmForGameTest(swordFlight ? Realm.FOUNDATION_BUILDING : Realm.NASCENT_SOUL);
    for (Spell spell : Spell.values()) {
        npc.forgetSpellForGameTest(spell);
    }
    npc.forceLearnSpellForGameTest(swordFlight ? Spell.SWORD_FLIGHT : Spell.QI_FLIGHT);
    npc.m_8061_(EquipmentSlot.MAINHAND,
            swordFlight ? new ItemStack(Items.f_42383_) : ItemStack.f_41583_);
    npc.disableAutomaticCombatTargetingForGameTest();
    npc.m_6710_(target);
    npc.m_21557_(false);
    npc.m_20242_(false);
    npc.f_19794_ = false;
    npc.m_6853_(true);
    // Qi is set to a large full pool before reading the reserve, then lowered to exactly that
    // reserve so the launch below happens at the boundary.
    long maxQi = 1_000_000L;
    npc.setCombatQiForGameTest(maxQi, maxQi);
    long reserve = npc.npcFlightReserveQiForGameTest(swordFlight);
    helper.m_246336_(reserve > 0L && reserve <= maxQi,
            modeName(swordFlight) + " must expose a finite payable relaunch reserve");
    npc.setCombatQiForGameTest(reserve, maxQi);

    // Tick count 1 with grounded physics and a target in the air must start the mode and give
    // upward velocity.
    npc.f_19797_ = 1;
    tickFlightMode(npc, swordFlight);
    helper.m_246336_(isFlightModeActive(npc, swordFlight) && npc.m_20184_().f_82480_ > 0.0,
            modeName(swordFlight) + " must launch through the production controller");
    // Moves the flyer four blocks up with zero velocity and no Qi, so the next tick must end
    // flight through exhaustion rather than landing.
    BlockPos groundCell = npc.m_20183_();
    npc.m_7678_(groundCell.m_123341_() + 0.5, groundCell.m_123342_() + 4.0,
            groundCell.m_123343_() + 0.5, 0.0F, 0.0F);
    npc.m_6853_(false);
    npc.m_20256_(Vec3.f_82478_);
    npc.setCombatQiForGameTest(0L, maxQi);

    // The Sword Flight case is ticked at count 20 and the Qi case at count 2. The deadline must
    // equal the current game time plus 60 in both, so it does not depend on that counter.
    int armedAtTick = swordFlight ? 20 : 2;
    npc.f_19797_ = armedAtTick;
    tickFlightMode(npc, swordFlight);
    helper.m_246336_(!isFlightModeActive(npc, swordFlight)
                    && npc.isNpcSafeLandingActiveForGameTest()
                    && npc.isNpcCombatFlightRelaunchPendingForGameTest()
                    && npc.npcCombatFlightRelaunchRetryTicksForGameTest() == 60
                    && npc.npcCombatFlightRelaunchReadyGameTimeForGameTest() - level.m_46467_() == 60L,
            modeName(swordFlight) + " exhaustion must arm safe landing and the full sixty-tick retry gate");
    long readyGameTime = npc.npcCombatFlightRelaunchReadyGameTimeForGameTest();
    // The snapshot must carry the pending and landing flags, flight mode "none", a retry of 60 and
    // the same absolute deadline.
    CompoundTag armedSnapshot = npc.m_20240_(new CompoundTag());
    helper.m_246336_(armedSnapshot.m_128471_(NBT_RELAUNCH_PENDING)
                    && armedSnapshot.m_128471_(NBT_SAFE_LANDING)
                    && "none".equals(armedSnapshot.m_128461_(NBT_FLIGHT_MODE))
                    && armedSnapshot.m_128451_(NBT_RELAUNCH_RETRY) == 60
                    && armedSnapshot.m_128454_(NBT_RELAUNCH_READY_GAME_TIME) == readyGameTime,
            modeName(swordFlight) + " must persist pending, landing, and cooldown state");
    // Loading a copy into a fresh, never-spawned entity must restore the same pending state; the
    // copy keeps the original snapshot unchanged for later variants.
    WanderingCultivatorEntity loaded = unindexedNpc(helper, level);
    loaded.m_20258_(armedSnapshot.m_6426_());
    helper.m_246336_(loaded.isNpcCombatFlightRelaunchPendingForGameTest()
                    && loaded.isNpcSafeLandingActiveForGameTest()
                    && loaded.npcCombatFlightRelaunchRetryTicksForGameTest() == 60
                    && loaded.npcCombatFlightRelaunchReadyGameTimeForGameTest() == readyGameTime,
            modeName(swordFlight) + " must restore the anti-thrash state from NBT");

    // The UUID is removed so the loaded entity keeps its own random UUID and can join the level
    // beside the armed NPC. Removing the deadline leaves only the retry counter, which must become
    // an absolute deadline of admission time plus 60 when the entity is added.
    CompoundTag legacyPendingSnapshot = armedSnapshot.m_6426_();
    legacyPendingSnapshot.m_128473_("UUID");
    legacyPendingSnapshot.m_128473_(NBT_RELAUNCH_READY_GAME_TIME);
    WanderingCultivatorEntity admittedLegacy = unindexedNpc(helper, level);
    admittedLegacy.m_20258_(legacyPendingSnapshot);
    admittedLegacy.m_7678_(groundCell.m_123341_() + 0.5, groundCell.m_123342_(),
            groundCell.m_123343_() + 1.5, 0.0F, 0.0F);
    admittedLegacy.m_6853_(true);
    admittedLegacy.makeEphemeralForGameTest();
    GameTestEntityIsolationHooks.markFixture(helper, admittedLegacy, FIXTURE_TAG);
    long admissionGameTime = level.m_46467_();
    helper.m_246336_(level.m_7967_(admittedLegacy)
                    && admittedLegacy.isNpcCombatFlightRelaunchPendingForGameTest()
                    && !admittedLegacy.m_20068_()
                    && admittedLegacy.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - admissionGameTime == 60L,
            modeName(swordFlight)
                    + " legacy counter-only NBT must be converted to a bounded absolute deadline during server admission, never IO decode");

    // Template for the loaded-boundary NPCs: landing finished, retry counter zero, and the
    // deadline set to the current game time. Each variant loads its own copy, and the cooldown is
    // then expired explicitly.
    CompoundTag openGateSnapshot = armedSnapshot.m_6426_();
    openGateSnapshot.m_128473_("UUID");
    openGateSnapshot.m_128379_(NBT_SAFE_LANDING, false);
    openGateSnapshot.m_128405_(NBT_RELAUNCH_RETRY, 0);
    openGateSnapshot.m_128356_(NBT_RELAUNCH_READY_GAME_TIME, level.m_46467_());
    WanderingCultivatorEntity belowReserve = unindexedNpc(helper, level);
    belowReserve.m_20258_(openGateSnapshot.m_6426_());
    // With Qi one below the reserve (for a reserve R, Qi R-1), the tick must refuse to launch and
    // push the deadline a full 60 ticks ahead.
    prepareLoadedBoundaryNpc(belowReserve, target, groundCell, swordFlight);
    belowReserve.expireNpcCombatFlightRelaunchCooldownForGameTest();
    long belowReserveValue = belowReserve.npcFlightReserveQiForGameTest(swordFlight);
    helper.m_246336_(belowReserveValue > 0L,
            modeName(swordFlight) + " loaded reserve must remain positive");
    belowReserve.setCombatQiForGameTest(belowReserveValue - 1L, maxQi);
    tickFlightMode(belowReserve, swordFlight);
    helper.m_246336_(!isFlightModeActive(belowReserve, swordFlight)
                    && belowReserve.isNpcCombatFlightRelaunchPendingForGameTest()
                    && belowReserve.npcCombatFlightRelaunchRetryTicksForGameTest() == 60
                    && belowReserve.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_() == 60L,
            modeName(swordFlight)
                    + " reserve-1 must stay grounded and re-arm the sixty-tick retry gate; active="
                    + isFlightModeActive(belowReserve, swordFlight)
                    + ", pending=" + belowReserve.isNpcCombatFlightRelaunchPendingForGameTest()
                    + ", retry=" + belowReserve.npcCombatFlightRelaunchRetryTicksForGameTest()
                    + ", deadlineDelta=" + (belowReserve.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_())
                    + ", currentQi=" + belowReserve.getCurrentQi()
                    + ", reserve=" + belowReserveValue);

    // At exactly the reserve the same loaded state must launch and clear the pending flag and
    // retry counter.
    WanderingCultivatorEntity exactReserve = unindexedNpc(helper, level);
    exactReserve.m_20258_(openGateSnapshot.m_6426_());
    prepareLoadedBoundaryNpc(exactReserve, target, groundCell, swordFlight);
    exactReserve.expireNpcCombatFlightRelaunchCooldownForGameTest();
    long exactReserveValue = exactReserve.npcFlightReserveQiForGameTest(swordFlight);
    helper.m_246336_(exactReserveValue > 0L,
            modeName(swordFlight) + " exact loaded reserve must remain positive");
    exactReserve.setCombatQiForGameTest(exactReserveValue, maxQi);
    tickFlightMode(exactReserve, swordFlight);
    helper.m_246336_(isFlightModeActive(exactReserve, swordFlight)
                    && !exactReserve.isNpcCombatFlightRelaunchPendingForGameTest()
                    && exactReserve.npcCombatFlightRelaunchRetryTicksForGameTest() == 0,
            modeName(swordFlight)
                    + " exact reserve must relaunch when the gate is open; active="
                    + isFlightModeActive(exactReserve, swordFlight)
                    + ", pending=" + exactReserve.isNpcCombatFlightRelaunchPendingForGameTest()
                    + ", retry=" + exactReserve.npcCombatFlightRelaunchRetryTicksForGameTest()
                    + ", deadlineDelta=" + (exactReserve.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_())
                    + ", currentQi=" + exactReserve.getCurrentQi()
                    + ", reserve=" + exactReserveValue);
    // Moves the now-flying NPC four blocks up, stops it, and turns gravity back on from outside
    // the controller. Reconciliation must treat this as a knockdown and arm the same landing and
    // 60-tick gate as exhaustion.
    exactReserve.m_7678_(groundCell.m_123341_() + 0.5, groundCell.m_123342_() + 4.0,
            groundCell.m_123343_() + 0.5, 0.0F, 0.0F);
    exactReserve.m_6853_(false);
    exactReserve.m_20256_(Vec3.f_82478_);
    exactReserve.m_20242_(false);
    exactReserve.reconcileUnexpectedCombatFlightGroundingForGameTest();
    helper.m_246336_(!exactReserve.m_20068_()
                    && !exactReserve.isNpcSwordFlightActive()
                    && "none".equals(exactReserve.npcCombatFlightModeForGameTest())
                    && exactReserve.isNpcSafeLandingActiveForGameTest()
                    && exactReserve.isNpcCombatFlightRelaunchPendingForGameTest()
                    && exactReserve.npcCombatFlightRelaunchRetryTicksForGameTest() == 60
                    && exactReserve.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_() == 60L,
            modeName(swordFlight)
                    + " raw gravity knockdown must clear presentation and arm the same full safe-landing retry gate as exhaustion");

    // The target is lowered to the ground level of the NPC's cell, so the fight is reachable, near
    // and level. A full reserve must still not relaunch, and the deadline is pushed 60 ticks
    // ahead. The airborne target state is restored afterwards for later cases and the scheduled
    // checks.
    Vec3 airborneTargetPosition = target.m_20182_();
    target.m_20242_(false);
    target.m_7678_(airborneTargetPosition.f_82479_, groundCell.m_123342_(),
            airborneTargetPosition.f_82481_, 0.0F, 0.0F);
    target.m_6853_(true);
    WanderingCultivatorEntity noFlightNeed = unindexedNpc(helper, level);
    noFlightNeed.m_20258_(openGateSnapshot.m_6426_());
    prepareLoadedBoundaryNpc(noFlightNeed, target, groundCell, swordFlight);
    noFlightNeed.expireNpcCombatFlightRelaunchCooldownForGameTest();
    noFlightNeed.setCombatQiForGameTest(
            noFlightNeed.npcFlightReserveQiForGameTest(swordFlight), maxQi);
    tickFlightMode(noFlightNeed, swordFlight);
    helper.m_246336_(!isFlightModeActive(noFlightNeed, swordFlight)
                    && noFlightNeed.isNpcCombatFlightRelaunchPendingForGameTest()
                    && noFlightNeed.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_() == 60L,
            modeName(swordFlight)
                    + " must not restart into a reachable, near, level ground fight even with exact reserve; the next retry stays debounced");
    target.m_7678_(airborneTargetPosition.f_82479_, airborneTargetPosition.f_82480_,
            airborneTargetPosition.f_82481_, 0.0F, 0.0F);
    target.m_20242_(true);
    target.m_6853_(false);

    // Sword Flight only: a repeated threat callback while flying must leave velocity unchanged,
    // and forgetting the spell while flying or while pending must end flight and clear the pending
    // relaunch.
    if (swordFlight) {
        WanderingCultivatorEntity activeLostAbility = unindexedNpc(helper, level);
        activeLostAbility.m_20258_(openGateSnapshot.m_6426_());
        prepareLoadedBoundaryNpc(activeLostAbility, target, groundCell, true);
        activeLostAbility.expireNpcCombatFlightRelaunchCooldownForGameTest();
        activeLostAbility.setCombatQiForGameTest(
                activeLostAbility.npcFlightReserveQiForGameTest(true), maxQi);
        tickFlightMode(activeLostAbility, true);
        helper.m_246336_(isFlightModeActive(activeLostAbility, true),
                "The active ability-loss fixture must first own Sword Flight");
        Vec3 activeVelocity = activeLostAbility.m_20184_();
        activeLostAbility.rememberCombatThreat(target);
        helper.m_246336_(isFlightModeActive(activeLostAbility, true)
                        && activeLostAbility.m_20184_().equals(activeVelocity),
                "A repeated combat-threat callback must not inject a second Sword Flight launch impulse while flight already owns movement");
        activeLostAbility.forgetSpellForGameTest(Spell.SWORD_FLIGHT);
        tickFlightMode(activeLostAbility, true);
        helper.m_246336_(!activeLostAbility.m_20068_()
                        && !activeLostAbility.isNpcSwordFlightActive()
                        && !activeLostAbility.isNpcCombatFlightRelaunchPendingForGameTest()
                        && "none".equals(activeLostAbility.npcCombatFlightModeForGameTest()),
                "Losing Sword Flight while active must terminate its owner atomically");

        // The cooldown is not expired here, so the deadline read after loading must still be
        // unchanged after the threat callback and no flight may start.
        WanderingCultivatorEntity pendingBypass = unindexedNpc(helper, level);
        pendingBypass.m_20258_(openGateSnapshot.m_6426_());
        prepareLoadedBoundaryNpc(pendingBypass, target, groundCell, true);
        long pendingDeadline = pendingBypass.npcCombatFlightRelaunchReadyGameTimeForGameTest();
        pendingBypass.rememberCombatThreat(target);
        helper.m_246336_(!pendingBypass.m_20068_()
                        && !pendingBypass.isNpcSwordFlightActive()
                        && pendingBypass.isNpcCombatFlightRelaunchPendingForGameTest()
                        && pendingBypass.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                                == pendingDeadline,
                "A retaliation callback must not bypass a pending Sword Flight cooldown");

        WanderingCultivatorEntity lostAbility = unindexedNpc(helper, level);
        lostAbility.m_20258_(openGateSnapshot.m_6426_());
        prepareLoadedBoundaryNpc(lostAbility, target, groundCell, true);
        lostAbility.expireNpcCombatFlightRelaunchCooldownForGameTest();
        lostAbility.setCombatQiForGameTest(
                lostAbility.npcFlightReserveQiForGameTest(true), maxQi);
        lostAbility.forgetSpellForGameTest(Spell.SWORD_FLIGHT);
        tickFlightMode(lostAbility, true);
        helper.m_246336_(!lostAbility.m_20068_()
                        && !lostAbility.isNpcSwordFlightActive()
                        && !lostAbility.isNpcCombatFlightRelaunchPendingForGameTest()
                        && "none".equals(lostAbility.npcCombatFlightModeForGameTest()),
                "Losing Sword Flight must terminate and clear a pending relaunch");
    }

    // The returned NPC is grounded with exactly the reserve, so the only thing holding it back is
    // the absolute deadline checked at delays 59 and 60.
    npc.setCombatQiForGameTest(reserve, maxQi);
    return new RelaunchCase(npc, swordFlight, reserve, readyGameTime,
            npc.m_21223_());
}

/**
 * Launches a Qi flyer without a target, lifts it four blocks, and turns gravity on from outside.
 * Reconciliation must still arm the full 60-tick cooldown. A loaded copy with an open gate and no
 * target must stay grounded and re-arm polling instead of relaunching. The admitted idle flyer is
 * returned for the 59 and 60 checks.
 */
private static TargetlessRelaunchCase assertTargetlessQiKnockdownStillArmsCooldown(
        GameTestHelper helper, ServerLevel level) {
    WanderingCultivatorEntity idleFlyer = createNpc(helper, level, new BlockPos(8, 3, 8));
    idleFlyer.setRealmForGameTest(Realm.NASCENT_SOUL);
    for (Spell spell : Spell.values()) {
        idleFlyer.forgetSpellForGameTest(spell);
    }
    idleFlyer.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
    idleFlyer.disableAutomaticCombatTargetingForGameTest();
    idleFlyer.m_6710_(null);
    idleFlyer.m_6853_(true);
    idleFlyer.setCombatQiForGameTest(1_000_000L, 1_000_000L);
    long reserve = idleFlyer.npcFlightReserveQiForGameTest(false);
    idleFlyer.setCombatQiForGameTest(reserve, 1_000_000L);

    idleFlyer.f_19797_ = 1;
    idleFlyer.tickCombatFlightForGameTest();
    helper.m_246336_(idleFlyer.m_20068_(),
            "The targetless fixture must begin as an owned Qi-flight state");
    // setPos moves the body without resetting rotation; clearing no-gravity without the controller
    // is what reconciliation must detect as a knockdown.
    idleFlyer.m_6027_(idleFlyer.m_20185_(), idleFlyer.m_20186_() + 4.0, idleFlyer.m_20189_());
    idleFlyer.m_6853_(false);
    idleFlyer.m_20242_(false);
    idleFlyer.reconcileUnexpectedCombatFlightGroundingForGameTest();
    // The deadline is read right after reconciliation. A second flight tick must not move it,
    // since the assertion compares the stored value with the current game time plus 60.
    long readyGameTime = idleFlyer.npcCombatFlightRelaunchReadyGameTimeForGameTest();
    idleFlyer.tickCombatFlightForGameTest();
    helper.m_246336_(!idleFlyer.m_20068_()
                    && idleFlyer.isNpcSafeLandingActiveForGameTest()
                    && idleFlyer.isNpcCombatFlightRelaunchPendingForGameTest()
                    && readyGameTime - level.m_46467_() == 60L,
            "A targetless flight-ban/raw knockdown must still enforce the full cooldown");

    CompoundTag landedSnapshot = idleFlyer.m_20240_(new CompoundTag());
    landedSnapshot.m_128379_(NBT_SAFE_LANDING, false);
    landedSnapshot.m_128405_(NBT_RELAUNCH_RETRY, 0);
    landedSnapshot.m_128356_(NBT_RELAUNCH_READY_GAME_TIME, level.m_46467_());
    // This entity is never added to the level; it exists only to run one flight tick on the loaded
    // open-gate state with no combat target.
    WanderingCultivatorEntity noContext = unindexedNpc(helper, level);
    noContext.m_20258_(landedSnapshot);
    noContext.m_6710_(null);
    noContext.m_6853_(true);
    noContext.m_20242_(false);
    noContext.tickCombatFlightForGameTest();
    helper.m_246336_(!noContext.m_20068_()
                    && noContext.isNpcCombatFlightRelaunchPendingForGameTest()
                    && noContext.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_() == 60L,
            "When cooldown expires without combat context, Qi Flight must remain grounded and re-arm bounded polling instead of entering an idle relaunch loop");
    return new TargetlessRelaunchCase(idleFlyer, readyGameTime);
}

/**
 * A Qi-only flyer is Spirit Locked and then ticked through the Sword Flight entry point. Even that
 * path must ground it through the shared cooldown, giving a deadline of the current game time plus
 * 60. The lock is always cleared in finally so it cannot outlive the fixture.
 */
private static void assertSpiritLockUsesSharedRelaunchGate(GameTestHelper helper,
        ServerLevel level, Zombie target) {
    WanderingCultivatorEntity lockedQiFlyer = createNpc(helper, level, new BlockPos(8, 3, 10));
    lockedQiFlyer.setRealmForGameTest(Realm.NASCENT_SOUL);
    for (Spell spell : Spell.values()) {
        lockedQiFlyer.forgetSpellForGameTest(spell);
    }
    lockedQiFlyer.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
    lockedQiFlyer.m_6710_(target);
    lockedQiFlyer.m_6853_(true);
    lockedQiFlyer.setCombatQiForGameTest(1_000_000L, 1_000_000L);
    lockedQiFlyer.tickCombatFlightForGameTest();
    helper.m_246336_(lockedQiFlyer.m_20068_(),
            "The Spirit Lock fixture must first own Qi Flight");
    try {
        helper.m_246336_(SpiritLockHandler.lockEntity(lockedQiFlyer),
                "The fixture Qi flyer must accept Spirit Lock");
        lockedQiFlyer.tickSwordCombatFlightForGameTest();
        helper.m_246336_(!lockedQiFlyer.m_20068_()
                        && lockedQiFlyer.isNpcCombatFlightRelaunchPendingForGameTest()
                        && lockedQiFlyer.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                                - level.m_46467_() == 60L,
                "Spirit Lock must knock down a Qi-only flyer through the shared cooldown, before Sword Flight capability checks");
    } finally {
        SpiritLockHandler.clearEntityLock(lockedQiFlyer);
    }
}

/**
 * Seven malformed tags each carry only part of the terrain-only breach payload or use the wrong
 * NBT type for one key. After loading and resaving twice, every projectile must report
 * terrain-only with zero extra damage and an empty block lease. It also checks that a failed first
 * setter call still claims terrain-only, and that a save into a reused tag removes stale caster,
 * target and block keys. A later load with no breach keys must not undo an existing claim.
 */
private static void assertMalformedTerrainOnlyMarkerStaysFailClosed(
        GameTestHelper helper, ServerLevel level) {
    CompoundTag markerOnly = new CompoundTag();
    markerOnly.m_128379_("TeldavoTerrainOnlyBreach", true);
    CompoundTag wrongMarkerType = new CompoundTag();
    wrongMarkerType.m_128405_("TeldavoTerrainOnlyBreach", 1);
    CompoundTag casterOnly = new CompoundTag();
    casterOnly.m_128362_("TeldavoTerrainOnlyBreachCaster", UUID.randomUUID());
    CompoundTag targetOnly = new CompoundTag();
    targetOnly.m_128362_("TeldavoTerrainOnlyBreachTarget", UUID.randomUUID());
    CompoundTag blocksOnly = new CompoundTag();
    // A single packed position is enough to make the key present; its value matters only for being
    // a long array without the marker.
    blocksOnly.m_128388_("TeldavoTerrainOnlyBreachBlocks",
            new long[] {BlockPos.f_121853_.m_121878_()});
    CompoundTag emptyLease = new CompoundTag();
    emptyLease.m_128379_("TeldavoTerrainOnlyBreach", true);
    emptyLease.m_128362_("TeldavoTerrainOnlyBreachCaster", UUID.randomUUID());
    emptyLease.m_128362_("TeldavoTerrainOnlyBreachTarget", UUID.randomUUID());
    emptyLease.m_128388_("TeldavoTerrainOnlyBreachBlocks", new long[0]);
    // The lease with the wrong type copies the empty lease and overwrites the block array key with
    // an int, so only the type differs.
    CompoundTag wrongLeaseType = emptyLease.m_6426_();
    wrongLeaseType.m_128405_("TeldavoTerrainOnlyBreachBlocks", 1);
    List<CompoundTag> malformedCases = List.of(markerOnly, wrongMarkerType, casterOnly,
            targetOnly, blocksOnly, emptyLease, wrongLeaseType);

    // Every malformed tag also carries TeldavoExtraDamage 20. After two load/save cycles each
    // projectile must still be terrain-only, with zero damage and an empty block lease.
    for (int index = 0; index < malformedCases.size(); index++) {
        CompoundTag malformed = malformedCases.get(index).m_6426_();
        malformed.m_128405_("TeldavoExtraDamage", 20);
        TeldavoFireballEntity first = ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
        helper.m_246336_(first != null,
                "Expected first terrain-only NBT fixture projectile, case=" + index);
        first.m_7378_(malformed);
        CompoundTag firstRoundTrip = new CompoundTag();
        first.m_7380_(firstRoundTrip);

        TeldavoFireballEntity second = ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
        helper.m_246336_(second != null,
                "Expected second terrain-only NBT fixture projectile, case=" + index);
        second.m_7378_(firstRoundTrip);
        CompoundTag secondRoundTrip = new CompoundTag();
        second.m_7380_(secondRoundTrip);

        helper.m_246336_(first.isTerrainOnlyObstacleBreach()
                        && second.isTerrainOnlyObstacleBreach()
                        && first.getExtraDamage() == 0 && second.getExtraDamage() == 0
                        && firstRoundTrip.m_128471_("TeldavoTerrainOnlyBreach")
                        && secondRoundTrip.m_128471_("TeldavoTerrainOnlyBreach")
                        && firstRoundTrip.m_128467_("TeldavoTerrainOnlyBreachBlocks").length == 0
                        && secondRoundTrip.m_128467_("TeldavoTerrainOnlyBreachBlocks").length == 0,
                "Every partial/wrong-type terrain-only claim must remain harmless across two save/load cycles; case="
                        + index);
    }

    // The setter is called with a random UUID and no owner set, and must return false. The
    // projectile must still count as terrain-only afterwards, and extra damage set later must stay
    // 0.
    TeldavoFireballEntity invalidFirstClaim =
            ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
    helper.m_246336_(invalidFirstClaim != null
                    && !invalidFirstClaim.setTerrainOnlyObstacleBreach(
                            UUID.randomUUID(), List.of(BlockPos.f_121853_))
                    && invalidFirstClaim.isTerrainOnlyObstacleBreach(),
            "Even a malformed first setter call must permanently claim harmless identity");
    invalidFirstClaim.setExtraDamage(20);
    helper.m_246336_(invalidFirstClaim.getExtraDamage() == 0,
            "A terrain-only claim must reject later direct damage injection");

    WanderingCultivatorEntity owner = unindexedNpc(helper, level);
    TeldavoFireballEntity validLease = ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
    helper.m_246336_(validLease != null, "Expected reusable-tag valid lease fixture");
    validLease.m_5602_(owner);
    helper.m_246336_(validLease.setTerrainOnlyObstacleBreach(
                    UUID.randomUUID(), List.of(BlockPos.f_121853_)),
            "Expected reusable-tag fixture to begin with a valid lease");
    // The valid lease writes its full payload into the tag first. The harmless projectile then
    // saves into the same tag and must remove both UUID keys and the block array while keeping the
    // marker.
    CompoundTag reusedTag = new CompoundTag();
    validLease.m_7380_(reusedTag);
    invalidFirstClaim.m_7380_(reusedTag);
    helper.m_246336_(reusedTag.m_128471_("TeldavoTerrainOnlyBreach")
                    && !reusedTag.m_128403_("TeldavoTerrainOnlyBreachCaster")
                    && !reusedTag.m_128403_("TeldavoTerrainOnlyBreachTarget")
                    && !reusedTag.m_128441_("TeldavoTerrainOnlyBreachBlocks"),
            "Canonical save must remove stale authority payload from a reused CompoundTag");

    // An empty tag is read into a projectile that already holds a valid claim; the claim must
    // stay, damage must stay 0 and the in-memory lease must become empty.
    TeldavoFireballEntity markerlessReload =
            ModEntities.TELDAVO_FIREBALL.get().m_20615_(level);
    helper.m_246336_(markerlessReload != null, "Expected markerless reload fixture");
    markerlessReload.m_5602_(owner);
    helper.m_246336_(markerlessReload.setTerrainOnlyObstacleBreach(
                    UUID.randomUUID(), List.of(BlockPos.f_121853_)),
            "Expected a valid in-memory terrain-only claim before markerless re-read");
    markerlessReload.m_7378_(new CompoundTag());
    markerlessReload.setExtraDamage(20);
    helper.m_246336_(markerlessReload.isTerrainOnlyObstacleBreach()
                    && markerlessReload.getExtraDamage() == 0
                    && markerlessReload.obstacleBreachBlocksForGameTest().isEmpty(),
            "An already-claimed object must remain harmless when later NBT omits every Phase-8 key");
}

/**
 * No manual tick here: the idle flyer has spent 59 ticks in the level under its own AI, so this
 * checks it landed on its own and nothing else cleared its pending deadline.
 */
private static void assertTargetlessBeforeRelaunchDeadline(GameTestHelper helper,
        ServerLevel level, TargetlessRelaunchCase testCase) {
    WanderingCultivatorEntity npc = testCase.npc();
    helper.m_246336_(level.m_46467_() == testCase.readyGameTime() - 1L
                    && npc.m_20096_() && !npc.m_20068_()
                    && npc.isNpcCombatFlightRelaunchPendingForGameTest()
                    && npc.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            == testCase.readyGameTime(),
            "An admitted targetless Qi flyer must naturally land without another controller clearing its pending cooldown before tick sixty");
}

/**
 * aiStep is run manually only if the stored deadline is due. If the level already processed the
 * entity this tick, the deadline was already pushed to the current time plus 60 and the call is
 * skipped. Either way the assertion expects it still grounded with that new deadline.
 */
private static void assertTargetlessAtRelaunchDeadline(GameTestHelper helper,
        ServerLevel level, TargetlessRelaunchCase testCase) {
    WanderingCultivatorEntity npc = testCase.npc();
    if (npc.npcCombatFlightRelaunchReadyGameTimeForGameTest() <= level.m_46467_()) {
        npc.m_8107_();
    }
    helper.m_246336_(!npc.m_20068_()
                    && npc.isNpcCombatFlightRelaunchPendingForGameTest()
                    && npc.npcCombatFlightRelaunchReadyGameTimeForGameTest()
                            - level.m_46467_() == 60L,
            "At tick sixty, an admitted targetless Qi flyer must stay grounded and re-arm bounded polling through the full production aiStep");
}

/**
 * At one tick before the deadline, an explicit flight tick must not relaunch. The NPC must be on
 * the ground with landing finished, Qi at or above the reserve, zero fall distance and no health
 * lost since arming.
 */
private static void assertBeforeRelaunchDeadline(GameTestHelper helper, ServerLevel level, RelaunchCase testCase) {
    WanderingCultivatorEntity npc = testCase.npc();
    helper.m_246336_(level.m_46467_() == testCase.readyGameTime() - 1L,
            modeName(testCase.swordFlight()) + " must be checked at the exact fifty-ninth elapsed tick");
    tickFlightMode(npc, testCase.swordFlight());
    helper.m_246336_(npc.m_20096_()
                    && !npc.isNpcSafeLandingActiveForGameTest()
                    && !isFlightModeActive(npc, testCase.swordFlight())
                    && npc.isNpcCombatFlightRelaunchPendingForGameTest()
                    && npc.npcCombatFlightRelaunchReadyGameTimeForGameTest() == testCase.readyGameTime()
                    && npc.getCurrentQi() >= testCase.reserve()
                    && npc.f_19789_ == 0.0F
                    && npc.m_21223_() >= testCase.healthBeforeLanding(),
            modeName(testCase.swordFlight())
                    + " must be landed, healthy, refilled, and still grounded at tick fifty-nine");
}

/**
 * aiStep is driven only if the NPC is not already flying, so the check holds whether or not the
 * level ticked it first. At the deadline it must fly with no pending flag and a deadline of 0.
 */
private static void assertAtRelaunchDeadline(GameTestHelper helper, ServerLevel level, RelaunchCase testCase) {
    WanderingCultivatorEntity npc = testCase.npc();
    helper.m_246336_(level.m_46467_() == testCase.readyGameTime(),
            modeName(testCase.swordFlight()) + " must be checked at the exact sixtieth elapsed tick");
    if (!isFlightModeActive(npc, testCase.swordFlight())) {
        npc.m_8107_();
    }
    helper.m_246336_(isFlightModeActive(npc, testCase.swordFlight())
                    && !npc.isNpcCombatFlightRelaunchPendingForGameTest()
                    && npc.npcCombatFlightRelaunchReadyGameTimeForGameTest() == 0L,
            modeName(testCase.swordFlight()) + " must relaunch exactly when the absolute deadline is reached");
}

/**
 * Loaded snapshots carry the airborne position they were saved at, so the NPC is placed back at
 * the centre of the ground cell and given grounded physics and the live target. Sword Flight
 * variants are also handed a mainhand item.
 */
private static void prepareLoadedBoundaryNpc(WanderingCultivatorEntity npc, Zombie target,
        BlockPos groundCell, boolean swordFlight) {
    npc.m_7678_(groundCell.m_123341_() + 0.5, groundCell.m_123342_(),
            groundCell.m_123343_() + 0.5, 0.0F, 0.0F);
    npc.m_6710_(target);
    npc.m_6853_(true);
    npc.m_20242_(false);
    npc.f_19794_ = false;
    if (swordFlight) {
        npc.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(Items.f_42383_));
    }
}

/**
 * Dispatches to the mode's own controller entry point; the tests never tick the entity's full AI
 * here.
 */
private static void tickFlightMode(WanderingCultivatorEntity npc, boolean swordFlight) {
    if (swordFlight) {
        npc.tickSwordCombatFlightForGameTest();
    } else {
        npc.tickCombatFlightForGameTest();
    }
}

/**
 * Flight counts as active only with no-gravity set and the sword flag matching the mode, so raw
 * no-gravity on a Qi flyer with the sword flag set is reported as inactive.
 */
private static boolean isFlightModeActive(WanderingCultivatorEntity npc, boolean swordFlight) {
    return npc.m_20068_() && npc.isNpcSwordFlightActive() == swordFlight;
}

private static String modeName(boolean swordFlight) {
    return swordFlight ? "Sword Flight" : "Qi Flight";
}


/**
 * Relative box (2,2,2) to (9,10,13): a stone floor at relative y 2 and air from y 3 to 10, so NPCs
 * spawned at y 3 stand on the floor with eight free blocks above.
 */
private static void prepareFlightArena(GameTestHelper helper, ServerLevel level) {
    BlockPos min = helper.m_177449_(new BlockPos(2, 2, 2));
    BlockPos max = helper.m_177449_(new BlockPos(9, 10, 13));
    for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
        for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
            level.m_7731_(new BlockPos(x, min.m_123342_(), z), Blocks.f_50069_.m_49966_(), 3);
            for (int y = min.m_123342_() + 1; y <= max.m_123342_(); y++) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}


/**
 * Floor at y-1 and air up to y+6 over x-1..x+7 and z-4..z+4. The wall at x+3 spans z-2..z+2 and
 * y..y+4, so columns z±3 and z±4 stay open for both ground and flight detours.
 */
private static void prepareDetourArena(ServerLevel level, BlockPos npcCell) {
    for (int x = npcCell.m_123341_() - 1; x <= npcCell.m_123341_()
            + 7; x++) {
        for (int z = npcCell.m_123343_() - 4; z <= npcCell.m_123343_() + 4; z++) {
            level.m_7731_(new BlockPos(x, npcCell.m_123342_() - 1, z), Blocks.f_50069_.m_49966_(), 3);
            for (int y = npcCell.m_123342_(); y <= npcCell.m_123342_() + 6; y++) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
    int wallX = npcCell.m_123341_() + 3;
    for (int z = npcCell.m_123343_() - 2; z <= npcCell.m_123343_() + 2; z++) {
        for (int y = npcCell.m_123342_(); y <= npcCell.m_123342_() + 4; y++) {
            level.m_7731_(new BlockPos(wallX, y, z), Blocks.f_50069_.m_49966_(), 3);
        }
    }
}

/**
 * Clears the arena, lays a stone floor strip from x-2 to x+19, then fills the cage box
 * (x-1..x+thickness, y-1..y+2, z-1..z+1) except its interior. Example with thickness 1: the whole
 * x+1 slab is solid, the sides and caps are solid, and the only air is the two cells at the NPC's
 * own x and z, at y and y+1. Thickness 2 makes x+1 and x+2 both solid.
 */
private static void buildSealedFlightCage(ServerLevel level, BlockPos npcCell,
        int frontThickness, Block material) {
    clearWallArena(level, npcCell);
    int minX = npcCell.m_123341_() - 1;
    int maxX = npcCell.m_123341_() + frontThickness;
    int minY = npcCell.m_123342_() - 1;
    int maxY = npcCell.m_123342_() + 2;
    int minZ = npcCell.m_123343_() - 1;
    int maxZ = npcCell.m_123343_() + 1;
    for (int x = npcCell.m_123341_() - 2; x <= npcCell.m_123341_() + 19; x++) {
        for (int z = npcCell.m_123343_() - 2; z <= npcCell.m_123343_() + 2; z++) {
            level.m_7731_(new BlockPos(x, minY, z), Blocks.f_50069_.m_49966_(), 3);
        }
    }
    for (int x = minX; x <= maxX; x++) {
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Any cell at x+1 or beyond is shell regardless of y and z, which makes every
                // front column solid, while at x the NPC's own column keeps its interior open.
                boolean shell = x == minX || x >= npcCell.m_123341_() + 1
                        || y == minY || y == maxY || z == minZ || z == maxZ;
                if (shell) {
                    level.m_7731_(new BlockPos(x, y, z), material.m_49966_(), 3);
                }
            }
        }
    }
}


/**
 * Clears x-2..x+19, y-1..y+4, z-2..z+2 to air, including the floor row, so callers that need
 * footing must lay it again as buildSealedFlightCage does.
 */
private static void clearWallArena(ServerLevel level, BlockPos npcCell) {
    for (int x = npcCell.m_123341_() - 2; x <= npcCell.m_123341_()
            + 19; x++) {
        for (int y = npcCell.m_123342_() - 1; y <= npcCell.m_123342_() + 4; y++) {
            for (int z = npcCell.m_123343_() - 2; z <= npcCell.m_123343_() + 2; z++) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}

/**
 * Tears down the dome fixture once; the closed flag is set before any work, so a failed teardown
 * is not retried by a later finally. The core is taken from the live block entity if present,
 * otherwise from the known instance if not removed. Its saved image is decoded into shell restore
 * states before it is deactivated. Shell blocks are restored, and the maintenance rows of the
 * exact shell job it published are retired, expecting one row per shell. The four fixture blocks
 * go back to their original states, and a final pass checks every restored position.
 */
private static void cleanupProtectionDomeFixture(ServerLevel level,
        FormationCorePlateBlockEntity knownCore, List<BlockPos> fixturePositions,
        List<BlockState> originalStates, FormationShellMaintenanceSavedData maintenance,
        boolean[] closed) {
    if (closed[0]) {
        return;
    }
    BlockPos corePos = fixturePositions.get(1);
    FormationCorePlateBlockEntity core = level.m_7702_(corePos)
            instanceof FormationCorePlateBlockEntity loadedCore
                    ? loadedCore
                    : knownCore != null && !knownCore.m_58901_() ? knownCore : null;
    // The core image is captured before deactivation because the shell position lists are read
    // from it; with no core an empty tag gives an empty restore map.
    CompoundTag coreBeforeDeactivate = core == null ? new CompoundTag() : core.m_187480_();
    Map<Long, BlockState> shellRestoreStates = decodeShellRestoreStates(coreBeforeDeactivate);
    closed[0] = true;
    UUID sourceJobId = null;
    Throwable cleanupFailure = null;
    if (core != null && !core.m_58901_()) {
        try {
            core.deactivate();
            core.handoffShellMaintenanceForGameTest();
            CompoundTag handedOffCore = core.m_187480_();
            if (handedOffCore.m_128403_("pendingShellRemovalJob")) {
                sourceJobId = handedOffCore.m_128342_("pendingShellRemovalJob");
            }
            // A dome that placed shells but published no removal job cannot have its rows retired
            // by UUID, so this is reported as a cleanup failure.
            if (!shellRestoreStates.isEmpty() && sourceJobId == null) {
                throw new IllegalStateException(
                        "The Phase-8 dome fixture did not publish an exact shell job");
            }
        } catch (RuntimeException | Error failure) {
            // On failure the core is snapshotted again in case a job was published before the
            // throw, so its rows can still be retired.
            cleanupFailure = appendCleanupFailure(cleanupFailure, failure);
            try {
                CompoundTag failedCore = core.m_187480_();
                if (sourceJobId == null
                        && failedCore.m_128403_("pendingShellRemovalJob")) {
                    sourceJobId = failedCore.m_128342_("pendingShellRemovalJob");
                }
            } catch (RuntimeException | Error snapshotFailure) {
                cleanupFailure = appendCleanupFailure(cleanupFailure, snapshotFailure);
            }
        }
    }
    UUID exactSourceJob = sourceJobId;
    cleanupFailure = runCleanupStep(cleanupFailure, () -> {
        for (Map.Entry<Long, BlockState> restore : shellRestoreStates.entrySet()) {
            level.m_7731_(BlockPos.m_122022_(restore.getKey()), restore.getValue(), 3);
        }
    });
    // Rows are retired only for a known job UUID; the retired count must equal the number of shell
    // positions, for example 12 shells must retire 12 rows.
    if (exactSourceJob != null) {
        cleanupFailure = runCleanupStep(cleanupFailure, () -> {
            int retired = maintenance.retireSourceForGameTest(corePos, exactSourceJob);
            if (retired != shellRestoreStates.size()) {
                throw new IllegalStateException(
                        "The Phase-8 dome fixture retired " + retired
                                + " shell rows, expected " + shellRestoreStates.size());
            }
        });
    }
    // The fixture blocks, including the core position, are written back only after the maintenance
    // rows keyed by that core position have been retired.
    cleanupFailure = runCleanupStep(cleanupFailure, () -> {
        for (int index = 0; index < fixturePositions.size(); index++) {
            level.m_7731_(fixturePositions.get(index), originalStates.get(index), 3);
        }
    });
    cleanupFailure = runCleanupStep(cleanupFailure, () -> {
        for (Map.Entry<Long, BlockState> restore : shellRestoreStates.entrySet()) {
            if (!level.m_8055_(BlockPos.m_122022_(restore.getKey())).equals(restore.getValue())) {
                throw new IllegalStateException(
                        "The Phase-8 dome fixture failed to restore shell state at "
                                + BlockPos.m_122022_(restore.getKey()));
            }
        }
        for (int index = 0; index < fixturePositions.size(); index++) {
            if (!level.m_8055_(fixturePositions.get(index)).equals(originalStates.get(index))) {
                throw new IllegalStateException(
                        "The Phase-8 dome fixture failed to restore fixture state at "
                                + fixturePositions.get(index));
            }
        }
    });
    rethrowCleanupFailure(cleanupFailure);
}

/**
 * Every packed position in placedBarriers defaults to air. Entries in savedShellStates (a list of
 * compound tags, type 10) replace that default only for positions already listed and only when the
 * entry has a compound "s" block state. The LinkedHashMap keeps the barrier order, and repeated
 * positions collapse to one entry. An empty image returns an empty map.
 */
private static Map<Long, BlockState> decodeShellRestoreStates(CompoundTag coreImage) {
    Map<Long, BlockState> restoreStates = new LinkedHashMap<>();
    for (long packed : coreImage.m_128467_("placedBarriers")) {
        restoreStates.put(packed, Blocks.f_50016_.m_49966_());
    }
    ListTag savedStates = coreImage.m_128437_("savedShellStates", 10);
    for (int index = 0; index < savedStates.size(); index++) {
        CompoundTag saved = savedStates.m_128728_(index);
        long packed = saved.m_128454_("p");
        if (restoreStates.containsKey(packed) && saved.m_128425_("s", 10)) {
            restoreStates.put(packed, NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), saved.m_128469_("s")));
        }
    }
    return restoreStates;
}

/**
 * Runs one cleanup action and folds any runtime failure or error into the accumulated one instead
 * of throwing, so the caller can go on to the next step.
 */
private static Throwable runCleanupStep(Throwable existing, Runnable step) {
    try {
        step.run();
        return existing;
    } catch (RuntimeException | Error failure) {
        return appendCleanupFailure(existing, failure);
    }
}

/**
 * The first failure stays primary and later ones are attached as suppressed. Adding the same
 * object to itself is skipped because Throwable.addSuppressed rejects self-suppression.
 */
private static Throwable appendCleanupFailure(Throwable existing, Throwable failure) {
    if (existing == null) {
        return failure;
    }
    if (existing != failure) {
        existing.addSuppressed(failure);
    }
    return existing;
}

/**
 * Null means every step succeeded and nothing is thrown; unchecked failures are rethrown as-is and
 * anything else is wrapped.
 */
private static void rethrowCleanupFailure(Throwable failure) {
    if (failure instanceof RuntimeException runtime) {
        throw runtime;
    }
    if (failure instanceof Error error) {
        throw error;
    }
    if (failure != null) {
        throw new IllegalStateException(failure);
    }
}

/**
 * Turns yaw, body and head to 180 degrees, away from a target ten blocks east, then calls the
 * facing hook twelve times. All three angles must end within one degree of the bearing. The
 * bearing uses the yaw convention atan2(dz, dx) in degrees minus 90: here dx = 10 and dz = 0, so
 * atan2 gives 0 and the bearing is -90.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "npcCombatFacingD2Batch", m_177047_ = 2L, m_177042_ = 120)
public static void combatFlyerSquaresItsBodyToTheTarget(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 6, 7));
    Zombie target = createTarget(helper, level, new BlockPos(13, 6, 7));
    npc.disableAutomaticCombatTargetingForGameTest();
    npc.setRealmForGameTest(Realm.VOID_REFINING);
    npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
    npc.setCombatQiForGameTest(100_000L, 100_000L);
    npc.m_20242_(true);
    npc.m_6710_(target);
    // 将身体与头调离瞄准线
    npc.m_146922_(180.0F);
    npc.m_5618_(180.0F);
    npc.m_5616_(180.0F);

    double dx = target.m_20185_() - npc.m_20185_();
    double dz = target.m_20189_() - npc.m_20189_();
    float bearing = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    for (int i = 0; i < 12; i++) {
        npc.alignCombatFlightFacingForGameTest();
    }
    // Angle differences are wrapped, so -90 and 270 count as equal.
    helper.m_246336_(Math.abs(Mth.m_14118_(npc.m_146908_(), bearing)) < 1.0F
                    && Math.abs(Mth.m_14118_(npc.f_20883_, bearing)) < 1.0F
                    && Math.abs(Mth.m_14118_(npc.m_6080_(), bearing)) < 1.0F,
            "A combat flyer must square yaw, body and head onto the enemy bearing");
    helper.m_177412_();
}

/**
 * Drives the Dharma combat decision up to 401 times until a manifestation is active. With Qi then
 * at 50 of 1,000 (5 percent), the low-Qi emergency must stay off while Dharma is active and return
 * once it is cleared. The finally block clears Dharma state and discards the hand-built zombie
 * even if an assertion fails.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "npcCombatFacingD2Batch", m_177047_ = 2L, m_177042_ = 400)
public static void dharmaAllInNeverTripsTheLowQiEmergencyRetreat(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 3, 7));
    // Built directly rather than through createTarget, so it is not made invulnerable. It is
    // frozen, placed 4.5 blocks east at full health, tagged and added by hand.
    Zombie target = new Zombie(level);
    try {
        npc.m_21557_(true);
        npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
        npc.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
        npc.setCombatQiForGameTest(1_000L, 1_000L);
        target.m_21557_(true);
        target.m_7678_(npc.m_20185_() + 4.5, npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        target.m_21153_(target.m_21233_());
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(target), "The D2 emergency fixture target must enter the level");
        npc.m_6710_(target);
        helper.m_246336_(npc.canUseCombatTarget(target),
                "The D2 emergency fixture requires a legal sensed target");

        // 反复驱动战斗决策，直到法身显化
        for (int tick = 0; tick <= 400 && !DharmaBodyManifestationHandler.hasActiveState(npc); tick++) {
            DharmaBodyManifestationHandler.tickNpcCombatDecision(npc, target);
        }
        helper.m_246336_(DharmaBodyManifestationHandler.hasActiveState(npc),
                "The escalation loop must manifest the D2 fixture's Dharma body");

        npc.setCombatQiForGameTest(50L, 1_000L);
        helper.m_246336_(!npc.isCombatResourceDepletedForEmergency(),
                "An active Dharma manifestation must suppress the low-Qi emergency retreat");
        DharmaBodyManifestationHandler.clearForGameTest(npc);
        helper.m_246336_(npc.isCombatResourceDepletedForEmergency(),
                "Ordinary low-Qi emergency semantics must return once Dharma is gone");
        helper.m_177412_();
    } finally {
        DharmaBodyManifestationHandler.clearForGameTest(npc);
        target.m_146870_();
    }
}

/**
 * Only Thunder Blink is learned. A target eight blocks east must not trigger a pursuit art, so the
 * cooldown stays 0. A target 25 blocks south (squared distance 625) must trigger one that moves
 * the NPC closer and arms the pursuit cooldown.
 */
@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = "npcCombatFacingD2Batch", m_177047_ = 2L, m_177042_ = 120)
public static void pursuitCloserFiresOnlyBeyondTheChaseRange(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(3, 6, 7));
    Zombie nearTarget = createTarget(helper, level, new BlockPos(11, 6, 7));
    Zombie farTarget = createTarget(helper, level, new BlockPos(3, 6, 32));
    npc.disableAutomaticCombatTargetingForGameTest();
    npc.setRealmForGameTest(Realm.VOID_REFINING);
    npc.forceLearnSpellForGameTest(Spell.THUNDER_BLINK);
    npc.setCombatQiForGameTest(100_000L, 100_000L);

    // 追击距离之内：绝不为追击花招式
    npc.m_6710_(nearTarget);
    npc.tryNpcMovementArtPursuitForGameTest(nearTarget);
    helper.m_246336_(npc.movementArtPursuitCooldownForGameTest() == 0,
            "Inside the chase range no movement art may be spent on pursuit");

    // 追击距离之外：身法须朝目标施展并挂上追击冷却
    npc.m_6710_(farTarget);
    // Squared distance is captured before the attempt; a smaller value afterwards shows the art
    // moved the NPC toward the target.
    double before = npc.m_20280_(farTarget);
    npc.tryNpcMovementArtPursuitForGameTest(farTarget);
    helper.m_246336_(npc.movementArtPursuitCooldownForGameTest() > 0
                    && npc.m_20280_(farTarget) < before,
            "Beyond the chase range a learned movement art must fire toward the target and arm the pursuit cooldown");
    helper.m_177412_();
}

/**
 * Converts the relative position to absolute, centres the NPC on the block, makes it ephemeral,
 * tags it, adds it to the level, and then empties its inventory.
 */
private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos) {
    WanderingCultivatorEntity npc = unindexedNpc(helper, level);
    BlockPos pos = helper.m_177449_(localPos);
    npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    npc.makeEphemeralForGameTest();
    GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
    helper.m_246336_(level.m_7967_(npc), "Expected the phase-eight NPC fixture to enter the level");
    npc.m_35311_().m_6211_();
    return npc;
}

/**
 * Creates the entity without adding it to the level; NBT load checks use these directly. Only
 * admittedLegacy is later added on purpose.
 */
private static WanderingCultivatorEntity unindexedNpc(GameTestHelper helper, ServerLevel level) {
    WanderingCultivatorEntity npc =
            ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
    helper.m_246336_(npc != null, "Expected wandering cultivator entity");
    return npc;
}

/**
 * Targets are frozen and invulnerable by default; tests that need damage or movement turn these
 * off themselves.
 */
private static Zombie createTarget(GameTestHelper helper, ServerLevel level, BlockPos localPos) {
    Zombie target = EntityType.f_20501_.m_20615_(level);
    helper.m_246336_(target != null, "Expected zombie target");
    BlockPos pos = helper.m_177449_(localPos);
    target.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    target.m_21557_(true);
    target.m_20331_(true);
    GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
    helper.m_246336_(level.m_7967_(target),
            "Expected the phase-eight target fixture to enter the level");
    return target;
}

/**
 * Searches 64 blocks around the NPC's box and keeps only fireballs whose owner is this exact NPC
 * instance, so fireballs owned by other fixtures are never counted or discarded.
 */
private static List<TeldavoFireballEntity> ownedFireballs(
        ServerLevel level, WanderingCultivatorEntity npc) {
    AABB search = npc.m_20191_().m_82400_(64.0D);
    return level.m_6443_(TeldavoFireballEntity.class, search,
            ball -> ball.m_19749_() == npc);
}

private static void cleanupOwnedFireballs(ServerLevel level, WanderingCultivatorEntity npc) {
    for (TeldavoFireballEntity fireball : ownedFireballs(level, npc)) {
        fireball.m_146870_();
    }
}

/**
 * Values captured when a flight case is armed: the reserve the NPC was refilled to, its absolute
 * deadline, and its health for the later no-damage check.
 */
private record RelaunchCase(WanderingCultivatorEntity npc, boolean swordFlight, long reserve, long readyGameTime,
                            float healthBeforeLanding) {
}

/**
 * The idle flyer and the deadline read right after its raw knockdown was reconciled.
 */
private record TargetlessRelaunchCase(WanderingCultivatorEntity npc, long readyGameTime) {
}
}
