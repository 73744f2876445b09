// Stand-in for Minecraft's CactusBlock: a cactus (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CactusBlock extends BushBlock {
    public CactusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
