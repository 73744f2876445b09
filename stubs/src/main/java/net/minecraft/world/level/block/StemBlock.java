// Stand-in for Minecraft's StemBlock: a melon or pumpkin stem (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends BushBlock {
    /** AGE: 0..7 */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_57013_ =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 7);

    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.m_61104_(f_57013_);
    }
}
