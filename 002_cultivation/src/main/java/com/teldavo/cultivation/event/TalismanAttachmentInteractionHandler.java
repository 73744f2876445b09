/*
 * Intercepts main-hand right-clicks and starting left-clicks on a block face and checks whether a
 * talisman attachment is anchored to that face under the clicked point. A right-click removes an
 * attachment owned by the clicker through PlayerItemReturn, which takes a snapshot of the stack
 * and then commits the removal. A left-click destroys the nearest matching attachment from any
 * owner. Both handlers cancel the event on both sides once an attachment is found, so the block
 * and item actions never run. The permission check and the actual return or destroy happen only
 * when the level's f_46443_ flag is false.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.inventory.PlayerItemReturn;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanAttachmentInteractionHandler {
    /**
     * Half-size of the search box around the point just outside the clicked face. It must be large
     * enough to reach attachments anywhere on that face.
     */
    private static final double FACE_QUERY_INFLATION = 0.8D;
    private static final double PAPER_HIT_EPSILON = 0.02D;

    private TalismanAttachmentInteractionHandler() {
    }

    /**
     * HIGH priority lets this handler claim the click before normal-priority handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Events that are already cancelled or denied are left alone, so clicks that another
        // handler has claimed are not taken over.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || event.isCanceled()
                || event.getUseBlock() == Event.Result.DENY
                || event.getUseItem() == Event.Result.DENY) {
            return;
        }

        Direction face = event.getFace();
        if (face == null) {
            return;
        }

        // When f_46443_ is false, the clicker must be a ServerPlayer and pass mayModifyAnchor.
        // When it is true, the handler skips this check and still consumes the click if an
        // attachment is found.
        if (!event.getLevel().f_46443_
                && (!(event.getEntity() instanceof ServerPlayer player)
                || !mayModifyAnchor(player, event.getPos()))) {
            return;
        }

        // Passing the clicker's UUID limits the right-click to attachments they own. The
        // left-click passes null to allow any owner.
        UUID ownerUuid = event.getEntity().m_20148_();
        Vec3 hit = event.getHitVec().m_82450_();
        TalismanAttachmentEntity attachment = findNearest(event.getLevel(), event.getPos(), face, hit, ownerUuid);
        if (attachment == null) {
            return;
        }

        // The click is consumed before the return is tried, so even a failed return never falls
        // through to the block or the item.
        consumeRightClick(event);
        if (event.getLevel().f_46443_) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The OwnedSource ties the snapshot and the commit to the same owner UUID. commitRemoval
        // receives the stack that was snapshotted, so the attachment can refuse if its contents
        // have changed in between.
        PlayerItemReturn.Outcome outcome = PlayerItemReturn.returnOwned(
                serverPlayer, new PlayerItemReturn.OwnedSource() {
                    @Override
                    public ItemStack snapshot() {
                        return attachment.recoverySnapshot(ownerUuid);
                    }

                    @Override
                    public boolean commitRemoval(ItemStack expected) {
                        return attachment.commitRecovery(ownerUuid, expected);
                    }
                }, -1
        );
        // INVENTORY, WORLD and PENDING count as success. Any other outcome ends the handler
        // without the hand animation or the sound.
        if (!wasReturned(outcome)) {
            return;
        }

        serverPlayer.m_21011_(event.getHand(), true);
        serverPlayer.m_9236_().m_6263_(null, attachment.m_20185_(), attachment.m_20186_(), attachment.m_20189_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.30F, 1.45F);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only START is handled, so one press acts once rather than on every later stage of the
        // dig.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || event.isCanceled()
                || event.getUseBlock() == Event.Result.DENY
                || event.getUseItem() == Event.Result.DENY) {
            return;
        }

        Direction face = event.getFace();
        if (face == null) {
            return;
        }

        if (!event.getLevel().f_46443_
                && (!(event.getEntity() instanceof ServerPlayer player)
                || !mayModifyAnchor(player, event.getPos()))) {
            return;
        }

        // The left-click event gives no hit vector, so the point is recomputed by a fresh pick
        // from the player. A null result means the pick landed on another block or face.
        Vec3 hit = resolveLeftClickHit(event, face);
        if (hit == null) {
            return;
        }
        TalismanAttachmentEntity attachment = findNearest(event.getLevel(), event.getPos(), face, hit, null);
        if (attachment == null) {
            return;
        }

        consumeLeftClick(event);
        if (event.getLevel().f_46443_) {
            return;
        }

        // If the attachment refuses destruction, the click stays consumed but there is no
        // animation and no sound.
        if (!attachment.destroyByPlayer()) {
            return;
        }
        event.getEntity().m_21011_(event.getHand(), true);
        event.getLevel().m_6263_(null, attachment.m_20185_(), attachment.m_20186_(), attachment.m_20189_(),
                SoundEvents.f_12018_, SoundSource.PLAYERS, 0.45F, 1.1F);
    }

    /**
     * Returns the closest attachment whose paper contains the hit point, or null. Ties in distance
     * are broken by UUID, so the same attachment is chosen on every call.
     */
    @Nullable
    private static TalismanAttachmentEntity findNearest(Level level, BlockPos supportPos, Direction face,
                                                        Vec3 hit, @Nullable UUID requiredOwner) {
        // Point just outside the clicked face of the supporting block
        Vec3 faceCenter = Vec3.m_82512_(supportPos)
                .m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.501D));
        // Example: support (0,64,0) with face UP gives the point (0.5,65.001,0.5). The 0.501
        // offset is just over half a block, so the point lies outside the face. The query box then
        // spans (-0.3,64.201,-0.3) to (1.3,65.801,1.3).
        AABB query = new AABB(faceCenter, faceCenter).m_82400_(FACE_QUERY_INFLATION);

        return level.m_6443_(TalismanAttachmentEntity.class, query,
                        attachment -> !attachment.m_213877_()
                                && attachment.matchesBlockAnchor(supportPos, face)
                                && hitTouchesPaper(attachment, face, hit)
                                && (requiredOwner == null || requiredOwner.equals(attachment.ownerUuid()))).stream()
                .min(Comparator.comparingDouble((TalismanAttachmentEntity attachment) ->
                                attachment.surfacePosition().m_82557_(hit))
                        .thenComparing(Entity::m_20148_))
                .orElse(null);
    }

    /**
     * Checks only the two coordinates lying in the plane of the face and ignores the axis along
     * the face normal. The 0.26 half-width gives a square 0.52 wide.
     */
    private static boolean hitTouchesPaper(TalismanAttachmentEntity attachment, Direction face, Vec3 hit) {
        Vec3 center = attachment.surfacePosition();
        double half = 0.26D;
        return switch (face.m_122434_()) {
            // For example, with an attachment centered at y 64.5, z 0.5, a hit at y 64.7, z 0.3
            // passes (0.2 and 0.2), while a hit at z 0.8 fails (0.3 > 0.26).
            case X -> Math.abs(hit.f_82480_ - center.f_82480_) <= half && Math.abs(hit.f_82481_ - center.f_82481_) <= half;
            case Y -> Math.abs(hit.f_82479_ - center.f_82479_) <= half && Math.abs(hit.f_82481_ - center.f_82481_) <= half;
            case Z -> Math.abs(hit.f_82479_ - center.f_82479_) <= half && Math.abs(hit.f_82480_ - center.f_82480_) <= half;
        };
    }

    @Nullable
    private static Vec3 resolveLeftClickHit(PlayerInteractEvent.LeftClickBlock event, Direction expectedFace) {
        // Repeats the player's look pick out to their block reach. The hit only counts when it is
        // on the same block position and the same face as the event.
        HitResult picked = event.getEntity().m_19907_(event.getEntity().getBlockReach(), 1.0F, false);
        if (picked instanceof BlockHitResult blockHit
                && blockHit.m_6662_() == HitResult.Type.BLOCK
                && blockHit.m_82425_().equals(event.getPos())
                && blockHit.m_82434_() == expectedFace) {
            return blockHit.m_82450_();
        }
        return null;
    }

    private static boolean wasReturned(PlayerItemReturn.Outcome outcome) {
        return outcome == PlayerItemReturn.Outcome.INVENTORY
                || outcome == PlayerItemReturn.Outcome.WORLD
                || outcome == PlayerItemReturn.Outcome.PENDING;
    }

    /**
     * Needs a non-null player and position, then three player checks against the player's level
     * and the support position, then the dome permission for objects anchored there. Any failure
     * makes the caller return before searching.
     */
    private static boolean mayModifyAnchor(ServerPlayer player, BlockPos supportPos) {
        return player != null
                && supportPos != null
                && !player.m_5833_()
                && player.m_36326_()
                && player.m_142265_(player.m_284548_(), supportPos)
                && SectProtectionDomeHandler.canPlayerModifyAnchoredObject(
                player, player.m_284548_(), supportPos);
    }

    /**
     * Denies both the block use and the item use and cancels the event. The reported result is
     * chosen by the level's f_46443_ flag.
     */
    private static void consumeRightClick(PlayerInteractEvent.RightClickBlock event) {
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
    }

    /**
     * Same consumption as for right-clicks, for the left-click event type.
     */
    private static void consumeLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
    }
}
