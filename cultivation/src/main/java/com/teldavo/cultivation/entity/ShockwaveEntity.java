package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import net.minecraft.core.BlockPos;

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

/**
 * An expanding ring of force centred where it was made: each tick the ring grows by
 * {@link #GROWTH_PER_TICK} up to its max radius, hitting each living thing (not the owner) the
 * ring front passes once: damage times the multiplier (none at 0), optionally setting it alight,
 * and pushing it outward when control push is on.
 */
public class ShockwaveEntity extends Entity {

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

    public static final float GROWTH_PER_TICK = 0.6F;
    private float radius;
    private float maxRadius = 6.0F;
    private double damageMultiplier = 1.0D;
    private boolean ignitesTargets = true;
    private boolean breaksTerrain = true;
    /** Terrain blocks this wave has broken so far. */
    private int blocksBroken;
    private boolean controlPush;

    public ShockwaveEntity(EntityType<? extends ShockwaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = 10.0F;
    }

    public ShockwaveEntity(Level level, Vec3 center, @Nullable UUID owner) {
        this(ModEntities.SHOCKWAVE.get(), level);
        this.ownerUuid = owner;
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = Math.max(0.5F, maxRadius);
    }

    public float maxRadius() {
        return maxRadius;
    }

    public float radius() {
        return radius;
    }

    public void setDamageMultiplier(double multiplier) {
        this.damageMultiplier = Math.max(0.0D, multiplier);
    }

    public void setIgnitesTargets(boolean ignites) {
        this.ignitesTargets = ignites;
    }

    public void setBreaksTerrain(boolean breaks) {
        this.breaksTerrain = breaks;
    }

    public boolean breaksTerrain() {
        return breaksTerrain;
    }

    public void setControlPush(boolean push) {
        this.controlPush = push;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        lifetime++;
        float inner = radius;
        radius = Math.min(maxRadius, radius + GROWTH_PER_TICK);
        Vec3 center = m_20182_();
        for (LivingEntity e : targetsAlong(center, center, radius)) {
            double dist = Math.sqrt(e.m_20238_(center));
            if (dist > radius || dist < inner - 1.0D) continue;
            float amount = (float) (damage * damageMultiplier);
            if (amount > 0.0F) strike(level, e, amount);
            else targetsStruck(e);
            if (ignitesTargets && amount > 0.0F) e.m_20254_(3);
            if (controlPush) {
                Vec3 out = e.m_20182_().m_82546_(center);
                out = out.m_82556_() < 1.0E-6 ? new Vec3(0.0D, 0.3D, 0.0D) : out.m_82541_().m_82490_(0.6D).m_82520_(0.0D, 0.2D, 0.0D);
                e.m_20256_(e.m_20184_().m_82549_(out));
            }
        }
        if (breaksTerrain) breakGroundAlong(level, center, inner, radius);
        if (radius >= maxRadius || lifetime >= maxLifetime) m_146870_();
    }

    /** Marks a target as passed without damage (a damage-free ring still pushes each once). */
    private void targetsStruck(LivingEntity e) {
        struck.add(e.m_20148_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128350_("radius", radius);
        tag.m_128350_("maxRadius", maxRadius);
        tag.m_128347_("multiplier", damageMultiplier);
        tag.m_128379_("ignites", ignitesTargets);
        tag.m_128379_("breaks", breaksTerrain);
        tag.m_128379_("push", controlPush);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        radius = tag.m_128457_("radius");
        maxRadius = Math.max(0.5F, tag.m_128457_("maxRadius"));
        damageMultiplier = tag.m_128459_("multiplier");
        ignitesTargets = tag.m_128471_("ignites");
        breaksTerrain = tag.m_128471_("breaks");
        controlPush = tag.m_128471_("push");
    }


    /** Most ground columns the ring front samples in one tick. */
    private static final int MAX_TERRAIN_SAMPLES_PER_TICK = 256;

    /**
     * Breaks the ground block under the ring front (the band from inner to outer radius) at
     * evenly spread points; a point whose write neighbourhood is not loaded is skipped, so the
     * sweep never loads a chunk.
     */
    private void breakGroundAlong(ServerLevel level, Vec3 center, float inner, float outer) {
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, getOwnerEntity(level))) return;
        double ring = (inner + outer) * 0.5D;
        int samples = Math.max(8, Math.min(MAX_TERRAIN_SAMPLES_PER_TICK, (int) Math.ceil(2.0D * Math.PI * ring)));
        int groundY = (int) Math.floor(center.f_82480_) - 1;
        BlockPos last = null;
        for (int i = 0; i < samples; i++) {
            double angle = 2.0D * Math.PI * i / samples;
            BlockPos pos = new BlockPos((int) Math.floor(center.f_82479_ + Math.cos(angle) * ring), groundY,
                    (int) Math.floor(center.f_82481_ + Math.sin(angle) * ring));
            if (pos.equals(last)) continue;
            last = pos;
            if (!SpellTerrainDestructionHelper.isWriteNeighbourhoodResident(level, pos)) continue;
            if (SpellTerrainDestructionHelper.destroyBlock(level, pos, false, this, getOwnerEntity(level))) blocksBroken++;
        }
    }

    /** Game tests: how many terrain blocks this wave has broken. */
    public int blocksBrokenForGameTest() {
        return blocksBroken;
    }
}
