package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.EntityDataAccessor;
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
 * The sky-splitting sword aura: a wide wall of sword Qi ({@link #HALF_WIDTH} blocks to each side,
 * twice as wide when charged) that sweeps forward cutting everything it passes once. Barriers
 * (sect domes, glacial walls) stop it: the handlers ask it for its swept bounds and contact
 * fraction, then let it sweep up to the contact point before the barrier takes the hit.
 */
public class SkySplittingSwordAuraEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = 40;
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

    /** The flight age (ticks flown), synced so every observer fades the aura alike. */
    private static final EntityDataAccessor<Integer> DATA_FLIGHT_AGE =
            SynchedEntityData.m_135353_(SkySplittingSwordAuraEntity.class, EntityDataSerializers.f_135028_);
    /** Ticks since a barrier stopped the aura; -1 while it still flies. */
    private static final EntityDataAccessor<Integer> DATA_DISSIPATION_AGE =
            SynchedEntityData.m_135353_(SkySplittingSwordAuraEntity.class, EntityDataSerializers.f_135028_);
    /** The lifetime the fade counts down to (60, or 25 for the mega aura). */
    private static final EntityDataAccessor<Integer> DATA_MAX_LIFETIME =
            SynchedEntityData.m_135353_(SkySplittingSwordAuraEntity.class, EntityDataSerializers.f_135028_);

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_FLIGHT_AGE, 0);
        f_19804_.m_135372_(DATA_DISSIPATION_AGE, -1);
        f_19804_.m_135372_(DATA_MAX_LIFETIME, NORMAL_LIFETIME);
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82377_(reach, HALF_HEIGHT, reach);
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

    /** First fraction (0..1) along start->end at which a box of the given half extents touches {@code volume}; +inf when it never does. */
    protected static double sweptContactFraction(AABB volume, Vec3 start, Vec3 end, double halfWidth, double halfHeight) {
        double[] lo = {volume.f_82288_ - halfWidth, volume.f_82289_ - halfHeight, volume.f_82290_ - halfWidth};
        double[] hi = {volume.f_82291_ + halfWidth, volume.f_82292_ + halfHeight, volume.f_82293_ + halfWidth};
        double[] p = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] d = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_, end.f_82481_ - start.f_82481_};
        double tMin = 0.0D, tMax = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-12) {
                if (p[axis] < lo[axis] || p[axis] > hi[axis]) return Double.POSITIVE_INFINITY;
                continue;
            }
            double t1 = (lo[axis] - p[axis]) / d[axis];
            double t2 = (hi[axis] - p[axis]) / d[axis];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Double.POSITIVE_INFINITY;
        }
        return tMin;
    }

    public static final double SPEED = 1.8D;
    public static final double HALF_WIDTH = 3.0D;
    public static final double HALF_HEIGHT = 1.0D;
    private boolean charged;

    public SkySplittingSwordAuraEntity(EntityType<? extends SkySplittingSwordAuraEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = Spell.SKY_SPLITTING_SWORD_AURA.damage();
        this.maxLifetime = NORMAL_LIFETIME;
    }

    public SkySplittingSwordAuraEntity(Level level, LivingEntity owner, Vec3 pos, Vec3 direction, boolean charged) {
        this(ModEntities.SKY_SPLITTING_SWORD_AURA.get(), level);
        this.ownerUuid = owner.m_20148_();
        this.charged = charged;
        setMaxLifetime(charged ? MEGA_LIFETIME : NORMAL_LIFETIME);
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        Vec3 dir = direction.m_82556_() < 1.0E-8 ? owner.m_20154_() : direction.m_82541_();
        m_20256_(dir.m_82490_(SPEED));
    }

    public boolean isCharged() {
        return charged;
    }

    public void setDamage(float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    public double halfWidth() {
        return charged ? HALF_WIDTH * 2.0D : HALF_WIDTH;
    }

    /** A magnetic field bends the aura onto the new velocity. */
    public void applyMagneticDeflection(Vec3 velocity) {
        if (velocity == null || velocity.m_82556_() < 1.0E-8) return;
        m_20256_(velocity);
    }

    /** The box the aura covers while moving from start to end. */
    public AABB externalBarrierSweepBounds(Vec3 start, Vec3 end) {
        return new AABB(start, end).m_82377_(halfWidth(), HALF_HEIGHT, halfWidth());
    }

    /** Fraction along start->end at which the aura first touches the volume; +inf when it does not. */
    public double firstExternalBarrierContactFraction(AABB volume, Vec3 start, Vec3 end) {
        return sweptContactFraction(volume, start, end, halfWidth(), HALF_HEIGHT);
    }

    /**
     * Sweeps from the current position to {@code stop} (cutting what it passes) and ends there.
     * True when the aura was still flying and reached the stop point.
     */
    public boolean sweepUntilExternalBarrier(ServerLevel level, Vec3 stop) {
        if (m_213877_()) return false;
        if (isBarrierDissipating()) return false;
        Vec3 from = m_20182_();
        for (LivingEntity target : targetsAlong(from, stop, halfWidth())) strike(level, target, damage);
        m_6034_(stop.f_82479_, stop.f_82480_, stop.f_82481_);
        // An external sweep is one tick of flight.
        setFlightAge(lifetime + 1);
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (isBarrierDissipating()) {
            int age = f_19804_.m_135370_(DATA_DISSIPATION_AGE) + 1;
            f_19804_.m_135381_(DATA_DISSIPATION_AGE, age);
            if (age >= BARRIER_FADE_TICKS) m_146870_();
            return;
        }
        setFlightAge(lifetime + 1);
        if (lifetime > maxLifetime) {
            m_146870_();
            return;
        }
        if (carriedEvolutions != null) carriedEvolutions.tickCarried(level, this, getOwnerEntity(level));
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        // A sect dome on the way stops the aura at its shell; each dome's core is paid once.
        com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit dome =
                com.teldavo.cultivation.event.SectProtectionDomeHandler.findProjectileBarrier(level, this, from, to,
                        getOwnerEntity(level), halfWidth());
        if (dome != null && dome.personalShieldHit() != null) dome = null;
        if (dome != null) to = dome.hitPos();
        for (LivingEntity target : targetsAlong(from, to, halfWidth())) {
            strike(level, target, damage);
        }
        if (m_213877_() || isBarrierDissipating()) return;
        if (dome != null) {
            net.minecraft.core.BlockPos core = dome.dome() != null ? dome.dome().m_58899_()
                    : dome.indexedDome() != null ? dome.indexedDome().core() : null;
            if (core == null || claimDomeCore(core)) {
                com.teldavo.cultivation.event.SectProtectionDomeHandler.consumeProjectileBarrierHit(level, dome,
                        com.teldavo.cultivation.event.SectProtectionDomeHandler.barrierProjectileDamage(this), this);
            }
            com.teldavo.cultivation.event.SectProtectionDomeHandler.finishProjectileAtBarrier(this, to);
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128379_("charged", charged);
        tag.m_128405_("dissipation", f_19804_.m_135370_(DATA_DISSIPATION_AGE));
        long[] paid = new long[paidDomeCores.size()];
        int i = 0;
        for (net.minecraft.core.BlockPos core : paidDomeCores) paid[i++] = core.m_121878_();
        tag.m_128388_("paidDomeCores", paid);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        charged = tag.m_128471_("charged");
        if (!tag.m_128441_("maxLifetime")) maxLifetime = charged ? MEGA_LIFETIME : NORMAL_LIFETIME;
        setMaxLifetime(maxLifetime);
        setFlightAge(lifetime);
        f_19804_.m_135381_(DATA_DISSIPATION_AGE, tag.m_128441_("dissipation") ? tag.m_128451_("dissipation") : -1);
        paidDomeCores.clear();
        for (long packed : tag.m_128467_("paidDomeCores")) paidDomeCores.add(net.minecraft.core.BlockPos.m_122022_(packed));
    }

    /** Ticks an ordinary aura flies; the mega aura is shorter-lived. */
    public static final int NORMAL_LIFETIME = 60;
    public static final int MEGA_LIFETIME = 25;
    /** The aura fades over its last ticks of flight. */
    static final int FADE_TICKS = 8;
    /** After a barrier stops it, the aura fades out over this many ticks, harmless. */
    static final int BARRIER_FADE_TICKS = 10;

    private float roll;
    /** The sect domes whose cores this aura has already paid for (one charge per core). */
    private final java.util.Set<net.minecraft.core.BlockPos> paidDomeCores = new java.util.LinkedHashSet<>();

    private void setFlightAge(int age) {
        lifetime = age;
        f_19804_.m_135381_(DATA_FLIGHT_AGE, age);
    }

    private void setMaxLifetime(int ticks) {
        maxLifetime = ticks;
        f_19804_.m_135381_(DATA_MAX_LIFETIME, ticks);
    }

    /** The mega aura: released from a full charge. */
    public boolean isMega() {
        return charged;
    }

    public float getDamage() {
        return damage;
    }

    /** The damage a barrier takes from this aura. */
    public float getBarrierDamageEquivalent() {
        return damage;
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        return entity != null && ownerUuid != null && ownerUuid.equals(entity.m_20148_());
    }

    /** A barrier stopped the aura: it stops cutting and fades out over {@link #BARRIER_FADE_TICKS}. */
    public void beginBarrierDissipation() {
        if (!isBarrierDissipating()) {
            f_19804_.m_135381_(DATA_DISSIPATION_AGE, 0);
            m_20256_(Vec3.f_82478_);
        }
    }

    public boolean isBarrierDissipating() {
        return f_19804_.m_135370_(DATA_DISSIPATION_AGE) >= 0;
    }

    /**
     * How visible the aura is (0..1), from the synced ages only: full while flying, fading over the
     * last {@link #FADE_TICKS} of its lifetime, or over the barrier fade once stopped.
     */
    public float getRenderAlpha(float partialTick) {
        int dissipation = f_19804_.m_135370_(DATA_DISSIPATION_AGE);
        if (dissipation >= 0) {
            return Math.max(0.0F, Math.min(1.0F, (BARRIER_FADE_TICKS - dissipation) / (float) BARRIER_FADE_TICKS));
        }
        int left = f_19804_.m_135370_(DATA_MAX_LIFETIME) - f_19804_.m_135370_(DATA_FLIGHT_AGE);
        return Math.max(0.0F, Math.min(1.0F, left / (float) FADE_TICKS));
    }

    /** Claims a dome core for payment: true the first time only. */
    public boolean claimDomeCore(net.minecraft.core.BlockPos core) {
        return core != null && paidDomeCores.add(core.m_7949_());
    }

    public boolean hasPaidDomeCoreForGameTest(net.minecraft.core.BlockPos core) {
        return core != null && paidDomeCores.contains(core);
    }

    /** The tilt the crescent is drawn with, degrees. */
    public void setRollForGameTest(float roll) {
        this.roll = roll;
    }

}
