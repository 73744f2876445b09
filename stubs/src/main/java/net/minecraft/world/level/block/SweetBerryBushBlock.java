// Stand-in for Minecraft's SweetBerryBushBlock: a sweet berry bush (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SweetBerryBushBlock extends BushBlock {
    public SweetBerryBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
