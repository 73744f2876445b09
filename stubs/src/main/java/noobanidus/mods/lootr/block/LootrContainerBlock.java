// Stand-in for Lootr's container blocks (its chest, trapped chest and barrel): blocks whose block entity is a Lootr container.
package noobanidus.mods.lootr.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import noobanidus.mods.lootr.block.entity.LootrContainerBlockEntity;

public class LootrContainerBlock extends Block implements EntityBlock {
    public LootrContainerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** newBlockEntity: a Lootr container */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LootrContainerBlockEntity(pos, state);
    }
}
