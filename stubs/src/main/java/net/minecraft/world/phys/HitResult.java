// Stand-in for Minecraft's HitResult: where a ray or look hit (a block, an entity, or nothing).
package net.minecraft.world.phys;

public abstract class HitResult {
    /** What was hit. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getLocation: the point hit. */
    public Vec3 m_82450_() {
        return location;
    }

    /** getType */
    public abstract Type m_6662_();

    /** getType (readable name) */
    public Type getType() {
        return m_6662_();
    }

    /** getLocation (readable name) */
    public Vec3 getLocation() {
        return m_82450_();
    }
}
