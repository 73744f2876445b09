// Stand-in for Minecraft's WaterlilyBlock: a lily pad on water (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WaterlilyBlock extends BushBlock {
    public WaterlilyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
