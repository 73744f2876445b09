package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;

/**
 * The heaven-piercing cone: a drill of Qi launched from beside its caster that pierces up to its
 * pierce count of targets (each once) and flies on; it fades after its life or once it has
 * pierced all it may. Charging raises its stage.
 */
public class HeavenPiercingConeEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = 60;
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

    private int pierceLeft = 1;
    private int chargeTicks;
    private boolean preserveTerrain;
    private boolean quickCast;

    public HeavenPiercingConeEntity(EntityType<? extends HeavenPiercingConeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = Spell.HEAVEN_PIERCING_CONE.damage();
    }

    public HeavenPiercingConeEntity(Level level, LivingEntity owner) {
        this(ModEntities.HEAVEN_PIERCING_CONE.get(), level);
        this.ownerUuid = owner.m_20148_();
        Vec3 eye = owner.m_146892_();
        m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
    }

    /**
     * Sets damage, launch speed (kept for reference; the caller sets the motion), how many
     * targets it may pierce (at least 1), charge ticks and whether it was an uncharged quick cast.
     */
    public void configure(float damage, double speed, int pierce, int chargeTicks, boolean quickCast) {
        this.damage = Math.max(0.0F, damage);
        this.pierceLeft = Math.max(1, pierce);
        this.chargeTicks = Math.max(0, chargeTicks);
        this.quickCast = quickCast;
    }

    /** Launch speed for a charge: 3.4 uncharged, rising linearly to twice that at 100 ticks (capped). */
    public static double velocityForChargeTicks(int ticks) {
        return 3.4D * (1.0D + Math.max(0, Math.min(100, ticks)) / 100.0D);
    }

    /** Charge stage from charge ticks: one stage per second of charge, 1..5. */
    public static int stageForChargeTicks(int ticks) {
        return Math.max(1, Math.min(5, 1 + Math.max(0, ticks) / 20));
    }

    public int chargeTicks() {
        return chargeTicks;
    }

    public boolean isQuickCast() {
        return quickCast;
    }

    public void setPreserveTerrain(boolean preserve) {
        this.preserveTerrain = preserve;
    }

    public boolean preservesTerrain() {
        return preserveTerrain;
    }

    /** A split child: the same cone from the same caster, on its own direction and carried state. */
    @Nullable
    private Entity createSplitChild(ServerLevel level, Vec3 origin, Vec3 direction, double speedScale,
                                    TalismanCarriedEvolutions childState) {
        LivingEntity owner = getOwnerEntity(level);
        if (owner == null) return null;
        HeavenPiercingConeEntity child = new HeavenPiercingConeEntity(level, owner);
        child.configure(damage, 0.0D, pierceLeft, chargeTicks, quickCast);
        child.preserveTerrain = preserveTerrain;
        child.attachCarriedEvolutions(childState);
        child.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        child.m_20256_(direction.m_82490_(Math.max(0.3D, m_20184_().m_82553_()) * speedScale));
        return child;
    }

    /** The unit direction, or straight ahead (+z) when the look is (almost) zero. */
    public static Vec3 safeDirection(Vec3 look) {
        return look != null && look.m_82556_() > 1.0E-8 ? look.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    /** The launch point: at eye height, one block ahead and 0.6 blocks to the caster's right. */
    public static Vec3 safeSideLaunchPosition(Level level, LivingEntity caster, Vec3 direction) {
        Vec3 dir = safeDirection(direction);
        Vec3 right = new Vec3(-dir.f_82481_, 0.0D, dir.f_82479_);
        right = right.m_82556_() < 1.0E-8 ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        return caster.m_146892_().m_82549_(dir).m_82549_(right.m_82490_(0.6D));
    }

    /** Aim from the side launch point at the aim point; the plain direction if they coincide. */
    public static Vec3 aimDirectionFromSide(Vec3 spawn, Vec3 aim, Vec3 direction) {
        Vec3 toAim = aim == null ? null : aim.m_82546_(spawn);
        return toAim != null && toAim.m_82556_() > 1.0E-6 ? toAim.m_82541_() : safeDirection(direction);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        lifetime++;
        if (carriedEvolutions != null) {
            carriedEvolutions.tickCarried(level, this, getOwnerEntity(level));
            // A carried split that is due fans the carrier out into its three children (as the other carriers do).
            if (carriedEvolutions.shouldSplitNow()
                    && carriedEvolutions.performSplit(level, this, getOwnerEntity(level), this::createSplitChild)) {
                m_146870_();
                return;
            }
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        for (LivingEntity target : targetsAlong(from, to, 0.8D)) {
            if (strike(level, target, damage) && --pierceLeft <= 0) {
                m_146870_();
                return;
            }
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
        tag.m_128405_("pierce", pierceLeft);
        tag.m_128405_("charge", chargeTicks);
        tag.m_128379_("preserveTerrain", preserveTerrain);
        tag.m_128379_("quick", quickCast);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        pierceLeft = Math.max(1, tag.m_128451_("pierce"));
        chargeTicks = tag.m_128451_("charge");
        preserveTerrain = tag.m_128471_("preserveTerrain");
        quickCast = tag.m_128471_("quick");
    }

}
