// Stand-in for Minecraft's BambooStalkBlock: a bamboo stalk (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BambooStalkBlock extends BushBlock {
    public BambooStalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
