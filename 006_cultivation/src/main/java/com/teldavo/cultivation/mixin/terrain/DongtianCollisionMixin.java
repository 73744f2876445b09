/*
 * Replaces Level's entity-aware collision iterable with the one DongtianBoundary.collisions
 * returns, given the level, entity, box and a lazily built vanilla block-collision source.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianBoundary;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/** Routes entity-aware block collisions through the Dongtian boundary. */
@Mixin(Level.class)
public abstract class DongtianCollisionMixin implements CollisionGetter {

    @Override
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        // The lambda creates a new BlockCollisions each time iteration starts, so the vanilla
        // shapes are computed only if the boundary code iterates them.
        Iterable<VoxelShape> vanilla = () -> new BlockCollisions(
                this, entity, box, false, (pos, shape) -> shape);
        return DongtianBoundary.collisions((Level) (Object) this, entity, box, vanilla);
    }
}
