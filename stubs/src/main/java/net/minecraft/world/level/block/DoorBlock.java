// Stand-in for Minecraft's DoorBlock: a two-block-tall door (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
