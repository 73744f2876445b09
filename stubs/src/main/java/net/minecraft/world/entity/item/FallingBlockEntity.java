// Stand-in for Minecraft's FallingBlockEntity: a block falling (or thrown) as an entity, carrying its block state.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    /** dropItem: the block drops as an item when it cannot land */
    public boolean f_31943_ = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** fall(level, pos, state): a falling block of the state at the block's centre, added to the level */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.f_20450_, level);
        entity.blockState = state;
        entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        level.m_7967_(entity);
        return entity;
    }

    /** getBlockState */
    public BlockState m_31980_() {
        return blockState;
    }
}
