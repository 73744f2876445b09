// Stand-in for Minecraft's CactusBlock: a cactus (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CactusBlock extends BushBlock {
    public CactusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** AGE: 0..15; at the top of the range a cactus grows one block taller. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_51131_ =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 15);

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.m_61104_(f_51131_);
    }
}
