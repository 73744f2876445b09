// Stand-in for Minecraft's FlyingMob: a mob that flies (ghast, phantom).
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    /** travel: a flying mob is pushed by its input (0.02), moves by its motion and keeps 0.91 of it; no gravity pulls it */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travelVector) {
        m_19920_(0.02F, travelVector);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.91D));
    }
}
