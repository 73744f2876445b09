// Stand-in for Minecraft's PrimedTnt: lit TNT that falls, counts its fuse ("Fuse", 80 ticks unless given) down each tick
// and, when it runs out, is gone and explodes with power 4 through Level.explode (a TNT blast) a sixteenth of its height up.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /** tick: gravity 0.04, the move (landing on the block below), drag 0.98 (0.7 sideways on the ground), then the fuse */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || m_9236_() == null) {
            return;
        }
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        m_6478_(MoverType.SELF, m_20184_());
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_());
        if (m_20184_().f_82480_ <= 0.0D && !m_9236_().m_8055_(below).m_60812_(m_9236_(), below).m_83281_()) {
            m_6034_(m_20185_(), below.m_123342_() + 1.0D, m_20189_());
            m_20256_(new Vec3(m_20184_().f_82479_, 0.0D, m_20184_().f_82481_));
            m_6853_(true);
        }
        m_20256_(m_20184_().m_82490_(0.98D));
        if (m_20096_()) {
            m_20256_(m_20184_().m_82542_(0.7D, -0.5D, 0.7D));
        }
        if (--fuse <= 0) {
            m_146870_();
            if (!m_9236_().f_46443_) {
                m_9236_().m_254849_(this, m_20185_(), m_20227_(0.0625D), m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
            }
        }
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("Fuse", (short) fuse);
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Fuse")) {
            fuse = tag.m_128451_("Fuse");
        }
    }
}
