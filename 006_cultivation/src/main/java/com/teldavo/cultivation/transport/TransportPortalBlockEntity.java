/*
 * Block entity held only by a portal's lower half, where it carries the animated rendering.
 */
package com.teldavo.cultivation.transport;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TransportPortalBlockEntity extends BlockEntity {
    public TransportPortalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRANSPORT_PORTAL.get(), pos, state);
    }

    /**
     * The bounds are grown by 0.5 sideways and 2 vertically so that both halves fall inside them.
     */
    @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82377_(0.5, 2, 0.5); }
}
