/*
 * Gives the lower portal block a block entity whose only behaviour here is a render bounding box
 * large enough for the animated model.
 */
package com.teldavo.cultivation.transport;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 传送法阵方块的渲染用方块实体。
 */
public final class TransportPortalBlockEntity extends BlockEntity {
    public TransportPortalBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.TRANSPORT_PORTAL.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Grows the unit box by 0.5 on each horizontal side and by 2.0 below and above, so it also
        // covers the upper half.
        return new AABB(f_58858_).m_82377_(0.5, 2.0, 0.5);
    }
}
