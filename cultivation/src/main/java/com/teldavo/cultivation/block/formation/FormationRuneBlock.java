package com.teldavo.cultivation.block.formation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A formation rune: a conductor block that carries a technology network between machines. Runes
 * join the network through their six neighbours like any endpoint; this rune adds no reach of its
 * own beyond them, and two neighbouring runes always link.
 */
public class FormationRuneBlock extends Block implements net.minecraft.world.level.block.EntityBlock {
    public FormationRuneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Positions beyond the six neighbours that the rune at pos reaches (none). */
    public static List<BlockPos> connectionCandidates(BlockPos pos, BlockState state) {
        return List.of();
    }

    /** Whether the rune at pos links to the neighbouring rune at otherPos (always). */
    public static boolean canRuneConnect(BlockState state, BlockPos pos, BlockState other, BlockPos otherPos) {
        return true;
    }

    /** Each placed rune carries the block entity that registers it with its level's rune networks. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FormationRuneBlockEntity(pos, state);
    }
}
