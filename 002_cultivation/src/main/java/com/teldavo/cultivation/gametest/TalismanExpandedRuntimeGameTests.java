/*
 * Game tests that drive the talisman runtime in four batches: Divine Sense waves that resolve
 * block attachments, anti-air target selection and aiming, status manifestations with potency,
 * duration and a targetless fallback, and projectile homing, pierce and split state carried
 * through NBT. Each batch is purged before and after it runs, and each test purges its own fixture
 * area before spawning anything. Multi-stage tests chain staged callbacks on the helper, and later
 * stages depend on state the earlier stages left behind, such as consumed attachments, removed
 * effects or registered probes. Fixtures are passed to the support cleanup from finally blocks or
 * guarded runnables so that a failed assertion still removes them.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.talisman.TalismanAttachmentTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Static-only holder for the expanded runtime tests; the private constructor below prevents
 * instances.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanExpandedRuntimeGameTests {
    private static final String DIVINE_BATCH = "talismanDivineSenseTriggerRuntimeBatch";
    private static final String ANTI_AIR_BATCH = "talismanAntiAirTriggerRuntimeBatch";
    private static final String STATUS_BATCH = "talismanStatusManifestationRuntimeBatch";
    /**
     * The only batch name that is not private, so other classes in this package can bind to the
     * same batch.
     */
    static final String PROJECTILE_BATCH = "talismanEvolutionPersistenceRuntimeBatch";

    private TalismanExpandedRuntimeGameTests() {
    }

    /**
     * Each before and after hook for every batch runs the same purge, so entities left by an
     * earlier batch or an aborted run cannot reach the next batch; the hooks differ only in the
     * batch name they bind to.
     */
    @BeforeBatch(m_177037_ = DIVINE_BATCH)
    public static void beforeDivineSenseBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @AfterBatch(m_177036_ = DIVINE_BATCH)
    public static void afterDivineSenseBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @BeforeBatch(m_177037_ = ANTI_AIR_BATCH)
    public static void beforeAntiAirBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @AfterBatch(m_177036_ = ANTI_AIR_BATCH)
    public static void afterAntiAirBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @BeforeBatch(m_177037_ = STATUS_BATCH)
    public static void beforeStatusBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @AfterBatch(m_177036_ = STATUS_BATCH)
    public static void afterStatusBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @BeforeBatch(m_177037_ = PROJECTILE_BATCH)
    public static void beforeProjectileBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    @AfterBatch(m_177036_ = PROJECTILE_BATCH)
    public static void afterProjectileBatch(ServerLevel level) {
        TalismanExpandedRuntimeGameTestSupport.purge(level);
    }

    /**
     * Stages run in order. A trial scan must consume nothing. A real scan must consume only the
     * owner's reachable attachment. A repeat scan must not re-apply the buff. Logout and server
     * stop must then release scan and snapshot state.
     */
    @GameTest(m_177043_ = DIVINE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void divineSenseWaveTriggersOnlyOwningAttachmentOnceAndNeverTrial(GameTestHelper helper) {
        // The area is purged before any fixture spawns so stray entities from an earlier test
        // cannot be counted as attachments or recipients.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "divine-owner", new BlockPos(3, 3, 3));
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer outsider =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "divine-outsider", new BlockPos(3, 3, 10));
        // The plan is a Divine Sense trigger followed by swiftness, so a resolved attachment shows
        // up only as that effect on its owner.
        List<ResourceLocation> plan = List.of(
                TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.SWIFTNESS);
        // Both attachments share one plan and differ only in owner and position, so any difference
        // in outcome comes from ownership and reach.
        TalismanAttachmentEntity owned = TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper, owner, plan, new BlockPos(7, 3, 3), true);
        TalismanAttachmentEntity foreign = TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper, outsider, plan, new BlockPos(7, 3, 7), true);
        // Cleanup is shared by all three stages and lists attachments before players.
        Runnable cleanup = () -> TalismanExpandedRuntimeGameTestSupport.cleanup(level, foreign, owned, outsider, owner);

        // The trial scan starts first so that the first stage can show a trial leaves both
        // attachments alive and grants no buff.
        DivineSenseHandler.startTrialScan(
                owner, owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.55, 0.0));
        helper.m_177306_(16L, () -> TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            helper.m_246336_(!owned.m_213877_() && !foreign.m_213877_()
                            && !owner.m_21023_(MobEffects.f_19596_),
                    "Trial Divine Sense must not offer any attached talisman wave");
            // The trial scan is cleared before the real wave so that the next stage's result can
            // only come from singleScan.
            DivineSenseHandler.clearTrialScan(owner);
            DivineSenseHandler.singleScan(owner);
        }, cleanup));
        helper.m_177306_(32L, () -> TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            // speed must be present, because the owned attachment at (7,3,3) is the one the
            // owner's wave reaches, while the outsider's attachment must stay.
            MobEffectInstance speed = owner.m_21124_(MobEffects.f_19596_);
            helper.m_246336_(owned.m_213877_() && speed != null && !foreign.m_213877_()
                            && !outsider.m_21023_(MobEffects.f_19596_),
                    "A real wave must resolve only the scanner's reached attachment");
            // Removing the buff gives the third stage a blank state: if a later wave wrongly fires
            // the consumed attachment again, the effect reappears.
            helper.m_246336_(owner.m_21195_(MobEffects.f_19596_),
                    "The first Divine Sense buff must be removable for the replay oracle");
            // A second real wave is issued here; it keeps the owner's scan active, which the next
            // stage counts.
            DivineSenseHandler.singleScan(owner);
        }, cleanup));
        // This stage is not wrapped in guarded; its own finally runs cleanup after success or
        // failure.
        helper.m_177306_(48L, () -> {
            try {
                helper.m_246336_(!owner.m_21023_(MobEffects.f_19596_) && !foreign.m_213877_(),
                        "A consumed attachment must not refresh itself on a later real wave");
                // Exactly one scan is expected, the owner's from the previous stage; a count of 2
                // would mean the replay opened a duplicate.
                helper.m_246336_(DivineSenseHandler.activeScanCountForGameTest() == 1,
                        "The replaying owner must still own exactly one active scan");
                // The logout event is built directly and passed to the handler, so release does
                // not depend on a real disconnect.
                DivineSenseHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(owner));
                helper.m_246336_(DivineSenseHandler.activeScanCountForGameTest() == 0,
                        "Logout must release the player's Divine Sense scan immediately");
                // The outsider's wave sees only its own attachment, because the owner's was
                // consumed, so the snapshot for that UUID holds exactly 1 entry.
                DivineSenseHandler.singleScan(outsider);
                helper.m_246336_(
                        DivineSenseHandler.activeScanCountForGameTest() == 1
                                && DivineSenseHandler.attachmentSnapshotSizeForGameTest(outsider.m_20148_()) == 1,
                        "The remaining owned attachment must be retained in one fixed scan snapshot");
                // The stop event is built from the level's server and must clear both the scan
                // count and the outsider's snapshot to 0.
                DivineSenseHandler.onServerStopped(new ServerStoppedEvent(level.m_7654_()));
                helper.m_246336_(
                        DivineSenseHandler.activeScanCountForGameTest() == 0
                                && DivineSenseHandler.attachmentSnapshotSizeForGameTest(outsider.m_20148_()) == 0,
                        "Server stop must release every cross-world scan and attachment snapshot");
                // Success is reported only after every check in this stage passes.
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Candidates that are hidden by a wall, allied, or only briefly airborne must be rejected
     * first. After that, a live attachment must fire once at a visible hostile flyer and aim at
     * it.
     */
    @GameTest(m_177043_ = ANTI_AIR_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void antiAirSelectsOnlyVisibleHostileFlightAndAimsAtIt(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(3, 3, 3), "anti-air owner");
        TalismanAttachmentEntity attachment = TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper, owner, List.of(TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphCatalog.LIGHTNING_ARC),
                new BlockPos(8, 3, 8), false);
        Phantom hidden = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20509_, new BlockPos(14, 7, 8), "wall-hidden phantom");
        Vex ally = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20491_, new BlockPos(8, 7, 11), "allied flying vex");
        Zombie jumping = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(6, 7, 8), "transient jumping zombie");
        // These two calls set up the zombie as a transient flight candidate; the runtime must
        // record it once in observations and still reject it.
        jumping.m_20242_(true);
        jumping.m_6853_(false);
        // Wall at local x 11, z 7 to 9, y 3 to 10, which blocks sight from the attachment at x 8
        // to the phantom at x 14 on row z 8.
        buildOccludingWall(helper, 11, 7, 9, 3, 10);
        Scoreboard scoreboard = level.m_6188_();
        // Any team left under this name by an earlier run is removed first so that it can be
        // created again.
        TalismanExpandedRuntimeGameTestSupport.removeAntiAirTeam(level);
        PlayerTeam team = scoreboard.m_83492_("taExpandedAir");
        // Owner and ally join one team, which is what makes the vex allied; the rejection check
        // confirms this through owner.m_7307_(ally).
        scoreboard.m_6546_(owner.m_6302_(), team);
        scoreboard.m_6546_(ally.m_6302_(), team);
        // The runtime writes per-candidate counts into this map; it is kept outside the call so
        // the test can read how often the jumping zombie was seen.
        Map<UUID, Integer> observations = new HashMap<>();
        Runnable cleanupBase = () -> {
            TalismanExpandedRuntimeGameTestSupport.removeAntiAirTeam(level);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, attachment, jumping, ally, hidden, owner);
        };
        // The rejection check runs before the jumping zombie is removed; removing it afterwards
        // keeps it out of the live trigger phase, where only the visible phantom should be chosen.
        TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            assertRejectedAntiAirCandidates(helper, level, attachment, owner, ally, jumping, observations);
            jumping.m_146870_();
            startAntiAirTriggerAssertion(helper, attachment, owner, cleanupBase);
        }, cleanupBase);
    }

    /**
     * Four attachments run against cow fixtures. The owner must get the beneficial effects, the
     * target must get the offensive ones, and the Damage x2 plan must cause twice the direct loss.
     * After that, the targetless fallback subtest is started.
     */
    @GameTest(m_177043_ = STATUS_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void statusManifestationsRouteRecipientsAndApplyPotencyDuration(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Cow owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(3, 3, 3), "status owner");
        Cow hostile = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(8, 3, 3), "status trigger target");
        Cow doubledHostile = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(10, 3, 3), "doubled poison trigger target");
        TalismanAttachmentEntity regeneration = TalismanExpandedRuntimeGameTestSupport.statusAttachment(
                helper, owner, TalismanGlyphCatalog.REGENERATION, new BlockPos(5, 3, 5));
        TalismanAttachmentEntity swiftness = TalismanExpandedRuntimeGameTestSupport.statusAttachment(
                helper, owner, TalismanGlyphCatalog.SWIFTNESS, new BlockPos(6, 3, 5));
        TalismanAttachmentEntity poison = TalismanExpandedRuntimeGameTestSupport.poisonEffectAttachment(
                helper, owner, TalismanGlyphCatalog.NEARBY_LIVING, new BlockPos(7, 3, 5));
        TalismanAttachmentEntity doubledPoison = TalismanExpandedRuntimeGameTestSupport.poisonDamageAttachment(
                helper, owner, TalismanGlyphCatalog.NEARBY_LIVING, new BlockPos(8, 3, 5));
        // Health is recorded before execution so the loss caused by poison's direct damage can be
        // measured.
        float hostileHealth = hostile.m_21223_();
        float doubledHostileHealth = doubledHostile.m_21223_();
        try {
            // The && chain stops at the first failed execution, so later attachments are not
            // executed once one fails.
            helper.m_246336_(executeStatus(regeneration, owner, hostile)
                            && executeStatus(swiftness, owner, hostile)
                            && executeStatus(poison, owner, hostile)
                            && executeStatus(doubledPoison, owner, doubledHostile),
                    "Every bounded status plan must execute through attached runtime");
            // Amplifier 1 is level II because amplifiers count from zero; 400 ticks is twenty
            // seconds and 1200 is sixty at twenty ticks per second.
            assertEffect(helper, owner, MobEffects.f_19605_, 1, 400,
                    "Regeneration must buff the talisman owner at potency II for twenty seconds");
            assertEffect(helper, owner, MobEffects.f_19596_, 1, 1200,
                    "Swiftness must buff the talisman owner at potency II for sixty seconds");
            assertEffect(helper, hostile, MobEffects.f_19614_, 1, 400,
                    "Poison must debuff the hostile trigger target at potency II for twenty seconds");
            helper.m_246336_(hostile.m_21223_() < hostileHealth,
                    "Poison must also deal immediate scaled direct damage to its hostile target");
            float ordinaryLoss = hostileHealth - hostile.m_21223_();
            float doubledLoss = doubledHostileHealth - doubledHostile.m_21223_();
            // Worked example: if the ordinary target lost 2.0 health, the doubled target must lose
            // between 3.99 and 4.01.
            helper.m_246336_(Math.abs(doubledLoss - ordinaryLoss * 2.0F) <= 0.01F,
                    "Damage x2 must exactly double poison's scaled direct damage");
            helper.m_246336_(!hostile.m_21023_(MobEffects.f_19605_)
                            && !hostile.m_21023_(MobEffects.f_19596_)
                            && !owner.m_21023_(MobEffects.f_19614_),
                    "Beneficial and offensive attached status targets must never be swapped");
            // The fallback subtest owns its own fixtures and cleanup and reports success itself;
            // this method's finally only removes the status fixtures.
            startTargetlessPoisonFallback(helper);
        } finally {
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, doubledPoison, poison, swiftness, regeneration,
                    doubledHostile, hostile, owner);
        }
    }

    /**
     * Builds an isolated arena and fires a targetless Divine Sense poison plan. The fallback must
     * pass over a nearer ally and a wall-hidden cow and hit the farther visible cow. Cleanup can
     * be reached from three paths: the success stage, the watchdog and a setup exception. The
     * compareAndSet flag makes sure only the first of them purges and restores terrain.
     */
    private static void startTargetlessPoisonFallback(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Original block states keyed by absolute position, so that restoreTerrain can put the
        // arena back.
        Map<BlockPos, BlockState> terrain = new HashMap<>();
        AtomicBoolean cleaned = new AtomicBoolean();
        Runnable cleanup = () -> {
            if (!cleaned.compareAndSet(false, true)) {
                return;
            }
            TalismanExpandedRuntimeGameTestSupport.purge(level);
            restoreTerrain(level, terrain);
        };
        try {
        // The terrain is prepared before spawning so that the mobs stand on the new floor rather
        // than on whatever was there before.
        prepareTargetlessFallbackTerrain(helper, terrain);

        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(17, 3, 20), "fallback owner");
        owner.m_21530_();
        Cow friendly = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(20, 3, 22), "fallback friendly");
        Cow hidden = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(24, 3, 20), "fallback hidden target");
        Cow visible = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(20, 3, 26), "fallback visible target");
        TalismanAttachmentEntity poison = TalismanExpandedRuntimeGameTestSupport.poisonDamageAttachment(
                helper, owner, TalismanGlyphCatalog.DIVINE_SENSE, new BlockPos(20, 3, 20));
        // Wall at local x 22, z 19 to 21, y 3 to 7, between the attachment at x 20 and the hidden
        // cow at x 24 on row z 20.
        buildOccludingWall(helper, 22, 19, 21, 3, 7);
        Scoreboard scoreboard = level.m_6188_();
        // A stale team with this name is removed before it is created again; owner and friendly
        // then share it so that the friendly cow counts as an ally.
        TalismanExpandedRuntimeGameTestSupport.removeStatusTeam(level);
        PlayerTeam team = scoreboard.m_83492_("taExpandedStatus");
        scoreboard.m_6546_(owner.m_6302_(), team);
        scoreboard.m_6546_(friendly.m_6302_(), team);
        float visibleHealth = visible.m_21223_();
        // Wait until every fixture is resolvable through the server UUID index before executing.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(level.m_8791_(owner.m_20148_()) == owner
                                && level.m_8791_(friendly.m_20148_()) == friendly
                                && level.m_8791_(hidden.m_20148_()) == hidden
                                && level.m_8791_(visible.m_20148_()) == visible,
                        "Targetless fallback fixtures must publish to the server UUID index"))
                .m_177562_(() -> {
            try {
                // A null target with the DIVINE_SENSE trigger forces the runtime to choose a
                // recipient itself; executeStatus then uses the anchor face as the direction.
                helper.m_246336_(executeStatus(poison, owner, null, TalismanTriggerType.DIVINE_SENSE),
                        "Targetless Divine Sense poison must resolve through loaded-only fallback");
                // Untouched fixtures must stay at maximum health with no poison, so any stray hit
                // on the ally or the hidden cow fails the check.
                helper.m_246336_(visible.m_21223_() < visibleHealth
                                && visible.m_21023_(MobEffects.f_19614_)
                                && hidden.m_21223_() == hidden.m_21233_() && !hidden.m_21023_(MobEffects.f_19614_)
                                && friendly.m_21223_() == friendly.m_21233_()
                                && !friendly.m_21023_(MobEffects.f_19614_),
                        "Fallback must skip the nearer ally and wall-hidden target for the visible foe");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
        // Watchdog at 80: if the success stage already cleaned up it does nothing; otherwise it
        // fails the test and cleans up.
        helper.m_177306_(80L, () -> {
            if (cleaned.get()) {
                return;
            }
            try {
                helper.m_246336_(false,
                        "Targetless fallback fixtures did not enter every UUID index before the bounded watchdog");
            } finally {
                cleanup.run();
            }
        });
        } catch (RuntimeException | Error failure) {
            // A failure during setup cleans up at once and rethrows; the flag stops the scheduled
            // paths from cleaning a second time.
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Saves a homing, piercing, splitting projectile and edits its tag into a consumed-pierce
     * state. It reloads that tag and checks that steering and the NBT fields survive. It then
     * checks that a split child reloads cleanly and that a contradictory copy of the child's tag
     * is removed.
     */
    @GameTest(m_177043_ = PROJECTILE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void projectileEvolutionLedgerSurvivesSaveLoadAndRejectsTamper(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Cow owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(2, 3, 2), "projectile ledger owner");
        // Plan: lightning arc carrying homing, pierce plus one and split modifiers, compiled below
        // into a single projectile operation.
        TalismanPlan plan = TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.LIGHTNING_ARC,
                        TalismanGlyphCatalog.HOMING,
                        TalismanGlyphCatalog.PIERCE_PLUS_ONE,
                        TalismanGlyphCatalog.SPLIT));
        CompiledTalismanOperation.Projectile operation =
                TalismanExpandedRuntimeGameTestSupport.compileProjectile(helper, plan);
        BlockPos originBlock = helper.m_177449_(new BlockPos(8, 8, 8));
        // Offset the target so it stays within the origin's chunk.
        int targetOffsetX = (originBlock.m_123341_() & 15) <= 11 ? 3 : -3;
        int targetOffsetZ = (originBlock.m_123343_() & 15) <= 11 ? 3 : -3;
        BlockPos targetBlock = originBlock.m_7918_(targetOffsetX, 0, targetOffsetZ);
        // The corridor is cleared before the target spawns so that blocks cannot block the
        // steering the round trip measures.
        clearHomingCorridor(level, originBlock, targetBlock);
        Cow target = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, helper.m_177452_(targetBlock), "persisted homing target");
        target.m_20242_(true);
        UUID targetUuid = target.m_20148_();
        // A random UUID that matches no entity, used only as the single entry in the consumed
        // pierce ledger.
        UUID piercedUuid = UUID.randomUUID();
        TalismanProjectileEntity source = TalismanExpandedRuntimeGameTestSupport.projectile(helper);
        Vec3 origin = Vec3.m_82512_(originBlock);
        // The projectile is configured with the encoded plan, the operation's slot index plus one,
        // an initial +x direction at speed 0.25, a root execution context and the target's UUID.
        source.configureManifestation(
                owner,
                TalismanPlanCodec.encode(plan),
                operation.slotIndex() + 1,
                operation.type(),
                operation.modifiers(),
                origin,
                new Vec3(1.0, 0.0, 0.0),
                0.25,
                TalismanExecutionGuard.Context.root(),
                targetUuid);
        // The saved tag is edited into a consistent consumed state: zero remaining pierces and one
        // ledger entry, as if the single extra pierce had been spent on piercedUuid.
        CompoundTag consumed = source.m_20240_(new CompoundTag());
        consumed.m_128405_("RemainingPierces", 0);
        consumed.m_128388_("PiercedEntities", uuidArray(piercedUuid));

        TalismanProjectileEntity restored = TalismanExpandedRuntimeGameTestSupport.projectile(helper);
        restored.m_20258_(consumed);
        TalismanProjectileEntity child = TalismanExpandedRuntimeGameTestSupport.projectile(helper);
        TalismanProjectileEntity childReload = TalismanExpandedRuntimeGameTestSupport.projectile(helper);
        // All reload projectiles are created up front so that the finally block can remove each of
        // them even if an early assertion throws.
        TalismanProjectileEntity tampered = TalismanExpandedRuntimeGameTestSupport.projectile(helper);
        try {
            CompoundTag childTag = assertCanonicalProjectileRoundTrip(helper, level, restored, child, childReload,
                    owner, target, targetUuid, piercedUuid);
            assertHostileProjectileImageFailsClosed(helper, level, tampered, childTag);
            helper.m_177412_();
        } finally {
            TalismanExpandedRuntimeGameTestSupport.cleanup(
                    level, tampered, childReload, child, restored, source, target, owner);
        }
    }

    /**
     * One direct call to the selector with the wall, the ally and the jumping zombie in place must
     * return null. The map must show the jumper observed exactly once, which shows it was
     * considered and then rejected rather than never seen.
     */
    private static void assertRejectedAntiAirCandidates(GameTestHelper helper, ServerLevel level,
                                                        TalismanAttachmentEntity attachment, Zombie owner,
                                                        Vex ally, Zombie jumping, Map<UUID, Integer> observations) {
        LivingEntity rejected = TalismanAttachmentTriggerRuntime.findAntiAirTarget(
                level, attachment, owner, observations);
        helper.m_246336_(rejected == null
                        && observations.getOrDefault(jumping.m_20148_(), 0) == 1
                        && owner.m_7307_(ally),
                "LOS, ally, and one-frame jump candidates must all be rejected");
    }

    /**
     * Spawns the visible phantom at (8,8,14) and works out the expected aim from the attachment's
     * activation origin to the phantom's m_146892_ point. It registers a probe for projectiles
     * owned by the owner, then adds the attachment to the level so that its own runtime fires.
     * Cleanup unregisters the probe and removes the phantom before the base cleanup.
     */
    private static void startAntiAirTriggerAssertion(GameTestHelper helper,
                                                     TalismanAttachmentEntity attachment, Zombie owner,
                                                     Runnable cleanupBase) {
        ServerLevel level = helper.m_177100_();
        Phantom visible = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20509_, new BlockPos(8, 8, 14), "visible hostile phantom");
        Vec3 expectedDirection = visible.m_146892_().m_82546_(attachment.activationOrigin()).m_82541_();
        TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe probe =
                new TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe(owner.m_20148_());
        TalismanExpandedRuntimeGameTestSupport.registerProbe(probe);
        Runnable cleanup = () -> {
            TalismanExpandedRuntimeGameTestSupport.unregisterProbe(probe);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, visible);
            cleanupBase.run();
        };
        TalismanExpandedRuntimeGameTestSupport.guarded(() -> {
            // Until this point the attachment was only queried directly; adding it to the level
            // lets the live trigger path run.
            helper.m_246336_(level.m_7967_(attachment),
                    "Anti-air attachment must enter the authoritative level");
            helper.m_177306_(12L, () -> assertAntiAirTrigger(
                    helper, attachment, visible, expectedDirection, probe, cleanup));
        }, cleanup);
    }

    private static void assertAntiAirTrigger(GameTestHelper helper, TalismanAttachmentEntity attachment,
                                             Phantom visible, Vec3 expectedDirection,
                                             TalismanExpandedRuntimeGameTestSupport.ProjectileJoinProbe probe,
                                             Runnable cleanup) {
        try {
            // A near-zero velocity (squared length below 1e-8) cannot be normalized, so it is
            // given alignment -1, which fails the check. Otherwise the dot product of unit vectors
            // above 0.999 means the aim is within about 2.6 degrees.
            double alignment = probe.velocity.m_82556_() < 1.0e-8
                    ? -1.0 : probe.velocity.m_82541_().m_82526_(expectedDirection);
            // The attachment must be gone and exactly one projectile must have joined, aimed at
            // the visible phantom's UUID.
            helper.m_246336_(attachment.m_213877_() && probe.joins == 1
                            && visible.m_20148_().equals(probe.targetUuid) && alignment > 0.999,
                    "Anti-air runtime must select and aim only at the visible hostile flyer");
            helper.m_177412_();
        } finally {
            cleanup.run();
        }
    }

    /**
     * Adds the restored projectile and ticks it once. Its velocity must swing more than 0.1 in dot
     * product toward the centre of the target's box, and its state must match the consumed tag. It
     * then saves a split child, checks its NBT, reloads it and ticks it once. The child's tag is
     * returned for the tamper check.
     */
    private static CompoundTag assertCanonicalProjectileRoundTrip(GameTestHelper helper, ServerLevel level,
                                                                  TalismanProjectileEntity restored,
                                                                  TalismanProjectileEntity child,
                                                                  TalismanProjectileEntity childReload,
                                                                  Cow owner, Cow target, UUID targetUuid,
                                                                  UUID piercedUuid) {
        helper.m_246336_(level.m_7967_(restored), "Canonical consumed projectile must re-enter the server level");
        Vec3 desiredDirection = target.m_20191_().m_82399_().m_82546_(restored.m_20182_()).m_82541_();
        double initialAlignment = restored.m_20184_().m_82541_().m_82526_(desiredDirection);
        // One tick only; tickProjectile stops early if the projectile has been removed, and the
        // next check then fails on the removed flag.
        tickProjectile(restored, 1);
        double steeredAlignment = restored.m_20184_().m_82541_().m_82526_(desiredDirection);
        helper.m_246336_(!restored.m_213877_() && restored.homing() && restored.remainingPierces() == 0
                        && restored.remainingSplitApplications() == 1 && restored.splitGeneration() == 0
                        && targetUuid.equals(restored.targetUuid()) && steeredAlignment > initialAlignment + 0.1,
                "Canonical homing, target, pierce, and split state must validate and steer "
                        + "[removed=" + restored.m_213877_()
                        + ", homing=" + restored.homing()
                        + ", pierces=" + restored.remainingPierces()
                        + ", splits=" + restored.remainingSplitApplications()
                        + ", generation=" + restored.splitGeneration()
                        + ", target=" + restored.targetUuid()
                        + ", expectedTarget=" + targetUuid
                        + ", initialAlignment=" + initialAlignment
                        + ", steeredAlignment=" + steeredAlignment + "]");
        CompoundTag roundTrip = restored.m_20240_(new CompoundTag());
        // The parent must still hold 1 split application at generation 0.
        assertProjectileNbt(helper, roundTrip, targetUuid, piercedUuid, 1, 0);

        child.configureSplitChildFrom(restored, owner, 0, 1, 0, restored.m_20182_(),
                new Vec3(1.0, 0.0, 0.0), 0.25);
        CompoundTag childTag = child.m_20240_(new CompoundTag());
        // The child's tag must show 0 split applications at generation 1 and carry the same target
        // and pierce ledger.
        assertProjectileNbt(helper, childTag, targetUuid, piercedUuid, 0, 1);
        childReload.m_20258_(childTag);
        helper.m_246336_(level.m_7967_(childReload), "Canonical split child must re-enter the server level");
        // A single tick lets the child check its state; because the ledger agrees with zero
        // remaining pierces, it must survive.
        childReload.m_8119_();
        helper.m_246336_(!childReload.m_213877_(),
                "Reloaded split child must retain its consumed pierce ledger authority");
        return childTag;
    }

    /**
     * Fills the box around origin and target with the default state of Blocks.f_50016_. The box is
     * padded by 1 on each side and by 2 above. Example: origin (8,8,8) and target (11,8,11) give
     * min (7,7,7) and max (12,10,12), a box of 6 by 4 by 6, so 144 positions.
     */
    private static void clearHomingCorridor(ServerLevel level, BlockPos origin, BlockPos target) {
        BlockPos min = new BlockPos(
                Math.min(origin.m_123341_(), target.m_123341_()) - 1,
                Math.min(origin.m_123342_(), target.m_123342_()) - 1,
                Math.min(origin.m_123343_(), target.m_123343_()) - 1);
        BlockPos max = new BlockPos(
                Math.max(origin.m_123341_(), target.m_123341_()) + 1,
                Math.max(origin.m_123342_(), target.m_123342_()) + 2,
                Math.max(origin.m_123343_(), target.m_123343_()) + 1);
        for (BlockPos position : BlockPos.m_121940_(min, max)) {
            level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Copies the child's tag and gives it the tampered entity's own UUID so that it does not clash
     * with childReload, which is already in the level. It then claims one remaining pierce while
     * the ledger still lists a pierced entity. One tick must remove the projectile.
     */
    private static void assertHostileProjectileImageFailsClosed(GameTestHelper helper, ServerLevel level,
                                                                TalismanProjectileEntity tampered,
                                                                CompoundTag childTag) {
        CompoundTag hostile = childTag.m_6426_();
        hostile.m_128362_("UUID", tampered.m_20148_());
        hostile.m_128405_("RemainingPierces", 1);
        tampered.m_20258_(hostile);
        helper.m_246336_(level.m_7967_(tampered), "Hostile projectile image must enter only for validation");
        tampered.m_8119_();
        helper.m_246336_(tampered.m_213877_(),
                "Contradictory remaining-pierce and consumed-ledger NBT must fail closed");
    }

    /**
     * Ticks at most the given count and stops as soon as the projectile is removed, so no tick
     * runs on a removed entity.
     */
    private static void tickProjectile(TalismanProjectileEntity projectile, int ticks) {
        for (int index = 0; index < ticks && !projectile.m_213877_(); index++) {
            projectile.m_8119_();
        }
    }

    /**
     * Uses NEARBY_LIVING, which every call with a target in the status test relies on.
     */
    private static boolean executeStatus(TalismanAttachmentEntity attachment, LivingEntity owner,
                                         LivingEntity target) {
        return executeStatus(attachment, owner, target, TalismanTriggerType.NEARBY_LIVING);
    }

    /**
     * With a target, the direction runs from the attachment to the target's m_146892_ point and is
     * not normalized; without one, it is the anchor face's unit normal, so the executor always
     * gets a non-null direction.
     */
    private static boolean executeStatus(TalismanAttachmentEntity attachment, LivingEntity owner,
                                         LivingEntity target, TalismanTriggerType trigger) {
        Vec3 direction = target == null
                ? Vec3.m_82528_(attachment.anchorFace().m_122436_())
                : target.m_146892_().m_82546_(attachment.m_20182_());
        return TalismanExecutor.executeAttached(attachment, owner, target, direction, trigger);
    }

    /**
     * The failure message adds the actual amplifier and duration, or "none" if the effect is
     * missing, so a mismatch can be diagnosed from the log.
     */
    private static void assertEffect(GameTestHelper helper, LivingEntity target, MobEffect effect,
                                     int amplifier, int duration, String message) {
        MobEffectInstance instance = target.m_21124_(effect);
        helper.m_246336_(instance != null
                        && instance.m_19564_() == amplifier
                        && instance.m_19557_() == duration,
                message + " [actual=" + (instance == null
                        ? "none" : instance.m_19564_() + "/" + instance.m_19557_()) + "]");
    }

    /**
     * Places one column wall at a fixed local x over inclusive z and y ranges; each local position
     * is converted through helper.m_177449_ before the block is set.
     */
    private static void buildOccludingWall(GameTestHelper helper, int localX, int minZ, int maxZ, int minY, int maxY) {
        ServerLevel level = helper.m_177100_();
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                level.m_7731_(helper.m_177449_(new BlockPos(localX, y, z)),
                        Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /**
     * Covers local x 16 to 25, y 2 to 7 and z 18 to 27, which is 600 positions. Each original
     * state is stored before it is overwritten. Layer y 2 gets the same block the walls use, and
     * every layer above gets f_50016_.
     */
    private static void prepareTargetlessFallbackTerrain(GameTestHelper helper,
                                                         Map<BlockPos, BlockState> terrain) {
        ServerLevel level = helper.m_177100_();
        for (int x = 16; x <= 25; x++) {
            for (int y = 2; y <= 7; y++) {
                for (int z = 18; z <= 27; z++) {
                    BlockPos absolute = helper.m_177449_(new BlockPos(x, y, z));
                    terrain.put(absolute, level.m_8055_(absolute));
                    level.m_7731_(absolute, y == 2
                            ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Writes each saved state back; if setup failed before anything was saved, the map is empty
     * and nothing changes.
     */
    private static void restoreTerrain(ServerLevel level, Map<BlockPos, BlockState> terrain) {
        terrain.forEach((pos, state) -> level.m_7731_(pos, state, 2));
    }

    /**
     * Most significant bits first, then least, which is the layout compared against the
     * PiercedEntities field.
     */
    private static long[] uuidArray(UUID uuid) {
        return new long[]{uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()};
    }

    /**
     * Remaining pierces must be 0 in every saved image, because both the parent and the split
     * child inherit the consumed ledger.
     */
    private static void assertProjectileNbt(GameTestHelper helper, CompoundTag tag,
                                            UUID targetUuid, UUID piercedUuid,
                                            int remainingSplits, int generation) {
        helper.m_246336_(tag.m_128471_("Homing") && tag.m_128451_("RemainingPierces") == 0
                        && tag.m_128451_("RemainingSplitApplications") == remainingSplits
                        && tag.m_128451_("SplitGeneration") == generation
                        && tag.m_128403_("Target") && targetUuid.equals(tag.m_128342_("Target"))
                        && Arrays.equals(tag.m_128467_("PiercedEntities"), uuidArray(piercedUuid)),
                "Projectile NBT must preserve homing, target, split, and consumed pierce ledger");
    }
}
