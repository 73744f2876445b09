// Stand-in for Minecraft's TallSeagrassBlock: two-block-tall seagrass (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallSeagrassBlock extends Block {
    public TallSeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
