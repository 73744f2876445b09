// Stand-in for Minecraft's SignBlock: the shared base of signs, whose text a sign block entity keeps.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SignBlock extends Block implements EntityBlock {
    public SignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** newBlockEntity: a sign keeps its text in a sign block entity. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.SignBlockEntity(pos, state);
    }
}
