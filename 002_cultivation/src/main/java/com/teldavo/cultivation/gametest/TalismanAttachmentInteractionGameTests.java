/*
 * Runs one game test that builds Forge right-click and left-click events by hand and passes them
 * straight to the static methods of TalismanAttachmentInteractionHandler. The events target two
 * attachments that one owner stacks at the same anchor. The steps run in a fixed order and share
 * state: the inventory counts taken before any click, the two attachment entities, and the
 * scheduler registration of each. The early steps expect rejections that leave both attachments
 * live. One owner right-click then expects exactly one recovery. Further left-click steps expect
 * rejections until a final START click removes the last attachment. The private helpers build
 * events on the UP face of the anchor, count live attachments and talismans, and match a recovered
 * glyph plan.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.event.TalismanAttachmentInteractionHandler;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Owner-only recovery versus any-player destruction of stacked talisman attachments. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanAttachmentInteractionGameTests {
    /**
     * Only static members, so the private constructor stops instances being made.
     */
    private TalismanAttachmentInteractionGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void onlyOwnerRecoversWhileAnyPlayerMayDestroy(GameTestHelper helper) {
        // Runs before either player or attachment is created, so whatever it purges cannot include
        // the fixtures built below.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        var owner = TalismanExpandedRuntimeGameTestSupport.realPlayer(helper,
                "attachment-recovery-owner", new BlockPos(3, 3, 3));
        var outsider = TalismanExpandedRuntimeGameTestSupport.realPlayer(helper,
                "attachment-recovery-outsider", new BlockPos(3, 3, 7));
        // Every event and the drop box use this derived anchor, while blockAttachment receives the
        // raw (6, 3, 6).
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        // ownsPlan later compares a recovered talisman's glyphs to this list with List.equals,
        // which is order-sensitive, so the order here matters.
        List<ResourceLocation> plan = List.of(TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.SWIFTNESS);
        // Both attachments are placed by the owner at one position, which gives a stack of two.
        TalismanAttachmentEntity first = TalismanExpandedRuntimeGameTestSupport
                .blockAttachment(helper, owner, plan, new BlockPos(6, 3, 6), true);
        TalismanAttachmentEntity second = TalismanExpandedRuntimeGameTestSupport
                .blockAttachment(helper, owner, plan, new BlockPos(6, 3, 6), true);
        // The finally block runs cleanup even when a check fails partway through the sequence.
        try {
            helper.m_246336_(TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, first.m_20148_())
                            && TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, second.m_20148_()),
                    "Both live attachments must own exact scheduler entries");

            // All later inventory checks are relative to these baselines, not absolute counts.
            int ownerBefore = talismanCount(owner);
            int outsiderBefore = talismanCount(outsider);
            // This exercises the entity directly, bypassing the handler. The check needs m_41619_
            // false on the owner's snapshot and true on the outsider's. It also needs a false
            // commit when the outsider presents the owner's valid snapshot, and both attachments
            // still live.
            var ownerSnapshot = first.recoverySnapshot(owner.m_20148_());
            var stolenSnapshot = first.recoverySnapshot(outsider.m_20148_());
            boolean stolenCommit = first.commitRecovery(outsider.m_20148_(), ownerSnapshot);
            helper.m_246336_(!ownerSnapshot.m_41619_() && stolenSnapshot.m_41619_()
                            && !stolenCommit && remaining(first, second) == 2,
                    "A non-owner must fail both recovery snapshot and atomic commit authority");

            // The event must stay uncancelled so that the outsider's click is not swallowed, and
            // neither inventory may change.
            PlayerInteractEvent.RightClickBlock rejected = rightClick(outsider, anchor);
            TalismanAttachmentInteractionHandler.onRightClickBlock(rejected);
            helper.m_246336_(!rejected.isCanceled() && remaining(first, second) == 2
                            && talismanCount(owner) == ownerBefore
                            && talismanCount(outsider) == outsiderBefore,
                    "Another player must neither recover nor consume either stacked attachment");

            // This point is 0.4 along x from the point that rightClick uses, and the test expects
            // it to fall outside the paper, so the event passes through.
            PlayerInteractEvent.RightClickBlock outsidePaper = rightClickAt(owner, anchor,
                    Vec3.m_82512_(anchor).m_82520_(0.4D, 0.501D, 0.0D));
            TalismanAttachmentInteractionHandler.onRightClickBlock(outsidePaper);
            helper.m_246336_(!outsidePaper.isCanceled() && remaining(first, second) == 2,
                    "Clicking the support face outside the rendered paper must pass through");

            PlayerInteractEvent.RightClickBlock protectedAction = rightClick(owner, anchor);
            // Setting DENY before the handler runs stands in for an earlier protection ruling. The
            // handler must leave the event uncancelled and recover nothing.
            protectedAction.setUseItem(Event.Result.DENY);
            TalismanAttachmentInteractionHandler.onRightClickBlock(protectedAction);
            helper.m_246336_(!protectedAction.isCanceled() && remaining(first, second) == 2
                            && talismanCount(owner) == ownerBefore,
                    "A prior HIGHEST protection ruling must prevent owner recovery");

            // This uses the same point as the accepted click, but in the off hand. If it
            // recovered, the main-hand click below would take a second talisman.
            PlayerInteractEvent.RightClickBlock offhand = rightClickAt(owner, anchor,
                    Vec3.m_82512_(anchor).m_82520_(0.0D, 0.501D, 0.0D),
                    InteractionHand.OFF_HAND);
            TalismanAttachmentInteractionHandler.onRightClickBlock(offhand);
            helper.m_246336_(!offhand.isCanceled() && remaining(first, second) == 2
                            && talismanCount(owner) == ownerBefore,
                    "The offhand mirror event must pass through without duplicate recovery");

            // Which of the two stacked entries is taken is not fixed here, so m_213877_ decides
            // which entity is the recovered one and which is still live.
            PlayerInteractEvent.RightClickBlock accepted = rightClick(owner, anchor);
            TalismanAttachmentInteractionHandler.onRightClickBlock(accepted);
            TalismanAttachmentEntity recovered = first.m_213877_() ? first : second;
            TalismanAttachmentEntity stillLive = first.m_213877_() ? second : first;
            // The check needs a cancel, one entity left, the owner's count plus one with the exact
            // plan, and the scheduler entry removed only for the recovered entity.
            helper.m_246336_(accepted.isCanceled() && remaining(first, second) == 1
                            && talismanCount(owner) == ownerBefore + 1 && ownsPlan(owner, plan)
                            && talismanCount(outsider) == outsiderBefore
                            && !TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, recovered.m_20148_())
                            && TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, stillLive.m_20148_()),
                    "One owner right-click must atomically recover exactly one stacked talisman");

            // The box extends 2.0 around the anchor block. The count before the clicks lets the
            // final step prove that destruction spawns no new item entities.
            AABB dropArea = new AABB(anchor).m_82400_(2.0D);
            int dropsBefore = level.m_45976_(ItemEntity.class, dropArea).size();
            // Only START is expected to act. CLIENT_HOLD and STOP must neither cancel nor remove
            // the remaining entry.
            PlayerInteractEvent.LeftClickBlock held = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(held);
            PlayerInteractEvent.LeftClickBlock stopped = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.STOP);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(stopped);
            helper.m_246336_(!held.isCanceled() && !stopped.isCanceled()
                            && remaining(first, second) == 1,
                    "Hold and stop phases must not repeatedly destroy a stacked attachment");

            PlayerInteractEvent.LeftClickBlock protectedDestroy = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.START);
            // With DENY on the block-use result, the handler must leave both the event and the
            // attachment alone.
            protectedDestroy.setUseBlock(Event.Result.DENY);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(protectedDestroy);
            helper.m_246336_(!protectedDestroy.isCanceled() && remaining(first, second) == 1,
                    "A prior HIGHEST protection DENY must prevent attachment destruction");

            // The flag is cleared only around this one handler call and set back before the check,
            // so the later START clicks run with it true.
            outsider.m_150110_().f_35938_ = false;
            PlayerInteractEvent.LeftClickBlock noBuild = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.START);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(noBuild);
            outsider.m_150110_().f_35938_ = true;
            helper.m_246336_(!noBuild.isCanceled() && remaining(first, second) == 1,
                    "A player without vanilla build authority must not tear down an attachment");

            Vec3 centreRay = Vec3.m_82512_(anchor).m_82520_(0.0D, 0.501D, 0.0D);
            // The outsider stands 2.5 blocks along z and 1.2 above the anchor and aims 5 blocks
            // above its own eye position. No ray from this pose reaches the paper, and the test
            // expects the handler to refuse rather than fall back to the paper centre.
            outsider.m_6034_(anchor.m_123341_() + 0.5D, anchor.m_123342_() + 1.2D,
                    anchor.m_123343_() + 2.5D);
            outsider.m_7618_(EntityAnchorArgument.Anchor.EYES,
                    outsider.m_146892_().m_82520_(0.0D, 5.0D, 0.0D));
            PlayerInteractEvent.LeftClickBlock unresolvedRay = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.START);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(unresolvedRay);
            helper.m_246336_(!unresolvedRay.isCanceled() && remaining(first, second) == 1,
                    "An unreconstructable server ray must fail closed instead of using paper centre");

            // The outsider is placed 2.0 above the anchor column with angles 0 and 90. Zeroing the
            // two fields below makes the pick at partial tick 0 differ from the pick at 1.0.
            outsider.m_7678_(anchor.m_123341_() + 0.5D, anchor.m_123342_() + 2.0D,
                    anchor.m_123343_() + 0.5D, 0.0F, 90.0F);
            outsider.f_19860_ = 0.0F;
            outsider.f_19859_ = 0.0F;
            // The same pick is taken at partial ticks 0.0 and 1.0 so the check can tell the stale
            // pose from the current one.
            HitResult staleRay = outsider.m_19907_(outsider.getBlockReach(), 0.0F, false);
            HitResult reconstructed = outsider.m_19907_(outsider.getBlockReach(), 1.0F, false);
            boolean staleRayMatches = staleRay instanceof BlockHitResult staleBlockHit
                    && staleBlockHit.m_6662_() == HitResult.Type.BLOCK
                    && staleBlockHit.m_82425_().equals(anchor)
                    && staleBlockHit.m_82434_() == Direction.UP;
            // This validates the fixture before the destroy step. Only the current pose may hit
            // the anchor's UP face, so a handler reading the stale pose would miss.
            helper.m_246336_(!staleRayMatches
                            && reconstructed instanceof BlockHitResult blockHit
                            && blockHit.m_6662_() == HitResult.Type.BLOCK
                            && blockHit.m_82425_().equals(anchor)
                            && blockHit.m_82434_() == Direction.UP,
                    "Left-click must use the current exact paper ray, not the stale pose; old="
                            + staleRay + ", current=" + reconstructed);

            // The remaining entry is removed by a player who does not own it. The check needs zero
            // live entities, unchanged inventories beyond the earlier recovery, no new drops, and
            // neither entity registered.
            PlayerInteractEvent.LeftClickBlock destroyed = leftClick(outsider, anchor,
                    PlayerInteractEvent.LeftClickBlock.Action.START);
            TalismanAttachmentInteractionHandler.onLeftClickBlock(destroyed);
            helper.m_246336_(destroyed.isCanceled() && remaining(first, second) == 0
                            && talismanCount(owner) == ownerBefore + 1
                            && talismanCount(outsider) == outsiderBefore
                            && level.m_45976_(ItemEntity.class, dropArea).size() == dropsBefore
                            && !TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, first.m_20148_())
                            && !TalismanAttachmentRuntimeScheduler
                            .isRegisteredForGameTest(level, second.m_20148_()),
                    "Any player may START-click destroy the one remaining stack entry without a drop");
            // This is reached only when every earlier check has passed.
            helper.m_177412_();
        } finally {
            // Both entities and both players are passed in, whichever of them were already
            // removed.
            TalismanExpandedRuntimeGameTestSupport
                    .cleanup(level, second, first, outsider, owner);
        }
    }

    /**
     * It raises the point from Vec3.m_82512_(anchor) by 0.501 on y. That is the point the tests
     * treat as the paper centre on the UP face.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player, BlockPos anchor) {
        Vec3 hit = Vec3.m_82512_(anchor).m_82520_(0.0D, 0.501D, 0.0D);
        return rightClickAt(player, anchor, hit);
    }

    private static PlayerInteractEvent.RightClickBlock rightClickAt(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player,
            BlockPos anchor, Vec3 hit) {
        return rightClickAt(player, anchor, hit, InteractionHand.MAIN_HAND);
    }

    /**
     * The hit always reports Direction.UP on the anchor with false as the last BlockHitResult
     * argument, and only the hand and the point vary.
     */
    private static PlayerInteractEvent.RightClickBlock rightClickAt(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player,
            BlockPos anchor, Vec3 hit, InteractionHand hand) {
        return new PlayerInteractEvent.RightClickBlock(player, hand, anchor,
                new BlockHitResult(hit, Direction.UP, anchor, false));
    }

    /**
     * The event carries no hit vector, only the anchor and the UP face. That is why the test moves
     * the player's pose to steer what the handler sees.
     */
    private static PlayerInteractEvent.LeftClickBlock leftClick(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player,
            BlockPos anchor, PlayerInteractEvent.LeftClickBlock.Action action) {
        return new PlayerInteractEvent.LeftClickBlock(player, anchor, Direction.UP, action);
    }

    /**
     * Null entries are skipped. For example, after the owner recovers one of the two, this returns
     * 1.
     */
    private static int remaining(TalismanAttachmentEntity... attachments) {
        int count = 0;
        for (TalismanAttachmentEntity attachment : attachments) {
            if (attachment != null && !attachment.m_213877_()) count++;
        }
        return count;
    }

    /**
     * It sums stack sizes across every slot, so two inscribed talismans in one slot add 2 rather
     * than 1.
     */
    private static int talismanCount(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ModItems.INSCRIBED_TALISMAN.get())) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * It returns true at the first slot whose prepared plan has exactly these glyphs in this
     * order, and false if no slot matches.
     */
    private static boolean ownsPlan(
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player,
            List<ResourceLocation> glyphs) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepare(stack);
            if (prepared.isPresent() && prepared.get().plan().glyphs().equals(glyphs)) return true;
        }
        return false;
    }
}
