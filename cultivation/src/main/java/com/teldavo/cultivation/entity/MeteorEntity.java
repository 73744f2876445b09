/*
 * Drives a spell meteor on the server: each tick it moves the meteor one velocity step toward a
 * fixed target point, and once the target is within one step, the tick limit runs out or the
 * velocity is zero, it snaps to the target, damages nearby living entities with distance falloff
 * and removes itself. The shared hit logic (owner lookup, the struck set, carried evolutions) runs
 * through targetsAlong and strike, while aim() derives velocity from position, target and descent
 * scale. Reflection re-targets it mid-flight. All fields round-trip through the saved tag, with
 * defaults for missing keys.
 */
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
 * A meteor called down from the sky: it falls from its spawn point straight to its impact point,
 * then bursts there, hurting every living thing within its blast radius (damage times the
 * multiplier, falling off with distance). A preserve-terrain meteor leaves the ground alone.
 */
public class MeteorEntity extends Entity {

    /**
     * Stored as a UUID, not an entity reference, so it survives saving; it is resolved on demand
     * by getOwnerEntity.
     */
    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected int lifetime;
    /**
     * Tick cap: the meteor bursts when lifetime reaches this, even if it is still far from the
     * target.
     */
    protected int maxLifetime = 200;
    /**
     * UUIDs already hit, so a burst damages each entity at most once; reflection clears it.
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
        // Looks the UUID up in this server level; the result is null when no entity is found or it
        // is not a LivingEntity.
        Entity entity = level.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    public float damage() {
        return damage;
    }

    /** A reflecting spell turns this entity back: new owner, damage scaled (never below 0), new velocity. */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity, float damageMultiplier) {
        // Ignores null inputs and near-zero velocity, since a zero velocity could not define a new
        // path.
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        // Lets entities hit before the reflection be hit again on the new path.
        struck.clear();
        // Projects the new target along the velocity for the ticks remaining: velocity (0,-1,0) at
        // lifetime 50 of 200 puts it 150 blocks below. The max(1, …) keeps at least one step once
        // lifetime has reached the cap.
        this.target = m_20182_().m_82549_(velocity.m_82490_(Math.max(1, maxLifetime - lifetime)));
        m_20256_(velocity);
    }

    @Override
    protected void m_8097_() {
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(reach);
        // Excludes dead entities, the meteor itself, the owner and anything in the struck set.
        return m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && (Entity) e != this
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())) && !struck.contains(e.m_20148_()));
    }

    /** Deals this entity's spell damage once to a target; true when the hit was taken. */
    protected boolean strike(ServerLevel level, LivingEntity target, float amount) {
        // Records the target before dealing damage, so a rejected hit still counts as struck.
        struck.add(target.m_20148_());
        LivingEntity owner = getOwnerEntity(level);
        // Carried evolutions, when present, may change the amount; the damage source is attributed
        // to the owner.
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
        // The owner is restored only when a UUID was saved; otherwise the field keeps its current
        // value.
        if (tag.m_128403_("owner")) ownerUuid = tag.m_128342_("owner");
        damage = tag.m_128457_("damage");
        lifetime = tag.m_128451_("lifetime");
        // A missing key leaves the default of 200.
        if (tag.m_128441_("maxLifetime")) maxLifetime = tag.m_128451_("maxLifetime");
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
    }

    public static final double BASE_FALL_SPEED = 1.2D;
    private Vec3 target = Vec3.f_82478_;
    private int variant;
    private float blastRadius = 2.0F;
    private double damageMultiplier = 1.0D;
    private boolean preserveTerrain;
    private float destructionMultiplier = 1.0F;
    private float descentSpeedScale = 1.0F;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        // The starting damage is the STAR_FALL spell's base value; neither constructor sets it
        // otherwise.
        this.damage = Spell.STAR_FALL.damage();
    }

    /** A meteor of the given variant (0 plain, 2 charged) and blast radius, from spawn down to target. */
    public MeteorEntity(Level level, LivingEntity owner, Vec3 spawn, Vec3 target, int variant, float blastRadius) {
        this(ModEntities.METEOR.get(), level);
        this.ownerUuid = owner == null ? null : owner.m_20148_();
        this.target = target;
        this.variant = variant;
        // Blast radius is floored at 0.5 here and again on load.
        this.blastRadius = Math.max(0.5F, blastRadius);
        m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // Must follow the position set just above, since aim() measures from the current position.
        aim();
    }

    private void aim() {
        Vec3 toTarget = target.m_82546_(m_20182_());
        // Scale 0.5 gives 1.2 × 0.5 = 0.6 blocks per tick; the scale is floored at 0.1.
        double speed = BASE_FALL_SPEED * Math.max(0.1F, descentSpeedScale);
        // Zero velocity at the target, which makes the next server tick burst at once.
        m_20256_(toTarget.m_82556_() < 1.0E-8 ? Vec3.f_82478_ : toTarget.m_82541_().m_82490_(speed));
    }

    public Vec3 target() {
        return target;
    }

    public int variant() {
        return variant;
    }

    public float blastRadius() {
        return blastRadius;
    }

    public void setDamageMultiplier(double multiplier) {
        this.damageMultiplier = Math.max(0.0D, multiplier);
    }

    public void setPreserveTerrain(boolean preserve) {
        this.preserveTerrain = preserve;
    }

    public boolean preservesTerrain() {
        return preserveTerrain;
    }

    public void setDestructionMultiplier(float multiplier) {
        this.destructionMultiplier = Math.max(0.0F, multiplier);
    }

    public float destructionMultiplier() {
        return destructionMultiplier;
    }

    /** The burst's width in blocks (twice the blast radius). */
    public float diameter() {
        return blastRadius * 2.0F;
    }

    public float descentSpeedScale() {
        return descentSpeedScale;
    }

    /** Scales the fall speed (re-aims at once). */
    public void setDescentSpeedScale(float scale) {
        // Re-aiming replaces the current velocity with one pointed straight at the target.
        this.descentSpeedScale = Math.max(0.1F, scale);
        aim();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server moves the meteor and applies damage.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        lifetime++;
        Vec3 pos = m_20182_();
        Vec3 step = m_20184_();
        // Squared distance is compared with the squared step, so with speed 1.2 it bursts once
        // within 1.2 blocks of the target instead of overshooting.
        if (lifetime >= maxLifetime || step.m_82556_() < 1.0E-8 || pos.m_82557_(target) <= step.m_82556_()) {
            impact(level);
            return;
        }
        Vec3 next = pos.m_82549_(step);
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
    }

    /** Bursts at the target: full damage at the centre, half at the edge of the blast radius. */
    private void impact(ServerLevel level) {
        // Snaps to the exact target, so the burst centre does not depend on where the last step
        // landed.
        m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        float total = (float) (damage * damageMultiplier);
        if (total > 0.0F) {
            // A zero-length box inflated by the radius is a cube; the distance check below trims
            // it to a sphere.
            for (LivingEntity e : targetsAlong(target, target, blastRadius)) {
                double dist = Math.sqrt(e.m_20238_(target));
                if (dist > blastRadius) continue;
                // Falloff is linear: with radius 4, an entity 2 blocks away takes 1 − 0.5 × 2/4 =
                // 0.75 of the total, so 20 becomes 15.
                strike(level, e, total * (float) (1.0D - 0.5D * dist / blastRadius));
            }
        }
        // Removed after the burst even when the total damage was zero.
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128347_("tx", target.f_82479_);
        tag.m_128347_("ty", target.f_82480_);
        tag.m_128347_("tz", target.f_82481_);
        tag.m_128405_("variant", variant);
        tag.m_128350_("blast", blastRadius);
        tag.m_128347_("multiplier", damageMultiplier);
        tag.m_128379_("preserveTerrain", preserveTerrain);
        tag.m_128350_("destructionMultiplier", destructionMultiplier);
        tag.m_128350_("descentSpeedScale", descentSpeedScale);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        target = new Vec3(tag.m_128459_("tx"), tag.m_128459_("ty"), tag.m_128459_("tz"));
        variant = tag.m_128451_("variant");
        blastRadius = Math.max(0.5F, tag.m_128457_("blast"));
        // Defaults to 1.0 when absent; the loaded value is not floored at zero here.
        damageMultiplier = tag.m_128441_("multiplier") ? tag.m_128459_("multiplier") : 1.0D;
        preserveTerrain = tag.m_128471_("preserveTerrain");
        // Older saves used the short keys "destruction" (an int) and "descent".
        destructionMultiplier = tag.m_128441_("destructionMultiplier") ? tag.m_128457_("destructionMultiplier")
                : tag.m_128441_("destruction") ? tag.m_128451_("destruction") : 1.0F;
        // Both scales default to 1.0. The descent scale is not floored at 0.1 on load, and the
        // velocity is not recomputed here.
        descentSpeedScale = tag.m_128441_("descentSpeedScale") ? tag.m_128457_("descentSpeedScale")
                : tag.m_128441_("descent") ? tag.m_128457_("descent") : 1.0F;
    }

}
