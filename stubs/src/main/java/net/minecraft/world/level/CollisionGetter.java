// Stand-in for Minecraft's CollisionGetter: a block view that can list the collision shapes inside a box.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    /** getBlockCollisions: the shapes of the blocks the box touches */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return () -> new BlockCollisions<VoxelShape>(this, entity, box, false, (pos, shape) -> shape);
    }
}
