// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // Head and body yaw in degrees, with last tick's values.
    private float yHeadRot;
    private float yBodyRot;
    /** yHeadRotO */
    public float f_20886_;
    /** yBodyRotO */
    public float f_20884_;

    /** setYHeadRot */
    public void m_5616_(float yaw) {
        this.yHeadRot = yaw;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return yHeadRot;
    }

    /** setYBodyRot */
    public void m_5618_(float yaw) {
        this.yBodyRot = yaw;
    }
}
