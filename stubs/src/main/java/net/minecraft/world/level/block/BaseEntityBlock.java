// Stand-in for Minecraft's BaseEntityBlock: a block with a block entity, and the ticker helper.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) {
        super(properties);
    }

    /** createTickerHelper: the ticker when the asked type is the expected one, else none. */
    @SuppressWarnings("unchecked")
    protected static <A extends BlockEntity, E extends BlockEntity> BlockEntityTicker<A> m_152132_(
            BlockEntityType<A> requested, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == requested ? (BlockEntityTicker<A>) ticker : null;
    }
}
