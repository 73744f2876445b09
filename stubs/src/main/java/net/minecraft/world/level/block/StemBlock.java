// Stand-in for Minecraft's StemBlock: a melon or pumpkin stem (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends BushBlock {
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
