// Stand-in for Minecraft's EntityDimensions: an entity's hitbox width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    /** width */
    public final float f_20377_;
    /** height */
    public final float f_20378_;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.width = width;
        this.height = height;
    }

    /** scalable */
    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    /** fixed */
    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height, true);
    }

    /** makeBoundingBox: the box of this size standing at the position. */
    public AABB m_20393_(Vec3 pos) {
        double half = f_20377_ / 2.0F;
        return new AABB(pos.f_82479_ - half, pos.f_82480_, pos.f_82481_ - half,
                pos.f_82479_ + half, pos.f_82480_ + f_20378_, pos.f_82481_ + half);
    }

    /** scale(factor): both sides times the factor */
    public EntityDimensions m_20388_(float factor) {
        return new EntityDimensions(f_20377_ * factor, f_20378_ * factor, false);
    }

    /** width (readable name) */
    public final float width;
    /** height (readable name) */
    public final float height;

    public static EntityDimensions scalable(float width, float height) { return m_20395_(width, height); }
    public static EntityDimensions fixed(float width, float height) { return m_20398_(width, height); }
    public EntityDimensions scale(float factor) { return m_20388_(factor); }
}
