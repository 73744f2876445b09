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

    /** life: the ticks the strike lasts (the game's bolt starts at 2; no later flashes here, chosen) */
    private int life = 2;

    /**
     * tick: while its life lasts, a bolt that is not visual only strikes every living entity within 3 blocks
     * across and from 3 below to 9 above it (thunderHit), unless Forge's struck-by-lightning event cancels
     * that entity's strike; then it is gone
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--life < 0) {
            m_146870_();
            return;
        }
        if (visualOnly || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(m_20185_() - 3.0D, m_20186_() - 3.0D,
                m_20189_() - 3.0D, m_20185_() + 3.0D, m_20186_() + 9.0D, m_20189_() + 3.0D);
        for (Entity entity : level.m_6249_(this, area, Entity::m_6084_)) {
            if (!net.minecraftforge.event.ForgeEventFactory.onEntityStruckByLightning(entity, this)) {
                entity.m_8038_(level, this);
            }
        }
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
