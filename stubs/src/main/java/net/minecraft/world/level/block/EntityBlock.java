// Stand-in for Minecraft's EntityBlock: a block whose placed states carry a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** newBlockEntity */
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** getTicker: what ticks the block entity (none by default). */
    default <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return null;
    }
}
