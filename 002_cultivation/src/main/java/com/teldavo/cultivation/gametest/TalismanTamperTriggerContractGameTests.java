/*
 * Game tests that pin the tamper trigger's contract from catalog metadata to real event handling.
 * The first two tests spawn nothing: they read catalog entries, compile ATTACH plans through
 * TalismanCompiler, and compare issues, trigger resolution and Qi costs with fixed numbers. The
 * remaining tests build fixtures in a ServerLevel (fake players, zombies, papers attached to block
 * anchors). They post right-click events through the support class, drain the interaction queue,
 * and then inspect the paper's pending signal NBT, index and scheduler membership, and the
 * projectile probe. Each world test purges the fixture before spawning and releases what it
 * spawned in a finally block, so a failed check still tears its fixtures down.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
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
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanBlockInteractionTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the tamper trigger contract: catalog metadata, compiler rules,
 * anchor admission, and real Forge right-click event handling.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanTamperTriggerContractGameTests {
    /**
     * Holds only static test methods, so no instance is ever created.
     */
    private TalismanTamperTriggerContractGameTests() {
    }

    /**
     * Checks the static contract: catalog slot and metadata, trigger flags, generic compile and
     * trigger resolution, mode and order errors, and repeat Qi escalation; no entity is spawned
     * here.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void tamperMetadataModeAnchorAndCompilerContract(GameTestHelper helper) {
        List<TalismanGlyphDefinition> catalog = TalismanGlyphCatalog.all();
        TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(TalismanGlyphCatalog.TAMPER)
                .orElseThrow();
        TalismanTriggerType trigger = TalismanTriggerType.TAMPER;
        // The catalog must hold exactly 85 glyphs with tamper at index 24, so inserting a glyph
        // before it or removing one shifts the index and fails this check.
        helper.m_246336_(catalog.size() == 85 && catalog.get(24).id()
                        .equals(TalismanGlyphCatalog.TAMPER),
                "Tamper must be the append-only campaign glyph at executable slot 24");
        helper.m_246336_(definition.category() == TalismanGlyphCategory.TRIGGER
                        && definition.behavior().equals(new TalismanGlyphBehavior.Trigger(trigger))
                        && definition.supportedModes().equals(Set.of(TalismanUseMode.ATTACH))
                        && definition.visualKey().equals("trigger_tamper")
                        && definition.baseQiCost() == 14,
                "Tamper catalog metadata, visual identity, mode, or Qi cost drifted");
        // The runtime tests below rely on each flag: interaction-intent driven, hostile target
        // required, block anchor only, and no maintenance while idle.
        helper.m_246336_(trigger.runtimePrimitive()
                        == TalismanTriggerType.RuntimePrimitive.BLOCK_INTERACTION_INTENT
                        && trigger.targetPolicy()
                        == TalismanTriggerType.TargetPolicy.REQUIRED_HOSTILE
                        && trigger.supportsBlockAnchor() && !trigger.supportsLivingAnchor()
                        && !trigger.maintenanceWhenIdle(),
                "Tamper must remain an event-driven, hostile-target, block-only primitive");
        // A minimal valid ATTACH plan, with the trigger in slot 0 followed by one manifestation.
        TalismanPlan attach = TalismanPlan.current(TalismanUseMode.ATTACH, List.of(
                TalismanGlyphCatalog.TAMPER, TalismanGlyphCatalog.FIREBALL));
        TalismanCompileResult compiled = TalismanCompiler.compile(attach);
        // The compiled plan must list exactly this one trigger, and resolveAttachmentTrigger on
        // the prepared plan must yield the same constant; orElse(null) turns an empty result into
        // a failed comparison instead of an exception.
        helper.m_246336_(compiled.isSuccess()
                        && compiled.compiledPlan().orElseThrow()
                        .triggers().equals(List.of(trigger))
                        && TalismanExecutor.resolveAttachmentTrigger(
                                new TalismanExecutor.PreparedPlan(attach,
                                        compiled.compiledPlan().orElseThrow()))
                        .orElse(null) == trigger,
                "Tamper must survive generic compiler and attachment-trigger resolution");

        // Tamper supports only ATTACH, so ACTIVE and PASSIVE plans must report
        // MODE_INCOMPATIBLE_GLYPH at slot 0, where the tamper glyph sits.
        assertIssue(helper, TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.TAMPER, TalismanGlyphCatalog.FIREBALL),
                TalismanCompileError.MODE_INCOMPATIBLE_GLYPH, 0);
        assertIssue(helper, TalismanUseMode.PASSIVE, List.of(
                TalismanGlyphCatalog.TAMPER, TalismanGlyphCatalog.FIREBALL),
                TalismanCompileError.MODE_INCOMPATIBLE_GLYPH, 0);
        // With the order swapped, tamper sits at slot 1, and the error must point there rather
        // than at the fireball in slot 0.
        assertIssue(helper, TalismanUseMode.ATTACH, List.of(
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.TAMPER),
                TalismanCompileError.TRIGGER_NOT_FIRST, 1);

        // Plans already holding zero, one and two tamper glyphs feed the repeat-cost check below.
        TalismanPlan empty = TalismanPlan.current(TalismanUseMode.ATTACH, List.of());
        TalismanPlan once = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.TAMPER));
        TalismanPlan twice = TalismanPlan.current(TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.TAMPER, TalismanGlyphCatalog.TAMPER));
        // nextGlyphCost prices the glyph that would be appended: base 14 with no prior tamper, 14
        // × 2 = 28 after one, and 14 × 4 = 56 after two.
        helper.m_246336_(TalismanQiCost.nextGlyphCost(empty, TalismanGlyphCatalog.TAMPER) == 14L
                        && TalismanQiCost.nextGlyphCost(once, TalismanGlyphCatalog.TAMPER) == 28L
                        && TalismanQiCost.nextGlyphCost(twice, TalismanGlyphCatalog.TAMPER) == 56L,
                "Tamper repeat Qi must preserve the shared 1x, 2x, 4x escalation rule");
        helper.m_177412_();
    }

    /**
     * Compiles tamper with every manifestation alone and with every manifestation and evolution
     * pair, 28 × 29 = 812 three-glyph plans, against the manifestation type's own capability rule.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void tamperComposesWithAllManifestationsAndEvolutionCapabilities(
            GameTestHelper helper) {
        List<TalismanGlyphDefinition> manifestations = TalismanGlyphCatalog
                .inCategory(TalismanGlyphCategory.MANIFESTATION);
        List<TalismanGlyphDefinition> evolutions = TalismanGlyphCatalog
                .inCategory(TalismanGlyphCategory.EVOLUTION);
        // If either category count changes, this check fails even when every pair below still
        // compiles.
        helper.m_246336_(manifestations.size() == 28 && evolutions.size() == 29,
                "Tamper compatibility matrix requires all 28 manifestations and 29 evolutions");
        for (TalismanGlyphDefinition manifestation : manifestations) {
            // compileSuccess reports the issue list when the two-glyph plan fails to compile.
            CompiledTalismanPlan direct = compileSuccess(helper, TalismanPlan.current(
                    TalismanUseMode.ATTACH, List.of(
                            TalismanGlyphCatalog.TAMPER, manifestation.id())));
            // Tamper plus one manifestation must produce exactly one operation, so the trigger
            // glyph adds none in this plan.
            helper.m_246336_(direct.operations().size() == 1,
                    "Tamper must admit manifestation " + manifestation.id());
            // The cast expects every glyph in the manifestation category to carry a Manifestation
            // behavior; any other behavior throws ClassCastException and stops the test.
            TalismanManifestationType type = ((TalismanGlyphBehavior.Manifestation)
                    manifestation.behavior()).type();
            for (TalismanGlyphDefinition evolution : evolutions) {
                TalismanEvolutionType evolutionType = ((TalismanGlyphBehavior.Evolution)
                        evolution.behavior()).type();
                // The expected outcome comes from the capability rule itself rather than a fixed
                // table: the plan must compile only when the manifestation type supports the
                // evolution's required capability.
                boolean compatible = type.supports(evolutionType.requiredCapability());
                TalismanCompileResult result = TalismanCompiler.compile(
                        TalismanPlan.current(TalismanUseMode.ATTACH, List.of(
                                TalismanGlyphCatalog.TAMPER, manifestation.id(),
                                evolution.id())));
                // The message includes the compiler issues so a drifted pair shows why it failed
                // or passed.
                helper.m_246336_(result.isSuccess() == compatible,
                        "Capability matrix drift for " + manifestation.id() + " + "
                                + evolution.id() + ": " + result.issues());
                // With tamper at 0, the manifestation at 1 and the evolution at 2, a rejected
                // evolution must be reported as ORPHAN_MODIFIER at slot 2, not at the
                // manifestation.
                if (!compatible) {
                    helper.m_246336_(result.issues().stream().anyMatch(issue ->
                            issue.error() == TalismanCompileError.ORPHAN_MODIFIER
                                    && issue.slotIndex() == 2),
                            "Incompatible evolution must fail at its own physical slot");
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Checks that a living anchor is refused twice: attachToLiving refuses the stack before any
     * entity exists, and executeAttached refuses an attachment configured straight onto a living
     * host, which skips the item path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 60)
    public static void tamperRejectsLivingAnchorAtCreationAndFinalExecution(
            GameTestHelper helper) {
        // Runs before any spawn, so the probe and index checks start from a purged fixture.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "living-anchor-owner",
                new BlockPos(3, 3, 3));
        Zombie host = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(7, 3, 7), "tamper living host");
        TalismanAttachmentEntity corrupt = TalismanRuntimeGameTestSupport.attachment(helper);
        // The probe is created with the owner's UUID, and its joinCount must stay 0 when execution
        // is refused.
        TalismanTamperTriggerGameTestSupport.TamperProjectileProbe probe =
                new TalismanTamperTriggerGameTestSupport.TamperProjectileProbe(owner.m_20148_());
        try {
            // The stack must be non-empty, so a false result from attachToLiving comes from the
            // anchor rule and not from an empty item.
            ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ATTACH, List.of(
                            TalismanGlyphCatalog.TAMPER, TalismanGlyphCatalog.FIREBALL)));
            helper.m_246336_(!stack.m_41619_() && !TalismanExecutor.attachToLiving(
                            owner, stack, host),
                    "BLOCK_ONLY tamper must reject a living anchor before entity creation");

            // configureLiving writes the living binding directly, producing the state the item
            // path refuses; only the fireball payload is encoded, with a root guard context.
            corrupt.configureLiving(owner,
                    TalismanTamperTriggerGameTestSupport.encoded(TalismanGlyphCatalog.FIREBALL), host,
                    TalismanExecutionGuard.Context.root());
            // Adding the entity must succeed, so the bad record exists in the level when
            // executeAttached runs.
            helper.m_246336_(level.m_7967_(corrupt),
                    "Corrupt legacy living tamper fixture must remain recoverable");
            // The TAMPER trigger and an upward direction vector are passed explicitly, so any
            // refusal comes from the living anchor and not from a missing trigger.
            boolean executed = TalismanExecutor.executeAttached(corrupt, owner, host,
                    Vec3.m_82528_(Direction.UP.m_122436_()), TalismanTriggerType.TAMPER);
            // All three must hold: nothing executed, the attachment is not marked as a block
            // interaction trigger, and no projectile joined.
            helper.m_246336_(!executed && !corrupt.isBlockInteractionTrigger()
                            && probe.joinCount() == 0,
                    "Final execution admission must reject hand-edited living-anchor tamper NBT");
            helper.m_177412_();
        } finally {
            // Releases the probe, the record, the host and the owner even when a check above
            // fails.
            TalismanTamperTriggerGameTestSupport.cleanup(level, probe, corrupt, host, owner);
        }
    }

    /**
     * Posts one real main-hand RightClickBlock inside a parent guard scope, then checks the queued
     * signal and what one scheduled check does with it.
     */
    @GameTest(m_177043_ = "talismanTamperTrueEventBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void trueMainHandEventCarriesActorDirectionAndChildLineage(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(helper, "event-owner",
                new BlockPos(3, 3, 3), true);
        FakePlayer actor = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "event-actor",
                new BlockPos(13, 4, 8));
        // The paper sits on the block at (8, 4, 8) facing UP, and the actor stands at (13, 4, 8),
        // five blocks further along x, which is east of the anchor.
        TalismanAttachmentEntity attachment = TalismanTamperTriggerGameTestSupport.addAttachment(helper,
                owner, new BlockPos(8, 4, 8), Direction.UP, TalismanGlyphCatalog.FIREBALL);
        TalismanTamperTriggerGameTestSupport.TamperProjectileProbe probe =
                new TalismanTamperTriggerGameTestSupport.TamperProjectileProbe(owner.m_20148_());
        // Parent context with depth 1 and a lineage id from stableUuid, so the expected child
        // lineage is fixed in advance.
        TalismanExecutionGuard.Context parent = new TalismanExecutionGuard.Context(
                TalismanTamperTriggerGameTestSupport.stableUuid("event-lineage"), 1);
        try {
            // The event is posted inside the scope, but the drain runs after the scope closes, so
            // a Lineage equal to the parent's shows the context was captured at post time.
            try (@SuppressWarnings("unused")
                    TalismanExecutionGuard.Scope ignored = TalismanExecutionGuard.enter(parent)) {
                TalismanTamperTriggerGameTestSupport.postMainHand(level, actor, attachment.anchorBlockPos());
            }
            // A positive drain count shows the posted event reached the dispatch queue.
            helper.m_246336_(TalismanTamperTriggerGameTestSupport.drainInteractions(level) > 0,
                    "True Forge RightClickBlock must enter the loaded support dispatch");
            CompoundTag signal = TalismanTamperTriggerGameTestSupport.pendingSignal(attachment);
            // The signal must name the actor as Target, carry the parent's lineage, and record
            // depth one deeper: parent depth 1 means Depth must read 2.
            helper.m_246336_(signal.m_128403_("Target")
                            && signal.m_128342_("Target").equals(actor.m_20148_())
                            && signal.m_128403_("Lineage")
                            && signal.m_128342_("Lineage").equals(parent.lineageId())
                            && signal.m_128451_("Depth") == parent.depth() + 1,
                    "Final LOWEST main-hand intent must preserve exact actor and child lineage");

            long now = level.m_7654_().m_129783_().m_46467_();
            // One runScheduledTriggerCheck must be enough: exactly one projectile joins, targets
            // the actor, and faces EAST (actor x 13 against anchor x 8), and the paper leaves both
            // the interaction index and the scheduler.
            attachment.runScheduledTriggerCheck(now);
            helper.m_246336_(attachment.m_213877_()
                            && probe.joinCount() == 1 && probe.targets().equals(List.of(actor.m_20148_()))
                            && probe.directions().equals(Set.of(Direction.EAST))
                            && !TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(
                            level, attachment.anchorBlockPos(), attachment.m_20148_())
                            && !TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(
                            level, attachment.m_20148_()),
                    "Successful tamper must target the actor, aim toward it, and clean all indexes");
            helper.m_177412_();
        } finally {
            // Releases the probe, the paper, the actor and the owner whatever the checks above
            // found.
            TalismanTamperTriggerGameTestSupport.cleanup(level, probe, attachment, actor, owner);
        }
    }

    /**
     * Five intents that must be dropped, followed by a separate case where the owner clicks its
     * own paper.
     */
    @GameTest(m_177043_ = "talismanTamperIgnoredIntentBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 60)
    public static void offhandCancelledDeniedOwnerAndSpectatorIntentsAreIgnored(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer actor = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "ignored-actor",
                new BlockPos(12, 4, 8));
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(helper, "ignored-owner",
                new BlockPos(3, 3, 3), true);
        TalismanAttachmentEntity attachment = TalismanTamperTriggerGameTestSupport.addAttachment(helper,
                owner, new BlockPos(8, 4, 8), Direction.UP, TalismanGlyphCatalog.REGENERATION);
        try {
            // Each call changes one input of a valid main-hand click: OFF_HAND, then cancelled,
            // then the first event result DENY, then the second event result DENY.
            TalismanTamperTriggerGameTestSupport.postRightClick(level, actor, attachment.anchorBlockPos(),
                    InteractionHand.OFF_HAND, false, Event.Result.DEFAULT, Event.Result.DEFAULT);
            TalismanTamperTriggerGameTestSupport.postRightClick(level, actor, attachment.anchorBlockPos(),
                    InteractionHand.MAIN_HAND, true, Event.Result.DEFAULT, Event.Result.DEFAULT);
            TalismanTamperTriggerGameTestSupport.postRightClick(level, actor, attachment.anchorBlockPos(),
                    InteractionHand.MAIN_HAND, false, Event.Result.DENY, Event.Result.DEFAULT);
            TalismanTamperTriggerGameTestSupport.postRightClick(level, actor, attachment.anchorBlockPos(),
                    InteractionHand.MAIN_HAND, false, Event.Result.DEFAULT, Event.Result.DENY);
            // The actor switches to spectator mode and then sends an otherwise valid main-hand
            // click.
            actor.m_143403_(GameType.SPECTATOR);
            TalismanTamperTriggerGameTestSupport.postMainHand(level, actor, attachment.anchorBlockPos());
            // No drain runs before this check, so an empty dispatch queue shows all five intents
            // were dropped before queuing, not later during dispatch.
            helper.m_246336_(TalismanBlockInteractionTriggerRuntime
                            .pendingDispatchesForGameTest(level) == 0
                            && !TalismanTamperTriggerGameTestSupport.hasPendingSignal(attachment),
                    "Offhand, cancelled, denied, and spectator intent must never signal paper");

            // The owner is a FakePlayer this time, so it can act as the clicking player on its own
            // paper.
            FakePlayer self = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "self-owner",
                    new BlockPos(12, 4, 10));
            TalismanAttachmentEntity selfPaper = TalismanTamperTriggerGameTestSupport.addAttachment(helper,
                    self, new BlockPos(8, 4, 10), Direction.UP, TalismanGlyphCatalog.REGENERATION);
            try {
                // This time the queue is drained, so the dispatch step is covered too: the owner's
                // click must leave no signal and request no scheduler work.
                TalismanTamperTriggerGameTestSupport.postMainHand(level, self, selfPaper.anchorBlockPos());
                TalismanTamperTriggerGameTestSupport.drainInteractions(level);
                helper.m_246336_(!TalismanTamperTriggerGameTestSupport.hasPendingSignal(selfPaper)
                                && !selfPaper.schedulerWorkRequired(),
                        "The talisman owner must not be treated as hostile tampering target");
            } finally {
                // These fixtures are released in their own finally, since the outer one covers
                // only the first set.
                TalismanTamperTriggerGameTestSupport.cleanup(level, null, selfPaper, self);
            }
            helper.m_177412_();
        } finally {
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, attachment, actor, owner);
        }
    }

    /**
     * Owner and ally join the same isolated sect, and the ally's click must be ignored without
     * waking the paper.
     */
    @GameTest(m_177043_ = "talismanTamperFriendlyActorBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void sameSectActorIsIgnoredAndPaperRemainsIdle(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "friendly-owner",
                new BlockPos(3, 3, 3));
        FakePlayer ally = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "friendly-ally",
                new BlockPos(12, 4, 8));
        SectSavedData data = SectSavedData.get(level);
        // The sect comes from the game-test helper on SectSavedData, and its removal sits in
        // finally so the saved data drops it even after a failed check.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(level,
                92_639_446_713_682L, helper.m_177449_(new BlockPos(14, 2, 14)), false, 1);
        data.joinPlayer(owner, sect.id);
        data.joinPlayer(ally, sect.id);
        TalismanAttachmentEntity attachment = TalismanTamperTriggerGameTestSupport.addAttachment(helper,
                owner, new BlockPos(8, 4, 8), Direction.UP, TalismanGlyphCatalog.REGENERATION);
        try {
            TalismanTamperTriggerGameTestSupport.postMainHand(level, ally, attachment.anchorBlockPos());
            TalismanTamperTriggerGameTestSupport.drainInteractions(level);
            // The last condition is the one that had to be true after a successful fire in the
            // main-hand test, so here it must be false.
            helper.m_246336_(!TalismanTamperTriggerGameTestSupport.hasPendingSignal(attachment)
                            && !attachment.schedulerWorkRequired()
                            && !attachment.m_213877_(),
                    "Same-sect actor must be ignored without consuming or polling idle paper");
            helper.m_177412_();
        } finally {
            data.removeGeneratedSectRecordForGameTest(sect.id);
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, attachment, ally, owner);
        }
    }

    /**
     * Two actors click the same anchor, and a third paper joins that support after the clicks but
     * before the drain.
     */
    @GameTest(m_177043_ = "talismanTamperIndexIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void firstSignalWinsAndExactSupportIndexDoesNotBleed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(helper, "first-wins-owner",
                new BlockPos(3, 3, 3), true);
        FakePlayer first = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "first-actor",
                new BlockPos(12, 4, 8));
        FakePlayer second = TalismanTamperTriggerGameTestSupport.fakePlayer(helper, "second-actor",
                new BlockPos(12, 4, 10));
        // exact and adjacent sit on neighbouring blocks (z 8 and 9), so each index entry must be
        // keyed by its own block.
        TalismanAttachmentEntity exact = TalismanTamperTriggerGameTestSupport.addAttachment(helper, owner,
                new BlockPos(8, 4, 8), Direction.UP, TalismanGlyphCatalog.REGENERATION);
        TalismanAttachmentEntity adjacent = TalismanTamperTriggerGameTestSupport.addAttachment(helper, owner,
                new BlockPos(8, 4, 9), Direction.UP, TalismanGlyphCatalog.REGENERATION);
        TalismanAttachmentEntity late = null;
        try {
            helper.m_246336_(TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(
                            level, exact.anchorBlockPos(), exact.m_20148_())
                            && TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(level,
                            adjacent.anchorBlockPos(), adjacent.m_20148_()),
                    "Each loaded tamper paper must own one exact support index entry");
            // Both clicks hit exact's anchor, first before second.
            TalismanTamperTriggerGameTestSupport.postMainHand(level, first, exact.anchorBlockPos());
            TalismanTamperTriggerGameTestSupport.postMainHand(level, second, exact.anchorBlockPos());
            // late is attached to exact's support facing NORTH after both events were posted and
            // before they are drained.
            late = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(helper, owner,
                    exact.anchorBlockPos(), Direction.NORTH,
                    TalismanExecutionGuard.Context.root(), TalismanGlyphCatalog.REGENERATION);
            TalismanTamperTriggerGameTestSupport.drainInteractions(level);
            // The signal must name first, so second's later intent does not overwrite it, and
            // neither the adjacent paper nor late may receive a signal.
            CompoundTag signal = TalismanTamperTriggerGameTestSupport.pendingSignal(exact);
            helper.m_246336_(signal.m_128403_("Target")
                            && signal.m_128342_("Target").equals(first.m_20148_())
                            && !TalismanTamperTriggerGameTestSupport.hasPendingSignal(adjacent)
                            && !TalismanTamperTriggerGameTestSupport.hasPendingSignal(late),
                    "First wins; adjacent and post-enqueue registration receive no historical intent");
            // destroyByPlayer must return true and remove the paper from both the interaction
            // index and the scheduler.
            helper.m_246336_(exact.destroyByPlayer()
                            && !TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(
                            level, exact.anchorBlockPos(), exact.m_20148_())
                            && !TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(
                            level, exact.m_20148_()),
                    "Explicit terminal removal must clear interaction and scheduler membership");
            helper.m_177412_();
        } finally {
            // late is passed even if its assignment was not reached, so it can be null here, as
            // the probe argument is null in this call.
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, exact, adjacent, late, first, second,
                    owner);
        }
    }

    /**
     * Records a failed check with the issue list when compilation fails; orElseThrow then ends the
     * test with an exception if no compiled plan is present.
     */
    private static CompiledTalismanPlan compileSuccess(GameTestHelper helper, TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(result.isSuccess(), "Expected compile success, got "
                + result.issues());
        return result.compiledPlan().orElseThrow();
    }

    /**
     * Passes when any issue matches both the error and the slot, so a plan may report extra issues
     * and still pass.
     */
    private static void assertIssue(GameTestHelper helper, TalismanUseMode mode,
            List<ResourceLocation> glyphs,
            TalismanCompileError error, int slot) {
        TalismanCompileResult result = TalismanCompiler.compile(
                TalismanPlan.current(mode, glyphs));
        helper.m_246336_(result.issues().stream().anyMatch(issue ->
                        issue.error() == error && issue.slotIndex() == slot),
                "Expected " + error + " at slot " + slot + ", got " + result.issues());
    }
}
