// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        if (block != null) {
            Item.BY_BLOCK.putIfAbsent(block, this);
        }
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /** useOn: places the block beside the clicked face */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return m_40576_(new net.minecraft.world.item.context.BlockPlaceContext(context));
    }

    /**
     * place: sets the block's placement state where the context says, tells the placed block who placed it with the stack
     * (setPlacedBy), and uses up one item (not for creative players)
     */
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.world.level.Level level = context.m_43725_();
        net.minecraft.core.BlockPos pos = context.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = m_5965_(context);
        if (state == null || !level.m_7731_(pos, state, 11)) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.entity.player.Player player = context.m_43723_();
        net.minecraft.world.level.block.state.BlockState placed = level.m_8055_(pos);
        if (placed.m_60734_() == state.m_60734_()) {
            placed.m_60734_().m_6402_(level, pos, placed, player, context.m_43722_());
        }
        if (player == null || !player.m_7500_()) context.m_43722_().m_41774_(1);
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }

    /** getPlacementState: the block's state for the placement when it may stand there, else null */
    protected net.minecraft.world.level.block.state.BlockState m_5965_(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.world.level.block.state.BlockState state = m_40614_().m_5573_(context);
        return state != null && state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }
}
