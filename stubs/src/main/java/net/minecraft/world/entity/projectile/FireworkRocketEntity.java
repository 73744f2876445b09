// Stand-in for Minecraft's FireworkRocketEntity: a flying firework rocket.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    /** readAdditionalSaveData: public here, as callers load a rocket from a tag */
    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
    }

    private boolean shotAtAngle;

    /** isShotAtAngle: fired from a crossbow (flies straight) rather than boosting a glider */
    public boolean m_37079_() {
        return shotAtAngle;
    }
}
