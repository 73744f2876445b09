// Stand-in for Minecraft's HugeMushroomBlock: a huge mushroom's cap or stem block (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HugeMushroomBlock extends Block {
    public HugeMushroomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
