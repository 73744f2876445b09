/*
 * Defines an acid glob that a beast-art caster lobs in an arc, which splashes damage and a timed
 * effect where it lands. launch computes one arc per projectile from the caster's stage and aim,
 * and stores the owner UUID, damage and a synced SCALE on each. The server half of m_8119_ sweeps
 * each step's segment against blocks and against entities that MowuPlayerArts.hits accepts, moves
 * to the nearest contact, then splashes and ends itself. The client half only replays the same
 * motion and gravity, and the save and load pair carry the owner, damage, life and scale.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class MowuAcidEntity extends Projectile {
    /**
     * Synced so that clients read the same size; it sizes both particle effects and every hit box
     * inflation.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(MowuAcidEntity.class, EntityDataSerializers.f_135029_);

    private UUID owner;
    private float damage;
    private int life;

    public MowuAcidEntity(EntityType<? extends MowuAcidEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(SCALE, 1.0F);
    }

    public float scale() { return f_19804_.m_135370_(SCALE); }

    public static void launch(LivingEntity source, net.minecraft.world.phys.Vec3 aim, int simultaneous) {
        ServerLevel level = (ServerLevel) source.m_9236_();
        int stage = MowuPlayerArts.stage(source);
        // A negative stage means the source has no usable art, so nothing is spawned.
        if (stage < 0) return;
        // Spawn point is 60% of the source's height, pushed forward by half its width.
        net.minecraft.world.phys.Vec3 start = source.m_20182_().m_82520_(0, source.m_20206_() * 0.60, 0)
                .m_82549_(source.m_20154_().m_82490_(source.m_20205_() * 0.5));
        for (int i = 0; i < simultaneous; i++) {
            MowuAcidEntity entity = ModEntities.MOWU_ACID.get().m_20615_(level);
            if (entity == null) return;
            entity.owner = source.m_20148_();
            entity.m_5602_(source);
            // A volley splits the damage: four globs each deal 25%, so all four together equal one
            // single shot.
            entity.damage = MowuPlayerArts.damage(source, stage) * (simultaneous > 1 ? 0.25F : 1.0F);
            entity.f_19804_.m_135381_(SCALE, stage == 6 ? 2.0F : 0.6F);
            entity.m_146884_(start);
            // Only volleys scatter, by a random horizontal offset scaled by 10 around the aim,
            // with y left at zero.
            net.minecraft.world.phys.Vec3 spread = simultaneous > 1
                    ? new net.minecraft.world.phys.Vec3((source.m_217043_().m_188500_() - 0.5) * 10.0, 0.0,
                    (source.m_217043_().m_188500_() - 0.5) * 10.0)
                    : net.minecraft.world.phys.Vec3.f_82478_;
            net.minecraft.world.phys.Vec3 target = aim.m_82549_(spread);
            // Flight time is distance divided by 1.15, clamped to 10..35; a 23-block throw gives
            // 20 ticks, so velocity is the offset divided by 20 plus 0.02 * 19 = 0.38 upward.
            double ticksToTarget = Math.max(10.0, Math.min(35.0, start.m_82554_(target) / 1.15));
            // extra upward speed offsets the per-tick gravity so the arc ends at the target
            net.minecraft.world.phys.Vec3 velocity = target.m_82546_(start).m_82490_(1.0 / ticksToTarget)
                    .m_82520_(0, 0.02 * (ticksToTarget - 1.0), 0);
            entity.m_20256_(velocity);
            level.m_7967_(entity);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        net.minecraft.world.phys.Vec3 from = m_20182_();
        net.minecraft.world.phys.Vec3 to = from.m_82549_(m_20184_());
        // On the client only motion is replayed; hits, damage and expiry are decided on the server
        // alone.
        if (m_9236_().f_46443_) {
            m_146884_(to);
            m_20256_(m_20184_().m_82520_(0, -0.04, 0));
            return;
        }
        ServerLevel level = (ServerLevel) m_9236_();
        // Counted before the stasis check, so a held glob still ends after 120 steps.
        if (++life > 120) { m_146870_(); return; }
        if (TimeStasisHandler.isEntityStopped(this)) return;
        // If the resident part of the segment stops more than 0.01 blocks short of its end, the
        // path leaves resident chunks and the glob is ended instead of moving on.
        if (ChunkResidency.residentRayPrefixEnd(level, from, to).m_82557_(to) > 1.0e-4) {
            m_146870_();
            return;
        }
        BlockHitResult block = ChunkResidency.residentClip(
                level, from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        net.minecraft.world.phys.Vec3 end = block.m_82450_();
        boolean hit = block.m_6662_() != HitResult.Type.MISS;
        double best = from.m_82557_(end);
        // The caster is resolved from the stored UUID each step; without a living caster there is
        // no one to filter targets or credit damage, so the glob ends.
        LivingEntity caster = owner == null ? null : level.m_8791_(owner) instanceof LivingEntity living ? living : null;
        if (caster == null || !caster.m_6084_()) { m_146870_(); return; }
        // Broad phase: the box around this step's segment, grown by half the scale, gathers
        // candidates that MowuPlayerArts.hits accepts.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(scale() * 0.5), candidate -> MowuPlayerArts.hits(caster, candidate))) {
            Optional<net.minecraft.world.phys.Vec3> candidate = target.m_20191_().m_82400_(scale() * 0.35)
                    .m_82371_(from, to);
            // Keeps the nearest contact, blocks included; with "<=", a later entity at equal
            // distance replaces the earlier one.
            if (candidate.isPresent() && from.m_82557_(candidate.get()) <= best) {
                end = candidate.get();
                best = from.m_82557_(end);
                hit = true;
            }
        }
        m_146884_(end);
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        level.m_8767_(new DustParticleOptions(new Vector3f(0.31F, 0.39F, 0.055F), scale()),
                end.f_82479_, end.f_82480_, end.f_82481_, 2, 0.1, 0.1, 0.1, 0.0);
        if (!hit) return;
        // Splash reaches scale + 1 around the glob's box; each target needs a clear line from 0.1
        // above the impact point to its box centre, so walls shield it.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                m_20191_().m_82400_(scale() + 1.0F), candidate -> MowuPlayerArts.hits(caster, candidate))) {
            if (ChunkResidency.residentClip(level, end.m_82520_(0, 0.1, 0), target.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this).m_6662_() != HitResult.Type.MISS) continue;
            DamageSource source = SpellDamageSourceHelper.markToxin(
                    SpellDamageSourceHelper.indirectSpell(this, caster));
            // The effect (100 ticks, amplifier 0) is applied only when the damage call returns
            // true.
            if (target.m_6469_(source, damage)) {
                SpellDotOriginHandler.applyEffect(target, caster,
                        new MobEffectInstance(MobEffects.f_19614_, 100, 0), SpellElement.NONE);
            }
        }
        level.m_8767_(new DustParticleOptions(new Vector3f(0.47F, 0.53F, 0.13F), scale()),
                end.f_82479_, end.f_82480_, end.f_82481_, 30, scale(), 0.3, scale(), 0.04);
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128350_("Damage", damage);
        tag.m_128405_("Life", life);
        tag.m_128350_("Scale", scale());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing owner loads as null, which makes the server end the glob on its next step.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        damage = Math.max(0.0F, tag.m_128457_("Damage"));
        life = tag.m_128451_("Life");
        // Scale is clamped to 0.1..2.0 and damage to zero or more, so odd saved values stay inside
        // the range launch uses.
        f_19804_.m_135381_(SCALE, Math.max(0.1F, Math.min(2.0F, tag.m_128457_("Scale"))));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
