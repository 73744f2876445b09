// Stand-in for Minecraft's Creeper: the monster that explodes next to its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** DATA_IS_IGNITED: the creeper was set off and will explode */
    public static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> f_32275_ =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(Creeper.class, net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(f_32275_, false);
    }

    private int swellDir = -1;

    /** setSwellDir: 1 swells toward exploding, -1 calms down */
    public void m_32283_(int dir) {
        this.swellDir = dir;
    }

    /** getSwellDir */
    public int m_32310_() {
        return swellDir;
    }

    /** ignite: sets the creeper off */
    public void m_32312_() {
        f_19804_.m_135381_(f_32275_, true);
    }

    /** isIgnited */
    public boolean m_32311_() {
        return f_19804_.m_135370_(f_32275_);
    }
}
