// Stand-in for Minecraft's LightningBolt: a lightning strike entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    private boolean visualOnly;
    private net.minecraft.server.level.ServerPlayer cause;
    /** The damage the strike deals to what it hits (a plain bolt: 5). */
    private float damage = 5.0F;

    /** setVisualOnly: the strike only shows, it hurts nothing and sets no fire */
    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    /** setCause: the player who called the strike */
    public void m_20879_(net.minecraft.server.level.ServerPlayer cause) {
        this.cause = cause;
    }

    /** getCause: the player who called the strike, or null */
    public net.minecraft.server.level.ServerPlayer m_147158_() {
        return cause;
    }

    /** Forge getDamage */
    public float getDamage() {
        return damage;
    }

    /** Forge setDamage */
    public void setDamage(float damage) {
        this.damage = damage;
    }
}
