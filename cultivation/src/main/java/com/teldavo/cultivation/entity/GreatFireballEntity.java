package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The great fireball: a large fireball whose power grows with the charge put into it (1000 = one
 * unit). It flies along its launch direction; on touching a living target (not its owner) it
 * bursts, hurting everything within its blast radius for its computed damage. It burns out after
 * {@link #MAX_LIFETIME_TICKS} ticks. Client particles are thinned with distance.
 */
public class GreatFireballEntity extends LargeFireball {
    /** Hard lifetime: 300 ticks, 15 seconds. */
    private static final int MAX_LIFETIME_TICKS = 300;
    public static final double SPEED = 0.6D;

    private int charge = 1000;
    private double damageMultiplier = 1.0D;
    private int lifetimeTicks;

    public GreatFireballEntity(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public GreatFireballEntity(Level level, LivingEntity shooter, double dx, double dy, double dz, int charge) {
        super(ModEntities.GREAT_FIREBALL.get(), level);
        this.m_5602_(shooter);
        Vec3 eye = shooter.m_146892_();
        this.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        Vec3 dir = length == 0.0D ? shooter.m_20154_() : new Vec3(dx / length, dy / length, dz / length);
        this.m_20256_(dir.m_82490_(SPEED));
        this.charge = Math.max(0, charge);
    }

    public void setDamageMultiplier(double multiplier) {
        this.damageMultiplier = Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : 1.0D;
    }

    public int charge() {
        return charge;
    }

    /** Blast radius: 2 plus 1 per 1000 charge. */
    public float blastRadius() {
        return 2.0F + charge / 1000.0F;
    }

    /** The drawn diameter: half the blast radius, so it grows with charge (1.5 blocks at 1000). */
    public float getRenderScale() {
        return 0.5F * blastRadius();
    }

    /** The burst damage: the spell's damage scaled by charge (1000 = 1x) and the multiplier. */
    public float computedExtraDamage() {
        return (float) (Spell.GREAT_FIREBALL.damage() * Math.max(1, charge) / 1000.0D * damageMultiplier);
    }

    /**
     * Ticks between particle emissions at this squared distance from the viewer: 1 up to 8 blocks,
     * 2 up to 16, 4 up to 48, 8 up to 80, and 0 (none) beyond. Without LOD every tick emits.
     */
    public static int particleTickStride(boolean lod, double distanceSq) {
        if (!lod) return 1;
        if (distanceSq <= 64.0D) return 1;
        if (distanceSq <= 256.0D) return 2;
        if (distanceSq <= 2304.0D) return 4;
        if (distanceSq <= 6400.0D) return 8;
        return 0;
    }

    /** Trail particles per emission: one per 10 points of size, at most 4 with LOD (16 without). */
    public static int trailParticlesPerEmission(boolean lod, float size) {
        int n = Math.max(1, Math.round(size / 10.0F));
        return Math.min(lod ? 4 : 16, n);
    }

    /** Spark particles per emission: one per 5 points of size, at most 8 with LOD (32 without). */
    public static int sparkParticlesPerEmission(boolean lod, float size) {
        int n = Math.max(1, Math.round(size / 5.0F));
        return Math.min(lod ? 8 : 32, n);
    }

    public static int maxLifetimeTicksForGameTest() {
        return MAX_LIFETIME_TICKS;
    }

    @Override
    public void m_8119_() {
        if (m_9236_() instanceof ServerLevel level) {
            if (++lifetimeTicks >= MAX_LIFETIME_TICKS) {
                m_146870_();
                return;
            }
            Entity owner = m_19749_();
            Vec3 from = m_20182_();
            Vec3 to = from.m_82549_(m_20184_());
            AABB path = new AABB(from, to).m_82400_(1.0D);
            boolean hit = !level.m_6443_(LivingEntity.class, path,
                    e -> e.m_6084_() && e != owner).isEmpty();
            if (hit) {
                burst(level, owner instanceof LivingEntity living ? living : null, from);
                return;
            }
        }
        super.m_8119_();
    }

    private void burst(ServerLevel level, LivingEntity owner, Vec3 center) {
        float radius = blastRadius();
        float amount = Math.max(1.0F, computedExtraDamage());
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                e -> e.m_6084_() && e != owner)) {
            double dist = Math.sqrt(e.m_20238_(center));
            if (dist > radius) continue;
            e.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), amount * (float) (1.0D - 0.5D * dist / radius));
            e.m_20254_(5);
        }
        m_146870_();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        charge = Math.max(0, tag.m_128451_("GreatCharge"));
        damageMultiplier = tag.m_128441_("GreatMultiplier") ? tag.m_128459_("GreatMultiplier") : 1.0D;
        // The lifetime key is GreatFireballLifetimeTicks; GreatLifetimeTicks is an older save's.
        int stored = tag.m_128441_(LIFETIME_KEY) ? tag.m_128451_(LIFETIME_KEY) : tag.m_128451_("GreatLifetimeTicks");
        lifetimeTicks = Math.max(0, Math.min(MAX_LIFETIME_TICKS, stored));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("GreatCharge", charge);
        tag.m_128347_("GreatMultiplier", damageMultiplier);
        tag.m_128405_(LIFETIME_KEY, lifetimeTicks);
    }

    private static final String LIFETIME_KEY = "GreatFireballLifetimeTicks";

    public int lifetimeTicksForGameTest() {
        return lifetimeTicks;
    }

    /**
     * A Difu reaper's fireball uses the low particle budget (reapers fight in crowds); any other
     * owner's shows the full effect. Follows the owner whenever it changes (a reflection too).
     */
    private boolean difuReaperParticleBudget;

    @Override
    public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        difuReaperParticleBudget = owner instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc
                && npc.isDifuReaper();
    }

    public boolean usesDifuReaperParticleBudgetForGameTest() {
        return difuReaperParticleBudget;
    }

    /**
     * One child of the fireball's fire rain: a small fireball at the position flying with the
     * velocity, owned by the caster and marked as spell rain, so spawn terrain protection can
     * refuse its ignition (the marker is saved with the entity). Not yet added to the level.
     */
    static net.minecraft.world.entity.projectile.SmallFireball createRainChild(ServerLevel level,
            @org.jetbrains.annotations.Nullable LivingEntity owner, Vec3 position, Vec3 velocity) {
        net.minecraft.world.entity.projectile.SmallFireball child = new net.minecraft.world.entity.projectile.SmallFireball(
                level, position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        if (owner != null) child.m_5602_(owner);
        child.m_20256_(velocity);
        return com.teldavo.cultivation.event.SpawnTerrainProtectionHandler.markSpellRain(child);
    }

    /** Game-test access to {@link #createRainChild}. */
    public static net.minecraft.world.entity.projectile.SmallFireball createRainChildForGameTest(ServerLevel level,
            @org.jetbrains.annotations.Nullable LivingEntity owner, Vec3 position, Vec3 velocity) {
        return createRainChild(level, owner, position, velocity);
    }
}
