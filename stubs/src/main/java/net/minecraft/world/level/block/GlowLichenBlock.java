// Stand-in for Minecraft's GlowLichenBlock: glow lichen growing on block faces (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GlowLichenBlock extends MultifaceBlock {
    public GlowLichenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
