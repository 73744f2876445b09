// Stand-in for Minecraft's LiquidBlock: the block form of a fluid (water, lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    private final net.minecraft.world.level.material.Fluid fluid;

    public LiquidBlock(net.minecraft.world.level.material.Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** The fluid this block holds. */
    public net.minecraft.world.level.material.Fluid getFluid() {
        return fluid;
    }

    @Override
    public net.minecraft.world.level.material.FluidState m_5888_(net.minecraft.world.level.block.state.BlockState state) {
        return fluid.defaultFluidState();
    }
}
