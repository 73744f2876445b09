// Stand-in for Minecraft's NetherWartBlock: nether wart, a plant that grows on soul sand (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherWartBlock extends BushBlock {
    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
