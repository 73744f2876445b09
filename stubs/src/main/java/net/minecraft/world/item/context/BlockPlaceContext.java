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
}
