// Stand-in for Lootr's container blocks (its chest, trapped chest and barrel): blocks whose block entity is a Lootr container,
// which a player opens (use) to see his own inventory of it.
package noobanidus.mods.lootr.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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

    /** use: on the server the player opens his own inventory of the container */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof LootrContainerBlockEntity container) {
            player.m_5893_(container);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
