/*
 * Defines the directional frame block of a realm gate and reports its removal so that the paired
 * gate's matching block can be cleared. Its states carry the FACING, ACTIVE and GENERATED
 * properties from RealmGateBlock; placement, rotation and mirroring change only FACING, and
 * replacement by a different block on the server forwards the position to RealmGateEcho.removed.
 */
package com.teldavo.cultivation.realmgate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public final class RealmGateFrameBlock extends Block {
    public RealmGateFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state: facing north, inactive, not generated.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(RealmGateBlock.FACING, Direction.NORTH)
                .m_61124_(RealmGateBlock.ACTIVE, false)
                .m_61124_(RealmGateBlock.GENERATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(RealmGateBlock.FACING, RealmGateBlock.ACTIVE, RealmGateBlock.GENERATED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal direction, i.e. toward the player.
        return m_49966_().m_61124_(RealmGateBlock.FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(RealmGateBlock.FACING, rotation.m_55954_(state.m_61143_(RealmGateBlock.FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror gives for the current facing.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(RealmGateBlock.FACING)));
    }

    // 方块被换成其他方块时，通知联动存档移除另一侧对应方块。
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // State-only changes keep the same block and are ignored, and client levels never notify.
        if (!state.m_60713_(replacement.m_60734_()) && level instanceof ServerLevel server) {
            RealmGateEcho.removed(server, pos);
        }
        super.m_6810_(state, level, pos, replacement, moving);
    }
}
