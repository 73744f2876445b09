/*
 * Runs the Blood Flame Raiment spell through its production entry points and checks the exact
 * numbers it must produce. These include Qi payments, the movement, melee and spell multipliers,
 * the blood burn every twenty active ticks, settlement healing, lifecycle exits, time stasis and
 * NPC casting. Each test first purges the fixture area, then gets the controller entity through
 * requireEffect, tags it with markEffect and may attach a RaimentProbe to record the active-age
 * stream and release reason. Teardown resets the handler's per-owner state, removes spawned
 * entities and quarantines fake players. Delayed tests share a finished flag so teardown runs
 * once, whether a check passes or throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Complete Blood Flame Raiment held-state, lifecycle, and return-formula obligations. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodFlameRaimentGameTests {
    /**
     * Tolerance for float health and damage checks such as the 3.2 melee loss or the 20.0 total
     * burn; double multipliers use their own tighter 1e-8 and 1e-9 bounds.
     */
    private static final float EPSILON = 0.035F;
    /**
     * Fixed UUID for an unrelated movement modifier placed on the first test's caster, so the test
     * can show that raiment cleanup removes only the raiment's own modifier and leaves this one in
     * place.
     */
    private static final UUID SENTINEL_SPEED_UUID =
            UUID.fromString("b100f1a0-1140-4a11-8400-00000000aa55");

    /**
     * Holds only static test methods and helpers, so no instance is ever needed.
     */
    private BloodFlameRaimentGameTests() {}

    /**
     * Single-caster walk through a full paid cycle: static spell facts, registration, a 25-Qi cast
     * from 100, the three multipliers, one 2.0 hit scaled to 3.2, a blocked overlapping cast,
     * cleanup that spares the sentinel, and an immediate second paid cast down to 50 Qi.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 45)
    public static void definitionTransactionsImmediateRecastAndActualDamageAreExact(
            GameTestHelper helper) {
        // Purges the shared fixture area before anything spawns, so entities left by earlier tests
        // in the batch are not counted here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        ServerPlayer caster = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011401",
                "BloodRaimentCore",
                new BlockPos(3, 3, 4));
        // The 100 Qi set here is the base for every Qi check below: one 25-Qi payment leaves 75
        // and the recast leaves 50.
        CultivationData data = BloodFlameRaimentGameTestFixtures.preparePlayer(
                helper, caster, 100L, Spell.BLOOD_FLAME_RAIMENT);
        // The husk stands two blocks east of the caster and takes the single controlled hit used
        // to measure real health loss.
        Zombie target = BloodFlameRaimentGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(5, 3, 4), "actual-damage target");
        // The movement-speed attribute is needed for the sentinel, the +15% ratio and the final
        // sentinel removal, so a missing instance fails the test at once.
        AttributeInstance speed = caster.m_21051_(Attributes.f_22279_);
        helper.m_246336_(speed != null, "Player fixture must expose movement speed");
        // A tiny additive sentinel is applied before the baseline is read, so the 1.15 ratio below
        // is measured against a value that already includes it, and cleanup can later be seen to
        // leave it alone.
        AttributeModifier sentinel = new AttributeModifier(
                SENTINEL_SPEED_UUID, "Blood Flame Raiment test sentinel",
                0.001D, AttributeModifier.Operation.ADDITION);
        speed.m_22125_(sentinel);
        // Baseline taken after the sentinel and before casting; the check at 111 expects exactly
        // speedBefore × 1.15 within 1e-8.
        double speedBefore = speed.m_22135_();
        // Fireball multiplier before the raiment, so the +40% check compares a ratio and does not
        // depend on any other scaling the caster already has.
        double spellBefore = SpellScalingHelper.damageMultiplier(
                caster, Spell.FIREBALL);
        // Both handles start null so the finally block can tell which controllers were created
        // before a failure.
        BloodFlameRaimentEntity effect = null;
        BloodFlameRaimentEntity secondEffect = null;
        try {
            // Checks the enum's static facts before any cast; the qiCost of 25 is what makes the
            // later 75 and 50 Qi values exact.
            helper.m_246336_(
                    Spell.byId("blood_flame_raiment") == Spell.BLOOD_FLAME_RAIMENT
                            && Spell.BLOOD_FLAME_RAIMENT.type() == SpellType.ACTIVE
                            && Spell.BLOOD_FLAME_RAIMENT.element() == SpellElement.FIRE
                            && Spell.BLOOD_FLAME_RAIMENT.tier() == ItemTier.HIGH
                            && Spell.BLOOD_FLAME_RAIMENT.damage() == 0
                            && Spell.BLOOD_FLAME_RAIMENT.qiCost() == 25
                            && Spell.BLOOD_FLAME_RAIMENT.isBloodSpell()
                            && Spell.BLOOD_FLAME_RAIMENT.hasPath(SpellPath.BLOOD_PATH),
                    "Blood Flame Raiment enum facts must match SPEC 08 exactly");
            // The controller entity type must be registered under the path blood_flame_raiment, or
            // the handler could not spawn a saveable controller at all.
            helper.m_246336_(
                    ModEntities.BLOOD_FLAME_RAIMENT.getId() != null
                            && "blood_flame_raiment".equals(
                            ModEntities.BLOOD_FLAME_RAIMENT.getId().m_135815_()),
                    "The saveable Blood Flame Raiment controller must be registered");

            // Casts through CastSpellPacket, the path a player's cast request takes, and expects
            // it to report a committed cast.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            caster, Spell.BLOOD_FLAME_RAIMENT),
                    "The production player cast must commit before Qi deduction");
            // The controller is read back from the handler's active-effect lookup rather than from
            // a cast result, so this also checks that the handler tracks the owner.
            effect = requireEffect(
                    helper, caster, "The paid cast must expose one authoritative controller");
            // Tagged as a fixture so the isolation hooks can identify it in later purges.
            markEffect(helper, effect);
            var book = ModItems.spellBookItem(Spell.BLOOD_FLAME_RAIMENT);
            // 100 - 25 = 75 Qi, and the spell book item must report no overlay after a normal
            // cast.
            helper.m_246336_(
                    data.getCurrentQi() == 75L
                            && book != null
                            && !caster.m_36335_().m_41519_(book),
                    "A neutral production cast must deduct exactly 25 Qi without a book overlay");
            // Both the handler's own flag and the live attribute value must agree that the +15%
            // modifier is present.
            helper.m_246336_(
                    BloodFlameRaimentHandler.hasMovementSpeedModifier(caster)
                            && Math.abs(speed.m_22135_() - speedBefore * 1.15D) < 1.0e-8D,
                    "The transient movement modifier must produce exactly +15%");
            // The melee multiplier is compared against exactly 1.60 within 1e-9.
            helper.m_246336_(
                    Math.abs(BloodFlameRaimentHandler.meleeDamageMultiplier(caster) - 1.60D)
                            < 1.0e-9D,
                    "The final melee seam must expose exactly +60%");
            // Same Fireball query as before the cast; with a 1.40 multiplier the value must be
            // spellBefore × 1.40 within 1e-8.
            double spellAfter = SpellScalingHelper.damageMultiplier(
                    caster, Spell.FIREBALL);
            helper.m_246336_(Math.abs(spellAfter - spellBefore * 1.40D) < 1.0e-8D,
                    "The common spell scaling seam must expose exactly +40%");
            // Searches the attribute's serialized form for the raiment UUID's text; finding it
            // would mean the modifier is written out and could survive a save.
            String serializedSpeed = speed.m_22136_().toString();
            helper.m_246336_(
                    !serializedSpeed.contains(
                            BloodFlameRaimentHandler.movementSpeedModifierUuid().toString()),
                    "The active modifier must be transient and absent from serialized attributes");

            // Health is captured right before the hit, so the loss is a difference and does not
            // assume the husk is at full health.
            float healthBefore = target.m_21223_();
            // A 2.0 hit attributed to the caster; with the 1.60 melee multiplier the expected loss
            // is 2.0 × 1.6 = 3.2.
            helper.m_246336_(
                    target.m_6469_(level.m_269111_().m_269075_(caster), 2.0F),
                    "A controlled melee hit must reach the target");
            float actualLost = healthBefore - target.m_21223_();
            // The controller's recorded damage must equal the measured loss; recording the hit
            // twice would give 6.4 and fail this check.
            helper.m_246336_(
                    Math.abs(actualLost - 3.2F) < EPSILON
                            && Math.abs(effect.getActualDamageDealt() - actualLost) < EPSILON,
                    "Final melee damage must be 3.2 and the common actual-loss funnel "
                            + "must record it once; lost=" + actualLost
                            + ", recorded=" + effect.getActualDamageDealt());

            // Qi snapshot for the overlap check: the second cast must fail, leave Qi unchanged,
            // keep the same controller active and add no book overlay.
            long qiBeforeOverlap = data.getCurrentQi();
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(
                            caster, Spell.BLOOD_FLAME_RAIMENT)
                            && data.getCurrentQi() == qiBeforeOverlap
                            && BloodFlameRaimentHandler.activeEffect(caster) == effect
                            && !caster.m_36335_().m_41519_(book),
                    "The active raiment must block a second controller without Qi "
                            + "or overlay side effects");
            // Ends the first raiment through the test hook; everything checked next must be
            // cleared by this call alone.
            BloodFlameRaimentHandler.finishOwnerForGameTest(
                    caster, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            // After finishing, the raiment modifier must be gone, the sentinel found by its UUID
            // must still be present, and both multipliers must read exactly 1.0.
            helper.m_246336_(
                    !BloodFlameRaimentHandler.hasMovementSpeedModifier(caster)
                            && speed.m_22111_(SENTINEL_SPEED_UUID) != null
                            && BloodFlameRaimentHandler.meleeDamageMultiplier(caster) == 1.0D
                            && BloodFlameRaimentHandler.spellDamageMultiplier(caster) == 1.0D,
                    "Cleanup must remove only the fixed raiment UUID and preserve unrelated modifiers");

            // Recast with no waiting; ending the first raiment must free the owner slot at once.
            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(
                            caster, Spell.BLOOD_FLAME_RAIMENT),
                    "Terminating the first raiment must permit an immediate production recast");
            // The fresh controller is again read from the handler and tagged like the first.
            secondEffect = requireEffect(
                    helper, caster, "The immediate recast must expose a fresh authoritative controller");
            markEffect(helper, secondEffect);
            // A new instance and a second payment: 75 - 25 = 50 Qi, still with no book overlay.
            helper.m_246336_(
                    secondEffect != effect
                            && data.getCurrentQi() == 50L
                            && !caster.m_36335_().m_41519_(book),
                    "The immediate recast must charge one second 25-Qi payment "
                            + "and stay overlay-free");
            // Ends the second raiment before the test finishes, so the finally block mainly covers
            // early failures.
            BloodFlameRaimentHandler.finishOwnerForGameTest(
                    caster, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            helper.m_177412_();
        } finally {
            // Any controller still in its active phase, for example after a check threw midway, is
            // finished here; the second is handled before the first.
            if (secondEffect != null && secondEffect.isActivePhase()) {
                BloodFlameRaimentHandler.finish(
                        secondEffect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            }
            if (effect != null && effect.isActivePhase()) {
                BloodFlameRaimentHandler.finish(
                        effect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            }
            // The second controller is also removed if it is still in the world.
            if (secondEffect != null && !secondEffect.m_213877_()) {
                secondEffect.m_146870_();
            }
            // Takes the sentinel off by its UUID so it does not stay on the fake player.
            speed.m_22120_(SENTINEL_SPEED_UUID);
            target.m_146870_();
            // Clears the handler's per-owner state, then quarantines the fake player so later
            // tests do not see it.
            BloodFlameRaimentHandler.resetOwnerForGameTest(caster);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Lets one raiment run its full natural duration and checks that release happens at active age
     * 200 with ten burns and the modifier removed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 265)
    public static void naturalDurationBurnsTenTimesAndRemovesModifier(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        ServerPlayer caster = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011402",
                "BloodRaimentNatural",
                new BlockPos(3, 3, 4));
        // Thirty starting health leaves room for ten burns of two; the final check expects 30 - 20
        // = 10, which stays above the five-health level the low-health test uses.
        caster.m_21153_(30.0F);
        // Casts through the handler directly with no Qi setup, so this test covers duration and
        // burn, not payment.
        BloodFlameRaimentEntity effect = requireEffect(
                helper, BloodFlameRaimentHandler.cast(caster),
                "Natural-duration cast must commit");
        markEffect(helper, effect);
        // The probe records every age advance and the release for this one controller.
        RaimentProbe probe = new RaimentProbe(effect, caster);
        effect.addLifecycleListenerForGameTest(probe);
        // One-slot array so the lambdas can change it; once set, later runs of the check lambda
        // return without doing anything.
        boolean[] finished = { false };
        // Shared teardown for success and both failure paths; the listener is detached first so no
        // callback reaches the probe while the controller is being removed.
        Runnable cleanup = () -> {
            effect.removeLifecycleListenerForGameTest(probe);
            BloodFlameRaimentHandler.resetOwnerForGameTest(caster);
            if (!effect.m_213877_()) {
                effect.m_146870_();
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        try {
            // The check lambda does nothing while the probe still reports ACTIVE, so the
            // assertions run only after a release has been recorded.
            helper.m_177423_(() -> {
                if (finished[0] || probe.reason
                        == BloodFlameRaimentEntity.ReleaseReason.ACTIVE) {
                    return;
                }
                try {
                    // With expectedPrevious starting at 0, a release at age 200 after exactly 200
                    // contiguous transitions means ages 0→1 through 199→200 were each seen once,
                    // with no gap and no repeat.
                    helper.m_246336_(
                            probe.reason
                                    == BloodFlameRaimentEntity.ReleaseReason.DURATION_COMPLETE
                                    && probe.releaseAge == 200
                                    && probe.transitionCount == 200
                                    && !probe.nonContiguous,
                            "Natural completion must own one contiguous 0..200 active-age stream");
                    // Burns at ages 20, 40, …, 200 give 10 pulses × 2.0 = 20.0 burned, leaving 30
                    // - 20 = 10 health.
                    helper.m_246336_(
                            effect.getBurnPulseCount() == 10
                                    && Math.abs(effect.getActualBloodBurned() - 20.0F) < EPSILON
                                    && Math.abs(caster.m_21223_() - 10.0F) < EPSILON,
                            "A ten-second state must burn exactly two health at ages 20..200");
                    var book = ModItems.spellBookItem(Spell.BLOOD_FLAME_RAIMENT);
                    // After natural settlement the handler must report the owner inactive and
                    // without the modifier, and the book must have no overlay.
                    helper.m_246336_(
                            !BloodFlameRaimentHandler.isActive(caster)
                                    && !BloodFlameRaimentHandler.hasMovementSpeedModifier(caster)
                                    && book != null
                                    && !caster.m_36335_().m_41519_(book),
                            "Natural settlement must remove the modifier without adding a book overlay");
                    // The flag is set before teardown so another run of the lambda cannot repeat
                    // cleanup or the checks.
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
     * Checks the five-health gate at both sides of the boundary, then lets the accepted cast burn
     * once and auto-end for low health.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 65)
    public static void lowHealthGateAndThresholdAutoEndSpendCorrectQi(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // Two fake players at separate positions so the rejected and the accepted cast cannot
        // affect each other.
        ServerPlayer rejected = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011403",
                "BloodRaimentRejected",
                new BlockPos(3, 3, 4));
        ServerPlayer threshold = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011404",
                "BloodRaimentThreshold",
                new BlockPos(6, 3, 4));
        // Both start with 50 Qi, so a rejected cast must leave 50 and an accepted one must leave
        // 25.
        CultivationData rejectedData = BloodFlameRaimentGameTestFixtures.preparePlayer(
                helper, rejected, 50L, Spell.BLOOD_FLAME_RAIMENT);
        CultivationData thresholdData = BloodFlameRaimentGameTestFixtures.preparePlayer(
                helper, threshold, 50L, Spell.BLOOD_FLAME_RAIMENT);
        // 4.5 falls just below five and 5.0 sits exactly on it, which pins whether the gate
        // compares with strict or inclusive bounds.
        rejected.m_21153_(4.5F);
        threshold.m_21153_(5.0F);

        // The rejection must leave no side effects: cast returns false, Qi stays at 50, and there
        // is neither active state nor modifier.
        helper.m_246336_(
                !CastSpellPacket.tryExecuteActiveSpell(
                        rejected, Spell.BLOOD_FLAME_RAIMENT)
                        && rejectedData.getCurrentQi() == 50L
                        && !BloodFlameRaimentHandler.isActive(rejected)
                        && !BloodFlameRaimentHandler.hasMovementSpeedModifier(rejected),
                "Health below five must reject without Qi or modifier side effects");
        // Exactly five health passes the gate and pays 50 - 25 = 25 Qi.
        helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(
                        threshold, Spell.BLOOD_FLAME_RAIMENT)
                        && thresholdData.getCurrentQi() == 25L,
                "Health exactly five must permit one exact 25-Qi activation");
        BloodFlameRaimentEntity effect = requireEffect(
                helper, threshold, "Threshold cast must expose its controller");
        markEffect(helper, effect);
        RaimentProbe probe = new RaimentProbe(effect, threshold);
        effect.addLifecycleListenerForGameTest(probe);
        boolean[] finished = { false };
        // Teardown resets both owners, including the rejected one, in case the rejected attempt
        // left any state behind.
        Runnable cleanup = () -> {
            effect.removeLifecycleListenerForGameTest(probe);
            BloodFlameRaimentHandler.resetOwnerForGameTest(rejected);
            BloodFlameRaimentHandler.resetOwnerForGameTest(threshold);
            if (!effect.m_213877_()) {
                effect.m_146870_();
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, rejected);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, threshold);
        };
        try {
            // Again waits until the probe leaves ACTIVE before checking anything.
            helper.m_177423_(() -> {
                if (finished[0] || probe.reason
                        == BloodFlameRaimentEntity.ReleaseReason.ACTIVE) {
                    return;
                }
                try {
                    // The first pulse at active age 20 is expected to burn only 1.0, not the 2.0
                    // seen in the natural test, leaving the owner at 4.0 alive and releasing with
                    // LOW_HEALTH at that same age.
                    helper.m_246336_(
                            probe.reason
                                    == BloodFlameRaimentEntity.ReleaseReason.LOW_HEALTH
                                    && probe.releaseAge == 20
                                    && effect.getBurnPulseCount() == 1
                                    && Math.abs(effect.getActualBloodBurned() - 1.0F) < EPSILON
                                    && Math.abs(threshold.m_21223_() - 4.0F) < EPSILON,
                            "Health five must burn to four at active age 20 and auto-end without dying");
                    var book = ModItems.spellBookItem(Spell.BLOOD_FLAME_RAIMENT);
                    // The low-health exit must remove the modifier and add no book overlay, the
                    // same as a natural exit.
                    helper.m_246336_(
                            !BloodFlameRaimentHandler.hasMovementSpeedModifier(threshold)
                                    && book != null
                                    && !threshold.m_36335_().m_41519_(book),
                            "Low-health auto-end must remove the modifier without adding a book overlay");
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
     * Checks the return-heal boundaries through the formula directly, then through a manual
     * settlement, which is a second cast of the spell while it is active.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void returnFormulaThreeBoundariesAndManualRecastSettleImmediately(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // Three casters spaced three blocks apart, one for each return boundary: low output, high
        // output and zero output.
        ServerPlayer lowOutput = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011405",
                "BloodReturnLow",
                new BlockPos(3, 3, 4));
        ServerPlayer highOutput = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011406",
                "BloodReturnHigh",
                new BlockPos(6, 3, 4));
        ServerPlayer zeroOutput = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011407",
                "BloodReturnZero",
                new BlockPos(9, 3, 4));
        // Casters and effects share an index; effects is filled in the same order as casters,
        // which the teardown loop depends on.
        List<ServerPlayer> casters = List.of(lowOutput, highOutput, zeroOutput);
        List<BloodFlameRaimentEntity> effects = new ArrayList<>();
        // Each caster gets 100 Qi and a handler cast; a failed cast throws from requireEffect
        // before the teardown below exists.
        for (ServerPlayer caster : casters) {
            BloodFlameRaimentGameTestFixtures.preparePlayer(
                    helper, caster, 100L, Spell.BLOOD_FLAME_RAIMENT);
            BloodFlameRaimentEntity effect = requireEffect(
                    helper,
                    BloodFlameRaimentHandler.cast(caster),
                    "Return-formula cast must commit");
            markEffect(helper, effect);
            effects.add(effect);
        }
        // Damage is recorded straight onto the controllers; the third records nothing and so stays
        // at zero output.
        effects.get(0).recordActualDamage(2.0F);
        effects.get(1).recordActualDamage(20.0F);
        // The expected values all fit min(0.3 × damage, 3 × burned): 2 damage with 1 burned gives
        // 0.6, 20 damage with 1 burned is capped at 3.0, and 0 damage gives 0.
        helper.m_246336_(
                Math.abs(BloodFlameRaimentHandler.calculateReturnHeal(2.0F, 1.0F) - 0.6F)
                        < EPSILON
                        && Math.abs(
                        BloodFlameRaimentHandler.calculateReturnHeal(20.0F, 1.0F) - 3.0F)
                        < EPSILON
                        && BloodFlameRaimentHandler.calculateReturnHeal(0.0F, 1.0F) == 0.0F,
                "The production formula must cover output-limited, burn-capped, and zero-output boundaries");

        boolean[] finished = { false };
        // Built only after all three casts succeeded, so effects.get(index) has an entry for every
        // caster index.
        Runnable cleanup = () -> {
            for (int index = 0; index < casters.size(); index++) {
                BloodFlameRaimentHandler.resetOwnerForGameTest(casters.get(index));
                if (!effects.get(index).m_213877_()) {
                    effects.get(index).m_146870_();
                }
                GameTestEntityIsolationHooks.quarantineFakePlayer(
                        level, casters.get(index));
            }
        };
        try {
            helper.m_177423_(() -> {
                // Waits until every controller has at least one burn pulse, so each has a nonzero
                // burned total to cap the heal.
                if (finished[0] || effects.stream().anyMatch(
                        effect -> effect.getBurnPulseCount() < 1)) {
                    return;
                }
                try {
                    // Health is set to 10 just before settlement, so the expected totals are plain
                    // 10 + heal: 10.6, 16.0 and 10.0.
                    casters.forEach(caster -> caster.m_21153_(10.0F));
                    // Casting again while the raiment is active settles it rather than starting
                    // another one, which the MANUAL_SETTLED reasons below confirm.
                    BloodFlameRaimentHandler.CastResult low =
                            BloodFlameRaimentHandler.castPlayer(lowOutput);
                    BloodFlameRaimentHandler.CastResult high =
                            BloodFlameRaimentHandler.castPlayer(highOutput);
                    BloodFlameRaimentHandler.CastResult zero =
                            BloodFlameRaimentHandler.castPlayer(zeroOutput);
                    helper.m_246336_(
                            low.reason()
                                    == BloodFlameRaimentHandler.FailureReason.MANUAL_SETTLED
                                    && high.reason()
                                    == BloodFlameRaimentHandler.FailureReason.MANUAL_SETTLED
                                    && zero.reason()
                                    == BloodFlameRaimentHandler.FailureReason.MANUAL_SETTLED,
                            "Repeating the spell must be a manual settlement, not a second activation");
                    // High output heals 6.0, twice the 3.0 that the direct call gave with 1.0
                    // burned, because settlement uses the controller's own burned total after its
                    // pulse.
                    helper.m_246336_(
                            Math.abs(low.actualHeal() - 0.6F) < EPSILON
                                    && Math.abs(high.actualHeal() - 6.0F) < EPSILON
                                    && Math.abs(zero.actualHeal()) < EPSILON
                                    && Math.abs(lowOutput.m_21223_() - 10.6F) < EPSILON
                                    && Math.abs(highOutput.m_21223_() - 16.0F) < EPSILON
                                    && Math.abs(zeroOutput.m_21223_() - 10.0F) < EPSILON,
                            "Manual settlement must use all three exact return boundaries");
                    var book = ModItems.spellBookItem(Spell.BLOOD_FLAME_RAIMENT);
                    // Every settled caster must be free of the modifier and of any book overlay.
                    helper.m_246336_(
                            casters.stream().noneMatch(
                                    BloodFlameRaimentHandler::hasMovementSpeedModifier)
                                    && book != null
                                    && casters.stream().noneMatch(
                                    caster -> caster.m_36335_().m_41519_(book)),
                            "Every manual settlement must remove its modifier without adding a book overlay");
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
     * Has an NPC holding both shield spells take one shielded hit, then triggers a blood burn by
     * hand and checks that the burn bypasses the Qi and Personal Spirit Shield layers but still
     * costs real health.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void directBloodBurnConsumesNeitherQiNorPersonalSpiritShield(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // The NPC is given 5000 Qi and the raiment plus both shield spells, so either shield could
        // react to incoming damage.
        WanderingCultivatorEntity npc = BloodFlameRaimentGameTestFixtures.createNpc(
                helper, level, new BlockPos(4, 3, 4), "shielded raiment NPC", 1.0F, 5000L,
                Spell.BLOOD_FLAME_RAIMENT, Spell.QI_SHIELD, Spell.PERSONAL_SPIRIT_SHIELD);
        // The husk is the attacker for the setup hit that deploys the Personal Spirit Shield.
        var attacker = BloodFlameRaimentGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(5, 3, 4), "shield trigger attacker");
        BloodFlameRaimentEntity effect = requireEffect(
                helper, BloodFlameRaimentHandler.cast(npc),
                "Shield ruling cast must commit");
        markEffect(helper, effect);

        // One-slot holders that the anonymous listener can write; the -1 and empty starting values
        // show clearly when a snapshot was never taken.
        long[] qiBeforeBurn = { -1L };
        long[] qiAfterBurn = { -1L };
        double[] shieldBeforeBurn = { -1.0D };
        double[] shieldAfterBurn = { -1.0D };
        float[] healthBeforeBurn = { -1.0F };
        float[] healthAfterBurn = { -1.0F };
        Set<BlockPos>[] blocksBeforeBurn = new Set[] { Set.of() };
        Set<BlockPos>[] blocksAfterBurn = new Set[] { Set.of() };
        PersonalSpiritShieldHandler.BarrierUpdateResult[] shieldDeployment =
                new PersonalSpiritShieldHandler.BarrierUpdateResult[] { null };
        boolean[] shieldPrepared = { false };
        boolean[] setupHitBlocked = { false };
        boolean[] burnExecuted = { false };
        // The listener acts once, at active age 19, one tick before the age-20 pulse the other
        // tests observe, so the hand-triggered burn is the only burn measured.
        effect.addLifecycleListenerForGameTest(new BloodFlameRaimentEntity.LifecycleListener() {
            @Override
            public void onActiveAgeAdvanced(
                    BloodFlameRaimentEntity source, int previousAge, int currentAge) {
                if (currentAge != 19 || shieldPrepared[0]) {
                    return;
                }
                shieldPrepared[0] = true;
                // A 4.0 hit from the husk; its damage method returning false counts as blocked,
                // which proves the shield is up before the burn.
                setupHitBlocked[0] = !npc.m_6469_(
                        level.m_269111_().m_269333_(attacker), 4.0F);
                shieldDeployment[0] = PersonalSpiritShieldHandler.lastBarrierUpdateForTest(npc);
                // Qi, shield value, health and barrier blocks are all captured just before the
                // burn, so each after-value has a matching before-value.
                qiBeforeBurn[0] = npc.getCurrentQi();
                shieldBeforeBurn[0] = PersonalSpiritShieldHandler.shieldValueForTest(npc);
                healthBeforeBurn[0] = npc.m_21223_();
                blocksBeforeBurn[0] = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc);
                // 直接调用生产血燃入口。
                BloodFlameRaimentHandler.applyBloodBurn(level, source, npc);
                qiAfterBurn[0] = npc.getCurrentQi();
                shieldAfterBurn[0] = PersonalSpiritShieldHandler.shieldValueForTest(npc);
                healthAfterBurn[0] = npc.m_21223_();
                blocksAfterBurn[0] = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc);
                burnExecuted[0] = true;
                // Ends the raiment in the same callback, so no scheduled pulse adds a second burn
                // to the measured difference.
                BloodFlameRaimentHandler.finish(
                        source, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            }
        });
        boolean[] finished = { false };
        // The NPC and attacker are not fake players, so they are removed outright and not
        // quarantined; shield state is cleared along with raiment state.
        Runnable cleanup = () -> {
            BloodFlameRaimentHandler.resetOwnerForGameTest(npc);
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            if (!effect.m_213877_()) {
                effect.m_146870_();
            }
            npc.m_146870_();
            attacker.m_146870_();
        };
        try {
            helper.m_177423_(() -> {
                // Waits until the callback has run the burn before checking.
                if (finished[0] || !burnExecuted[0]) {
                    return;
                }
                try {
                    // Confirms the setup was real: the hit was blocked, the barrier update was
                    // COMMITTED, the shield value was positive and blocks were placed.
                    helper.m_246336_(
                            shieldPrepared[0]
                                    && setupHitBlocked[0]
                                    && shieldDeployment[0] != null
                                    && shieldDeployment[0].outcome()
                                    == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                                    && shieldBeforeBurn[0] > 0.0D
                                    && !blocksBeforeBurn[0].isEmpty(),
                            "Age 19 must commit and block one real Personal Spirit Shield setup hit");
                    // Qi must match exactly, showing the Qi Shield took nothing from the burn.
                    helper.m_246336_(qiAfterBurn[0] == qiBeforeBurn[0],
                            "Direct blood burn must not consume Qi Shield Qi; before="
                                    + qiBeforeBurn[0] + ", after=" + qiAfterBurn[0]);
                    // The shield value must match within 1e-6, showing the burn did not pass
                    // through the Personal Spirit Shield.
                    helper.m_246336_(
                            Math.abs(shieldAfterBurn[0] - shieldBeforeBurn[0]) < 1.0e-6D,
                            "Direct blood burn must not consume Personal Spirit Shield value; before="
                                    + shieldBeforeBurn[0] + ", after=" + shieldAfterBurn[0]);
                    helper.m_246336_(!blocksAfterBurn[0].isEmpty(),
                            "Direct blood burn must leave the Personal Spirit Shield deployed; before="
                                    + blocksBeforeBurn[0].size() + ", after=" + blocksAfterBurn[0].size());
                    // An identical block set means no barrier block transaction ran during the
                    // burn.
                    helper.m_246336_(blocksAfterBurn[0].equals(blocksBeforeBurn[0]),
                            "Direct blood burn must not trigger a Personal Spirit Shield block transaction");
                    // The health drop must be exactly 2.0 even though both shields were up.
                    helper.m_246336_(
                            Math.abs(healthBeforeBurn[0] - healthAfterBurn[0] - 2.0F) < EPSILON,
                            "Shield-bypassing self-burn must still remove exactly two real health");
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
     * Runs four exits, death, logout, dimension change and server stop, against raiments with
     * known totals, then checks that a stale modifier is removed on login.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentLifecycleBatch",
            m_177047_ = 2L,
            m_177042_ = 50)
    public static void deathLogoutDimensionAndServerStopHaveZeroModifierLeak(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        ServerPlayer death = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011408", "BloodDeath",
                new BlockPos(3, 3, 4));
        ServerPlayer logout = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011409", "BloodLogout",
                new BlockPos(6, 3, 4));
        ServerPlayer dimension = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011410", "BloodDimension",
                new BlockPos(9, 3, 4));
        ServerPlayer stopping = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011411", "BloodStopping",
                new BlockPos(12, 3, 4));
        // Owners and effects share an index here as well; the finally loop pairs them by index.
        List<ServerPlayer> owners = List.of(death, logout, dimension, stopping);
        List<BloodFlameRaimentEntity> effects = new ArrayList<>();
        try {
            for (ServerPlayer owner : owners) {
                // Each owner starts at 10 health; the exits other than death are expected to end
                // at 10 + min(3, 3) = 13.
                owner.m_21153_(10.0F);
                BloodFlameRaimentEntity effect = requireEffect(
                        helper, BloodFlameRaimentHandler.cast(owner),
                        "Lifecycle cast must commit");
                markEffect(helper, effect);
                // Damage 10 and burn 1 are recorded directly, so each controller has known totals
                // without combat or waiting for pulses.
                effect.recordActualDamage(10.0F);
                effect.recordBloodBurn(1.0F);
                effects.add(effect);
            }
            // The same death event is delivered twice; the second delivery must change nothing and
            // grant no heal.
            BloodFlameRaimentHandler.onLivingDeath(
                    new LivingDeathEvent(death, level.m_269111_().m_287172_()));
            BloodFlameRaimentHandler.onLivingDeath(
                    new LivingDeathEvent(death, level.m_269111_().m_287172_()));
            // Logout, dimension change and the server-stop hook each settle one owner through its
            // own handler entry.
            BloodFlameRaimentHandler.onPlayerLogout(
                    new PlayerEvent.PlayerLoggedOutEvent(logout));
            BloodFlameRaimentHandler.onPlayerChangedDimension(
                    new PlayerEvent.PlayerChangedDimensionEvent(
                            dimension, Level.f_46428_, Level.f_46429_));
            // A server stop is simulated through the finish hook with the SERVER_STOPPING reason.
            BloodFlameRaimentHandler.finishOwnerForGameTest(
                    stopping, BloodFlameRaimentEntity.ReleaseReason.SERVER_STOPPING);
            // Death settles with no return heal, so health stays at its starting 10.
            helper.m_246336_(
                    Math.abs(death.m_21223_() - 10.0F) < EPSILON,
                    "Death must be idempotent and grant no return healing");
            helper.m_246336_(
                    Math.abs(logout.m_21223_() - 13.0F) < EPSILON
                            && Math.abs(dimension.m_21223_() - 13.0F) < EPSILON
                            && Math.abs(stopping.m_21223_() - 13.0F) < EPSILON,
                    "Every non-death lifecycle exit must settle min(3,3)=3 healing");
            // All four owners must end with no active state, no modifier, and both multipliers
            // back at exactly 1.0.
            helper.m_246336_(
                    owners.stream().noneMatch(BloodFlameRaimentHandler::isActive)
                            && owners.stream().noneMatch(
                            BloodFlameRaimentHandler::hasMovementSpeedModifier)
                            && owners.stream().allMatch(owner ->
                            BloodFlameRaimentHandler.spellDamageMultiplier(owner) == 1.0D
                                    && BloodFlameRaimentHandler.meleeDamageMultiplier(owner)
                                    == 1.0D),
                    "Death/logout/dimension/server-stop must all clear state and the fixed UUID");
            var book = ModItems.spellBookItem(Spell.BLOOD_FLAME_RAIMENT);
            helper.m_246336_(
                    book != null && owners.stream().noneMatch(
                            owner -> owner.m_36335_().m_41519_(book)),
                    "Lifecycle settlement must leave every owner without a book overlay");

            // By now the death owner has no active raiment, so any removal of the modifier below
            // can only come from the login handler.
            AttributeInstance speed = death.m_21051_(Attributes.f_22279_);
            helper.m_246336_(speed != null, "Death fixture must expose movement speed");
            // A modifier with the production UUID and a large MULTIPLY_TOTAL value stands in for
            // one left behind by an earlier session.
            speed.m_22125_(new AttributeModifier(
                    BloodFlameRaimentHandler.movementSpeedModifierUuid(),
                    "simulated stale Blood Flame Raiment modifier",
                    0.75D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // The login handler must detect the raiment UUID and remove it even though no raiment
            // is active.
            BloodFlameRaimentHandler.onPlayerLogin(
                    new PlayerEvent.PlayerLoggedInEvent(death));
            helper.m_246336_(
                    !BloodFlameRaimentHandler.hasMovementSpeedModifier(death),
                    "Login repair must scrub a stale permanent modifier with the production UUID");
            helper.m_177412_();
        } finally {
            // Every owner is reset and quarantined even when fewer effects exist, so no fake
            // player stays in the world.
            for (int index = 0; index < owners.size(); index++) {
                BloodFlameRaimentHandler.resetOwnerForGameTest(owners.get(index));
                // A failed cast leaves fewer effects than owners.
                if (index < effects.size() && !effects.get(index).m_213877_()) {
                    effects.get(index).m_146870_();
                }
                GameTestEntityIsolationHooks.quarantineFakePlayer(
                        level, owners.get(index));
            }
        }
    }

    /**
     * Freezes the caster in time stasis one tick before the first burn, then checks that age, burn
     * count and health stay fixed while stopped and that the clock resumes from the same point
     * after thaw.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentLifecycleBatch",
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void timeStasisFreezesAgeAndBurnThenResumesContiguously(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        ServerPlayer caster = BloodFlameRaimentGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011412", "BloodStasis",
                new BlockPos(3, 3, 4));
        // Thirty health gives a clean 30 → 28 drop at the first two-point burn.
        caster.m_21153_(30.0F);
        BloodFlameRaimentEntity effect = requireEffect(
                helper, BloodFlameRaimentHandler.cast(caster),
                "Stasis cast must commit");
        markEffect(helper, effect);
        // The probe is not registered itself; the wrapping listener below forwards to it so stasis
        // can start from the same callback.
        RaimentProbe probe = new RaimentProbe(effect, caster);
        boolean[] stasisRequested = { false };
        boolean[] stasisSucceeded = { false };
        int[] frozenObservations = { 0 };
        effect.addLifecycleListenerForGameTest(new BloodFlameRaimentEntity.LifecycleListener() {
            @Override
            public void onActiveAgeAdvanced(
                    BloodFlameRaimentEntity source, int previousAge, int currentAge) {
                // Forwarding happens before stasis starts, so the age-19 advance is recorded while
                // the owner is not yet stopped; the other order would flag it as non-contiguous.
                probe.onActiveAgeAdvanced(source, previousAge, currentAge);
                // Requested only once, at the last age before the age-20 pulse, so the freeze
                // falls on the pre-burn boundary.
                if (currentAge == 19 && !stasisRequested[0]) {
                    stasisRequested[0] = true;
                    // 通过生产计时入口冻结施法者 12 刻。
                    stasisSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(caster, 12);
                }
            }

            // The remaining callbacks are passed straight to the probe.
            @Override
            public void onBloodBurned(
                    BloodFlameRaimentEntity source,
                    int activeAge,
                    float healthCost,
                    float actualBurned) {
                probe.onBloodBurned(source, activeAge, healthCost, actualBurned);
            }

            @Override
            public void onReleased(
                    BloodFlameRaimentEntity source,
                    BloodFlameRaimentEntity.ReleaseReason reason,
                    int releaseActiveAge,
                    float actualDamage,
                    float actualBurned,
                    float actualHealed) {
                probe.onReleased(
                        source, reason, releaseActiveAge, actualDamage,
                        actualBurned, actualHealed);
            }
        });
        boolean[] finished = { false };
        // Clears the caster's stasis runtime first, so a failure during the freeze does not leave
        // the fake player stopped.
        Runnable cleanup = () -> {
            TimeStasisHandler.clearEntityRuntime(caster);
            BloodFlameRaimentHandler.resetOwnerForGameTest(caster);
            if (!effect.m_213877_()) {
                effect.m_146870_();
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        };
        try {
            helper.m_177423_(() -> {
                // Does nothing until the age-19 callback has asked for stasis.
                if (finished[0] || !stasisRequested[0]) {
                    return;
                }
                try {
                    helper.m_246336_(stasisSucceeded[0],
                            "The active-age callback must enter production time stasis");
                    // Each check made while the owner is stopped is counted, and age 19, zero
                    // pulses and 30 health must hold each time.
                    if (TimeStasisHandler.isEntityStopped(caster)) {
                        frozenObservations[0]++;
                        helper.m_246336_(
                                effect.getActiveAge() == 19
                                        && effect.getBurnPulseCount() == 0
                                        && Math.abs(caster.m_21223_() - 30.0F) < EPSILON,
                                "Stopped time at the pre-burn boundary must freeze active age, burn count, and health");
                        return;
                    }
                    // After thaw, waits for the first pulse before the final checks.
                    if (effect.getBurnPulseCount() < 1) {
                        return;
                    }

                    // At least two frozen checks show the freeze lasted; contiguous transitions,
                    // age of at least 20 and health 30 - 2 = 28 show the same clock resumed.
                    helper.m_246336_(
                            frozenObservations[0] >= 2
                                    && !probe.nonContiguous
                                    && probe.transitionCount >= 20
                                    && effect.getActiveAge() >= 20
                                    && Math.abs(caster.m_21223_() - 28.0F) < EPSILON,
                            "Thaw must resume the same contiguous clock and burn two health at age 20");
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
     * Checks the NPC preflight for high health within close range, then has one accepted NPC cast
     * return its controller and pay a positive Qi cost.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodFlameRaimentNpcBatch",
            m_177047_ = 2L,
            m_177042_ = 45)
    public static void npcOnlyActivatesAtHighHealthInMeleeAndReturnsController(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // High and far share the same health setting, while low differs only in health; both
        // controls vary one thing compared with high.
        WanderingCultivatorEntity high = BloodFlameRaimentGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(3, 3, 4),
                "high-health melee NPC",
                0.90F,
                1000L,
                Spell.BLOOD_FLAME_RAIMENT);
        WanderingCultivatorEntity low = BloodFlameRaimentGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(3, 3, 8),
                "low-health melee NPC",
                0.40F,
                1000L,
                Spell.BLOOD_FLAME_RAIMENT);
        WanderingCultivatorEntity far = BloodFlameRaimentGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(3, 3, 12),
                "far high-health NPC",
                0.90F,
                1000L,
                Spell.BLOOD_FLAME_RAIMENT);
        // High and low targets stand two blocks from their NPC; the far target stands seven blocks
        // away.
        Zombie highTarget = BloodFlameRaimentGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(5, 3, 4), "high NPC target");
        Zombie lowTarget = BloodFlameRaimentGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(5, 3, 8), "low NPC target");
        Zombie farTarget = BloodFlameRaimentGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(10, 3, 12), "far NPC target");
        BloodFlameRaimentEntity effect = null;
        try {
            // Preflight must pass only for the high-health NPC within close range.
            helper.m_246336_(
                    NpcSpellCaster.SUPPORTED.contains(Spell.BLOOD_FLAME_RAIMENT)
                            && BloodFlameRaimentHandler.canCastAtTarget(high, highTarget)
                            && !BloodFlameRaimentHandler.canCastAtTarget(low, lowTarget)
                            && !BloodFlameRaimentHandler.canCastAtTarget(far, farTarget),
                    "NPC preflight must allow only high-health close-range activation");
            // Qi and the expected cost are read before casting, so the actual deduction can be
            // compared with that earlier quote.
            long qiBefore = high.getCurrentQi();
            long expectedCost = NpcSpellCaster.spellCost(
                    high, Spell.BLOOD_FLAME_RAIMENT);
            // The NPC cast outcome must report success with exactly one spawned entity, and that
            // entity is the controller.
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                    high, Spell.BLOOD_FLAME_RAIMENT, highTarget);
            helper.m_246336_(
                    outcome.success()
                            && outcome.spawnedEntities().size() == 1
                            && outcome.spawnedEntities().get(0)
                            instanceof BloodFlameRaimentEntity,
                    "NPC production cast must return its authoritative controller handle");
            effect = (BloodFlameRaimentEntity) outcome.spawnedEntities().get(0);
            markEffect(helper, effect);
            // The deduction must be positive and must not exceed the quote taken before the cast.
            long actualCost = qiBefore - high.getCurrentQi();
            helper.m_246336_(
                    actualCost > 0L
                            && actualCost <= expectedCost
                            && Spell.BLOOD_FLAME_RAIMENT.qiCost() == 25
                            && BloodFlameRaimentHandler.isActive(high)
                            && BloodFlameRaimentHandler.hasMovementSpeedModifier(high),
                    "NPC activation must transact its production-adjusted base-25 cost "
                            + "and attach the same state; expectedBeforeTrigger="
                            + expectedCost + ", actual=" + actualCost);
            helper.m_177412_();
        } finally {
            // All three NPCs are reset even though only high activated, and every spawned entity
            // is removed.
            BloodFlameRaimentHandler.resetOwnerForGameTest(high);
            BloodFlameRaimentHandler.resetOwnerForGameTest(low);
            BloodFlameRaimentHandler.resetOwnerForGameTest(far);
            if (effect != null && !effect.m_213877_()) {
                effect.m_146870_();
            }
            high.m_146870_();
            low.m_146870_();
            far.m_146870_();
            highTarget.m_146870_();
            lowTarget.m_146870_();
            farTarget.m_146870_();
        }
    }

    /**
     * Looks up the owner's active controller; when there is none it fails the helper with the
     * message and throws, so callers never receive null.
     */
    private static BloodFlameRaimentEntity requireEffect(
            GameTestHelper helper, LivingEntity owner, String message) {
        BloodFlameRaimentEntity effect = BloodFlameRaimentHandler.activeEffect(owner);
        if (effect == null) {
            helper.m_177284_(message);
            throw new IllegalStateException(message);
        }
        return effect;
    }

    /**
     * A null result, an unsuccessful one, or one without a controller all fail the same way, and
     * the message includes the result's string form.
     */
    private static BloodFlameRaimentEntity requireEffect(
            GameTestHelper helper,
            BloodFlameRaimentHandler.CastResult result,
            String message) {
        BloodFlameRaimentEntity effect = result == null ? null : result.effect();
        if (result == null || !result.success() || effect == null) {
            helper.m_177284_(message + "; result=" + result);
            throw new IllegalStateException(message);
        }
        return effect;
    }

    /**
     * Tags a controller through the isolation hooks under one fixed fixture id used for every
     * raiment in these tests.
     */
    private static void markEffect(GameTestHelper helper, BloodFlameRaimentEntity effect) {
        GameTestEntityIsolationHooks.markFixture(
                helper, effect, "teldavo_gametest:blood_flame_raiment_fixture");
    }

    /**
     * Listener that records the active-age stream and release for one controller and ignores
     * callbacks from any other source.
     */
    private static final class RaimentProbe
            implements BloodFlameRaimentEntity.LifecycleListener {
        private final BloodFlameRaimentEntity effect;
        private final Entity owner;
        /**
         * Number of age advances accepted from the tracked controller; 200 for a full natural run.
         */
        private int transitionCount;
        /**
         * Starts at 0, so the first advance must come from age 0 or the stream counts as
         * non-contiguous.
         */
        private int expectedPrevious;
        /**
         * Sticky flag: once set by a gap, a jump or an advance while the owner is stopped, it
         * never clears.
         */
        private boolean nonContiguous;
        /**
         * Starts as ACTIVE, which the polling checks treat as not yet released.
         */
        private BloodFlameRaimentEntity.ReleaseReason reason =
                BloodFlameRaimentEntity.ReleaseReason.ACTIVE;
        /**
         * Stays -1 until a release is recorded.
         */
        private int releaseAge = -1;

        private RaimentProbe(BloodFlameRaimentEntity effect, Entity owner) {
            this.effect = effect;
            this.owner = owner;
        }

        /**
         * For example 0→1 then 1→2 passes; 0→1 then 2→3 sets the flag, since expectedPrevious is 1
         * but previousAge is 2.
         */
        @Override
        public void onActiveAgeAdvanced(
                BloodFlameRaimentEntity source, int previousAge, int currentAge) {
            if (source != effect) {
                return;
            }
            if (previousAge != expectedPrevious || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            // An advance arriving while the owner is in time stasis means the clock kept running
            // during the freeze.
            if (owner != null && TimeStasisHandler.isEntityStopped(owner)) {
                nonContiguous = true;
            }
            // Updated even after a mismatch, so later advances are checked against the latest age
            // rather than repeating the same failure.
            expectedPrevious = currentAge;
            transitionCount++;
        }

        /**
         * Keeps only the terminal reason and active age; the damage, burned and healed totals are
         * not stored.
         */
        @Override
        public void onReleased(
                BloodFlameRaimentEntity source,
                BloodFlameRaimentEntity.ReleaseReason terminal,
                int activeAge,
                float actualDamage,
                float actualBurned,
                float actualHealed) {
            if (source != effect) {
                return;
            }
            reason = terminal;
            releaseAge = activeAge;
        }
    }
}
