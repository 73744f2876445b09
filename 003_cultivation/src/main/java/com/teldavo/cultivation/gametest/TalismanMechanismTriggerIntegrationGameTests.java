/*
 * Game tests that drive mechanism-triggered talisman papers through real level state. They cover a
 * lever pulse reaching an attachment through neighbor notifications, power sampled through a
 * conductor block, direct targetless execution of eight manifestation types, time stasis holding a
 * pending edge, and a limit on how many due papers one tick inspects. Each test clears the
 * fixture, builds an owner and attachments through the support classes, opens probes that count
 * projectiles, explosions or neighbor events, checks state at once, then checks again in a later
 * callback. The probes and entities are shared by both phases, so a failure before the callback is
 * registered cleans up and rethrows itself, while the callback cleans up in its own finally.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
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
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder's namespace string matches the templateNamespace given on every test below.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanMechanismTriggerIntegrationGameTests {
    /**
     * Passed only to the scheduler budget test's annotation; the other tests leave that attribute
     * unset.
     */
    private static final String SCHEDULER_BUDGET_BATCH =
            "talismanMechanismSchedulerBudgetBatch";

    /**
     * Private and empty, so the class is never instantiated and holds only static test methods.
     */
    private TalismanMechanismTriggerIntegrationGameTests() {
    }

    /** Exercises Forge's neighbor notification and the support index together. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void forgeNeighborNotifyShortPulseFlowsThroughSupportIndexExactlyOnce(
            GameTestHelper helper) {
        // Clears the fixture first, so leftover entities from other runs cannot add to the join or
        // event counts checked later.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        var owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "forge-neighbor-owner",
                new BlockPos(3, 3, 3));
        // leverPos is derived from the relative position (8, 5, 8), and a block is set just before
        // the lever so the lever goes onto an already placed support.
        var leverPos = helper.m_177449_(new BlockPos(8, 5, 8));
        level.m_7731_(leverPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(leverPos, TalismanMechanismTriggerGameTestSupport.floorLever(false), 3);
        // The FIREBALL paper sits on the existing support facing UP, under a fresh root guard
        // context, so a successful trigger should yield one projectile.
        var attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                helper, owner, leverPos, Direction.UP, TalismanGlyphCatalog.FIREBALL,
                TalismanExecutionGuard.Context.root());
        // Both probes are created before the lever moves, so any projectile or neighbor event
        // caused by the pulse is counted.
        var projectileProbe = new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(
                owner.m_20148_());
        var neighborProbe = new TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe(
                level, leverPos);
        // Failures in this block happen before the delayed callback is registered, so the catch
        // closes the probe and removes the entities itself before rethrowing; on success the
        // callback takes over that duty.
        try {
            // Two toggles in a row give OFF->ON->OFF before the paper can run, so it sees a rising
            // edge followed at once by a falling one.
            var offToOn = TalismanMechanismTriggerGameTestSupport.toggleLever(
                    level, owner, leverPos);
            var onToOff = TalismanMechanismTriggerGameTestSupport.toggleLever(
                    level, owner, leverPos);
            // The paper is serialised into a fresh tag to read its durable flags:
            // PendingMechanismEdge true with MechanismPowered false shows the rising edge stayed
            // latched even though power had already dropped again.
            var preservedState = attachment.m_20240_(new CompoundTag());
            helper.m_246336_(
                    offToOn.m_19077_()
                            && onToOff.m_19077_()
                            && !level.m_8055_(leverPos).m_61143_(BlockStateProperties.f_61448_),
                    "The fixture must perform a real server-side lever OFF->ON->OFF pulse");
            // At least two relevant events are expected, one per lever edge, and the paper must
            // still be indexed under leverPos because the edge has not yet been consumed.
            helper.m_246336_(
                    neighborProbe.relevantEvents() >= 2
                            && preservedState.m_128471_("PendingMechanismEdge")
                            && !preservedState.m_128471_("MechanismPowered")
                            && TalismanMechanismTriggerRuntime.isIndexedForGameTest(
                                    level, leverPos, attachment.m_20148_()),
                    "Forge NeighborNotifyEvent must bridge both pulse edges through the support index");
        } catch (RuntimeException failure) {
            neighborProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level, projectileProbe, attachment, owner);
            throw failure;
        }

        // In the callback given 12L the paper must be removed, exactly one projectile must have
        // joined, and the index entry must be gone, so the latched edge ran once and not once per
        // edge.
        helper.m_177306_(12L, () -> {
            try {
                helper.m_246336_(
                        attachment.m_213877_()
                                && projectileProbe.joinCount() == 1
                                && !TalismanMechanismTriggerRuntime.isIndexedForGameTest(
                                        level, leverPos, attachment.m_20148_()),
                        "A sub-tick Forge pulse must durably execute and consume exactly once");
                // Reached only when the check above passes; the finally closes the probe and
                // removes the entities either way.
                helper.m_177412_();
            } finally {
                neighborProbe.close();
                TalismanMechanismTriggerGameTestSupport.cleanup(
                        level, projectileProbe, attachment, owner);
            }
        });
    }

    /** Exercises vanilla weak-power sampling through a strongly powered solid conductor. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void stronglyPoweredSolidConductorSamplesAndTriggers(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        var owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "strong-power-owner",
                new BlockPos(3, 3, 3));
        // The conductor and lever positions come from support by fixed offsets, and the lever is
        // placed relative to the conductor, not to support, so support can only see power through
        // the conductor.
        var support = helper.m_177449_(new BlockPos(7, 5, 7));
        var conductor = support.m_122029_();
        var lever = conductor.m_7494_();
        level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(conductor, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(lever, TalismanMechanismTriggerGameTestSupport.floorLever(false), 3);
        var attachment = TalismanMechanismTriggerGameTestSupport.addAttachmentOnExistingSupport(
                helper, owner, support, Direction.UP, TalismanGlyphCatalog.FIREBALL,
                TalismanExecutionGuard.Context.root());
        var projectileProbe = new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(
                owner.m_20148_());
        var neighborProbe = new TalismanMechanismTriggerGameTestSupport.NeighborNotifyProbe(
                level, support);
        try {
            // The samples must read Optional.of(false) before the toggle and Optional.of(true)
            // after it; an empty Optional fails both comparisons.
            var unpowered = TalismanMechanismTriggerRuntime.sampleLoadedPower(level, support);
            var pulse = TalismanMechanismTriggerGameTestSupport.toggleLever(
                    level, owner, lever);
            var powered = TalismanMechanismTriggerRuntime.sampleLoadedPower(level, support);
            var preservedState = attachment.m_20240_(new CompoundTag());
            helper.m_246336_(
                    unpowered.equals(Optional.of(false))
                            && pulse.m_19077_()
                            && powered.equals(Optional.of(true)),
                    "Vanilla weak-power sampling must see a lever strongly powering a solid conductor");
            // Unlike the pulse test, only one toggle happens here, so MechanismPowered stays true
            // next to the pending edge.
            helper.m_246336_(
                    neighborProbe.relevantEvents() > 0
                            && preservedState.m_128471_("PendingMechanismEdge")
                            && preservedState.m_128471_("MechanismPowered"),
                    "The conductor's real neighbor update must offer one indexed rising edge");
        } catch (RuntimeException failure) {
            neighborProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level, projectileProbe, attachment, owner);
            throw failure;
        }
        // The 12L callback expects the paper removed and exactly one projectile, with cleanup in
        // finally whatever the outcome.
        helper.m_177306_(12L, () -> {
            try {
                helper.m_246336_(
                        attachment.m_213877_() && projectileProbe.joinCount() == 1,
                        "Strong conductor power must execute the mechanism paper once");
                helper.m_177412_();
            } finally {
                neighborProbe.close();
                TalismanMechanismTriggerGameTestSupport.cleanup(
                        level, projectileProbe, attachment, owner);
            }
        });
    }

    /**
     * Runs each manifestation glyph accepted by isLegacyRuntimeProbe straight through
     * executeAttached with a null argument after the owner and the MECHANISM trigger, then checks
     * the combined effects in one assertion.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void targetlessMechanismExecutesEveryLegacyManifestationPrimitive(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        var owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(
                helper,
                "targetless-owner",
                new BlockPos(3, 4, 3));
        // This mob is labelled the fallback target; with no target passed to execution,
        // poisonApplied is read from it, not from the owner.
        var poisonTarget = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20558_,
                new BlockPos(11, 7, 12),
                "poison-susceptible fallback target");
        var projectileProbe = new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(
                owner.m_20148_());
        // Counts explosion starts so the single EXPLOSION manifestation can be checked apart from
        // the projectile types.
        var explosionProbe = new TalismanMechanismTriggerGameTestSupport.ExplosionProbe(owner);
        // Papers are collected as they are created, so the finally removes every one made even if
        // the loop fails midway.
        var attachments = new ArrayList<TalismanAttachmentEntity>();
        try {
            // Each MANIFESTATION glyph's behavior is cast to TalismanGlyphBehavior.Manifestation,
            // so a glyph in that category with another behavior type would throw here rather than
            // be skipped.
            var manifestations = TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.MANIFESTATION)
                    .stream()
                    .filter(definition -> isLegacyRuntimeProbe(
                            ((TalismanGlyphBehavior.Manifestation) definition.behavior()).type()))
                    .toList();
            // Eight matches the eight cases in isLegacyRuntimeProbe; a catalog that drops one, or
            // adds a second glyph of a listed type, fails here before anything runs.
            helper.m_246336_(
                    manifestations.size() == 8,
                    "Legacy targetless runtime probe must retain its eight mature primitives");
            // column shifts each anchor one step on x, so the first paper sits at relative (4, 6,
            // 8) and the eighth at (11, 6, 8), keeping every paper on its own block.
            int column = 0;
            for (var definition : manifestations) {
                var type = ((TalismanGlyphBehavior.Manifestation) definition.behavior()).type();
                var anchor = helper.m_177449_(new BlockPos(4 + column, 6, 8));
                level.m_7731_(
                        anchor,
                        Blocks.f_50752_.m_49966_(),
                        3);
                var attachment = TalismanMechanismTriggerGameTestSupport
                        .addAttachmentOnExistingSupport(
                                helper,
                                owner,
                                anchor,
                                Direction.UP,
                                definition.id(),
                                TalismanExecutionGuard.Context.root());
                attachments.add(attachment);
                // Each paper executes at once through the executor rather than through power
                // changes; a false return fails the test and names the rejected type.
                boolean accepted = TalismanExecutor.executeAttached(
                        attachment,
                        owner,
                        null,
                        Vec3.m_82528_(Direction.UP.m_122436_()),
                        TalismanTriggerType.MECHANISM);
                helper.m_246336_(
                        accepted,
                        "Targetless mechanism execution rejected " + type);
                // column advances only after a paper is accepted, since a rejection has already
                // failed the test.
                column++;
            }
            // The four projectile types must match the probe's set exactly, so a missing or extra
            // type fails; the other four are checked as one explosion start, regeneration and
            // swiftness on the owner, and poison on the mob.
            var expectedProjectiles = EnumSet.of(
                    TalismanManifestationType.FIREBALL,
                    TalismanManifestationType.LIGHTNING_ARC,
                    TalismanManifestationType.LIGHTNING_STRIKE,
                    TalismanManifestationType.ICE_SWORD);
            boolean regenerationApplied =
                    owner.m_21023_(MobEffects.f_19605_);
            boolean swiftnessApplied =
                    owner.m_21023_(MobEffects.f_19596_);
            boolean poisonApplied =
                    poisonTarget.m_21023_(MobEffects.f_19614_);
            // The message reports every observed value so a mismatch shows which manifestations
            // changed.
            helper.m_246336_(
                    projectileProbe.manifestations().equals(expectedProjectiles)
                            && explosionProbe.starts() == 1
                            && regenerationApplied
                            && swiftnessApplied
                            && poisonApplied,
                    "Targetless mechanism matrix drift: projectiles="
                            + projectileProbe.manifestations()
                            + ", explosion=" + explosionProbe.starts()
                            + ", regeneration=" + regenerationApplied
                            + ", swiftness=" + swiftnessApplied
                            + ", poison=" + poisonApplied);
            helper.m_177412_();
        } finally {
            // The projectile probe is handed to cleanup with the papers; the mob and owner are
            // removed in a second call with no probe.
            explosionProbe.close();
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level, projectileProbe, attachments.toArray(Entity[]::new));
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level, null, poisonTarget, owner);
        }
    }

    /**
     * True for exactly eight types and false for any other, which defines the set counted by the
     * size check above.
     */
    private static boolean isLegacyRuntimeProbe(TalismanManifestationType type) {
        return switch (type) {
            case FIREBALL,
                    EXPLOSION,
                    LIGHTNING_ARC,
                    LIGHTNING_STRIKE,
                    ICE_SWORD,
                    REGENERATION,
                    SWIFTNESS,
                    POISON -> true;
            default -> false;
        };
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void timeStasisPreservesPendingEdgeUntilReleased(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // A mob owner is used here, and addAttachment takes a block instead of an existing support
        // position.
        var owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20501_,
                new BlockPos(3, 3, 3),
                "stasis owner");
        var attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.UP,
                Blocks.f_50069_);
        var probe = new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(
                owner.m_20148_());

        try {
            // If stasis cannot be set, or setting it throws, the stasis runtime is cleared before
            // cleanup so the removed paper leaves no stopped state behind.
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(attachment, 20),
                    "Focused fixture must place the paper under deterministic time stasis");
        } catch (RuntimeException failure) {
            TimeStasisHandler.clearEntityRuntime(attachment);
            TalismanMechanismTriggerGameTestSupport.cleanup(
                    level, probe, attachment, owner);
            throw failure;
        }
        // A full rising and falling pulse is offered while the paper is stopped; the test expects
        // the rising edge to be kept, not lost with the drop.
        attachment.observeMechanismPower(true);
        attachment.observeMechanismPower(false);
        // At 5L the paper must still exist, have fired nothing, keep PendingMechanismEdge in its
        // saved state, and still be stopped.
        helper.m_177306_(5L, () -> {
            try {
                var state = attachment.m_20240_(new CompoundTag());
                helper.m_246336_(
                        !attachment.m_213877_()
                                && probe.joinCount() == 0
                                && state.m_128471_("PendingMechanismEdge")
                                && TimeStasisHandler.isEntityStopped(attachment),
                        "Time stasis must postpone execution without consuming the durable edge");
            } catch (RuntimeException failure) {
                TimeStasisHandler.clearEntityRuntime(attachment);
                TalismanMechanismTriggerGameTestSupport.cleanup(
                        level, probe, attachment, owner);
                throw failure;
            }
            // Stasis is released only on the success path, so the later callback can observe the
            // same pending edge resuming.
            TimeStasisHandler.clearEntityRuntime(attachment);
        });
        // At 18L the released paper must have run its stored edge exactly once: removed, with one
        // projectile joined.
        helper.m_177306_(18L, () -> {
            try {
                helper.m_246336_(
                        attachment.m_213877_() && probe.joinCount() == 1,
                        "Releasing stasis must resume the same edge exactly once");
                helper.m_177412_();
            } finally {
                // Clearing stasis again in finally covers a run where the 5L callback never
                // reached its release.
                TimeStasisHandler.clearEntityRuntime(attachment);
                TalismanMechanismTriggerGameTestSupport.cleanup(
                        level, probe, attachment, owner);
            }
        });
    }

    /** One level tick drains exactly 128 of 129 due papers and defers the rest. */
    @GameTest(
            m_177043_ = SCHEDULER_BUDGET_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void sharedSchedulerDrainsExactlyOneHundredTwentyEightOfOneHundredTwentyNine(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        var level = helper.m_177100_();
        // Absolute positions are taken for the owner and anchor so the chunk checks below can test
        // them before anything spawns.
        var ownerPos = helper.m_177449_(new BlockPos(3, 3, 3));
        var anchor = helper.m_177449_(new BlockPos(8, 5, 8));
        // A one-element array lets the sequence callbacks assign the owner later while the lambdas
        // still capture an effectively final variable.
        var owner = new Zombie[1];
        // Capacity 129 is one more than the 128 papers the test expects a single tick to inspect.
        var attachments = new ArrayList<TalismanAttachmentEntity>(129);
        // Shared lineage context, saturated before the pulse.
        var saturated = TalismanExecutionGuard.Context.root();

        // Wait for both chunks to tick entities, spawn the fixture, wait until it resolves, then pulse.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_143319_(new ChunkPos(ownerPos).m_45588_())
                                && level.m_143340_(ownerPos)
                                && level.m_143319_(new ChunkPos(anchor).m_45588_())
                                && level.m_143340_(anchor),
                        "Budget fixture owner and anchor chunks must publish and tick entities before admission; owner="
                                + ownerPos
                                + ", anchor=" + anchor))
                .m_177562_(() -> {
                    // Spawning happens only after the chunk readiness check passes, so the papers
                    // are not created in chunks that are not yet ticking entities.
                    owner[0] = TalismanExpandedRuntimeGameTestSupport.mob(
                            helper,
                            EntityType.f_20501_,
                            new BlockPos(3, 3, 3),
                            "budget owner");
                    level.m_7731_(
                            anchor,
                            Blocks.f_50752_.m_49966_(),
                            3);
                    // All 129 REGENERATION papers share one anchor and the same saturated context
                    // object, so they form a single lineage for the guard.
                    for (int index = 0; index < 129; index++) {
                        attachments.add(TalismanMechanismTriggerGameTestSupport
                                .addAttachmentOnExistingSupport(
                                        helper,
                                        owner[0],
                                        anchor,
                                        Direction.UP,
                                        TalismanGlyphCatalog.REGENERATION,
                                        saturated));
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        owner[0] != null
                                && !owner[0].m_213877_()
                                && level.m_8791_(owner[0].m_20148_()) == owner[0]
                                && level.m_6815_(owner[0].m_19879_()) == owner[0]
                                && level.m_143340_(owner[0].m_20183_())
                                && level.m_143319_(new ChunkPos(anchor).m_45588_())
                                && level.m_143340_(anchor)
                                && attachments.size() == 129
                                && attachments.stream().allMatch(attachment ->
                                        !attachment.m_213877_()
                                                && level.m_8791_(attachment.m_20148_()) == attachment
                                                && level.m_6815_(attachment.m_19879_()) == attachment
                                                && level.m_143340_(attachment.m_20183_())),
                        "All 129 budget papers and their owner must be exactly UUID/id resolvable and entity-ticking before the pulse; papers="
                                + attachments.size()
                                + ", anchor=" + anchor))
                .m_177562_(() -> {
                    // The claim on the shared lineage is made before any edge is offered; if it
                    // fails or throws, every paper and the owner are removed before rethrowing.
                    try {
                        helper.m_246336_(
                                TalismanExecutionGuard.tryClaim(level, saturated, 160, 0),
                                "Budget fixture must saturate only its private lineage");
                    } catch (RuntimeException failure) {
                        TalismanMechanismTriggerGameTestSupport.cleanup(
                                level, null, attachments.toArray(Entity[]::new));
                        TalismanMechanismTriggerGameTestSupport.cleanup(
                                level, null, owner[0]);
                        throw failure;
                    }
                    // Each paper receives a rising edge in the same callback, so all of them
                    // become due together.
                    for (var attachment : attachments) {
                        attachment.observeMechanismPower(true);
                    }
                    // pulseTime is read once after the edges; dueBefore, resolvableBeforePulse and
                    // entityTicking are kept only for the failure message later.
                    long pulseTime = level.m_7654_().m_129783_().m_46467_();
                    int dueBefore =
                            TalismanAttachmentRuntimeScheduler
                                    .dueWorkCountForGameTest(level, pulseTime);
                    boolean resolvableBeforePulse = attachments.stream().allMatch(attachment ->
                            level.m_8791_(attachment.m_20148_()) == attachment);
                    boolean entityTicking = level.m_143340_(anchor);
                    try {
                        // Every paper must be registered and have nextTriggerScanAt equal to
                        // pulseTime, so all 129 fall in the same due burst.
                        helper.m_246336_(
                                attachments.stream().allMatch(attachment ->
                                        TalismanAttachmentRuntimeScheduler
                                                .isRegisteredForGameTest(level, attachment.m_20148_())
                                                && attachment.nextTriggerScanAt() == pulseTime),
                                "All 129 active edges must enter one due-tick scheduler burst");
                    } catch (RuntimeException failure) {
                        TalismanMechanismTriggerGameTestSupport.cleanup(
                                level, null, attachments.toArray(Entity[]::new));
                        TalismanMechanismTriggerGameTestSupport.cleanup(
                                level, null, owner[0]);
                        throw failure;
                    }
                    // After 1L, a paper counts as scanned when its next scan moved past pulseTime
                    // and as deferred when it still equals pulseTime; with 129 due and a limit of
                    // 128, the expected split is 128 and 1, and no paper may be removed.
                    helper.m_177306_(1L, () -> {
                        try {
                            long scanned = attachments.stream()
                                    .filter(attachment -> attachment.nextTriggerScanAt() > pulseTime)
                                    .count();
                            long deferred = attachments.stream()
                                    .filter(attachment ->
                                            attachment.nextTriggerScanAt() == pulseTime).count();
                            helper.m_246336_(
                                    scanned == 128L && deferred == 1L
                                            && attachments.stream().noneMatch(Entity::m_213877_),
                                    "One level tick must inspect exactly 128 due papers and defer the 129th; scanned="
                                            + scanned + ", deferred=" + deferred
                                            + ", dueBefore=" + dueBefore
                                            + ", resolvable=" + resolvableBeforePulse
                                            + ", entityTicking=" + entityTicking
                                            + ", anchor=" + anchor);
                            helper.m_177412_();
                        } finally {
                            // Cleanup runs in finally, so the 129 papers and the owner are removed
                            // whether the split matched or not.
                            TalismanMechanismTriggerGameTestSupport.cleanup(
                                    level, null, attachments.toArray(Entity[]::new));
                            TalismanMechanismTriggerGameTestSupport.cleanup(
                                    level, null, owner[0]);
                        }
                    });
                });
    }
}
