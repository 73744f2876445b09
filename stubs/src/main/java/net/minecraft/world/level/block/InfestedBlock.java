// Stand-in for Minecraft's InfestedBlock: a stone block hiding a silverfish (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class InfestedBlock extends Block {
    public InfestedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
