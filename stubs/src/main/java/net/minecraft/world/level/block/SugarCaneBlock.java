// Stand-in for Minecraft's SugarCaneBlock: sugar cane (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SugarCaneBlock extends BushBlock {
    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
