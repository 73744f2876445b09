// Stand-in for Minecraft's BlockPlaceContext: a use-on-block that places a block beside the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43723_(), context.m_43724_(), new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.m_82512_(context.m_8083_()), context.m_43719_(), context.m_8083_(), false));
    }

    /** getClickedPos: where the block goes, next to the clicked face. */
    @Override
    public BlockPos m_8083_() {
        return super.m_8083_().m_121945_(m_43719_());
    }

    /** at: a placement of the context's item straight into the position, as if clicking the face of the block behind it */
    public static BlockPlaceContext m_43644_(BlockPlaceContext context, BlockPos pos, net.minecraft.core.Direction face) {
        BlockPos behind = pos.m_121945_(face.m_122424_());
        return new BlockPlaceContext(new UseOnContext(context.m_43723_(), context.m_43724_(),
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(behind), face, behind, false)));
    }

    private net.minecraft.world.level.Level explicitLevel;
    private net.minecraft.world.item.ItemStack explicitStack;

    /**
     * The game's (level, player, hand, stack, hit) form: the given stack is placed. As in the game,
     * a replaceable clicked block (air, fluid) is itself the placement cell; otherwise the cell
     * beside the clicked face is.
     */
    public BlockPlaceContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.phys.BlockHitResult hit) {
        this(new UseOnContext(player, hand, level.m_8055_(hit.m_82425_()).m_247087_()
                ? new net.minecraft.world.phys.BlockHitResult(hit.m_82450_(), hit.m_82434_(),
                        hit.m_82425_().m_121945_(hit.m_82434_().m_122424_()), hit.isInside())
                : hit));
        this.explicitLevel = level;
        this.explicitStack = stack;
    }

    @Override
    public net.minecraft.world.level.Level m_43725_() {
        return explicitLevel != null ? explicitLevel : super.m_43725_();
    }

    @Override
    public net.minecraft.world.item.ItemStack m_43722_() {
        return explicitStack != null ? explicitStack : super.m_43722_();
    }
}
