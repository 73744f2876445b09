/*
 * Drives the talisman mechanism trigger path end to end in a live server level and checks its
 * timing. Each test builds its own fixture (an owner, a support block, one or more attached papers
 * and counting probes), feeds it input such as a lever pulse, a stasis freeze or a saturated
 * scheduler burst, and asserts right away on the attachment's saved NBT flags and runtime
 * registration. A delayed callback then checks that the paper executed and was consumed exactly
 * once, or deferred as expected. Cleanup follows one rule throughout: the synchronous part cleans
 * up only in its catch, because on success that duty passes to the last delayed callback's finally
 * block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanMechanismTriggerRuntime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanMechanismTriggerIntegrationGameTests {
    /**
     * Used as the m_177043_ value of the scheduler budget test, so that test is the only one in
     * this file carrying this name.
     */
    private static final String SCHEDULER_BUDGET_BATCH = "talismanMechanismSchedulerBudgetBatch";

    /**
     * Holds only static test methods and is never instantiated.
     */
    private TalismanMechanismTriggerIntegrationGameTests() {
    }

    /**
     * A lever switched ON and then OFF within one synchronous run gives a pulse shorter than a
     * tick. The test expects Forge neighbor notifications to record one pending edge, with the
     * last sample unpowered, and the paper to fire exactly one fireball and leave the support
     * index.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void forgeNeighborNotifyShortPulseFlowsThroughSupportIndexExactlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "forge-neighbor-owner",
                new BlockPos(3, 3, 3)
        );
        BlockPos leverPos = helper.m_177449_(new BlockPos(8, 5, 8));
        level.m_7731_(leverPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(leverPos, TalismanMechanismTriggerGameTestSupport.floorLever(false), 3);
        // The paper is attached to the lever's own position with face UP, so the lever block
        // itself is the support whose power is watched.
        TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                helper,
                owner,
                leverPos,
                Direction.UP,
                TalismanGlyphCatalog.FIREBALL,
                TalismanExecutionGuard.Context.root()
        );
        // Created before any toggle, so a projectile spawned for this owner's UUID during the
        // pulse is counted.
        TalismanMechanismTriggerGameTestSupport.ProjectileProbe projectileProbe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        // Registers a listener for notifications around leverPos, so it must be closed on every
        // exit path, success or failure.
        TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe neighborProbe =
                new TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe(level, leverPos);
        try {
            // Both toggles run back to back with no tick between them, which is what makes the
            // pulse sub-tick.
            InteractionResult on = TalismanMechanismTriggerGameTestSupport.toggleLever(level, owner, leverPos);
            InteractionResult off = TalismanMechanismTriggerGameTestSupport.toggleLever(level, owner, leverPos);
            CompoundTag state = attachment.m_20240_(new CompoundTag());
            // Checks that the world really pulsed: both interactions succeeded and the lever's
            // powered property now reads false.
            helper.m_246336_(on.m_19077_()
                            && off.m_19077_()
                            && !(Boolean) level.m_8055_(leverPos).m_61143_((Property) BlockStateProperties.f_61448_),
                    "The fixture must perform a real server-side lever OFF->ON->OFF pulse");
            // Each toggle should produce at least one relevant event, hence at least 2.
            // PendingMechanismEdge stays true while MechanismPowered holds the final OFF sample,
            // and the paper is still indexed because it has not executed yet.
            helper.m_246336_(neighborProbe.relevantEvents() >= 2
                            && state.m_128471_("PendingMechanismEdge")
                            && !state.m_128471_("MechanismPowered")
                            && TalismanMechanismTriggerRuntime.isIndexedForGameTest(
                            level,
                            leverPos,
                            attachment.m_20148_()
                    ),
                    "Forge NeighborNotifyEvent must bridge both pulse edges through the support index");
        } catch (RuntimeException failure) {
            // Cleanup here only on failure; on success the delayed callback owns the probe and the
            // entities. Rethrowing keeps the original failure as the reported cause.
            neighborProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(level, projectileProbe, attachment, owner);
            throw failure;
        }
        helper.m_177306_(12L, () -> {
            try {
                // joinCount of exactly 1 shows that the two edges of one pulse produced a single
                // execution, not one per edge. Leaving the index proves the edge was consumed
                // rather than kept for a later scan.
                helper.m_246336_(
                        attachment.m_213877_()
                                && projectileProbe.joinCount() == 1
                                && !TalismanMechanismTriggerRuntime.isIndexedForGameTest(
                                level,
                                leverPos,
                                attachment.m_20148_()
                        ),
                        "A sub-tick Forge pulse must durably execute and consume exactly once");
                // Reached only when every assertion passed; the finally below still closes the
                // probe and removes entities when an assertion throws.
                helper.m_177412_();
            } finally {
                neighborProbe.close();
                TalismanMechanismTriggerGameTestSupport.cleanup(level, projectileProbe, attachment, owner);
            }
        });
    }

    /**
     * The lever sits on a separate conductor block rather than on the support. Per the assertion
     * message, the support must read as powered only because the lever strongly powers that solid
     * conductor, and the resulting rising edge must fire the paper once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void stronglyPoweredSolidConductorSamplesAndTriggers(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "strong-power-owner",
                new BlockPos(3, 3, 3)
        );
        BlockPos support = helper.m_177449_(new BlockPos(7, 5, 7));
        BlockPos conductor = support.m_122029_();
        BlockPos lever = conductor.m_7494_();
        level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(conductor, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(lever, TalismanMechanismTriggerGameTestSupport.floorLever(false), 3);
        TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                helper,
                owner,
                support,
                Direction.UP,
                TalismanGlyphCatalog.FIREBALL,
                TalismanExecutionGuard.Context.root()
        );
        TalismanMechanismTriggerGameTestSupport.ProjectileProbe projectileProbe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe neighborProbe =
                new TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe(level, support);
        try {
            // Power is sampled before and after the toggle. Comparing with Optional.of(false) and
            // Optional.of(true) means an empty result fails the check just as a wrong boolean
            // does.
            Optional<Boolean> initiallyPowered = TalismanMechanismTriggerRuntime.sampleLoadedPower(level, support);
            InteractionResult result = TalismanMechanismTriggerGameTestSupport.toggleLever(level, owner, lever);
            Optional<Boolean> stronglyPowered = TalismanMechanismTriggerRuntime.sampleLoadedPower(level, support);
            CompoundTag pending = attachment.m_20240_(new CompoundTag());
            helper.m_246336_(initiallyPowered.equals(Optional.of(false))
                            && result.m_19077_()
                            && stronglyPowered.equals(Optional.of(true)),
                    "Vanilla weak-power sampling must see a lever strongly powering a solid conductor");
            // Only a rising edge is expected here, so any relevant event is enough, and
            // MechanismPowered must be true because the last sample was powered.
            helper.m_246336_(neighborProbe.relevantEvents() > 0
                            && pending.m_128471_("PendingMechanismEdge")
                            && pending.m_128471_("MechanismPowered"),
                    "The conductor's real neighbor update must offer one indexed rising edge");
        } catch (RuntimeException failure) {
            neighborProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(level, projectileProbe, attachment, owner);
            throw failure;
        }
        helper.m_177306_(12L, () -> {
            try {
                // Unlike the pulse test, index removal is not rechecked. Only one consumption and
                // a single projectile join are required.
                helper.m_246336_(
                        attachment.m_213877_()
                                && projectileProbe.joinCount() == 1,
                        "Strong conductor power must execute the mechanism paper once");
                helper.m_177412_();
            } finally {
                neighborProbe.close();
                TalismanMechanismTriggerGameTestSupport.cleanup(level, projectileProbe, attachment, owner);
            }
        });
    }

    /**
     * Every manifestation glyph accepted by isLegacyRuntimeProbe is run once through
     * executeAttached with no target. Their effects must match a fixed matrix: four projectile
     * types, one explosion start, regeneration and swiftness on the owner, and poison on a nearby
     * mob that serves as the fallback target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void targetlessMechanismExecutesEveryLegacyManifestationPrimitive(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "targetless-owner",
                new BlockPos(3, 4, 3)
        );
        LivingEntity poisonTarget = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20558_,
                new BlockPos(11, 7, 12),
                "poison-susceptible fallback target"
        );
        TalismanMechanismTriggerGameTestSupport.ProjectileProbe projectileProbe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        TalismanMechanismTriggerGameTestSupport.ExplosionProbe explosionProbe =
                new TalismanMechanismTriggerGameTestSupport.ExplosionProbe(owner);
        // Filled inside the try as each paper is created, so the finally block removes exactly the
        // papers that exist when a failure occurs.
        List<TalismanAttachmentEntity> attachments = new ArrayList<>();
        try {
            // The cast assumes every MANIFESTATION-category definition carries Manifestation
            // behavior. Any other behavior throws ClassCastException inside the try, which still
            // reaches the finally cleanup.
            List<TalismanGlyphDefinition> manifestations =
                    TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.MANIFESTATION).stream()
                            .filter(definition -> isLegacyRuntimeProbe(
                                    ((TalismanGlyphBehavior.Manifestation) definition.behavior()).type()
                            ))
                            .toList();
            // Matches the eight cases in isLegacyRuntimeProbe. If the catalog drops one of those
            // types or adds a second definition of one, the test fails here before anything
            // executes.
            helper.m_246336_(manifestations.size() == 8,
                    "Legacy targetless runtime probe must retain its eight mature primitives");
            int index = 0;
            for (TalismanGlyphDefinition definition : manifestations) {
                TalismanManifestationType type = ((TalismanGlyphBehavior.Manifestation) definition.behavior())
                        .type();
                // Each paper gets its own anchor in a row along x, from x=4 for index 0 to x=11
                // for index 7, so no two papers share a support.
                BlockPos anchor = helper.m_177449_(new BlockPos(4 + index, 6, 8));
                level.m_7731_(anchor, Blocks.f_50752_.m_49966_(), 3);
                TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                        helper,
                        owner,
                        anchor,
                        Direction.UP,
                        definition.id(),
                        TalismanExecutionGuard.Context.root()
                );
                attachments.add(attachment);
                // The null target makes this the targetless path. Direction.UP's normal gives the
                // aim vector, and the boolean result reports whether the executor accepted the
                // paper.
                boolean executed = TalismanExecutor.executeAttached(
                        attachment,
                        owner,
                        null,
                        Vec3.m_82528_(Direction.UP.m_122436_()),
                        TalismanTriggerType.MECHANISM
                );
                helper.m_246336_(executed, "Targetless mechanism execution rejected " + type);
                index++;
            }
            // Only four of the eight types spawn projectiles. EXPLOSION is counted by
            // explosionProbe, and the three effect types are checked on entities below. Set
            // equality fails on any projectile type that is missing or extra.
            Set<TalismanManifestationType> expectedProjectiles = EnumSet.of(
                    TalismanManifestationType.FIREBALL,
                    TalismanManifestationType.LIGHTNING_ARC,
                    TalismanManifestationType.LIGHTNING_STRIKE,
                    TalismanManifestationType.ICE_SWORD
            );
            boolean regeneration = owner.m_21023_(MobEffects.f_19605_);
            boolean swiftness = owner.m_21023_(MobEffects.f_19596_);
            boolean poison = poisonTarget.m_21023_(MobEffects.f_19614_);
            // The failure message embeds every observed value, so a drifted matrix shows exactly
            // which primitive changed.
            helper.m_246336_(projectileProbe.manifestations().equals(expectedProjectiles)
                            && explosionProbe.starts() == 1
                            && regeneration
                            && swiftness
                            && poison,
                    "Targetless mechanism matrix drift: projectiles="
                            + projectileProbe.manifestations()
                            + ", explosion="
                            + explosionProbe.starts()
                            + ", regeneration="
                            + regeneration
                            + ", swiftness="
                            + swiftness
                            + ", poison="
                            + poison);
            helper.m_177412_();
        } finally {
            // The test finishes synchronously, so all cleanup lives in this finally block. The
            // papers are removed with the projectile probe first, then the mob and the owner with
            // no probe.
            explosionProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level,
                    projectileProbe,
                    attachments.toArray(Entity[]::new)
            );
            TalismanMechanismTriggerGameTestSupport.cleanup(level, null, poisonTarget, owner);
        }
    }

    /**
     * Returns true for exactly eight manifestation types and false for all others. It must stay in
     * step with the size check of 8 and with the expected projectile set above.
     */
    private static boolean isLegacyRuntimeProbe(TalismanManifestationType type) {
        return switch (type) {
            case FIREBALL, EXPLOSION, LIGHTNING_ARC, LIGHTNING_STRIKE, ICE_SWORD,
                    REGENERATION, SWIFTNESS, POISON -> true;
            default -> false;
        };
    }

    /**
     * Freezes a paper in time stasis, then offers a rising and a falling edge directly through
     * observeMechanismPower. The pending edge must survive the freeze unexecuted and must fire
     * exactly once after the stasis is cleared.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void timeStasisPreservesPendingEdgeUntilReleased(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20501_,
                new BlockPos(3, 3, 3),
                "stasis owner"
        );
        TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper,
                owner,
                new BlockPos(8, 5, 8),
                Direction.UP,
                Blocks.f_50069_
        );
        TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        try {
            // Stasis is applied before the edges are offered, so the offered edges arrive while
            // the paper is already stopped.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(attachment, 20),
                    "Focused fixture must place the paper under deterministic time stasis");
            attachment.observeMechanismPower(true);
            attachment.observeMechanismPower(false);
        } catch (RuntimeException failure) {
            // The stasis runtime is cleared before cleanup so no stopped-entity entry is left
            // behind for the removed paper.
            TimeStasisHandler.clearEntityRuntime(attachment);
            TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
            throw failure;
        }
        helper.m_177306_(5L, () -> {
            try {
                CompoundTag frozen = attachment.m_20240_(new CompoundTag());
                // At the 5-tick check the paper must still exist and no projectile may have
                // joined. The durable PendingMechanismEdge flag must still be set in the saved
                // NBT, and the paper must still be reported stopped.
                helper.m_246336_(
                        !attachment.m_213877_()
                                && probe.joinCount() == 0
                                && frozen.m_128471_("PendingMechanismEdge")
                                && TimeStasisHandler.isEntityStopped(attachment),
                        "Time stasis must postpone execution without consuming the durable edge");
            } catch (RuntimeException failure) {
                TimeStasisHandler.clearEntityRuntime(attachment);
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
                throw failure;
            }
            // Stasis is released only after the frozen checks pass; the edge should then run on a
            // later scan, before the 18-tick check.
            TimeStasisHandler.clearEntityRuntime(attachment);
        });
        helper.m_177306_(18L, () -> {
            try {
                // joinCount of 1 shows the resumed edge executed once and was not replayed.
                helper.m_246336_(
                        attachment.m_213877_()
                                && probe.joinCount() == 1,
                        "Releasing stasis must resume the same edge exactly once");
                helper.m_177412_();
            } finally {
                TimeStasisHandler.clearEntityRuntime(attachment);
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
            }
        });
    }

    /**
     * 129 papers share one anchor and one execution guard context whose budget is claimed in
     * advance. A single tick of the shared scheduler must scan 128 of them and leave the 129th
     * due. The pre-claimed budget keeps the papers unexecuted, so only scanning is measured.
     */
    @GameTest(
            m_177043_ = SCHEDULER_BUDGET_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void sharedSchedulerDrainsExactlyOneHundredTwentyEightOfOneHundredTwentyNine(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20501_,
                new BlockPos(3, 3, 3),
                "budget owner"
        );
        BlockPos anchor = helper.m_177449_(new BlockPos(8, 5, 8));
        level.m_7731_(anchor, Blocks.f_50752_.m_49966_(), 3);
        // A fresh root context is created here so that only this test's papers inherit the
        // saturated lineage.
        TalismanExecutionGuard.Context saturated = TalismanExecutionGuard.Context.root();
        try {
            // Claims 160 on that context up front so every paper built with it is refused
            // execution, which the final noneMatch check confirms.
            helper.m_246336_(TalismanExecutionGuard.tryClaim(level, saturated, 160, 0),
                    "Budget fixture must saturate only its private lineage");
        } catch (RuntimeException failure) {
            TalismanMechanismTriggerGameTestSupport.cleanup(level, null, owner);
            throw failure;
        }
        List<TalismanAttachmentEntity> attachments = new ArrayList<>(129);
        for (int index = 0; index < 129; index++) {
            TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                    helper,
                    owner,
                    anchor,
                    Direction.UP,
                    TalismanGlyphCatalog.REGENERATION,
                    saturated
            );
            attachments.add(attachment);
            // A rising edge on each paper should register it with the runtime scheduler, which the
            // allMatch below verifies.
            attachment.observeMechanismPower(true);
        }
        // Captured right after all 129 edges are offered; every paper is expected to report this
        // exact value as its next scan time.
        long pulseAt = level.m_7654_().m_129783_().m_46467_();
        try {
            // Confirms that all 129 papers are registered and due at the same time before the
            // tick, so the next check measures one burst.
            helper.m_246336_(attachments.stream().allMatch(attachment ->
                            TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(
                                    level,
                                    attachment.m_20148_()
                            )
                                    && attachment.nextTriggerScanAt() == pulseAt),
                    "All 129 active edges must enter one due-tick scheduler burst");
        } catch (RuntimeException failure) {
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level,
                    null,
                    attachments.toArray(Entity[]::new)
            );
            TalismanMechanismTriggerGameTestSupport.cleanup(level, null, owner);
            throw failure;
        }
        helper.m_177306_(1L, () -> {
            try {
                // A scanned paper has its next scan time moved past pulseAt, while a deferred one
                // still equals it. Any paper with a time below pulseAt falls into neither count,
                // so requiring 128 and 1 also catches that case.
                long scanned = attachments.stream()
                        .filter(attachment -> attachment.nextTriggerScanAt() > pulseAt)
                        .count();
                long deferred = attachments.stream()
                        .filter(attachment -> attachment.nextTriggerScanAt() == pulseAt)
                        .count();
                // noneMatch on m_213877_ confirms the saturated budget kept every scanned paper
                // from executing.
                helper.m_246336_(
                        scanned == 128L
                                && deferred == 1L
                                && attachments.stream().noneMatch(Entity::m_213877_),
                        "One level tick must inspect exactly 128 due papers and defer the 129th; scanned="
                                + scanned
                                + ", deferred="
                                + deferred
                );
                helper.m_177412_();
            } finally {
                // Always runs, so all 129 papers and the owner are removed even when the count
                // assertion throws.
                TalismanMechanismTriggerGameTestSupport.cleanup(
                        level,
                        null,
                        attachments.toArray(Entity[]::new)
                );
                TalismanMechanismTriggerGameTestSupport.cleanup(level, null, owner);
            }
        });
    }
}
