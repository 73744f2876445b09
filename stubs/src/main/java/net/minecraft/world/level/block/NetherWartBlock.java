// Stand-in for Minecraft's NetherWartBlock: nether wart, a plant that grows on soul sand (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherWartBlock extends BushBlock {
    /** AGE: 0..3 */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_54967_ =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 3);

    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.m_61104_(f_54967_);
    }
}
