/*
 * Adds a FILL state from 0 to 4 to a reservoir tech block of a given tier.
 */
package com.teldavo.cultivation.technology;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class TechReservoirBlock extends TechBlock {
    public static final IntegerProperty FILL = IntegerProperty.m_61631_("fill", 0, 4);

    public TechReservoirBlock(BlockBehaviour.Properties properties, int tier) { super(properties, TechKind.RESERVOIR, tier); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(FILL); }
}
