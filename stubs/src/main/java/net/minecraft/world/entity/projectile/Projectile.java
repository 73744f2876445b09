// Stand-in for Minecraft's Projectile: an entity fired by an owner (arrows, fireballs, thrown items).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** getOwner: the entity that fired this projectile, or null. */
    public Entity m_19749_() {
        return owner;
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    /** canHitEntity: whether the projectile may hit the entity (not spectators, not its owner's mount). */
    protected boolean m_5603_(Entity entity) {
        return !entity.m_5833_() && entity.m_6084_();
    }
}
