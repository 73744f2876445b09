// Stand-in for Minecraft's Mob: a living entity run by AI, which can be switched off (NoAI).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }
}
