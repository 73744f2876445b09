/*
 * Invisible part block of a multi-block trebuchet that defers collision, use and breaking to the
 * main block at its entity's anchor. Its shape is the fire trebuchet cell slice for the stored
 * facing, looked up by this position minus the anchor. Breaking a part destroys the main block,
 * and a server ticker clears orphaned parts. The entity's `removing` flag prevents the part and
 * `SiegeStructure.remove` from triggering each other in a loop.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SiegeSupportBlock extends BaseEntityBlock {
    public SiegeSupportBlock(Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SiegeSupportEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server runs the orphan check.
        if (level.f_46443_) return null;
        return m_152132_(type, SiegeContent.SUPPORT.get(), (tickLevel, tickPos, tickState, tickEntity) -> {
            SiegeSupportEntity b = tickEntity;
            // Checks every 100 ticks, staggered by the packed position so parts don't all check on
            // the same tick. A part is removed only when both the anchor chunk and its own halo
            // are resident, so a main block that is merely unloaded is not treated as missing.
            if ((tickLevel.m_46467_() + tickPos.m_121878_()) % 100 == 0
                    && ChunkResidency.isResident((ServerLevel) tickLevel, b.anchor)
                    && ChunkResidency.isHaloResident((ServerLevel) tickLevel, tickPos, 2)
                    && b.main() == null) {
                b.removing = true;
                tickLevel.m_7471_(tickPos, false);
            }
        });
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Fires only on a real block change, with the part not already being removed and still
        // linked. Setting `removing` before destroying the anchor keeps this hook from running
        // twice for the same part.
        if (!level.f_46443_ && !state.m_60713_(next.m_60734_())
                && level.m_7702_(pos) instanceof SiegeSupportEntity support
                && !support.removing && support.main() != null) {
            support.removing = true;
            level.m_46961_(support.anchor, true);
        }
        super.m_6810_(state, level, pos, next, moved);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.m_7702_(pos) instanceof SiegeSupportEntity support) {
            // Always uses the fire trebuchet's shapes, posed to the part's stored facing.
            BlockState main = SiegeContent.BLOCKS.get("fire_trebuchet").get().m_49966_()
                    .m_61124_(SiegeBlock.FACING, support.facing);
            return SiegeStructure.shape(main, pos.m_121996_(support.anchor));
        }
        return Shapes.m_83040_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player who,
            InteractionHand hand, BlockHitResult hit) {
        // Using any part acts on the main block.
        return level.m_7702_(pos) instanceof SiegeSupportEntity support
                ? SiegeBlock.interact(level, support.anchor, who)
                : InteractionResult.PASS;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities riding this structure's own seat don't collide with its support blocks.
        if (context instanceof EntityCollisionContext entity
                && entity.m_193113_() != null
                && entity.m_193113_().m_20202_() instanceof SiegeSeatEntity seat
                && level.m_7702_(pos) instanceof SiegeSupportEntity support
                && seat.anchor().equals(support.anchor)
                && seat.identity().equals(support.identity)) {
            return Shapes.m_83040_();
        }
        // Everyone else collides with the same cell shape used for outlines.
        return m_5940_(state, level, pos, context);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof SiegeSupportEntity support
                && support.main() != null) {
            // When the part is still linked, the anchor position goes to the player's `f_8941_`
            // handler before the default handling runs.
            serverPlayer.f_8941_.m_9280_(support.anchor);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move parts, which would break the offset-to-shape link.
        return PushReaction.BLOCK;
    }
}
