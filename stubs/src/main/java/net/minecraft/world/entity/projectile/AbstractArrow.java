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

    private boolean inGround;

    /**
     * tick: unless stuck, what the step's path meets (an entity, else a block) is hit (Forge's impact
     * event may cancel it); the arrow moves by its velocity, which drag (0.99) slows and gravity (0.05) pulls down
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || inGround || m_9236_() == null || m_9236_().f_46443_) {
            return;
        }
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS
                && !net.minecraftforge.event.ForgeEventFactory.onProjectileImpact(this, hit)) {
            m_6532_(hit);
            if (m_213877_() || inGround) {
                return;
            }
            motion = m_20184_();
        }
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_37283_();
        m_20334_(motion.f_82479_ * 0.99D, motion.f_82480_ * 0.99D - (m_20068_() ? 0.0D : 0.05D), motion.f_82481_ * 0.99D);
    }

    /**
     * onHitEntity: the arrow deals its base damage times its speed, rounded up, as arrow damage from its
     * owner and is used up; a body that takes no hurt sends it back at a tenth of its speed
     */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        net.minecraft.world.entity.Entity target = result.m_82443_();
        int damage = (int) Math.ceil(Math.max(0.0D, m_20184_().m_82553_() * baseDamage));
        net.minecraft.world.entity.Entity owner = m_19749_();
        if (target.m_6469_(m_9236_().m_269111_().m_269418_(this, owner == null ? this : owner), damage)) {
            m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1D));
        }
    }

    /** onHitBlock: the block hears of it, then the arrow (unless that used it up) sticks where it struck and moves no more */
    @Override
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
        super.m_8060_(result);
        if (m_213877_()) {
            return;
        }
        m_146884_(result.m_82450_());
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        inGround = true;
    }
}
