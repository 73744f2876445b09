/*
 * Game tests that drive a wooden guardian summon through real damage, spell and AI paths to check
 * how it protects its owner: a hit on the guardian must pull a hostile mob's target onto it, an
 * attacker of the owner must be answered ahead of an incoming arrow, an inbound arrow must be met
 * on its path, and an owner's outbound arrow must be ignored while the guardian follows. Each test
 * prepares the level, builds an owner NPC, hostile mobs, arrows and the guardian through the
 * fixture and support helpers, then polls a lambda with WoodenGuardianGameTestSupport.runUntil
 * until it returns true. Counters and flags live in one-element arrays because locals captured by
 * a lambda must be effectively final. Each test builds a cleanup Runnable listing its entities and
 * passes it to runUntil with the finished flag; the catch block runs it only while that flag is
 * still false, then rethrows.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.summon.ai.WoodenGuardianInterceptGoal;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Production-goal tests for owner threat transfer, projectile choice, and follow. */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class WoodenGuardianAiGameTests {
    /**
     * The class only holds static test methods, so the private constructor stops anyone from
     * creating an instance.
     */
    private WoodenGuardianAiGameTests() {}

    /**
     * Checks that a hostile hit on the guardian moves the attacker's target from the owner to the
     * guardian inside the damage call itself, costing the owner nothing, and that retaliation then
     * starts from the guardian's own AI. A real shield and a real clone are set up first, so the
     * check can show that the guardian hit leaves both of them untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianAiBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void guardianAttackerTransfersAggroWithoutDamagingOwner(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        // The owner gets 2,000 Qi and knows both defensive spells, enough to pay the 100 Qi shield
        // trigger and the clone cost one after the other.
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(helper, level,
                new net.minecraft.core.BlockPos(8, 3, 8), "Wood Guardian hit-transfer owner", 2_000L,
                Spell.PERSONAL_SPIRIT_SHIELD, Spell.MIRROR_WATER_CLONE);
        Zombie attacker = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(11, 3, 8), "guardian attacker", 100.0D);

        // Absorb a real arrow hit so the production shield deploys.
        Arrow shieldProbe = new Arrow(level, attacker);
        // Health and Qi are read before the probe so the checks below can prove that the probe hit
        // went into the shield and that the shield cost was charged exactly once.
        float healthBeforeShield = owner.m_21223_();
        long qiBeforeShield = owner.getCurrentQi();
        // The arrow-sourced 4.0 damage must be absorbed in full, so the damage call has to report
        // that the owner took nothing.
        helper.m_246336_(!owner.m_6469_(level.m_269111_().m_269418_(shieldProbe, null), 4.0F),
                "The production LivingAttackEvent path must fully absorb the shield setup hit");
        long qiAfterShield = owner.getCurrentQi();
        double deployedShield = PersonalSpiritShieldHandler.shieldValueForTest(owner);
        PersonalSpiritShieldHandler.BarrierUpdateResult shieldDeployment =
                PersonalSpiritShieldHandler.lastBarrierUpdateForTest(owner);
        helper.m_246336_(Math.abs(owner.m_21223_() - healthBeforeShield) < 0.01F,
                "The real shield setup hit must not reach the owner's body");
        helper.m_246336_(qiAfterShield == qiBeforeShield - 100L,
                "The production shield setup must pay its exact 100 Qi trigger cost; before="
                        + qiBeforeShield + ", after=" + qiAfterShield);
        // 996 is the value left after the 4.0 probe damage, so the check requires the shield to
        // deploy at 1000 and then absorb that single hit; any other starting value or extra hit
        // moves the result away from 996.
        helper.m_246336_(Math.abs(deployedShield - 996.0D) < 0.01D,
                "The paid shield must retain exactly 996 value after absorbing four damage; value="
                        + deployedShield);
        // A null result, an outcome other than COMMITTED, or an empty block list all mean no
        // physical shield was placed, and each of these fails the test.
        helper.m_246336_(shieldDeployment != null
                        && shieldDeployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                        && !shieldDeployment.activeBlocks().isEmpty(),
                "The shield setup must commit real physical Personal Spirit Shield blocks");
        // Both combat-state getters on the owner must still return null, otherwise later target
        // checks could be caused by the owner's own combat entry and not by the guardian.
        helper.m_246336_(owner.m_5448_() == null && owner.m_21188_() == null,
                "The shield setup must leave no NPC combat-entry state before clone setup");

        // Cast a real Mirror Water Clone and record its exact cost.
        long cloneCost = NpcSpellCaster.spellCost(owner, Spell.MIRROR_WATER_CLONE);
        // The cost is read before casting so the Qi check two steps later can require that exactly
        // one payment was made; with the shield cost the expected total is qiAfterShield minus
        // cloneCost.
        helper.m_246336_(NpcSpellCaster.cast(owner, Spell.MIRROR_WATER_CLONE, attacker),
                "The owner must carry a real active Mirror Water Clone before guardian damage");
        MirrorWaterCloneEntity clone = MirrorWaterCloneHandler.activeEffect(owner);
        helper.m_246336_(clone != null && clone.isActivePhase(), "The production clone handle must be active before the guardian is hit");
        WoodenGuardianGameTestSupport.mark(helper, clone);
        helper.m_246336_(owner.getCurrentQi() == qiAfterShield - cloneCost,
                "The production clone setup must pay exactly once before isolation begins");
        helper.m_246336_(owner.m_5448_() == null && owner.m_21188_() == null,
                "The isolated shield setup must not arm the NPC combat-entry recast edge");

        // The guardian is placed on the owner's own block position; the final two arguments are
        // passed through to the fixture unchanged.
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(helper, level, owner,
                new net.minecraft.core.BlockPos(8, 3, 8), 1L, 289931267);
        // Setting the active age to 8 before any hit lets the guardian count as already active, so
        // the target transfer can be measured in the hurt call and not held back by start-up
        // ticks.
        guardian.setActiveAgeForGameTest(8);
        // Owner health, invulnerability ticks, Qi and shield value are all captured here as the
        // baseline that the guardian hit must leave exactly as it is.
        float ownerHealth = owner.m_21223_();
        int ownerInvulnerableTime = owner.f_19802_;
        long ownerQi = owner.getCurrentQi();
        double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(owner);
        int[] observations = {0};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, clone, attacker, owner);
        try {
            float guardianHealthBefore = guardian.m_21223_();
            // The damage source is built from the attacker mob, which is how the guardian learns
            // whom to turn on; a source from any other entity would not test the transfer.
            boolean guardianHurt = guardian.m_6469_(level.m_269111_().m_269333_(attacker), 2.0F);
            helper.m_246336_(guardianHurt, "The hostile hit must damage the independent guardian entity");
            // A hit sequence of exactly 1 shows that one hit was recorded; the failure message
            // includes health, invulnerability ticks and the last attacker to help show why a hit
            // was dropped or counted twice.
            helper.m_246336_(guardian.hitSequence() == 1,
                    "The guardian must own exactly one hit sequence; sequence=" + guardian.hitSequence()
                            + ", healthBefore=" + guardianHealthBefore
                            + ", healthAfter=" + guardian.m_21223_()
                            + ", invulnerableTime=" + guardian.f_19802_
                            + ", lastHurtByMobIsAttacker=" + (guardian.m_21188_() == attacker));
            // The target transfer must happen within the hurt call itself, without AI ticks.
            helper.m_246336_(attacker.m_5448_() == guardian,
                    "The guardian hit must immediately pull the hostile mob's target from its owner; actualTarget="
                            + attacker.m_5448_() + ", rememberedThreat=" + guardian.rememberedThreat(level)
                            + ", ownerResolved=" + (guardian.owner(level) == owner)
                            + ", canHarm=" + SummonOwnerRules.canHarm(level, owner, attacker)
                            + ", attackerAlive=" + attacker.m_6084_()
                            + ", attackerNoAi=" + attacker.m_21525_()
                            + ", guardianId=" + guardian.m_19879_() + ", attackerId=" + attacker.m_19879_());
            // These four checks run straight after the hit call with no ticks in between, so any
            // change to owner health, invulnerability ticks, Qi or shield must have come from that
            // call itself.
            helper.m_246336_(Math.abs(owner.m_21223_() - ownerHealth) < 0.01F,
                    "Guardian damage must not change owner health in the hit call");
            helper.m_246336_(owner.f_19802_ == ownerInvulnerableTime,
                    "Guardian damage must not touch owner invulnerability frames in the hit call");
            helper.m_246336_(owner.getCurrentQi() == ownerQi,
                    "Guardian damage must not spend owner Qi in the hit call");
            helper.m_246336_(Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(owner) - shieldBefore) < 0.01D,
                    "Guardian damage must not consume owner shield value in the hit call");
            // The clone handle must still be the same instance and still active, which rules out
            // the hit either using up the clone or replacing it.
            helper.m_246336_(MirrorWaterCloneHandler.activeEffect(owner) == clone && clone.isActivePhase(),
                    "Guardian damage must not consume or replace the owner clone in the hit call");

            // Remove shield and clone so only the guardian's own AI is observed.
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            // The owner's clone state is reset and the clone entity is removed together, so the
            // handler no longer points at the discarded clone once the observation loop starts.
            MirrorWaterCloneHandler.resetOwnerForGameTest(owner);
            clone.m_146870_();
            // From here on, each observation must find the attacker remembered and a mode whose
            // name contains RETALIAT; the lambda returns true once both hold and the owner is
            // unharmed.
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 115, () -> {
                observations[0]++;
                // Observations 1 through 9 may still show a missing threat while the AI settles;
                // from the tenth observation on, the check fails the test.
                if (guardian.rememberedThreat(level) != attacker) {
                    helper.m_246336_(observations[0] < 10,
                            "Guardian-hit threat was not retained; remembered="
                                    + guardian.rememberedThreat(level));
                    return false;
                }
                // The mode is matched by substring, so any mode name that contains RETALIAT
                // passes; the same rule of fewer than 10 observations applies.
                if (!WoodenGuardianGameTestSupport.modeName(guardian).contains("RETALIAT")) {
                    helper.m_246336_(observations[0] < 10,
                            "Guardian-hit retaliation did not start after assembly; "
                                    + WoodenGuardianGameTestSupport.aiState(level, guardian, owner));
                    return false;
                }
                // Only the initial hostile hit is expected. Follow and
                // retaliation must not synthesize additional owner damage.
                helper.m_246336_(guardian.hitSequence() == 1,
                        "Retaliation startup must not synthesize another guardian hit");
                helper.m_246336_(Math.abs(owner.m_21223_() - ownerHealth) < 0.01F,
                        "Retaliation startup must preserve owner health");
                helper.m_246336_(owner.f_19802_ == ownerInvulnerableTime,
                        "Retaliation startup must preserve owner invulnerability frames");
                helper.m_246336_(owner.getCurrentQi() == ownerQi,
                        "Autonomous retaliation startup must preserve owner Qi exactly; baseline="
                                + ownerQi + ", current=" + owner.getCurrentQi());
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // When runUntil has already finished, it has handled cleanup, so calling cleanup again
            // here is skipped; the original failure is always rethrown.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * Checks that an attacker of the owner outranks an arrow flying nearby: the guardian must
     * retaliate, take over the attacker's target, deal 22 scaled by the owner's spell scaling with
     * visible knockback on the hit tick, and land a second hit at least 20 active ticks after the
     * first.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianProjectileBatch", m_177047_ = 2L, m_177042_ = 180)
    public static void ownerAttackerPreemptsProjectileAndTakesScaledTwentyTwoOnSlowCadence(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(helper, level,
                new net.minecraft.core.BlockPos(8, 3, 8), "Wood Guardian retaliation owner", 80L);
        // The attacker gets 200 health so it survives at least two scaled hits, which lets the
        // cadence between hits be measured.
        Zombie attacker = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(11, 3, 8), "owner attacker", 200.0D);
        Zombie projectileShooter = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(2, 3, 8), "projectile shooter", 100.0D);
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(helper, level, owner,
                new net.minecraft.core.BlockPos(9, 3, 8), 1L, 289931266);
        // A separate shooter fires a live arrow so that projectile handling competes with
        // retaliation while the first hit is awaited.
        Arrow arrow = WoodenGuardianGameTestFixtures.spawnArrow(helper, level, projectileShooter,
                new net.minecraft.core.BlockPos(3, 3, 8), 0.20D, 0.0D, 0.0D,
                "competing inbound projectile");
        float healthBefore = attacker.m_21223_();
        // Expected damage is twenty-two scaled by the owner's spell scaling.
        float expectedPerHit = SpellScalingHelper.scaledDamageFloat(owner, Spell.WOODEN_GUARDIAN, 22.0F);
        int[] firstHitSequence = {-1};
        int[] firstHitAge = {-1};
        boolean[] firstHitAppliedKnockback = {false};
        long[] lastOwnerQi = {owner.getCurrentQi()};
        int[] observations = {0};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, arrow,
                projectileShooter, attacker, owner);
        try {
            // Hurt the owner through the real damage path so the guardian learns the attacker.
            helper.m_246336_(owner.m_6469_(level.m_269111_().m_269333_(attacker), 1.0F),
                    "The real owner-hurt chain must identify the hostile attacker");
            // Setting the owner's target back to null leaves the attacker's fight to the guardian
            // during observation.
            owner.m_6710_(null);
            // Baseline Qi after the hit; retaliation itself must not spend owner Qi.
            lastOwnerQi[0] = owner.getCurrentQi();
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 175, () -> {
                observations[0]++;
                long currentOwnerQi = owner.getCurrentQi();
                // Qi may stay the same or rise between observations, but any drop fails the test;
                // the baseline then moves to the current value so regeneration is allowed.
                helper.m_246336_(currentOwnerQi >= lastOwnerQi[0],
                        "Autonomous guardian retaliation must never spend owner Qi; previous="
                                + lastOwnerQi[0] + ", current=" + currentOwnerQi);
                lastOwnerQi[0] = currentOwnerQi;
                // A hit counts only when the guardian's attack sequence has advanced and the
                // attacker's health has dropped below its starting value.
                if (guardian.attackSequence() > 0 && !(attacker.m_21223_() >= healthBefore)) {
                    if (firstHitSequence[0] < 0) {
                        firstHitSequence[0] = guardian.attackSequence();
                        firstHitAge[0] = guardian.activeAge();
                        // Example: with scaling giving 22 × 1.5 = 33.0, health falling from 200.0
                        // to 167.0 gives firstDamage 33.0, within the 0.05 tolerance.
                        float firstDamage = healthBefore - attacker.m_21223_();
                        helper.m_246336_(WoodenGuardianGameTestSupport.modeName(guardian).contains("RETALIAT")
                                        && guardian.rememberedThreat(level) == attacker
                                        && attacker.m_5448_() == guardian,
                                "Owner retaliation must outrank an inbound projectile and transfer the hostile mob's target to the guardian");
                        helper.m_246336_(Math.abs(firstDamage - expectedPerHit) < 0.05F,
                                "The first vine-whip hit must deal exactly twenty-two times owner spell scaling; expected="
                                        + expectedPerHit + ", actual=" + firstDamage);
                        Vec3 knockbackDelta = attacker.m_20184_();
                        // Motion is read on the same observation as the hit, and the 4.0E-4
                        // threshold means some horizontal movement must be present right on the
                        // hit tick.
                        firstHitAppliedKnockback[0] = knockbackDelta.m_165925_() > 4.0E-4D;
                        helper.m_246336_(firstHitAppliedKnockback[0],
                                "The hit tick itself must apply observable horizontal knockback; delta="
                                        + knockbackDelta);
                        // Remove the competing arrow once the first hit is observed.
                        arrow.m_146870_();
                        return false;
                    }
                    // An unchanged sequence means the cooldown is still running; the wait may last
                    // until observation 159 before the failure message reports cooldown and
                    // distance.
                    if (guardian.attackSequence() == firstHitSequence[0]) {
                        // Still waiting for the next hit after the slow cooldown.
                        helper.m_246336_(observations[0] < 160,
                                "Retaliation produced its first hit but not the next slow-cadence attempt; "
                                        + WoodenGuardianGameTestSupport.aiState(level, guardian, owner)
                                        + ", attackCooldown=" + guardian.attackCooldown()
                                        + ", rememberedAttacker=" + (guardian.rememberedThreat(level) == attacker)
                                        + ", attackerDistance=" + guardian.m_20270_(attacker));
                        return false;
                    }
                    // Cadence is measured in the guardian's active age and not in polling steps;
                    // for example, a first hit at age 30 and a second at 52 gives 22 and passes,
                    // while 45 gives 15 and fails.
                    int cadence = guardian.activeAge() - firstHitAge[0];
                    helper.m_246336_(cadence >= 20 && firstHitAppliedKnockback[0],
                            "Consecutive hits must be at least twenty active ticks apart after proven hit-tick knockback; cadence="
                                    + cadence);
                    return true;
                }
                // If no first hit appears by observation 80 the test fails, and the message
                // reports the AI state, whether the attacker is remembered, and the distance.
                helper.m_246336_(observations[0] < 80,
                        "Owner-hit retaliation did not produce a whip hit; "
                                + WoodenGuardianGameTestSupport.aiState(level, guardian, owner)
                                + ", rememberedAttacker=" + (guardian.rememberedThreat(level) == attacker)
                                + ", attackerDistance=" + guardian.m_20270_(attacker));
                return false;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * Checks that an inbound hostile arrow preempts follow: of three inbound arrows the selection
     * must choose the one labelled earliest, and the guardian must run INTERCEPT and stand on that
     * arrow's line before it is struck.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianProjectileBatch", m_177047_ = 2L, m_177042_ = 150)
    public static void inboundProjectilePreemptsFollowAndMovesGuardianOntoThreatLine(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        // The owner stands at x 20 and the shooters sit west, north and east of it, so each arrow
        // comes at the owner from a different side.
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(helper, level,
                new net.minecraft.core.BlockPos(20, 3, 8), "Wood Guardian interception owner", 80L);
        Zombie shooter = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(2, 3, 8), "inbound projectile shooter", 100.0D);
        Zombie northShooter = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(20, 3, 17), "later north projectile shooter", 100.0D);
        Zombie eastShooter = WoodenGuardianGameTestFixtures.spawnHusk(helper, level,
                new net.minecraft.core.BlockPos(26, 3, 8), "later east projectile shooter", 100.0D);
        // Start the guardian off the threat line so reaching it proves the station logic.
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(helper, level, owner,
                new net.minecraft.core.BlockPos(18, 3, 10), 1L, 289931268);
        // Three inbound arrows; selection must pick the earliest-arriving one.
        Arrow arrow = WoodenGuardianGameTestFixtures.spawnArrow(helper, level, shooter,
                new net.minecraft.core.BlockPos(4, 3, 8), 0.70D, 0.0D, 0.0D,
                "earliest inbound projectile");
        // The north arrow starts at z 15 with negative z motion and the east arrow at x 25 with
        // negative x motion, both heading back toward the owner's block.
        Arrow northArrow = WoodenGuardianGameTestFixtures.spawnArrow(helper, level, northShooter,
                new net.minecraft.core.BlockPos(20, 3, 15), 0.0D, 0.0D, -0.28D,
                "later north inbound projectile");
        Arrow eastArrow = WoodenGuardianGameTestFixtures.spawnArrow(helper, level, eastShooter,
                new net.minecraft.core.BlockPos(25, 3, 8), -0.18D, 0.0D, 0.0D,
                "later east inbound projectile");
        // All three arrows are fired by hostile shooters toward the owner.
        helper.m_246336_(WoodenGuardianInterceptGoal.canInterceptForGameTest(level, owner, arrow)
                        && WoodenGuardianInterceptGoal.canInterceptForGameTest(level, owner, northArrow)
                        && WoodenGuardianInterceptGoal.canInterceptForGameTest(level, owner, eastArrow),
                "The exact production detector must classify all three fixture arrows as inbound");
        helper.m_246336_(WoodenGuardianInterceptGoal.canFindInterceptForGameTest(level, guardian, owner),
                "The production scan and projectile taxonomy must expose the inbound fixture");
        WoodenGuardianInterceptGoal.GameTestSelection selected =
                WoodenGuardianInterceptGoal.selectionForGameTest(level, guardian, owner);
        // The chosen projectile is matched by UUID; a null selection also fails the check.
        helper.m_246336_(selected != null && selected.projectileId().equals(arrow.m_20148_()),
                "The exact production comparator must select the earliest-approach arrow from all three candidates");
        // Only the selected arrow is left in flight, so the later contact can only come from that
        // arrow.
        northArrow.m_146870_();
        eastArrow.m_146870_();
        // The threat line runs from the arrow's start to the owner's center.
        Vec3 fixedThreatStart = arrow.m_20182_();
        // The owner's aim point is raised to 0.52 of its height; for example, a height of 1.8 puts
        // it 0.936 above the feet.
        Vec3 fixedOwnerCenter = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.52D, 0.0D);
        // The station chosen at selection time is kept fixed, so each observation compares against
        // the same target even as the arrow moves.
        Vec3 expectedStation = selected.station();
        float ownerHealth = owner.m_21223_();
        int[] observations = {0};
        boolean[] sawIntercept = {false};
        boolean[] sawSelectedLane = {false};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, arrow,
                northArrow, eastArrow, eastShooter, northShooter, shooter, owner);
        try {
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 145, () -> {
                observations[0]++;
                if (WoodenGuardianGameTestSupport.modeName(guardian).contains("INTERCEPT")) {
                    sawIntercept[0] = true;
                }
                Vec3 guardianCenter = guardian.m_20191_().m_82399_();
                // The line and both end points are captured once before polling and never follow
                // the moving arrow.
                Vec3 line = fixedOwnerCenter.m_82546_(fixedThreatStart);
                // Projection gives how far along the line the guardian sits, 0 at the arrow's
                // start and 1 at the owner; a line of near-zero length gives -1, which falls
                // outside the accepted range.
                double projection = line.m_82556_() <= 1.0E-9D ? -1.0D
                        : guardianCenter.m_82546_(fixedThreatStart).m_82526_(line) / line.m_82556_();
                double lineDistance = WoodenGuardianGameTestSupport.distanceToLine(
                        guardianCenter, fixedThreatStart, fixedOwnerCenter);
                Vec3 stationDelta = guardian.m_20182_().m_82546_(expectedStation);
                // Only the x and z differences are used, so height does not count; for example, a
                // delta of (1.2, 0.5, 0.9) gives 1.5 and still passes.
                double stationDistance = Math.sqrt(stationDelta.f_82479_ * stationDelta.f_82479_
                        + stationDelta.f_82481_ * stationDelta.f_82481_);
                // On the lane: near the station and between the arrow's start and the owner.
                if (stationDistance <= 1.5D && lineDistance <= 1.5D
                        && projection >= 0.0D && projection <= 1.0D) {
                    sawSelectedLane[0] = true;
                }
                // A dead arrow together with a nonzero hit sequence means the arrow has hit the
                // guardian; only then are the intercept and lane flags checked.
                if (!arrow.m_6084_() && guardian.hitSequence() != 0) {
                    helper.m_246336_(sawIntercept[0],
                            "The production INTERCEPT goal must run before the selected arrow contact");
                    helper.m_246336_(sawSelectedLane[0],
                            "Before contact the guardian must enter the selected production station/threat line within 1.5 blocks");
                    helper.m_246336_(Math.abs(owner.m_21223_() - ownerHealth) < 0.01F,
                            "The selected hostile arrow must hit the guardian without damaging its owner");
                    return true;
                }
                // Without contact by observation 70 the test fails, and the message includes
                // station distance, line distance and projection.
                helper.m_246336_(observations[0] < 70,
                        "Selected inbound projectile was not physically intercepted by the guardian; "
                                + WoodenGuardianGameTestSupport.aiState(level, guardian, owner)
                                + ", arrowAlive=" + arrow.m_6084_()
                                + ", hitSequence=" + guardian.hitSequence()
                                + ", stationDistance=" + stationDistance
                                + ", lineDistance=" + lineDistance
                                + ", projection=" + projection);
                return false;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * Checks that an arrow fired by the owner is never treated as a threat and that, with no
     * hostile present, follow brings the guardian from 17 blocks away to within 3 blocks of the
     * owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianProjectileBatch", m_177047_ = 2L, m_177042_ = 230)
    public static void outboundProjectileIsIgnoredAndNoThreatFollowClosesToThreeBlocks(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(helper, level,
                new net.minecraft.core.BlockPos(20, 3, 8), "Wood Guardian follow owner", 80L);
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(helper, level, owner,
                new net.minecraft.core.BlockPos(3, 3, 8), 1L, 289931269);
        // The arrow starts one block east of the owner with positive x motion, which carries it
        // away from the guardian at x 3.
        Arrow outbound = WoodenGuardianGameTestFixtures.spawnArrow(helper, level, owner,
                new net.minecraft.core.BlockPos(21, 3, 8), 0.12D, 0.0D, 0.0D,
                "outbound owner projectile");
        int[] observations = {0};
        boolean[] sawFollow = {false};
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, outbound, owner);
        try {
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 225, () -> {
                observations[0]++;
                String mode = WoodenGuardianGameTestSupport.modeName(guardian);
                // The mode is checked on every observation, so INTERCEPT showing up even once
                // fails the test.
                helper.m_246336_(!mode.contains("INTERCEPT"),
                        "A projectile fired by the owner and travelling away must never preempt follow");
                if (mode.contains("FOLLOW")) {
                    sawFollow[0] = true;
                }
                double distance = guardian.m_20270_(owner);
                if (distance <= 3.0D) {
                    // Reaching 3 blocks is accepted only from the second observation on, only
                    // after FOLLOW has been seen, and only while the guardian has no target, so a
                    // position set at spawn or reached while chasing cannot pass.
                    helper.m_246336_(observations[0] >= 2 && sawFollow[0] && guardian.m_5448_() == null,
                            "With no hostile threat, the guardian must close to the three-block follow radius");
                    return true;
                }
                // If the guardian is still outside 3 blocks by observation 180, the test fails and
                // the message shows the AI state.
                helper.m_246336_(observations[0] < 180,
                        "Follow did not close to three blocks; "
                                + WoodenGuardianGameTestSupport.aiState(level, guardian, owner));
                return false;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }
}
