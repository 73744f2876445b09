// Stand-in for Forge's PlayerInteractEvent: a player clicks a block, an item or the air.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;
    private final Direction face;
    private final net.minecraft.world.InteractionHand hand;
    private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, BlockPos pos, Direction face) {
        this(player, net.minecraft.world.InteractionHand.MAIN_HAND, pos, face);
    }

    protected PlayerInteractEvent(Player player, net.minecraft.world.InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    /** The hand the player used. */
    public net.minecraft.world.InteractionHand getHand() {
        return hand;
    }

    /** The stack in the hand used (empty for none). */
    public net.minecraft.world.item.ItemStack getItemStack() {
        return getEntity().m_21120_(hand);
    }

    /** What the interaction answers when the event is canceled. */
    public net.minecraft.world.InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(net.minecraft.world.InteractionResult result) {
        this.cancellationResult = result;
    }

    /** The clicked block's position (the player's for clicks that hit no block). */
    public BlockPos getPos() {
        return pos;
    }

    /** The clicked face, or null. */
    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    /** The player starts, stops or aborts breaking a block (left click on it). */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        /** Which stage of the click this is. */
        public enum Action {
            START,
            STOP,
            ABORT,
            CLIENT_HOLD
        }

        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        private net.minecraftforge.eventbus.api.Event.Result useBlock = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;
        private net.minecraftforge.eventbus.api.Event.Result useItem = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;

        /** Whether the block's own left-click reaction may run (DENY stops it). */
        public net.minecraftforge.eventbus.api.Event.Result getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(net.minecraftforge.eventbus.api.Event.Result value) {
            useBlock = value;
        }

        /** Whether the held item's left-click reaction may run (DENY stops it). */
        public net.minecraftforge.eventbus.api.Event.Result getUseItem() {
            return useItem;
        }

        public void setUseItem(net.minecraftforge.eventbus.api.Event.Result value) {
            useItem = value;
        }
    }

    /** The player right-clicks an entity; cancel to stop the interaction. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final net.minecraft.world.entity.Entity target;

        public EntityInteract(Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity target) {
            super(player, hand, target.m_20183_(), null);
            this.target = target;
        }

        public net.minecraft.world.entity.Entity getTarget() {
            return target;
        }
    }

    /** The player right-clicks a point on an entity (before EntityInteract); cancel to stop it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final net.minecraft.world.entity.Entity target;
        private final net.minecraft.world.phys.Vec3 localPos;

        public EntityInteractSpecific(Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity target,
                net.minecraft.world.phys.Vec3 localPos) {
            super(player, hand, target.m_20183_(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public net.minecraft.world.entity.Entity getTarget() {
            return target;
        }

        /** The clicked point, relative to the target's position. */
        public net.minecraft.world.phys.Vec3 getLocalPos() {
            return localPos;
        }
    }

    /** The player right-clicks a block; cancel to stop it, or deny the block's or the item's use. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private final net.minecraft.world.phys.BlockHitResult hitVec;
        private net.minecraftforge.eventbus.api.Event.Result useBlock = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;
        private net.minecraftforge.eventbus.api.Event.Result useItem = net.minecraftforge.eventbus.api.Event.Result.DEFAULT;

        public RightClickBlock(Player player, net.minecraft.world.InteractionHand hand, BlockPos pos, net.minecraft.world.phys.BlockHitResult hitVec) {
            super(player, hand, pos, hitVec == null ? null : hitVec.m_82434_());
            this.hitVec = hitVec;
        }

        public net.minecraft.world.phys.BlockHitResult getHitVec() {
            return hitVec;
        }

        public net.minecraftforge.eventbus.api.Event.Result getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(net.minecraftforge.eventbus.api.Event.Result value) {
            useBlock = value;
        }

        public net.minecraftforge.eventbus.api.Event.Result getUseItem() {
            return useItem;
        }

        public void setUseItem(net.minecraftforge.eventbus.api.Event.Result value) {
            useItem = value;
        }
    }

    /** The player right-clicks with an item (not on a block or entity); cancel to stop the use. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, net.minecraft.world.InteractionHand hand) {
            super(player, hand, player.m_20183_(), null);
        }
    }

    /** The player left-clicks the air (client side only). */
    public static class LeftClickEmpty extends PlayerInteractEvent {
        public LeftClickEmpty(Player player) {
            super(player, null, null);
        }
    }
}
