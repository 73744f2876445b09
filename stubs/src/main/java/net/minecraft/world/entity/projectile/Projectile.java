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

    /** The owner's UUID, kept through save and load; the owner is found again by it on the server. */
    private java.util.UUID ownerUuid;

    /** getOwner: the entity that fired this projectile, or null. */
    public Entity m_19749_() {
        if (owner == null && ownerUuid != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            owner = level.m_8791_(ownerUuid);
        }
        return owner;
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.m_20148_();
    }

    /** addAdditionalSaveData: the owner's UUID ("Owner") */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
    }

    /** readAdditionalSaveData: the owner's UUID ("Owner"), resolved when the owner is asked for */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerUuid = tag.m_128342_("Owner");
            owner = null;
        }
    }

    /** canHitEntity: whether the projectile may hit the entity (not spectators; one a projectile can hit). */
    protected boolean m_5603_(Entity entity) {
        return !entity.m_5833_() && entity.m_271807_();
    }

    /** ownedBy: the entity is this projectile's owner */
    public boolean m_150171_(Entity entity) {
        return entity != null && entity == owner;
    }

    /** shoot(x, y, z, velocity, inaccuracy): flies along the direction at that speed (the stand-in adds no spread) */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        net.minecraft.world.phys.Vec3 motion = new net.minecraft.world.phys.Vec3(x, y, z).m_82541_().m_82490_(velocity);
        m_20256_(motion);
        m_37283_();
    }

    /** updateRotation: faces along the velocity */
    protected void m_37283_() {
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
    }

    /** onHit: hands an entity hit to onHitEntity and a block hit to onHitBlock */
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        if (result instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            m_5790_(entityHit);
        } else if (result instanceof net.minecraft.world.phys.BlockHitResult blockHit) {
            m_8060_(blockHit);
        }
    }

    /** onHitEntity */
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
    }

    /** onHitBlock: the block struck hears of it (its onProjectileHit) */
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
        net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(result.m_82425_());
        state.m_60734_().m_5581_(m_9236_(), state, result, this);
    }

    public Entity getOwner() { return m_19749_(); }
    public void setOwner(Entity owner) { m_5602_(owner); }
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) { m_6686_(x, y, z, velocity, inaccuracy); }
}
