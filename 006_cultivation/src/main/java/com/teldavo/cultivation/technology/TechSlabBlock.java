/*
 * A slab block that carries a TechBlock.LIT property, starting false, and creates a
 * TechBlockEntity at each position where it is placed. Interactions reach that entity's use method
 * only after two hand-stack checks and a level-side check. The item tooltip adds the TechKind.SLAB
 * description.
 */
package com.teldavo.cultivation.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public final class TechSlabBlock extends SlabBlock implements EntityBlock {

    public TechSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // LIT must be among the properties registered in the state-definition override below for
        // this default value to be set.
        m_49959_(m_49966_().m_61124_(TechBlock.LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call registers the slab's own properties, and LIT is added on top of them.
        super.m_7926_(builder);
        builder.m_61104_(TechBlock.LIT);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TechBlockEntity(pos, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS is returned if either stack fails the m_41619_ check, so the machine is reached
        // only when both stacks pass it.
        if (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_()) return InteractionResult.PASS;
        // When f_46443_ is true the result is SUCCESS without reading the block entity at all.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // If the block entity at pos is missing or of another type, the result is PASS instead of
        // a use call.
        return level.m_7702_(pos) instanceof TechBlockEntity machine ? machine.use(player, hand) : InteractionResult.PASS;
    }

    @Override public void m_5871_(ItemStack stack, BlockGetter level, List<Component> lines, TooltipFlag flag) { lines.add(TechKind.SLAB.description()); }
}
