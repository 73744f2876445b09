// Stand-in for Minecraft's AbstractArrow: an arrow-like projectile carrying a base damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** getBaseDamage */
    public double m_36789_() {
        return baseDamage;
    }

    /** setBaseDamage */
    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    private boolean critArrow;
    private byte pierceLevel;

    /** isCritArrow */
    public boolean m_36792_() {
        return critArrow;
    }

    /** setCritArrow */
    public void m_36762_(boolean crit) {
        this.critArrow = crit;
    }

    /** getPierceLevel */
    public byte m_36796_() {
        return pierceLevel;
    }

    /** setPierceLevel */
    public void m_36767_(byte level) {
        this.pierceLevel = level;
    }

    /** Who may pick the arrow up once it lands. */
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }

    /** pickup: who may pick the arrow up */
    public Pickup f_36705_ = Pickup.DISALLOWED;

    private boolean noPhysics;

    /** isNoPhysics: whether the arrow passes through blocks */
    public boolean m_36797_() {
        return noPhysics;
    }
}
