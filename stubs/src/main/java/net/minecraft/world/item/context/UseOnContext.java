// Stand-in for Minecraft's UseOnContext: who used which held item on which block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    /** getLevel */
    public Level m_43725_() {
        return player.m_9236_();
    }

    /** getPlayer */
    public Player m_43723_() {
        return player;
    }

    /** getHand */
    public InteractionHand m_43724_() {
        return hand;
    }

    /** getItemInHand */
    public ItemStack m_43722_() {
        return player.m_21120_(hand);
    }

    /** getClickedPos */
    public BlockPos m_8083_() {
        return hit.m_82425_();
    }

    /** getClickedFace */
    public Direction m_43719_() {
        return hit.m_82434_();
    }

    /** getHorizontalDirection: the horizontal way the player faces. */
    public Direction m_8125_() {
        int quarter = (int) Math.floor(player.m_146908_() / 90.0F + 0.5F) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** getLevel (readable name) */
    public Level getLevel() {
        return m_43725_();
    }

    /** getPlayer (readable name) */
    public Player getPlayer() {
        return m_43723_();
    }

    /** getHand (readable name) */
    public InteractionHand getHand() {
        return m_43724_();
    }

    /** getItemInHand (readable name) */
    public ItemStack getItemInHand() {
        return m_43722_();
    }

    /** getClickedPos (readable name) */
    public BlockPos getClickedPos() {
        return m_8083_();
    }

    /** getClickedFace (readable name) */
    public Direction getClickedFace() {
        return m_43719_();
    }

    /** getRotation: the player's yaw. */
    public float m_7074_() {
        return player.m_146908_();
    }

    /** getClickLocation: the exact point clicked. */
    public net.minecraft.world.phys.Vec3 getClickLocation() {
        return hit.m_82450_();
    }

    /** isInside: whether the click started inside the block. */
    public boolean isInside() {
        return hit.isInside();
    }
}
