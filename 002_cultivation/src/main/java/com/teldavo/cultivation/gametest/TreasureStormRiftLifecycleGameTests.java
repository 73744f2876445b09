/*
 * Game tests for the thunderstruck peach sword's storm rift ability. They check targeting,
 * Personal Spirit Shield interception, behaviour when the caster is removed, and that terrain is
 * left untouched. Each test spawns a caster and targets through helpers in sibling test classes
 * and takes snapshots of health and Qi. It then activates the ability through
 * TreasureAbilityService, or lets NpcSpellCaster choose it, and asserts exact deltas. Tests that
 * span several ticks chain steps on the helper's sequence, with idle gaps so deferred pursuit
 * contacts can land. Every step is wrapped so that a failure discards the spawned entities.
 * StormRemovalFixture carries one test's entities plus mutable health and Qi arrays shared across
 * those steps.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Forge registers these methods under the mod namespace; the template prefix is turned off, so
 * TEMPLATE is looked up exactly as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureStormRiftLifecycleGameTests {
    /**
     * Every test here runs on this one template and builds its own terrain and entities on top of
     * it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "treasureDualAbilityBatch";

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TreasureStormRiftLifecycleGameTests() {
    }

    /**
     * Places a cow within 16 blocks but more than 20 degrees off the caster's gaze, then names it
     * as the preferred target; activation must refuse it rather than honour the explicit target.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void stormRiftPlayerPreferredTargetCannotBypassAimAssistCone(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 15, 4, 12);
        final ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "storm-hunt-player-preferred-cone");
        GameTestEntityIsolationHooks.markFixture(helper, caster, "teldavo_gametest:storm_hunt_preferred_player");
        final Cow offAxis = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(12, 3, 10),
                "teldavo_gametest:storm_hunt_preferred_off_axis");
        final CultivationData data = TreasureDualAbilityGameTests.prepareLightningScalingPlayer(helper, caster);
        final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        // Selecting hotbar slot 0 and placing the sword there makes the sword the held item that
        // activation reads.
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        // Body and head yaw are both -90 and pitch is 0, so the gaze is level and fixed before the
        // angle is measured.
        caster.m_146922_(-90.0F);
        caster.m_5616_(-90.0F);
        caster.m_146926_(0.0F);

        // Scaling by (1, 0, 1) drops the vertical part before normalizing, so the angle below is
        // measured in the horizontal plane only.
        final Vec3 horizontal = offAxis.m_20182_().m_82546_(caster.m_20182_())
                .m_82542_(1.0, 0.0, 1.0).m_82541_();
        // The dot product is clamped to [-1, 1] because rounding can push it just past 1, and
        // Math.acos returns NaN outside that range.
        final double dot = Math.max(-1.0, Math.min(1.0, caster.m_20154_()
                .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82526_(horizontal)));
        // Converts the cosine to degrees for the cone check. For example, a dot of 0.9 gives about
        // 25.8 degrees and passes the precondition, while 0.94 gives about 19.9 degrees and would
        // fail it.
        final double angleDegrees = Math.toDegrees(Math.acos(dot));
        // Snapshots are taken before activation, so any spend or damage shows up as a difference.
        final float healthBefore = offAxis.m_21223_();
        final long qiBefore = data.getCurrentQi();
        try {
            // Guards the fixture itself: if the layout stops putting the cow in range but outside
            // the cone, the test fails here and reports the measured angle.
            helper.m_246336_(angleDegrees > 20.0 && caster.m_146892_()
                            .m_82554_(offAxis.m_146892_()) < 16.0,
                    "The preferred target must be in range but outside the 20-degree cone; angle=" + angleDegrees);
            final TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(caster,
                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, sword, offAxis);
            // The refusal must carry the no_target key and leave both Qi and cow health unchanged,
            // which shows validation runs before payment.
            helper.m_246336_(!result.success()
                            && "message.teldavo_cultivation.treasure.no_target".equals(result.messageKey())
                            && data.getCurrentQi() == qiBefore
                            && offAxis.m_21223_() == healthBefore,
                    "A player's preferredTarget must not bypass aim assist or spend Qi; message="
                            + result.messageKey());
            // Everything checked happens synchronously, so the test passes at once.
            helper.m_177412_();
        } finally {
            // Runs on pass or failure, so the cow and the player never leak into later tests in
            // the batch.
            offAxis.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * A shielded NPC is the pursuit's primary target and a cow stands further along the line. The
     * shield must absorb the contact and end the chain before the cow is reached.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void stormRiftPersonalShieldInterceptsBodyAndStopsPursuit(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 2, 14, 3, 8);
        final WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(helper, level, new BlockPos(3, 3, 5));
        GameTestEntityIsolationHooks.markFixture(helper, owner, "teldavo_gametest:storm_rift_shield_owner");
        final WanderingCultivatorEntity shielded = ThunderBlinkGameTestFixtures.createShieldedNpc(helper, level,
                new BlockPos(8, 3, 5), "Storm Hunt shield primary");
        final Cow continuation = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(11, 3, 5),
                "teldavo_gametest:storm_rift_shield_continuation");
        final Zombie trigger = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(8, 3, 7));
        GameTestEntityIsolationHooks.markFixture(helper, trigger, "teldavo_gametest:storm_rift_shield_trigger");
        // The shield state is cleared before the entities are discarded. The same closure serves
        // every failure path and the final sequence step.
        final Runnable cleanup = () -> {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            owner.m_146870_();
            shielded.m_146870_();
            continuation.m_146870_();
            trigger.m_146870_();
        };
        final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        try {
            owner.m_8061_(EquipmentSlot.MAINHAND, sword);
            owner.setCombatQiForGameTest(1000L, 1000L);
            // Sets the sword's imbue to expire 100 ticks after the current shared game time, so
            // the imbue is still active throughout the sequence.
            StormImbueState.setImbueExpiry(sword,
                    PeachSwordStormImbueHandler.sharedGameTime(owner) + 100L);
            TreasureDualAbilityGameTests.face(owner, shielded);
            // Hurting the shielded NPC for 4.0 through the trigger zombie must return false. This
            // both deploys the shield and proves the hit was absorbed.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit must deploy and be absorbed by Personal Spirit Shield");
            // Confirms the barrier now has geometry, so the later contact can be recorded against
            // it.
            helper.m_246336_(!PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded).isEmpty(),
                    "The primary target must expose committed personal barrier geometry");
            // Removes the trigger and sets the shielded NPC's current Qi to zero while keeping its
            // maximum. The snapshots below are taken after this change.
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            final double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            final float bodyBefore = shielded.m_21223_();
            final float continuationBefore = continuation.m_21223_();
            final long qiBefore = owner.getCurrentQi();

            // Sequence steps run on later ticks, outside the surrounding try, so each step has its
            // own cleanup handling.
            helper.m_177425_().m_177562_(() -> {
                try {
                    final TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(owner,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, sword, shielded);
                    final double shieldAfter = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
                    // Pass requires all of the following: the activation succeeds, the shield
                    // value drops, a barrier contact is recorded, neither body loses health, the
                    // checked effect (the paralysis named in the message) is absent, and Qi falls
                    // by exactly one qiCost.
                    helper.m_246336_(result.success() && shieldAfter < shieldBefore
                                    && PersonalSpiritShieldHandler.lastBarrierContactForTest(shielded) != null
                                    && shielded.m_21223_() == bodyBefore
                                    && continuation.m_21223_() == continuationBefore
                                    && !shielded.m_21023_(MobEffects.f_19597_)
                                    && owner.getCurrentQi() == qiBefore
                                    - TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                            "Imbued \u96f7\u9706\u8ffd\u7375 must pay once, record the primary Personal Spirit Shield contact, leave both bodies untouched and leak no paralysis; message="
                                    + result.messageKey());
                } catch (final RuntimeException | Error failure) {
                    // Cleans up first, then rethrows so the sequence still reports the failure.
                    cleanup.run();
                    throw failure;
                }
            }).m_177544_(6)
                    .m_177562_(() -> {
                        try {
                            // After six idle ticks, any later pursuit contact would already have
                            // hit the cow. Unchanged health shows the chain stopped at the shield.
                            helper.m_246336_(continuation.m_21223_() == continuationBefore,
                                    "A shield-intercepted primary must terminate the pursuit before target two");
                        } finally {
                            // This is the last step, so cleanup runs here whether the assertion
                            // passes or fails.
                            cleanup.run();
                        }
                    })
                    .m_177543_();
        } catch (final RuntimeException | Error failure) {
            // Covers failures during synchronous setup, such as the absorb or geometry
            // preconditions, before any sequence step has run.
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Runs two NPC pursuits one after the other. The first completes all three contacts; the
     * second's caster is discarded right after activation, and its deferred contact must then be
     * dropped.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 200)
    public static void stormRiftPursuitDropsDeferredTargetsWhenCasterRemoved(final GameTestHelper helper) {
        final StormRemovalFixture fixture = prepareStormRemovalFixture(helper);
        // The seven idle ticks after each activation cover the deferred contacts the messages
        // place at ticks three and six. Fixture cleanup runs as the final step, or sooner through
        // cleanupOnFailure.
        helper.m_177425_().m_177562_(cleanupOnFailure(() -> beginCompletedStormPursuit(helper, fixture),
                        fixture::cleanup)).m_177544_(7)
                .m_177562_(cleanupOnFailure(() -> assertCompletedStormPursuit(helper, fixture), fixture::cleanup))
                .m_177562_(cleanupOnFailure(() -> beginAbortedStormPursuit(helper, fixture),
                        fixture::cleanup)).m_177544_(7)
                .m_177562_(cleanupOnFailure(() -> assertAbortedStormPursuit(helper, fixture), fixture::cleanup))
                .m_177562_(fixture::cleanup)
                .m_177543_();
    }

    /**
     * Activates the storm rift under three terrain settings and checks after each that the fixture
     * terrain is unchanged.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 300)
    public static void stormRiftNeverMutatesTerrainUnderAnyTerrainSetting(final GameTestHelper helper) {
        final TreasureStormRiftGameTestSupport.StormTerrainFixture fixture =
                TreasureStormRiftGameTestSupport.prepareStormTerrainFixture(helper);
        // The flag pairs (false, false), (true, false) and (true, true) match the labels toggle
        // off, toggle on and global force-off. Each case is asserted after 10 idle ticks, and the
        // next case is configured in that same step, so the cases never overlap.
        helper.m_177425_().m_177562_(cleanupOnFailure(() -> {
                    TreasureStormRiftGameTestSupport.configureStormTerrainCase(fixture.data(), false, false);
                    TreasureStormRiftGameTestSupport.activateStormTerrainCase(helper, fixture.owner(),
                            fixture.ability(), fixture.sword(), "player terrain toggle off");
                }, fixture::cleanup)).m_177544_(10)
                .m_177562_(cleanupOnFailure(() -> {
                    TreasureStormRiftGameTestSupport.assertStormTerrainUnchanged(helper, fixture.level(),
                            fixture.terrain(), "player terrain toggle off");
                    TreasureStormRiftGameTestSupport.configureStormTerrainCase(fixture.data(), true, false);
                    TreasureStormRiftGameTestSupport.activateStormTerrainCase(helper, fixture.owner(),
                            fixture.ability(), fixture.sword(), "player terrain toggle on");
                }, fixture::cleanup)).m_177544_(10)
                .m_177562_(cleanupOnFailure(() -> {
                    TreasureStormRiftGameTestSupport.assertStormTerrainUnchanged(helper, fixture.level(),
                            fixture.terrain(), "player terrain toggle on");
                    TreasureStormRiftGameTestSupport.configureStormTerrainCase(fixture.data(), true, true);
                    TreasureStormRiftGameTestSupport.activateStormTerrainCase(helper, fixture.owner(),
                            fixture.ability(), fixture.sword(), "global terrain destruction force-off");
                }, fixture::cleanup)).m_177544_(10)
                .m_177562_(cleanupOnFailure(() -> TreasureStormRiftGameTestSupport.assertStormTerrainUnchanged(
                        helper, fixture.level(), fixture.terrain(), "global terrain destruction force-off"),
                        fixture::cleanup))
                .m_177562_(fixture::cleanup)
                .m_177543_();
    }

    /**
     * Checks that an NPC's cast aims at its chosen target and not at wherever its body is facing.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void npcStormRiftUsesPreferredTargetNotBodyYaw(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // All three share one row: the owner at x=4, the target east at x=7, and the decoy west at
        // x=1.
        final WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(helper, level, new BlockPos(4, 3, 4));
        final Zombie target = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(7, 3, 4));
        // Placed on the side the owner's body yaw points to; it must stay untouched.
        final Zombie behind = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(1, 3, 4));
        try {
            final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
            owner.m_8061_(EquipmentSlot.MAINHAND, sword);
            owner.setCombatQiForGameTest(1000L, 1000L);
            owner.m_6710_(target);
            // The owner faces away from the actual target.  A yaw-based selector would hit ``behind``.
            owner.m_5616_(-90.0F);
            owner.m_146926_(0.0F);
            owner.m_146922_(90.0F);
            // A first look-vector component below -0.5 means the body points toward negative x, at
            // the decoy. This confirms the fixture before the cast.
            helper.m_246336_(owner.m_20154_().f_82479_ < -0.5D,
                    "The fixture must genuinely point the body away from the target, got "
                            + owner.m_20154_());
            final float targetBefore = target.m_21223_();
            final float behindBefore = behind.m_21223_();
            final long qiBefore = owner.getCurrentQi();

            // NpcSpellCaster picks the ability itself, so the assertion also checks that the storm
            // rift is the ability chosen at this distance.
            final NpcSpellCaster.TreasureCastOutcome outcome = NpcSpellCaster.castBestCarriedTreasure(owner, target);
            helper.m_246336_(outcome.success()
                            && outcome.ability() == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                    "A melee-preferring NPC in the hunt's distance band must choose \u96f7\u9706\u8ffd\u7375");
            // Damage must land on the target, none on the decoy, and Qi must drop by exactly one
            // qiCost.
            helper.m_246336_(target.m_21223_() < targetBefore
                            && behind.m_21223_() == behindBefore
                            && owner.getCurrentQi() == qiBefore
                            - TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                    "The primary contact must land on the preferred target, not body yaw: targetDelta="
                            + (targetBefore - target.m_21223_())
                            + ", behindDelta=" + (behindBefore - behind.m_21223_()));
            helper.m_177412_();
        } finally {
            // Discards all three entities on pass or failure.
            owner.m_146870_();
            target.m_146870_();
            behind.m_146870_();
        }
    }

    /**
     * Hides the NPC's preferred target behind a wall and turns its body toward a valid candidate.
     * Activation must fail instead of falling back to the candidate.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void npcStormRiftRejectsBlockedPreferredWithoutYawFallback(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 10, 3, 10);
        final WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(helper, level, new BlockPos(4, 3, 4));
        // The preferred zombie is five blocks east of the owner and the yaw candidate is five
        // blocks along z, both at the same height.
        final Zombie blocked = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(9, 3, 4));
        final Zombie yawCandidate = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(4, 3, 9));
        final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        owner.m_8061_(EquipmentSlot.MAINHAND, sword);
        owner.setCombatQiForGameTest(1000L, 1000L);
        owner.m_6710_(blocked);
        // Turns the owner toward the candidate, so a selector based on yaw would pick it.
        TreasureDualAbilityGameTests.face(owner, yawCandidate);
        // A stone wall hides the preferred target while the body-yaw candidate stays in the open.
        for (int y = 3; y <= 5; y++) {
            // Places three stone blocks, y 3 to 5, at x=7 between the owner (x=4) and the
            // preferred zombie (x=9), converting relative coordinates to absolute ones. Flag 3
            // both updates neighbours and notifies clients.
            level.m_7731_(helper.m_177449_(new BlockPos(7, y, 4)), Blocks.f_50069_.m_49966_(), 3);
        }
        final float blockedBefore = blocked.m_21223_();
        final float yawBefore = yawCandidate.m_21223_();
        final long qiBefore = owner.getCurrentQi();
        try {
            // Precondition: the service must judge the preferred zombie unusable and the candidate
            // usable, otherwise the fallback case would not be exercised.
            helper.m_246336_(!TreasureAbilityService.canUseAtTarget(owner,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, blocked)
                            && TreasureAbilityService.canUseAtTarget(owner,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, yawCandidate),
                    "The preferred target must be blocked while the body-yaw candidate is valid");
            final TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(owner,
                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, sword, blocked);
            // The refusal must use the no_target key and leave Qi, the preferred zombie and the
            // candidate unchanged.
            helper.m_246336_(!result.success()
                            && "message.teldavo_cultivation.treasure.no_target".equals(result.messageKey())
                            && owner.getCurrentQi() == qiBefore
                            && blocked.m_21223_() == blockedBefore
                            && yawCandidate.m_21223_() == yawBefore,
                    "Invalid NPC preferred target must fail closed without Qi or yaw damage; message="
                            + result.messageKey());
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            blocked.m_146870_();
            yawCandidate.m_146870_();
        }
    }

    /**
     * Builds two rows three blocks apart: a three-target row at z=3 and a two-target row at z=9.
     * The health array holds first, second, third, abortedNear and abortedFar in that order. The
     * Qi array starts empty and is filled when each pursuit begins.
     */
    private static StormRemovalFixture prepareStormRemovalFixture(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final WanderingCultivatorEntity owner = TreasureDualAbilityGameTests.npc(helper, level, new BlockPos(3, 3, 3));
        final Zombie first = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(6, 3, 3));
        final Zombie second = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(9, 3, 3));
        final Zombie third = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(12, 3, 3));
        final WanderingCultivatorEntity abortedOwner = TreasureDualAbilityGameTests.npc(helper, level, new BlockPos(3, 3, 9));
        final Zombie abortedNear = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(6, 3, 9));
        final Zombie abortedFar = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(9, 3, 9));
        return new StormRemovalFixture(owner, first, second, third, abortedOwner, abortedNear, abortedFar,
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, new float[]{first.m_21223_(),
                second.m_21223_(), third.m_21223_(), abortedNear.m_21223_(), abortedFar.m_21223_()}, new long[2]);
    }

    private static void beginCompletedStormPursuit(final GameTestHelper helper, final StormRemovalFixture fixture) {
        final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        fixture.owner().m_8061_(EquipmentSlot.MAINHAND, sword);
        fixture.owner().setCombatQiForGameTest(1000L, 1000L);
        // The snapshot is taken after the Qi is set to 1000, so the later difference measures only
        // this activation.
        fixture.qi()[0] = fixture.owner().getCurrentQi();
        helper.m_246336_(TreasureAbilityService.activate(fixture.owner(), fixture.ability(), sword,
                        fixture.first()).success(),
                "The NPC pursuit must accept its validated primary target");
        // At activation only the first zombie may be hurt; the other two wait for the deferred
        // pursuit contacts.
        helper.m_246336_(fixture.first().m_21223_() < fixture.health()[0]
                        && fixture.second().m_21223_() == fixture.health()[1]
                        && fixture.third().m_21223_() == fixture.health()[2],
                "Only the validated primary may be hit synchronously");
    }

    private static void assertCompletedStormPursuit(final GameTestHelper helper,
                                                    final StormRemovalFixture fixture) {
        // Runs after the seven-tick idle, by which point both deferred contacts must have landed.
        helper.m_246336_(fixture.second().m_21223_() < fixture.health()[1]
                        && fixture.third().m_21223_() < fixture.health()[2],
                "The two deferred pursuit contacts must land at ticks three and six");
        // Compares against the snapshot in qi()[0], so three contacts must still equal one qiCost.
        helper.m_246336_(fixture.owner().getCurrentQi()
                        == fixture.qi()[0] - fixture.ability().qiCost(),
                "The whole pursuit must cost exactly one activation's Qi");
    }

    private static void beginAbortedStormPursuit(final GameTestHelper helper, final StormRemovalFixture fixture) {
        final ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        fixture.abortedOwner().m_8061_(EquipmentSlot.MAINHAND, sword);
        fixture.abortedOwner().setCombatQiForGameTest(1000L, 1000L);
        // qi()[1] keeps the second caster's Qi before activation, for the check after removal.
        fixture.qi()[1] = fixture.abortedOwner().getCurrentQi();
        helper.m_246336_(TreasureAbilityService.activate(fixture.abortedOwner(), fixture.ability(), sword,
                        fixture.abortedNear()).success(),
                "The second pursuit must fire before its caster is removed");
        helper.m_246336_(fixture.abortedNear().m_21223_() < fixture.health()[3],
                "Its primary contact must land synchronously before removal");
        // Discarding the caster straight after the synchronous primary hit leaves only the
        // deferred contact on abortedFar pending.
        fixture.abortedOwner().m_146870_();
    }

    private static void assertAbortedStormPursuit(final GameTestHelper helper,
                                                  final StormRemovalFixture fixture) {
        // abortedFar must keep its recorded health, and the caster's Qi must show exactly one
        // payment against the qi()[1] snapshot.
        helper.m_246336_(fixture.abortedFar().m_21223_() == fixture.health()[4]
                        && fixture.abortedOwner().getCurrentQi()
                        == fixture.qi()[1] - fixture.ability().qiCost(),
                "A pursuit whose caster left must drop every deferred contact and never re-pay");
    }

    /**
     * Wraps a sequence step so a failing step removes the fixture before rethrowing, since the
     * final cleanup step never runs once an earlier one fails.
     */
    private static Runnable cleanupOnFailure(final Runnable step, final Runnable cleanup) {
        // Error is caught along with RuntimeException, so failures that are not RuntimeExceptions
        // still trigger cleanup. The same throwable is rethrown unchanged.
        return () -> {
            try {
                step.run();
            } catch (final RuntimeException | Error failure) {
                cleanup.run();
                throw failure;
            }
        };
    }

    /**
     * The record's components are final, so Qi snapshots are written into the shared long array by
     * the steps that begin each pursuit.
     */
    private record StormRemovalFixture(WanderingCultivatorEntity owner, Zombie first, Zombie second, Zombie third,
                                       WanderingCultivatorEntity abortedOwner, Zombie abortedNear,
                                       Zombie abortedFar, TreasureAbility ability, float[] health, long[] qi) {
        /**
         * Discards all seven spawned entities. Called by each failure wrapper and by the last step
         * of the sequence.
         */
        private void cleanup() {
            this.owner.m_146870_();
            this.first.m_146870_();
            this.second.m_146870_();
            this.third.m_146870_();
            this.abortedOwner.m_146870_();
            this.abortedNear.m_146870_();
            this.abortedFar.m_146870_();
        }
    }
}
