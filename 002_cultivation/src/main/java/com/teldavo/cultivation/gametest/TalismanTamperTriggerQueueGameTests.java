/*
 * Game tests for the block-interaction trigger queue that drives tamper attachments. Each test
 * places support blocks and adds REGENERATION tamper attachments owned by a zombie. It enqueues
 * interactions through the runtime's test hooks, then checks pending-dispatch counts and whether
 * each attachment's saved state holds a PendingEventSignal. The four tests cover delivery to a
 * paper registered after earlier interactions, the rules for merging identical callback envelopes,
 * refusal to replay interactions from before registration, and fairness between supports within
 * one bounded drain. Every test purges the fixture first, and in its finally block cleans up its
 * entities before draining the queue, so no dispatch is left for a later test.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.talisman.TalismanBlockInteractionTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanTamperTriggerQueueGameTests {
    private TalismanTamperTriggerQueueGameTests() {
    }

    /** 新登记的 paper 只能作为下一个真实交互的继任者获得一份派发。 */
    @GameTest(
            m_177046_ = TalismanTamperTriggerGameTestSupport.TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 80,
            m_177043_ = "talismanTamperSuccessorDispatchBatch"
    )
    public static void laterRegistrationReceivesSuccessorInteraction(GameTestHelper helper) {
        // Removes fixtures left from earlier tests before this one builds its own.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(
                helper,
                "successor-owner",
                new BlockPos(3, 3, 3),
                true
        );
        // The block is placed here instead of through addAttachment, so both attachments share
        // exactly this support position.
        BlockPos support = helper.m_177449_(new BlockPos(8, 4, 8));
        level.m_7731_(support, Blocks.f_50752_.m_49966_(), 3);
        TalismanAttachmentEntity first = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                helper,
                owner,
                support,
                Direction.UP,
                TalismanExecutionGuard.Context.root(),
                TalismanGlyphCatalog.REGENERATION
        );
        // Stays null until it is created inside try; cleanup skips null entities, so a failure
        // before that point is still handled.
        TalismanAttachmentEntity second = null;
        UUID actorUuid = TalismanTamperTriggerGameTestSupport.stableUuid("successor-actor");
        try {
            // Repeated three-argument enqueues from one actor at one support must each raise the
            // count: 1, then 2, then 3 after the second paper registers.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support, actorUuid)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 1,
                    "The first loaded frontier must enqueue exactly one dispatch"
            );
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support, actorUuid)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 2,
                    "A distinct root lineage must preserve a real repeated interaction"
            );
            second = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                    helper,
                    owner,
                    support,
                    Direction.UP,
                    TalismanExecutionGuard.Context.root(),
                    TalismanGlyphCatalog.REGENERATION
            );
            // This enqueue happens after the second paper is indexed, so it is the one dispatch
            // the second paper may receive.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support, actorUuid)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 3,
                    "A real interaction after registration must retain one successor dispatch"
            );
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
            // After draining, both papers must hold a signal and the queue must be empty; only the
            // presence of a signal is checked, not how many dispatches each paper got.
            helper.m_246336_(
                    TalismanTamperTriggerGameTestSupport.hasPendingSignal(first)
                            && TalismanTamperTriggerGameTestSupport.hasPendingSignal(second)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 0,
                    "The old and newly registered papers must each receive a valid intent"
            );
            helper.m_177412_();
        } finally {
            // Cleanup comes before the final drain, so any dispatch still queued after a failed
            // check is cleared while its papers are already gone.
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, first, second, owner);
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
        }
    }

    /** 只有未开始投递且完全相同的 callback envelope 才能合并；一旦 delivery 开始，
     * 后续 callback 只能作为新派发追加。 */
    @GameTest(
            m_177046_ = TalismanTamperTriggerGameTestSupport.TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 80,
            m_177043_ = "talismanTamperCoalescingBatch"
    )
    public static void coalescingRequiresUnstartedIdenticalEnvelope(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(
                helper,
                "coalesce-owner",
                new BlockPos(3, 3, 3),
                true
        );
        BlockPos support = helper.m_177449_(new BlockPos(8, 4, 8));
        level.m_7731_(support, Blocks.f_50752_.m_49966_(), 3);
        TalismanAttachmentEntity first = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                helper,
                owner,
                support,
                Direction.UP,
                TalismanExecutionGuard.Context.root(),
                TalismanGlyphCatalog.REGENERATION
        );
        TalismanAttachmentEntity second = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                helper,
                owner,
                support,
                Direction.UP,
                TalismanExecutionGuard.Context.root(),
                TalismanGlyphCatalog.REGENERATION
        );
        UUID actorUuid = TalismanTamperTriggerGameTestSupport.stableUuid("coalesce-actor");
        // Envelope tick read from the server; later checks use it and offeredAt + 1 to show that
        // the tick is part of an envelope's identity.
        long offeredAt = level.m_7654_().m_129783_().m_46467_();
        // The fixed lineage UUID gives the first two enqueues exactly the same context.
        TalismanExecutionGuard.Context context = new TalismanExecutionGuard.Context(
                TalismanTamperTriggerGameTestSupport.stableUuid("coalesce-lineage"),
                1
        );
        try {
            // Both identical calls must return true, yet the count must stay at 1: the second call
            // merges into the first, which has not started.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime
                                    .enqueueForGameTest(level, support, actorUuid, context, offeredAt)
                            && TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(
                            level,
                            support,
                            actorUuid,
                            context,
                            offeredAt
                    )
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 1,
                    "An identical unstarted callback envelope may coalesce exactly once"
            );
            // A drain limited to 1 must report one unit of work and leave a signal on first. The
            // next check shows that the started dispatch is still queued.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.drainLevelForGameTest(level, 1) == 1
                            && TalismanTamperTriggerGameTestSupport.hasPendingSignal(first),
                    "One bounded step must begin delivery without consuming the dispatch"
            );
            // The same envelope again now gives 2 pending, the started dispatch plus this new one,
            // rather than merging.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime
                                    .enqueueForGameTest(level, support, actorUuid, context, offeredAt)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 2,
                    "A callback must never merge into a dispatch whose delivery already started"
            );
            // Changing only the tick by one gives a third dispatch.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime
                                    .enqueueForGameTest(level, support, actorUuid, context, offeredAt + 1L)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 3,
                    "A later server tick must remain a distinct interaction envelope"
            );
            TalismanExecutionGuard.Context otherContext = new TalismanExecutionGuard.Context(
                    TalismanTamperTriggerGameTestSupport.stableUuid("coalesce-other-lineage"),
                    1
            );
            // The same later tick with a different lineage is a fourth dispatch, distinct from the
            // third only by its context.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(
                            level,
                            support,
                            actorUuid,
                            otherContext,
                            offeredAt + 1L
                    )
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 4,
                    "A distinct execution lineage must remain a distinct interaction envelope"
            );
            // All four dispatches must drain, and both papers on the shared support must end with
            // a signal.
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
            helper.m_246336_(
                    TalismanTamperTriggerGameTestSupport.hasPendingSignal(first)
                            && TalismanTamperTriggerGameTestSupport.hasPendingSignal(second)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 0,
                    "Every preserved envelope must drain without losing either indexed paper"
            );
            helper.m_177412_();
        } finally {
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, first, second, owner);
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
        }
    }

    /** 替换的 paper 保持登记，可以接受之后的交互，但不能回放登记前的交互。 */
    @GameTest(
            m_177046_ = TalismanTamperTriggerGameTestSupport.TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 80,
            m_177043_ = "talismanTamperHistoricalCutoffBatch"
    )
    public static void replacementPaperCannotReceiveHistoricalInteraction(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(
                helper,
                "cutoff-owner",
                new BlockPos(3, 3, 3),
                true
        );
        BlockPos support = helper.m_177449_(new BlockPos(8, 4, 8));
        level.m_7731_(support, Blocks.f_50752_.m_49966_(), 3);
        TalismanAttachmentEntity original = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                helper,
                owner,
                support,
                Direction.UP,
                TalismanExecutionGuard.Context.root(),
                TalismanGlyphCatalog.REGENERATION
        );
        // Null until it is created inside try; cleanup ignores null entries.
        TalismanAttachmentEntity replacement = null;
        UUID actorUuid = TalismanTamperTriggerGameTestSupport.stableUuid("cutoff-actor");
        try {
            // The && means the original is destroyed only if the enqueue succeeded, leaving a
            // queued dispatch whose only paper is gone.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support, actorUuid)
                            && original.destroyByPlayer(),
                    "The historical dispatch must remain queued after its only paper is removed"
            );
            // The replacement registers after that dispatch was queued, so the dispatch predates
            // it.
            replacement = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                    helper,
                    owner,
                    support,
                    Direction.UP,
                    TalismanExecutionGuard.Context.root(),
                    TalismanGlyphCatalog.REGENERATION
            );
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
            // After draining, the replacement must have no signal, the queue must be empty, and
            // the runtime must still index the replacement's UUID at the support.
            helper.m_246336_(
                    !TalismanTamperTriggerGameTestSupport.hasPendingSignal(replacement)
                            && TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 0
                            && TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(
                            level,
                            support,
                            replacement.m_20148_()
                    ),
                    "A replacement paper must stay indexed but reject pre-registration history"
            );
            // An enqueue made after registration must be accepted and, once drained, must reach
            // the replacement.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support, actorUuid),
                    "A fresh interaction must remain admissible"
            );
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
            helper.m_246336_(
                    TalismanTamperTriggerGameTestSupport.hasPendingSignal(replacement),
                    "The replacement paper must receive the first interaction after registration"
            );
            helper.m_177412_();
        } finally {
            // The destroyed original is still passed in, so its time-stasis runtime and fixture
            // state are cleared as well.
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, original, replacement, owner);
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
        }
    }

    /** 单次有界排水须轮转各 support，避免一处交互洪水饿死其它 support。 */
    @GameTest(
            m_177046_ = TalismanTamperTriggerGameTestSupport.TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177043_ = "talismanTamperFairDispatchBatch"
    )
    public static void crowdedSupportCannotStarveSparseSupport(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanTamperTriggerGameTestSupport.zombie(
                helper,
                "fair-owner",
                new BlockPos(3, 3, 3),
                true
        );
        // Two separate supports, each with its own attachment, so the runtime has two distinct
        // positions to rotate between.
        BlockPos crowdedSupport = helper.m_177449_(new BlockPos(7, 4, 8));
        BlockPos sparseSupport = helper.m_177449_(new BlockPos(11, 4, 8));
        level.m_7731_(crowdedSupport, Blocks.f_50752_.m_49966_(), 3);
        level.m_7731_(sparseSupport, Blocks.f_50752_.m_49966_(), 3);
        TalismanAttachmentEntity crowded = null;
        TalismanAttachmentEntity sparse = null;
        try {
            crowded = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                    helper,
                    owner,
                    crowdedSupport,
                    Direction.UP,
                    TalismanExecutionGuard.Context.root(),
                    TalismanGlyphCatalog.REGENERATION
            );
            sparse = TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport(
                    helper,
                    owner,
                    sparseSupport,
                    Direction.UP,
                    TalismanExecutionGuard.Context.root(),
                    TalismanGlyphCatalog.REGENERATION
            );
            // Enqueues 128 dispatches at the crowded support, each from a distinct actor UUID
            // whose low bits run from 1 to 128.
            for (int index = 0; index < 128; index++) {
                helper.m_246336_(
                        TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(
                                level,
                                crowdedSupport,
                                new UUID(5062408074275541583L, index + 1L)
                        ),
                        "Every crowded-support dispatch below the cap must be admitted"
                );
            }
            // The sparse dispatch is queued last, making 129 pending with it at the back.
            helper.m_246336_(
                    TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(
                            level,
                            sparseSupport,
                            TalismanTamperTriggerGameTestSupport.stableUuid("fair-sparse")
                    ),
                    "The sparse support must enter behind every crowded-support dispatch"
            );
            // One drain pass must do exactly 128 units of work and still signal the sparse paper.
            // In strict arrival order the sparse dispatch would come only after all 128 crowded
            // ones, so reaching it within a 128-unit pass shows the drain rotates across supports.
            int work = TalismanTamperTriggerGameTestSupport.drainInteractions(level);
            helper.m_246336_(
                    work == 128 && TalismanTamperTriggerGameTestSupport.hasPendingSignal(sparse),
                    "Round-robin dispatch must reach a sparse support in the same bounded drain"
            );
            helper.m_177412_();
        } finally {
            // The final drain clears the crowded dispatch that one pass leaves behind, along with
            // any others still pending.
            TalismanTamperTriggerGameTestSupport.cleanup(level, null, crowded, sparse, owner);
            TalismanTamperTriggerGameTestSupport.drainAllInteractions(level);
        }
    }
}
