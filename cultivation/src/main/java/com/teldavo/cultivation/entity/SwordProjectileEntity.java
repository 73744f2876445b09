package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;

/**
 * A flying sword: launched from a position toward a target point, it strikes the first living
 * thing it meets for its direct-hit damage and is gone (a sword that leaves no terrain mark when
 * {@link #markNoTerrain} is set). Subclasses (natal swords, yujian swords) steer it themselves and
 * override the countermeasure hooks.
 */
public class SwordProjectileEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = 100;
    protected final java.util.Set<UUID> struck = new java.util.HashSet<>();

    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(@Nullable UUID owner) {
        this.ownerUuid = owner;
    }

    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        if (ownerUuid == null) return null;
        Entity entity = level.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    public float damage() {
        return damage;
    }

    /** A reflecting spell turns this entity back: new owner, damage scaled (never below 0), new velocity. */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity, float damageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        struck.clear();
        m_20256_(velocity);
    }

    @Override
    protected void m_8097_() {
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(reach);
        return m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && (Entity) e != this
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())) && !struck.contains(e.m_20148_()));
    }

    /** Deals this entity's spell damage once to a target; true when the hit was taken. */
    protected boolean strike(ServerLevel level, LivingEntity target, float amount) {
        struck.add(target.m_20148_());
        LivingEntity owner = getOwnerEntity(level);
        float outgoing = carriedEvolutions == null ? amount : carriedEvolutions.modifyOutgoingDamage(target, amount);
        return target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
    }

    protected void saveCommon(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        tag.m_128350_("damage", damage);
        tag.m_128405_("lifetime", lifetime);
        tag.m_128405_("maxLifetime", maxLifetime);
        if (carriedEvolutions != null) tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
    }

    protected void loadCommon(CompoundTag tag) {
        if (tag.m_128403_("owner")) ownerUuid = tag.m_128342_("owner");
        damage = tag.m_128457_("damage");
        lifetime = tag.m_128451_("lifetime");
        if (tag.m_128441_("maxLifetime")) maxLifetime = tag.m_128451_("maxLifetime");
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
    }

    public static final double SPEED = 1.5D;
    private boolean charged;
    private boolean homing;
    private boolean noTerrain;
    private final List<Vec3> trailHistory = new java.util.ArrayList<>();

    public SwordProjectileEntity(EntityType<? extends SwordProjectileEntity> type, Level level) {
        super(type, level);
        // A sword no caster has scaled strikes for 20 (the default its game test names).
        this.damage = 20.0F;
    }

    public SwordProjectileEntity(Level level, LivingEntity owner, Vec3 pos, Vec3 target, boolean charged, boolean homing) {
        this(ModEntities.SWORD_PROJECTILE.get(), level);
        this.ownerUuid = owner.m_20148_();
        this.charged = charged;
        this.homing = homing;
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        m_20256_(safeDirection(target.m_82546_(pos), owner.m_20154_()).m_82490_(charged ? SPEED * 1.5D : SPEED));
    }

    /** Where a sword leaves its caster: just in front of the eyes along the direction. */
    public static Vec3 launchPosition(LivingEntity caster, Vec3 direction) {
        return caster.m_146892_().m_82549_(safeDirection(direction, caster.m_20154_()).m_82490_(0.8D));
    }

    /** The unit direction, or the fallback's when the direction is (almost) zero. */
    public static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        if (direction != null && direction.m_82556_() > 1.0E-8) return direction.m_82541_();
        if (fallback != null && fallback.m_82556_() > 1.0E-8) return fallback.m_82541_();
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /** The launch sound is a client effect; the server plays nothing here. */
    public static void playLaunchSound(Level level, Vec3 pos) {
    }

    /** Damage of one sword of a convergence volley: the spell's base damage times the multiplier, at least 1. */
    public static float scaledConvergenceDamage(int baseDamage, double multiplier) {
        double m = Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : 1.0D;
        return (float) Math.max(1.0D, baseDamage * m);
    }

    /** The spell this sword belongs to (for damage attribution). */
    public Spell originatingSpell() {
        return Spell.FLYING_SWORD;
    }

    public void setDirectHitDamage(float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    /** The damage one direct hit deals (as set by setDirectHitDamage). */
    public float getDirectHitDamage() {
        return damage;
    }

    public void markNoTerrain() {
        this.noTerrain = true;
    }

    public boolean leavesNoTerrain() {
        return noTerrain;
    }

    public boolean isHoming() {
        return homing;
    }

    public boolean isCharged() {
        return charged;
    }

    /** Recent positions (newest last), kept for the client trail. */
    public List<Vec3> getTrailHistory() {
        return trailHistory;
    }

    /** The movement a countermeasure should expect next tick. */
    public Vec3 predictedMovementForCountermeasure() {
        return m_20184_();
    }

    /**
     * The point an immortal sword's owner looks at, up to 1000 blocks off over resident chunks only
     * (the eye itself when its chunk is cold or a player owner is changing dimension).
     */
    public static Vec3 computeImmortalAim(LivingEntity owner) {
        Vec3 eye = owner.m_146892_();
        if (owner instanceof ServerPlayer player && player.m_8958_()) return eye;
        Vec3 end = eye.m_82549_(owner.m_20154_().m_82490_(1000.0D));
        if (owner.m_9236_() instanceof ServerLevel level) {
            return ChunkResidency.residentClip(level, eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner).m_82450_();
        }
        return owner.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner)).m_82450_();
    }

    /** A magnetic field turns the sword back: new owner, new velocity, damage scaled (never below 0). */
    public void applyMagneticReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        if (newOwner == null || newVelocity == null || newVelocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        // A turned sword flies straight: it no longer re-aims at its first owner's targets.
        this.homing = false;
        m_20256_(newVelocity);
    }

    /** The damage a barrier takes from this sword: its direct-hit damage. */
    public float getBarrierDamageEquivalent() {
        return damage;
    }

    /** An immortal sword re-aims at its targets on its own (the homing flight). */
    public boolean isImmortal() {
        return homing;
    }


    /** The sword met a barrier: it stops there. */
    public void impactOnBarrier(Vec3 hitPos) {
        m_6034_(hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_);
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        lifetime++;
        if (carriedEvolutions != null) carriedEvolutions.tickCarried(level, this, getOwnerEntity(level));
        trailHistory.add(m_20182_());
        if (trailHistory.size() > 10) trailHistory.remove(0);
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        for (LivingEntity target : targetsAlong(from, to, 0.5D)) {
            strike(level, target, damage);
            m_146870_();
            return;
        }
        if (m_213877_()) return;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (lifetime >= maxLifetime) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128379_("charged", charged);
        tag.m_128379_("homing", homing);
        tag.m_128379_("noTerrain", noTerrain);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        charged = tag.m_128471_("charged");
        homing = tag.m_128471_("homing");
        noTerrain = tag.m_128471_("noTerrain");
    }

}
