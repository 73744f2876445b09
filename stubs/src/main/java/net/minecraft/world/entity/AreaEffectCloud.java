// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud that gives its effects to creatures inside.
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    private LivingEntity owner;

    /** setOwner: the creature the cloud came from */
    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }

    /** getOwner: the creature the cloud came from, or null */
    public LivingEntity m_19749_() {
        return owner;
    }

    private float radius = 3.0F;
    private int duration = 600;

    /** A cloud placed at the position (its type is AREA_EFFECT_CLOUD). */
    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.f_20476_, level);
        m_6034_(x, y, z);
    }

    /** setRadius */
    public void m_19712_(float radius) {
        this.radius = radius;
    }

    /** getRadius */
    public float m_19743_() {
        return radius;
    }

    /** setDuration: ticks the cloud lasts */
    public void m_19734_(int duration) {
        this.duration = duration;
    }
}
