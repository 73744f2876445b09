// Stand-in for Minecraft's SeagrassBlock: seagrass (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeagrassBlock extends BushBlock {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
