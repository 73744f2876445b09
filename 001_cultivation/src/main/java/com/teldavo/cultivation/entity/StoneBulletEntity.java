/*
 * Stone projectile that damages a living target it strikes by a settable amount. Each m_8119_ call
 * first defers to TimeStasisHandler and then lets the superclass move the bullet. When the level's
 * f_46443_ flag is set, the call only emits trail particles. Otherwise it counts lifetime and
 * sweeps the segment just travelled against SectProtectionDomeHandler barriers. Entity and block
 * hits spawn server particles and a sound before m_146870_ is called. Damage to a target passes
 * soul, sect-combat and own-dome checks first. Lifetime and damage round-trip through the entity's
 * CompoundTag.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Physical stone bullet projectile.
 */
public class StoneBulletEntity extends ThrowableItemProjectile {
    /**
     * Number of counted m_8119_ calls the bullet may live. The 101st call passes it to m_146870_.
     */
    private static final int MAX_LIFETIME = 100;
    /**
     * Radius handed to touchProjectileBarrier, together with the swept segment, when testing for
     * dome contact.
     */
    public static final double BARRIER_REACH_RADIUS = 0.55;

    /**
     * Default of 20 applies unless setDamage or a saved 'damage' tag replaces it.
     */
    private float damage = 20.0F;
    private int lifetime;

    public StoneBulletEntity(EntityType<? extends StoneBulletEntity> type, Level level) {
        super(type, level);
    }

    public StoneBulletEntity(Level level, LivingEntity owner) {
        super(ModEntities.STONE_BULLET.get(), owner, level);
    }

    public void setDamage(float damage) {
        // Negative amounts are clamped, so setDamage(-5) stores 0. Positive values are kept as
        // given.
        this.damage = Math.max(0.0F, damage);
    }

    public float getDamage() {
        return damage;
    }

    @Override
    protected @NotNull Item m_7881_() {
        return Items.f_151087_;
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }

        // Captured before super.m_8119_ moves the bullet, so the barrier test below sees the whole
        // segment covered by this call.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();

        if (m_9236_().f_46443_) {
            spawnTrailParticles();
            return;
        }
        // Skips lifetime and barrier work once m_213877_ reports true, for example after the
        // superclass handled a hit during the move.
        if (this.m_213877_()) {
            return;
        }

        lifetime++;
        if (lifetime > MAX_LIFETIME) {
            this.m_146870_();
            return;
        }

        if (m_9236_() instanceof ServerLevel server) {
            Entity ownerEntity = this.m_19749_();
            // A non-living owner is passed on as null to the barrier and damage helpers.
            LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
            SectProtectionDomeHandler.BarrierHit barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(
                server,
                this,
                oldPos,
                this.m_20182_(),
                owner,
                damage,
                BARRIER_REACH_RADIUS
            );
            // Any barrier contact ends the bullet here, whatever the barrier handler did with the
            // damage.
            if (barrierHit != null) {
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) {
            return;
        }

        if (result.m_82443_() instanceof LivingEntity target && target.m_6084_()) {
            Entity ownerEntity = this.m_19749_();
            // Striking its own shooter, matched by m_20148_, ends the bullet with no damage and no
            // impact effects.
            if (ownerEntity != null && ownerEntity.m_20148_().equals(target.m_20148_())) {
                this.m_146870_();
                return;
            }

            LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
            // All three checks must pass for damage to land. Impact effects and m_146870_ still
            // follow when any of them refuses.
            if (SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
                target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), damage);
            }
            if (m_9236_() instanceof ServerLevel server) {
                spawnImpactFx(server, result.m_82450_());
            }
            this.m_146870_();
            return;
        }

        // Non-living targets, and living ones failing m_6084_, end the bullet without particles or
        // sound.
        this.m_146870_();
    }

    @Override
    protected void m_8060_(@NotNull BlockHitResult result) {
        super.m_8060_(result);
        if (m_9236_().f_46443_) {
            return;
        }
        if (m_9236_() instanceof ServerLevel server) {
            spawnImpactFx(server, result.m_82450_());
        }
        this.m_146870_();
    }

    @Override
    protected float m_7139_() {
        return 0.02F;
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // lifetime is read unconditionally. damage is only replaced when m_128441_ reports a
        // 'damage' entry, otherwise the current value, 20 by default, stays.
        lifetime = tag.m_128451_("lifetime");
        if (tag.m_128441_("damage")) {
            damage = tag.m_128457_("damage");
        }
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("lifetime", lifetime);
        tag.m_128350_("damage", damage);
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private void spawnTrailParticles() {
        Vec3 velocity = this.m_20184_();
        double speed = velocity.m_82553_();
        // Below 0.01 speed the direction cannot be normalised reliably, so no trail is drawn.
        if (speed < 0.01) {
            return;
        }

        // Dividing by the length gives a unit vector. Velocity (0, 0, 2) has speed 2 and yields
        // dir (0, 0, 1).
        Vec3 dir = velocity.m_82490_(1.0D / speed);
        // Particles appear a quarter block behind the bullet, opposite its travel direction.
        Vec3 tail = this.m_20182_().m_82546_(dir.m_82490_(0.25));
        m_9236_().m_7106_(
            new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_152588_.m_49966_()),
            tail.f_82479_,
            tail.f_82480_,
            tail.f_82481_,
            0.0D,
            0.0D,
            0.0D
        );
        // This second particle is jittered up to 0.06 on each axis and drifts backwards at 0.04
        // times the direction.
        m_9236_().m_7106_(
            ParticleTypes.f_123797_,
            tail.f_82479_ + (f_19796_.m_188500_() - 0.5D) * 0.12D,
            tail.f_82480_ + (f_19796_.m_188500_() - 0.5D) * 0.12D,
            tail.f_82481_ + (f_19796_.m_188500_() - 0.5D) * 0.12D,
            -dir.f_82479_ * 0.04D,
            -dir.f_82480_ * 0.04D,
            -dir.f_82481_ * 0.04D
        );
    }

    private void spawnImpactFx(ServerLevel server, Vec3 pos) {
        // Two bursts of 14 and 8 particles with 0.18 spread, then a sound at 0.55 volume and 1.35
        // pitch.
        server.m_8767_(
            new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152588_.m_49966_()),
            pos.f_82479_,
            pos.f_82480_,
            pos.f_82481_,
            14,
            0.18D,
            0.18D,
            0.18D,
            0.08D
        );
        server.m_8767_(
            ParticleTypes.f_123797_,
            pos.f_82479_,
            pos.f_82480_,
            pos.f_82481_,
            8,
            0.18D,
            0.18D,
            0.18D,
            0.05D
        );
        server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12442_, SoundSource.PLAYERS, 0.55F, 1.35F);
    }
}
