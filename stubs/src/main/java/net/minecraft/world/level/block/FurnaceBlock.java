// Stand-in for Minecraft's FurnaceBlock: the furnace block (the stand-in has no vanilla furnace block entity of its own).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** newBlockEntity: none for a plain furnace in the stand-in */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    /** openContainer: opens the menu of the furnace's block entity, if it has one that makes menus */
    @Override
    protected void m_7137_(Level level, BlockPos pos, Player player) {
        if (level.m_7702_(pos) instanceof net.minecraft.world.MenuProvider provider) {
            player.m_5893_(provider);
        }
    }
}
