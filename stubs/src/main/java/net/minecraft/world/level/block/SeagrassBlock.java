// Stand-in for Minecraft's SeagrassBlock: seagrass (it stands in water, which it holds).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeagrassBlock extends BushBlock {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** getFluidState: a water source */
    @Override
    public net.minecraft.world.level.material.FluidState m_5888_(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.world.level.material.Fluids.f_76193_.defaultFluidState();
    }
}
