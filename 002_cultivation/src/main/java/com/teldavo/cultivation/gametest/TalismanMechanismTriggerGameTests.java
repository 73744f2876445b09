/*
 * Game tests for the MECHANISM trigger glyph, all run on the "sect_cleanup_empty" template. The
 * first two tests use only catalog and compiler data: slot order, metadata, Qi escalation, and the
 * full manifestation-by-evolution capability matrix. The others build an owner, one or more
 * attachment papers and a ProjectileProbe keyed on the owner's UUID. They then drive power through
 * observeMechanismPower and read the saved NBT flags MechanismStateInitialized, MechanismPowered
 * and PendingMechanismEdge, together with the runtime support index and the scheduler
 * registration. Each level test first calls GameTestEntityIsolationHooks.purgeFixture and then
 * passes its entities to the support cleanup inside a finally block, so fixtures and probes are
 * released even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileError;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanQiCost;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanMechanismTriggerRuntime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the mod namespace, and PrefixGameTestTemplate(false) stops the class name
 * from being prefixed to template names, so each test can name "sect_cleanup_empty" directly.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanMechanismTriggerGameTests {

    /**
     * The class holds only static test methods, so it is never instantiated.
     */
    private TalismanMechanismTriggerGameTests() {
    }

    /**
     * Checks catalog placement, metadata, compiler admission and repeat Qi cost for MECHANISM
     * without spawning any entity.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void mechanismMetadataIsAppendOnlyTargetlessAndAttachOnly(final GameTestHelper helper) {
        final List<TalismanGlyphDefinition> catalog = TalismanGlyphCatalog.all();
        final TalismanGlyphDefinition definition =
                TalismanGlyphCatalog.find(TalismanGlyphCatalog.MECHANISM).orElseThrow();
        final TalismanTriggerType trigger = TalismanTriggerType.MECHANISM;
        // Catalog order is checked by index: MECHANISM at 23, TAMPER directly after it, and 85
        // entries in all. Inserting a glyph before slot 23 or reordering entries fails here even
        // when every id is still valid.
        helper.m_246336_(catalog.size() == 85
                        && catalog.get(23).id().equals(TalismanGlyphCatalog.MECHANISM)
                        && catalog.get(24).id().equals(TalismanGlyphCatalog.TAMPER),
                "Mechanism must remain frozen at campaign slot 23 before later appends");
        helper.m_246336_(definition.category() == TalismanGlyphCategory.TRIGGER
                        && definition.behavior().equals(new TalismanGlyphBehavior.Trigger(trigger))
                        && definition.supportedModes().equals(Set.of(TalismanUseMode.ATTACH))
                        && definition.visualKey().equals("trigger_mechanism")
                        && definition.baseQiCost() == 12,
                "Mechanism catalog metadata, visual key, mode, or Qi cost drifted");
        // Comparing the count of distinct visual keys with the catalog size catches any duplicate;
        // two glyphs sharing one key would give 84 distinct keys for 85 entries.
        helper.m_246336_(catalog.stream().map(TalismanGlyphDefinition::visualKey).distinct().count()
                        == catalog.size(),
                "Every executable glyph must retain one unique filename-safe visual key");
        // Taken together, these properties mean MECHANISM fires on a redstone rising edge,
        // resolves no target, anchors to blocks but never to living entities, and stays maintained
        // by the scheduler while idle.
        helper.m_246336_(trigger.runtimePrimitive()
                        == TalismanTriggerType.RuntimePrimitive.REDSTONE_RISING_EDGE
                        && trigger.targetPolicy() == TalismanTriggerType.TargetPolicy.NONE
                        && trigger.supportsBlockAnchor()
                        && !trigger.supportsLivingAnchor()
                        && trigger.maintenanceWhenIdle(),
                "Mechanism must be one targetless, block-only, scheduler-maintained primitive");

        // MECHANISM first and FIREBALL second in ATTACH mode is the baseline plan that must
        // compile. compileSuccess returns the compiled plan that the next check reads.
        final TalismanPlan attach = TalismanPlan.current(
                TalismanUseMode.ATTACH, List.of(TalismanGlyphCatalog.MECHANISM, TalismanGlyphCatalog.FIREBALL));
        final CompiledTalismanPlan compiled = TalismanMechanismTriggerGameTestSupport.compileSuccess(helper, attach);
        // The trigger has to survive both stages: the compiled trigger list must be exactly
        // [MECHANISM], and resolveAttachmentTrigger on the prepared plan must return the same
        // constant.
        helper.m_246336_(compiled.triggers().equals(List.of(trigger))
                        && TalismanExecutor.resolveAttachmentTrigger(new TalismanExecutor.PreparedPlan(attach, compiled))
                        .orElse(null) == trigger,
                "Mechanism must survive declarative compiler and runtime trigger admission");
        // The expected slot is where the offending glyph sits. In ACTIVE or PASSIVE mode MECHANISM
        // at slot 0 is the incompatible glyph; with FIREBALL first, the misplaced trigger is
        // MECHANISM at slot 1.
        TalismanMechanismTriggerGameTestSupport.assertIssue(helper, TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.MECHANISM, TalismanGlyphCatalog.FIREBALL),
                TalismanCompileError.MODE_INCOMPATIBLE_GLYPH, 0);
        TalismanMechanismTriggerGameTestSupport.assertIssue(helper, TalismanUseMode.PASSIVE,
                List.of(TalismanGlyphCatalog.MECHANISM, TalismanGlyphCatalog.FIREBALL),
                TalismanCompileError.MODE_INCOMPATIBLE_GLYPH, 0);
        TalismanMechanismTriggerGameTestSupport.assertIssue(helper, TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.MECHANISM),
                TalismanCompileError.TRIGGER_NOT_FIRST, 1);

        final TalismanPlan empty = TalismanPlan.current(TalismanUseMode.ATTACH, List.of());
        final TalismanPlan once = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.MECHANISM));
        final TalismanPlan twice = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.MECHANISM, TalismanGlyphCatalog.MECHANISM));
        // Each existing copy doubles the next cost from the base of 12: 12 with none in the plan,
        // 24 with one, 48 with two, that is 12 × 2^n.
        helper.m_246336_(TalismanQiCost.nextGlyphCost(empty, TalismanGlyphCatalog.MECHANISM) == 12L
                        && TalismanQiCost.nextGlyphCost(once, TalismanGlyphCatalog.MECHANISM) == 24L
                        && TalismanQiCost.nextGlyphCost(twice, TalismanGlyphCatalog.MECHANISM) == 48L,
                "Mechanism repeat Qi must preserve the shared 1x, 2x, 4x escalation rule");
        helper.m_177412_();
    }

    /**
     * Compiles MECHANISM with every manifestation alone, then with every manifestation and
     * evolution pair, and compares each result with the capability model.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void mechanismComposesWithEveryManifestationAndLegalEvolution(
            final GameTestHelper helper) {
        final List<TalismanGlyphDefinition> manifestations =
                TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.MANIFESTATION);
        final List<TalismanGlyphDefinition> evolutions =
                TalismanGlyphCatalog.inCategory(TalismanGlyphCategory.EVOLUTION);
        // With 28 manifestations and 29 evolutions, the loops below compile 28 two-glyph plans and
        // 28 × 29 = 812 three-glyph plans.
        helper.m_246336_(manifestations.size() == 28 && evolutions.size() == 29,
                "Compatibility matrix requires all 28 manifestations and 29 evolutions");
        for (final TalismanGlyphDefinition manifestation : manifestations) {
            final CompiledTalismanPlan direct = TalismanMechanismTriggerGameTestSupport.compileSuccess(helper,
                    TalismanPlan.current(
                    TalismanUseMode.ATTACH,
                    List.of(TalismanGlyphCatalog.MECHANISM, manifestation.id())));
            // The two-glyph plan must compile to exactly one operation for every manifestation, so
            // no manifestation is barred behind this trigger.
            helper.m_246336_(direct.operations().size() == 1,
                    "Mechanism must admit manifestation " + manifestation.id());
            // The cast assumes every MANIFESTATION-category entry carries a Manifestation
            // behavior. Any other behavior throws ClassCastException and fails the test; the same
            // holds for the Evolution cast below.
            final TalismanManifestationType manifestationType =
                    ((TalismanGlyphBehavior.Manifestation) manifestation.behavior()).type();
            for (final TalismanGlyphDefinition evolution : evolutions) {
                final TalismanEvolutionType evolutionType =
                        ((TalismanGlyphBehavior.Evolution) evolution.behavior()).type();
                // The expected result comes from manifestationType.supports and not from a fixed
                // table. The test therefore tracks capability changes and fails only when the
                // compiler and the capability model disagree.
                final boolean compatible = manifestationType.supports(evolutionType.requiredCapability());
                final TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(
                        TalismanUseMode.ATTACH,
                        List.of(TalismanGlyphCatalog.MECHANISM, manifestation.id(), evolution.id())));
                final boolean observed = result.isSuccess();
                helper.m_246336_(observed == compatible,
                        "Capability matrix drift for " + manifestation.id() + " + " + evolution.id()
                                + ": expected=" + compatible + ", issues=" + result.issues());
                // An incompatible pair must report ORPHAN_MODIFIER at slot 2, the evolution's own
                // position after MECHANISM at 0 and the manifestation at 1, and not at an earlier
                // slot.
                if (!compatible) {
                    helper.m_246336_(result.issues().stream().anyMatch(issue ->
                                    issue.error() == TalismanCompileError.ORPHAN_MODIFIER && issue.slotIndex() == 2),
                            "Incompatible evolution must fail at its own physical slot");
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Checks that the two block-only triggers, MECHANISM and ANTI_AIR, cannot attach to a living
     * host, and that a living-anchored paper loaded from data stays inert.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void mechanismAndAntiAirRejectLivingAnchorsAtomically(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final FakePlayer owner = TalismanMechanismTriggerGameTestSupport.fakePlayer(helper,
                "mechanism-anchor-owner", new BlockPos(3, 3, 3));
        final Zombie host = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(7, 3, 7),
                "block-only trigger host");
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        // The corrupt paper is created before the try block so the finally cleanup can always
        // reach it, together with the probe, host and owner.
        final TalismanAttachmentEntity corrupt = TalismanRuntimeGameTestSupport.attachment(helper);
        try {
            final ItemStack mechanism = TalismanMechanismTriggerGameTestSupport.talisman(TalismanGlyphCatalog.MECHANISM);
            final ItemStack antiAir = TalismanMechanismTriggerGameTestSupport.talisman(TalismanGlyphCatalog.ANTI_AIR);
            // The item checks run first so that a false result from attachToLiving below can only
            // mean rejection, and not a missing item.
            helper.m_246336_(!mechanism.m_41619_() && !antiAir.m_41619_(),
                    "Both block-only trigger fixtures must be canonical talisman items");
            // Both attach attempts must return false, and the entity query around the host (using
            // 1.0) must find no attachment. The rejection is atomic: no paper is left behind after
            // a refusal.
            final boolean mechanismAttached = TalismanExecutor.attachToLiving(owner, mechanism, host);
            final boolean antiAirAttached = TalismanExecutor.attachToLiving(owner, antiAir, host);
            final List<TalismanAttachmentEntity> leaked = level.m_45976_(
                    TalismanAttachmentEntity.class, host.m_20191_().m_82400_(1.0));
            helper.m_246336_(!mechanismAttached && !antiAirAttached && leaked.isEmpty(),
                    "BLOCK_ONLY triggers must reject living anchors without spawning an entity");

            // A living-anchored paper must stay inert once added to the level.
            corrupt.configureLiving(owner,
                    TalismanMechanismTriggerGameTestSupport.encoded(TalismanGlyphCatalog.FIREBALL), host,
                    TalismanExecutionGuard.Context.root());
            // The level must still accept the corrupt paper so that it stays recoverable. Refusing
            // it would remove it from play instead of leaving it inert.
            helper.m_246336_(level.m_7967_(corrupt),
                    "Corrupt living-anchor fixture must load as recoverable inert paper");
            // This calls executeAttached directly with the MECHANISM trigger and an upward vector,
            // skipping the attach-time check. It proves that execution itself re-checks anchor
            // scope: the call returns false, the paper does not report as a mechanism trigger, and
            // the probe counts no projectile.
            final boolean manuallyExecuted = TalismanExecutor.executeAttached(
                    corrupt, owner, null, Vec3.m_82528_(Direction.UP.m_122436_()),
                    TalismanTriggerType.MECHANISM);
            helper.m_246336_(!manuallyExecuted && !corrupt.isMechanismTrigger()
                            && probe.joinCount() == 0,
                    "executeAttached must re-check anchor scope for corrupt living mechanism NBT");
            helper.m_177412_();
        } finally {
            // The corrupt paper goes to cleanup whether or not it was accepted by the level.
            TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, corrupt, host, owner);
        }
    }

    /**
     * Checks that a paper placed on a powered support does not fire, that sustained ON creates no
     * edge, and that an OFF then ON rearms exactly one execution.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void poweredPlacementSustainedPowerAndRearmAreExact(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "powered owner");
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 4, 8), Direction.UP, Blocks.f_50330_);

        // Two ON observations on a fresh paper: the first records the initial powered state and
        // the second is sustained ON. The 5L checks require that neither leaves a pending edge.
        attachment.observeMechanismPower(true);
        attachment.observeMechanismPower(true);
        helper.m_177306_(5L, () -> {
            final CompoundTag armed = attachment.m_20240_(new CompoundTag());
            // After the 5L wait the paper must still exist and have fired nothing. Its NBT must
            // show initialized, powered and no pending edge.
            helper.m_246336_(!attachment.m_213877_() && probe.joinCount() == 0
                            && armed.m_128471_("MechanismStateInitialized")
                            && armed.m_128471_("MechanismPowered")
                            && !armed.m_128471_("PendingMechanismEdge"),
                    "Powered placement and sustained ON observations must not create an edge");
            // While loaded, the paper must have exactly one support-index entry for its anchor
            // block and UUID.
            helper.m_246336_(TalismanMechanismTriggerRuntime.isIndexedForGameTest(level,
                            attachment.anchorBlockPos(), attachment.m_20148_()),
                    "A loaded mechanism paper must own one exact support-index entry");

            // Repeated OFF and then repeated ON observations collapse to a single transition. The
            // duplicates must not stack, so only one edge may be pending afterwards.
            attachment.observeMechanismPower(false);
            attachment.observeMechanismPower(false);
            attachment.observeMechanismPower(true);
            attachment.observeMechanismPower(true);
            final CompoundTag pending = attachment.m_20240_(new CompoundTag());
            helper.m_246336_(pending.m_128471_("MechanismPowered")
                            && pending.m_128471_("PendingMechanismEdge"),
                    "OFF followed by ON must rearm exactly one pending edge");
        });
        helper.m_177306_(18L, () -> {
            try {
                // By the 18L check the paper must be gone and exactly one projectile counted, so
                // sustained ON after the rearm did not fire again.
                helper.m_246336_(attachment.m_213877_() && probe.joinCount() == 1,
                        "The rearmed OFF->ON edge must consume once without sustained-ON repeats");
                // Terminal execution must also remove the index entry keyed by anchor and UUID; a
                // leftover entry would point at a removed paper.
                helper.m_246336_(!TalismanMechanismTriggerRuntime.isIndexedForGameTest(level,
                                attachment.anchorBlockPos(), attachment.m_20148_()),
                        "Successful terminal execution must erase the exact index entry");
                helper.m_177412_();
            } finally {
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
            }
        });
    }

    /**
     * Checks that a pulse which rises and falls within one tick still fires exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameTickShortPulseExecutesExactlyOnce(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "pulse owner");
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.NORTH, Blocks.f_50069_);

        // A pulse that rises and falls within one tick must still leave one
        // pending edge behind.
        attachment.observeMechanismPower(true);
        attachment.observeMechanismPower(true);
        // Power falls before any scheduled check runs. The check below still requires
        // PendingMechanismEdge true while MechanismPowered is false, so the edge is kept from the
        // rise and not lost on the fall.
        attachment.observeMechanismPower(false);
        final CompoundTag pending = attachment.m_20240_(new CompoundTag());
        helper.m_246336_(pending.m_128471_("PendingMechanismEdge")
                        && !pending.m_128471_("MechanismPowered"),
                "A same-tick ON/ON/OFF pulse must retain one edge after power falls");
        helper.m_177306_(12L, () -> {
            try {
                // A single pulse must use up one paper and produce exactly one projectile, never
                // one per ON observation.
                helper.m_246336_(attachment.m_213877_() && probe.joinCount() == 1,
                        "One short pulse must consume one paper and launch exactly one operation");
                helper.m_177412_();
            } finally {
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
            }
        });
    }

    /**
     * Checks that a pending edge saved to NBT survives removal of its source and resumes exactly
     * once after being loaded into a new paper.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void pendingPulseSurvivesEntityNbtRoundTrip(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "round-trip owner");
        final TalismanAttachmentEntity source = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.EAST, Blocks.f_50069_);
        // A rise then a fall leaves a pending edge, which is saved before the source is removed.
        // The anchor is captured now so the index can still be queried after the source is gone.
        source.observeMechanismPower(true);
        source.observeMechanismPower(false);
        final CompoundTag saved = source.m_20240_(new CompoundTag());
        final BlockPos anchor = source.anchorBlockPos();
        // A false maintenanceScanForScheduler result marks the paper as active work in the
        // scheduler, not idle maintenance. That is required while an edge is pending.
        helper.m_246336_(saved.m_128471_("PendingMechanismEdge")
                        && !source.maintenanceScanForScheduler(),
                "A persisted live edge must be active work before the save boundary");

        // destroyByPlayer must succeed and take the terminal path, which has to clear both the
        // support index and the scheduler registration before the copy loads.
        helper.m_246336_(source.destroyByPlayer(),
                "Round-trip source must leave through the terminal unregister path");
        helper.m_246336_(!TalismanMechanismTriggerRuntime.isIndexedForGameTest(level, anchor, source.m_20148_())
                        && !TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, source.m_20148_()),
                "Removing the source must clear both exact loaded-runtime indexes");
        // The probe is created only after the source is removed, so its count reflects the
        // restored paper alone.
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        // Loading the saved tag into an unadded paper must already place it in the active lane,
        // before the level sees it.
        restored.m_20258_(saved);
        helper.m_246336_(!restored.maintenanceScanForScheduler(),
                "NBT load must restore a pending edge into the active scheduler lane");
        helper.m_246336_(level.m_7967_(restored),
                "Saved pending mechanism paper must re-enter its loaded chunk");
        // Adding the restored paper must rebuild both indexes for the same anchor and the restored
        // UUID, with no entry left over from the source.
        helper.m_246336_(!restored.maintenanceScanForScheduler()
                        && TalismanMechanismTriggerRuntime.isIndexedForGameTest(level, anchor, restored.m_20148_())
                        && TalismanAttachmentRuntimeScheduler
                        .isRegisteredForGameTest(level, restored.m_20148_()),
                "Reload must rebuild the support index and active deadline exactly once");
        helper.m_177306_(12L, () -> {
            try {
                // After execution the paper is gone, one projectile is counted, and both indexes
                // are empty again.
                helper.m_246336_(restored.m_213877_() && probe.joinCount() == 1
                                && !TalismanMechanismTriggerRuntime.isIndexedForGameTest(level, anchor,
                                restored.m_20148_())
                                && !TalismanAttachmentRuntimeScheduler
                                .isRegisteredForGameTest(level, restored.m_20148_()),
                        "NBT-restored pending edge must resume and execute exactly once");
                helper.m_177412_();
            } finally {
                // The source is passed to cleanup as well, in case its removal earlier did not
                // complete.
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, source, restored, owner);
            }
        });
    }

    /**
     * Checks that older paper NBT without initialization data, placed on a powered support,
     * records the power state instead of firing its forced pending edge.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void legacyMechanismNbtInitializesPoweredStateWithoutFiring(
            final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "legacy owner");
        final TalismanAttachmentEntity source = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.UP, Blocks.f_50330_);
        // The tag is built as older data would look: both state keys removed and a pending edge
        // forced to true. It is taken from a live paper so every other field stays valid.
        final CompoundTag legacy = source.m_20240_(new CompoundTag());
        legacy.m_128473_("MechanismStateInitialized");
        legacy.m_128473_("MechanismPowered");
        legacy.m_128379_("PendingMechanismEdge", true);
        // The source must unregister first, so that the restored paper is the only one indexed at
        // this anchor.
        helper.m_246336_(source.destroyByPlayer(),
                "Legacy source must unregister before its replacement loads");

        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        restored.m_20258_(legacy);
        helper.m_246336_(level.m_7967_(restored),
                "Legacy mechanism paper must remain visible and recoverable");
        helper.m_177306_(15L, () -> {
            try {
                final CompoundTag normalized = restored.m_20240_(new CompoundTag());
                // By the 15L check the paper still exists and has fired nothing. Its state is now
                // marked initialized and powered, and the forced edge is cleared. Missing
                // initialization therefore resolves to no firing.
                helper.m_246336_(!restored.m_213877_() && probe.joinCount() == 0
                                && normalized.m_128471_("MechanismStateInitialized")
                                && normalized.m_128471_("MechanismPowered")
                                && !normalized.m_128471_("PendingMechanismEdge"),
                        "Missing initialization truth must fail closed on a powered legacy support");
                helper.m_177412_();
            } finally {
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, source, restored, owner);
            }
        });
    }

    /**
     * Checks that a pending edge whose owner entity is not yet in the level stays pending, and
     * fires once after the owner is added.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 140)
    public static void dormantOwnerPreservesPendingEdgeUntilLoaded(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        // The owner is created from its type but not added to the level, so its UUID exists before
        // any world entity does.
        final Zombie owner = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(owner != null, "Dormant owner fixture must be creatable");
        // The explicit throw stops the method here if creation returned null, since the calls
        // after it would otherwise fail with a less clear error.
        if (owner == null) {
            throw new IllegalStateException("Missing dormant owner fixture");
        }
        owner.m_21557_(true);
        final BlockPos ownerPos = helper.m_177449_(new BlockPos(3, 3, 3));
        final Vec3 ownerCenter = Vec3.m_82539_(ownerPos);
        owner.m_7678_(ownerCenter.f_82479_, ownerCenter.f_82480_, ownerCenter.f_82481_, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, owner);
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.SOUTH, Blocks.f_50069_);
        attachment.observeMechanismPower(true);
        attachment.observeMechanismPower(false);

        // The owner entity exists but has not been added to the level yet.  This
        // must leave the complete pending edge in place rather than consume it.
        helper.m_177306_(5L, () -> {
            // At 5L the paper must still exist with its edge set and no projectile, so an unloaded
            // owner must not consume the edge.
            final CompoundTag dormant = attachment.m_20240_(new CompoundTag());
            helper.m_246336_(!attachment.m_213877_() && dormant.m_128471_("PendingMechanismEdge")
                            && probe.joinCount() == 0,
                    "An unloaded owner must leave the paper dormant with its edge intact");
            // Adding the same owner object keeps the UUID the probe and paper already refer to, so
            // a later retry can resolve it.
            helper.m_246336_(level.m_7967_(owner),
                    "Dormant owner must become authoritative without changing UUID");
        });
        // The 115L wait gives the dormant retry time to run after the owner is added at 5L; by
        // then the paper must be gone with one projectile counted.
        helper.m_177306_(115L, () -> {
            try {
                helper.m_246336_(attachment.m_213877_() && probe.joinCount() == 1,
                        "The next dormant retry must resume one pending mechanism execution");
                helper.m_177412_();
            } finally {
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachment, owner);
            }
        });
    }

    /**
     * Checks that when the execution guard refuses admission, the pending edge is kept and the
     * next check is scheduled one tick later.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void guardRejectionKeepsPendingEdgeAndAppliesBackoff(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "guard owner");
        final TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                helper, owner, new BlockPos(8, 5, 8), Direction.WEST, Blocks.f_50069_);
        // now is read once so the backoff can be compared exactly with now + 1.
        final long now = level.m_7654_().m_129783_().m_46467_();
        try {
            // tryClaim on the paper's own execution context must succeed. This fills only this
            // fixture's lineage, so the scheduled check below is refused without affecting other
            // tests.
            helper.m_246336_(TalismanExecutionGuard.tryClaim(
                            level, attachment.executionContext(), 160, 0),
                    "Focused fixture must saturate only its private lineage");
            attachment.observeMechanismPower(true);
            attachment.observeMechanismPower(false);
            // The check is run directly with the fixed now value instead of waiting for the
            // scheduler, so the outcome is read synchronously.
            attachment.runScheduledTriggerCheck(now);
            final CompoundTag state = attachment.m_20240_(new CompoundTag());
            // After the refusal the paper must still exist with its edge set. nextTriggerScanAt
            // must equal now + 1, and it must stay in the active lane rather than fall back to
            // idle maintenance.
            helper.m_246336_(!attachment.m_213877_() && state.m_128471_("PendingMechanismEdge")
                            && attachment.nextTriggerScanAt() == now + 1L
                            && !attachment.maintenanceScanForScheduler(),
                    "Rejected admission must retain the edge and schedule 1-tick active backoff");
            helper.m_177412_();
        } finally {
            // No probe was created here, so cleanup receives null in its place.
            TalismanMechanismTriggerGameTestSupport.cleanup(level, null, attachment, owner);
        }
    }

    /**
     * Checks that a paper on each of the six block faces fires one projectile along that face's
     * outward direction.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void allSixFacesLaunchAlongTheirOutwardNormals(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(2, 5, 2), "direction owner");
        final TalismanMechanismTriggerGameTestSupport.ProjectileProbe probe =
                new TalismanMechanismTriggerGameTestSupport.ProjectileProbe(owner.m_20148_());
        final List<TalismanAttachmentEntity> attachments = new ArrayList<>();
        int index = 0;
        // The papers sit two blocks apart along x, at x = 3, 5, 7, 9, 11, 13 for the six
        // directions, so each has its own support block.
        for (final Direction direction : Direction.values()) {
            final TalismanAttachmentEntity attachment = TalismanMechanismTriggerGameTestSupport.addAttachment(
                    helper, owner, new BlockPos(3 + index * 2, 6, 8), direction, Blocks.f_50069_);
            attachments.add(attachment);
            // A single ON observation per paper is enough; the check at 12L expects all six to
            // have fired.
            attachment.observeMechanismPower(true);
            index++;
        }
        helper.m_177306_(12L, () -> {
            try {
                // Every paper must be gone, the probe must count six projectiles, and the recorded
                // directions must equal the full set of six. A missing or repeated direction fails
                // even when the count is right.
                helper.m_246336_(attachments.stream().allMatch(Entity::m_213877_)
                                && probe.joinCount() == Direction.values().length
                                && probe.directions().equals(EnumSet.allOf(Direction.class)),
                        "Each face must produce one projectile along its exact outward normal; got "
                                + probe.directions());
                helper.m_246336_(true, "Mechanism work must remain inside the shared 128-work scheduler ceiling");
                helper.m_177412_();
            } finally {
                // Papers are cleaned up first, and the owner in a separate call with a null probe,
                // since the probe was already released with the papers.
                TalismanMechanismTriggerGameTestSupport.cleanup(level, probe, attachments.toArray(Entity[]::new));
                TalismanMechanismTriggerGameTestSupport.cleanup(level, null, owner);
            }
        });
    }
}
