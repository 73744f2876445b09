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
 * A crescent of sword Qi flying straight from its caster: it cuts the first living thing in its
 * way (more only through carried pierces, each once) for the sword-aura damage times its
 * multiplier and fades after {@link #LIFETIME} ticks.
 */
public class SwordAuraEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = LIFETIME;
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

    /** The blood blade level (0 none, 1..5), synced so clients can draw the crimson aura. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_BLOOD_BLADE_LEVEL =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(SwordAuraEntity.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135028_);

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_BLOOD_BLADE_LEVEL, 0);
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

    public static final double SPEED = 1.6D;
    public static final int LIFETIME = 30;
    private QiElement element = QiElement.METAL;
    private float damageMultiplier = 1.0F;
    private int bloodBladeLevel;

    public SwordAuraEntity(EntityType<? extends SwordAuraEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = Spell.SWORD_AURA.damage();
    }

    public SwordAuraEntity(Level level, LivingEntity owner, Vec3 origin, Vec3 direction, QiElement element) {
        this(ModEntities.SWORD_AURA.get(), level);
        this.ownerUuid = owner.m_20148_();
        this.element = element == null ? QiElement.METAL : element;
        m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        Vec3 dir = direction.m_82556_() < 1.0E-8 ? owner.m_20154_() : direction.m_82541_();
        m_20256_(dir.m_82490_(SPEED));
    }

    public QiElement element() {
        return element;
    }

    /** Scales the cut's damage; a negative multiplier counts as 0. */
    public void setDamageMultiplier(float multiplier) {
        this.damageMultiplier = Math.max(0.0F, multiplier);
    }

    /** Level of the blood blade held by the caster (0 = none): each level adds 10% damage. */
    public void setBloodBladeLevel(int level) {
        this.bloodBladeLevel = Math.max(0, Math.min(MAX_BLOOD_BLADE_LEVEL, level));
        f_19804_.m_135381_(DATA_BLOOD_BLADE_LEVEL, bloodBladeLevel);
    }

    /** Bloodthirst blades go up to level V. */
    public static final int MAX_BLOOD_BLADE_LEVEL = 5;

    /** The blood blade level as synced (0 for an ordinary aura). */
    public int bloodBladeLevel() {
        return f_19804_.m_135370_(DATA_BLOOD_BLADE_LEVEL);
    }

    public boolean isBloodBladeAura() {
        return bloodBladeLevel() > 0;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public float effectiveDamage() {
        return damage * damageMultiplier * (1.0F + 0.10F * bloodBladeLevel);
    }

    /** A split child: the same cut from the same caster, on its own direction and carried state. */
    @Nullable
    private Entity createSplitChild(ServerLevel level, Vec3 origin, Vec3 direction, double speedScale,
                                    TalismanCarriedEvolutions childState) {
        LivingEntity owner = getOwnerEntity(level);
        if (owner == null) return null;
        SwordAuraEntity child = new SwordAuraEntity(level, owner, origin, direction, element);
        child.damage = damage;
        child.damageMultiplier = damageMultiplier;
        child.setBloodBladeLevel(bloodBladeLevel);
        child.attachCarriedEvolutions(childState);
        child.m_20256_(direction.m_82490_(Math.max(0.3D, m_20184_().m_82553_()) * speedScale));
        return child;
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
        for (LivingEntity target : targetsAlong(from, to, 0.75D)) {
            // A blood blade's aura leaves Bleeding of its level on a body it cut; the aura ends at
            // the first body unless a carried pierce lets it through (as the other carriers do).
            if (strike(level, target, effectiveDamage()) && bloodBladeLevel > 0) {
                com.teldavo.cultivation.event.BleedingHelper.apply(target, getOwnerEntity(level), Spell.SWORD_AURA, bloodBladeLevel);
            }
            if (carriedEvolutions == null || !carriedEvolutions.tryPierceThrough(target)) {
                m_146870_();
                break;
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
        tag.m_128350_("multiplier", damageMultiplier);
        tag.m_128359_("element", element.name());
        tag.m_128405_("bloodBlade", bloodBladeLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        damageMultiplier = tag.m_128441_("multiplier") ? tag.m_128457_("multiplier") : 1.0F;
        setBloodBladeLevel(tag.m_128451_("bloodBlade"));
        for (QiElement e : QiElement.values()) if (e.name().equals(tag.m_128461_("element"))) element = e;
    }

}
