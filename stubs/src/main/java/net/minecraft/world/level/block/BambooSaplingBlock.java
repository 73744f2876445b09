// Stand-in for Minecraft's BambooSaplingBlock: a bamboo shoot (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BambooSaplingBlock extends BushBlock {
    public BambooSaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
