// Stand-in for Minecraft's BlockCollisions: walks the blocks inside a box and gives, for each block with a collision shape, what the function makes of it.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> extends com.google.common.collect.AbstractIterator<T> {
    private final BlockGetter level;
    private final Entity entity;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(0, 0, 0);
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int x, y, z;

    public BlockCollisions(BlockGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
            BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.level = level;
        this.entity = entity;
        this.result = result;
        this.minX = (int) Math.floor(box.f_82288_);
        this.minY = (int) Math.floor(box.f_82289_);
        this.minZ = (int) Math.floor(box.f_82290_);
        this.maxX = (int) Math.floor(box.f_82291_);
        this.maxY = (int) Math.floor(box.f_82292_);
        this.maxZ = (int) Math.floor(box.f_82293_);
        this.x = minX;
        this.y = minY;
        this.z = minZ;
    }

    @Override
    protected T computeNext() {
        while (y <= maxY) {
            cursor.m_122178_(x, y, z);
            if (++x > maxX) {
                x = minX;
                if (++z > maxZ) {
                    z = minZ;
                    y++;
                }
            }
            // Unlike Minecraft, this stub passes the block's shape on without moving it to the
            // cell's position or testing it against the box. It also ignores the
            // onlySuffocatingBlocks flag, which in Minecraft keeps only suffocating blocks.
            VoxelShape shape = level.m_8055_(cursor).m_60742_(level, cursor,
                    entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity));
            if (!shape.m_83281_()) return result.apply(cursor, shape);
        }
        return endOfData();
    }
}
