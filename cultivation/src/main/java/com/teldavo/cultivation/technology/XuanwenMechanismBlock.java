package com.teldavo.cultivation.technology;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The xuanwen mechanism: a MECHANISM machine of one tier. Its block entity watches the linked
 * reservoirs against the gauge threshold and sets POWERED when the reading passes, so the state
 * carries POWERED next to the base FACING and LIT (unpowered by default).
 */
public final class XuanwenMechanismBlock extends TechBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public XuanwenMechanismBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties, TechKind.MECHANISM, tier);
        m_49959_(m_49966_().m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(POWERED);
    }
}
