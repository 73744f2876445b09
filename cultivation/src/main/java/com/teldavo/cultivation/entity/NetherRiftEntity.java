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

/**
 * One end of a nether rift passage. NetherRiftHandler pairs two rifts and drives them: each tick
 * it tells the rift whether the passage is open and how many ticks remain; the rift closes itself
 * when its time runs out.
 */
public class NetherRiftEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    protected int maxLifetime = 1200;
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

    private boolean open;
    private int remaining = 1200;

    public NetherRiftEntity(EntityType<? extends NetherRiftEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** Whether the passage is open and the ticks it has left (at least 0). */
    public void updatePassage(boolean open, int remaining) {
        this.open = open;
        this.remaining = Math.max(0, remaining);
    }

    public boolean isOpen() {
        return open;
    }

    public int remaining() {
        return remaining;
    }

    /** Ready to pass through: the rift is paired and its passage open (the renderer widens the slit). */
    public boolean ready() {
        return open;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel)) return;
        if (open && remaining > 0) remaining--;
        if (open && remaining <= 0) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128379_("open", open);
        tag.m_128405_("remaining", remaining);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        open = tag.m_128471_("open");
        remaining = tag.m_128451_("remaining");
    }

}
