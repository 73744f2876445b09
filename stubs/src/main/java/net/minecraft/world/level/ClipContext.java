// Stand-in for Minecraft's ClipContext: a ray from one point to another, with which block and fluid shapes stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /** Which block shape stops the ray (the stand-in treats every non-air block as a full cube). */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    Vec3 from() {
        return from;
    }

    Vec3 to() {
        return to;
    }

    /** getBlockShape: the shape of the block that stops the ray (the stand-in: a full cube for any non-air block) */
    public net.minecraft.world.phys.shapes.VoxelShape m_45694_(net.minecraft.world.level.block.state.BlockState state,
            BlockGetter level, net.minecraft.core.BlockPos pos) {
        return state.m_60795_() ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : net.minecraft.world.phys.shapes.Shapes.m_83144_();
    }
}
