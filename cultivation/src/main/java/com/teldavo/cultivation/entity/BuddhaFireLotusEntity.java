/*
 * A fire lotus that travels and then blooms once. On the server, each update increments lifetime
 * and moves the lotus by its motion times the travel multiplier. When it seeks a live target, it
 * first steers straight at it, and it blooms when close to it or once lifetime reaches
 * maxLifetime. A bloom strikes each living entity within radius once and sets the ones actually
 * hit alight, sends a flash and removes the lotus. maxLifetime is derived from charge and
 * durationMultiplier, and both setters recompute it.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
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
 * The Buddha fire lotus: a lotus of fire that drifts toward its target (or along its launch
 * motion), then blooms: every living thing within its radius burns for the lotus damage once and
 * is set alight. Charge (1000 = a plain cast) scales the travel time; the duration multiplier
 * stretches it.
 */
public class BuddhaFireLotusEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    /**
     * Default until configure or setDurationMultiplier recomputes it; loadCommon keeps this value
     * when the tag has no maxLifetime.
     */
    protected int maxLifetime = 100;
    /**
     * UUIDs already hit, so each entity takes at most one strike; reflection clears it so earlier
     * victims can be hit again.
     */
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
        // A null owner or velocity, or a velocity of near-zero length, leaves the lotus unchanged.
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        // Damage 10 with multiplier 1.5 gives 15; a negative multiplier gives 0.
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        struck.clear();
        m_20256_(velocity);
    }

    @Override
    protected void m_8097_() {
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        // The box spans both points, grown by reach on every side; bloom passes one point, so this
        // is a cube of side 2 × radius.
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(reach);
        return m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && (Entity) e != this
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())) && !struck.contains(e.m_20148_()));
    }

    /** Deals this entity's spell damage once to a target; true when the hit was taken. */
    protected boolean strike(ServerLevel level, LivingEntity target, float amount) {
        // Recorded before the hit, so a target that refuses the damage is still never struck
        // again.
        struck.add(target.m_20148_());
        LivingEntity owner = getOwnerEntity(level);
        // Carried evolutions may change the amount per target.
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
        // Absent in the tag means no carried evolutions, even if some were attached before
        // loading.
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
    }

    private float radius = 8.0F;
    /**
     * 1000 is a plain cast; it only feeds maxLifetime.
     */
    private int charge = 1000;
    private int burnSeconds = 8;
    @Nullable private UUID targetUuid;
    private boolean preserveTerrain;
    private double travelSpeedMultiplier = 1.0D;
    private int durationMultiplier = 1;

    public BuddhaFireLotusEntity(EntityType<? extends BuddhaFireLotusEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        // Placeholder damage until configure sets the real value.
        this.damage = Spell.BUDDHA_FIRE_LOTUS.damage();
    }

    public BuddhaFireLotusEntity(Level level, LivingEntity owner) {
        this(ModEntities.BUDDHA_FIRE_LOTUS.get(), level);
        this.ownerUuid = owner.m_20148_();
        Vec3 eye = owner.m_146892_();
        m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
    }

    /** Damage, bloom radius, charge, burn seconds and the target it seeks (may be null). */
    public void configure(float damage, float radius, int charge, int burnSeconds, @Nullable LivingEntity target) {
        this.damage = Math.max(0.0F, damage);
        this.radius = Math.max(1.0F, radius);
        this.charge = Math.max(1, charge);
        this.burnSeconds = Math.max(0, burnSeconds);
        this.targetUuid = target == null ? null : target.m_20148_();
        // Integer maths: charge 1000 gives max(20, 40) = 40 ticks, charge 250 gives 10, floored to
        // 20, and charge 3000 gives 120; then multiplied by durationMultiplier.
        this.maxLifetime = Math.max(20, 40 * this.charge / 1000) * durationMultiplier;
    }

    public float radius() {
        return radius;
    }

    public void setPreserveTerrain(boolean preserve) {
        this.preserveTerrain = preserve;
    }

    public boolean preservesTerrain() {
        return preserveTerrain;
    }

    public void setTravelSpeedMultiplier(double multiplier) {
        // At 0 the lotus never moves, but it still steers, blooms when the target comes near, and
        // blooms at maxLifetime.
        this.travelSpeedMultiplier = Math.max(0.0D, multiplier);
    }

    public void setDurationMultiplier(int multiplier) {
        this.durationMultiplier = Math.max(1, multiplier);
        // Recomputed with the current charge, so calling this before or after configure gives the
        // same maxLifetime.
        this.maxLifetime = Math.max(20, 40 * charge / 1000) * durationMultiplier;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All movement and damage run on the server only; elsewhere the lotus just runs the
        // superclass update.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        lifetime++;
        Vec3 pos = m_20182_();
        Vec3 motion = m_20184_();
        // An unknown, unloaded or dead target is ignored, and the lotus keeps flying on its
        // current motion.
        if (targetUuid != null && level.m_8791_(targetUuid) instanceof LivingEntity target && target.m_6084_()) {
            Vec3 to = target.m_20182_().m_82546_(pos);
            // The speed floor of 0.2 lets a lotus launched with little or no motion still reach
            // its target.
            double speed = Math.max(0.2D, motion.m_82553_());
            // Compares squared lengths: at speed 0.5 and distance 0.9, 0.81 ≤ 1 blooms, so it
            // blooms within one step or one block.
            if (to.m_82556_() <= speed * speed || to.m_82556_() <= 1.0D) {
                bloom(level);
                return;
            }
            motion = to.m_82541_().m_82490_(speed);
            // Stored as the entity's motion, so the lotus keeps this heading if the target later
            // dies.
            m_20256_(motion);
        }
        // The steering speed is unscaled; only the step is scaled, for example motion 0.4 × 1.5 =
        // 0.6 blocks.
        Vec3 next = pos.m_82549_(motion.m_82490_(travelSpeedMultiplier));
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        // Checked after the move, so the bloom happens at the new position.
        if (lifetime >= maxLifetime) bloom(level);
    }

    private void bloom(ServerLevel level) {
        Vec3 center = m_20182_();
        for (LivingEntity e : targetsAlong(center, center, radius)) {
            // The distance test trims the box corners to a true sphere of radius.
            if (e.m_20238_(center) > (double) radius * radius) continue;
            // Fire is applied only when the hit was taken and burnSeconds is positive.
            if (strike(level, e, damage) && burnSeconds > 0) e.m_20254_(burnSeconds);
        }
        BuddhaFireLotusExplosionHandler.sendFlash(level, center);
        // Removed after one bloom, whatever the cause.
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128350_("radius", radius);
        tag.m_128405_("charge", charge);
        tag.m_128405_("burn", burnSeconds);
        if (targetUuid != null) tag.m_128362_("target", targetUuid);
        tag.m_128379_("preserveTerrain", preserveTerrain);
        tag.m_128347_("travel", travelSpeedMultiplier);
        tag.m_128405_("durationMultiplier", durationMultiplier);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        // Same floors as configure; maxLifetime comes from the saved value, not from recomputing
        // it.
        radius = Math.max(1.0F, tag.m_128457_("radius"));
        charge = Math.max(1, tag.m_128451_("charge"));
        // Unlike configure, a negative saved burn value is not clamped; bloom then skips ignition.
        burnSeconds = tag.m_128451_("burn");
        targetUuid = tag.m_128403_("target") ? tag.m_128342_("target") : null;
        preserveTerrain = tag.m_128471_("preserveTerrain");
        // A missing key gives 1, not 0, so older saves still move.
        travelSpeedMultiplier = tag.m_128441_("travel") ? tag.m_128459_("travel") : 1.0D;
        // A missing key reads as 0 and is raised to 1.
        durationMultiplier = Math.max(1, tag.m_128451_("durationMultiplier"));
    }

}
