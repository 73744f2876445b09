/*
 * Thrown seed projectile for the wood entangle spell. MossSeedEntangle.spawn positions it, sets
 * its damage and aims it. It then flies until it hits a living entity, a block or a sect dome
 * barrier, or fizzles on age or distance. Damage lives in synced entity data, while lifetime and
 * launchPos are saved to NBT, so a reloaded seed keeps its limits. Entity hits go to
 * MossSeedEntangle.applyHit; every other ending plays impact effects and then calls m_146870_.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ElementalSpellCarrier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MossSeedEntity extends ThrowableProjectile implements ElementalSpellCarrier {
    /**
     * These two overrides let ElementalSpellCarrier consumers treat the seed as a WOOD-element
     * MOSS_SEED_ENTANGLE spell.
     */
    @Override
    public Spell originatingSpell() {
        return Spell.MOSS_SEED_ENTANGLE;
    }

    @Override
    public SpellElement spellElement() {
        return SpellElement.WOOD;
    }

    /**
     * Synced float so damage is available on both sides; its default of 4.0 is registered in
     * m_8097_.
     */
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(MossSeedEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Radius passed to touchProjectileBarrier when testing this tick's movement against dome
     * barriers.
     */
    private static final double BARRIER_REACH_RADIUS = 0.22D;

    private final AnimationState flightAnimation = new AnimationState();
    /**
     * Counted only on server ticks and saved as "Lifetime".
     */
    private int lifetime;
    /**
     * Stays null until recordLaunch or the first server tick; while it is null, travelledSqr
     * reports 0.
     */
    private Vec3 launchPos;

    public MossSeedEntity(EntityType<? extends MossSeedEntity> type, Level level) {
        super(type, level);
    }

    public MossSeedEntity(Level level, LivingEntity owner) {
        super(ModEntities.MOSS_SEED.get(), owner, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_DAMAGE, 4.0F);
    }

    /**
     * NaN or infinite damage becomes 0, and negative damage is clamped, so -3 is stored as 0.
     */
    public void setDamage(float damage) {
        this.f_19804_.m_135381_(DATA_DAMAGE,
                Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
    }

    /**
     * Clamps again on read so callers never see a negative value.
     */
    public float getDamage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_DAMAGE));
    }

    public void recordLaunch() {
        this.launchPos = this.m_20182_();
    }

    public AnimationState flightAnimationState() {
        return this.flightAnimation;
    }

    /**
     * Squared distance from launchPos, compared against RANGE² = 36 in m_8119_.
     */
    public double travelledSqr() {
        return this.launchPos == null ? 0.0D : this.m_20182_().m_82557_(this.launchPos);
    }

    @Override
    protected boolean m_5603_(@NotNull Entity candidate) {
        // Filters out non-living entities and those that fail m_6084_ or report m_5833_ before the
        // owner check and the inherited rules.
        if (!(candidate instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_()) {
            return false;
        }
        Entity owner = this.m_19749_();
        // Compares UUIDs so the seed never collides with its own caster.
        if (owner != null && owner.m_20148_().equals(candidate.m_20148_())) {
            return false;
        }
        return super.m_5603_(candidate);
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        // Captured before super moves the seed, so the barrier test covers exactly the segment
        // travelled this tick.
        Vec3 oldPos = this.m_20182_();
        super.m_8119_();
        // The client side only starts the flight animation and emits trail particles; all limits
        // and barrier checks run on the server.
        if (this.m_9236_().f_46443_) {
            if (!this.flightAnimation.m_216984_()) {
                this.flightAnimation.m_216977_(this.f_19797_);
            }
            this.spawnTrailParticles();
            return;
        }
        // A hit handler inside super may already have removed the seed; stopping here prevents a
        // second impact.
        if (this.m_213877_()) {
            return;
        }
        // Covers seeds that were not created through spawn, using the position before this tick's
        // move.
        if (this.launchPos == null) {
            this.launchPos = oldPos;
        }
        this.lifetime++;
        // Fizzles on the 61st counted tick, or once more than 6 blocks from launchPos.
        if (this.lifetime > MossSeedEntangle.LIFETIME_TICKS
                || this.travelledSqr() > MossSeedEntangle.RANGE
                        * MossSeedEntangle.RANGE) {
            this.fizzle();
        } else if (this.m_9236_() instanceof ServerLevel server) {
            LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
            var barrierHit = SectProtectionDomeHandler.touchProjectileBarrier(server, this, oldPos,
                    this.m_20182_(), owner, this.getDamage(), BARRIER_REACH_RADIUS);
            // A barrier contact plays the miss effect at the barrier's hit position and then ends
            // the seed.
            if (barrierHit != null) {
                MossSeedEntangle.spawnImpactFx(server, owner, barrierHit.hitPos(), false);
                this.m_146870_();
            }
        }
    }

    private void fizzle() {
        if (this.m_9236_() instanceof ServerLevel server) {
            MossSeedEntangle.spawnImpactFx(server,
                    this.m_19749_() instanceof LivingEntity caster ? caster : null,
                    this.m_20182_(), false);
        }
        this.m_146870_();
    }

    private void spawnTrailParticles() {
        // Emits only on even tick counts, halving the particle rate.
        if (this.f_19797_ % 2 != 0) {
            return;
        }
        // Offsets the particle 0.15 behind the direction of motion, with random horizontal jitter
        // scaled by 0.12.
        Vec3 back = this.m_20184_().m_82541_().m_82490_(-0.15D);
        this.m_9236_().m_7106_(ParticleTypes.f_123749_,
                this.m_20185_() + back.f_82479_ + (this.f_19796_.m_188500_() - 0.5D) * 0.12D,
                this.m_20186_() + back.f_82480_ + 0.05D,
                this.m_20189_() + back.f_82481_ + (this.f_19796_.m_188500_() - 0.5D) * 0.12D,
                0.0D, 0.01D, 0.0D);
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        // Super runs first; only the server side goes on to apply effects.
        super.m_5790_(result);
        if (this.m_9236_().f_46443_
                || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (result.m_82443_() instanceof LivingEntity target && target.m_6084_()) {
            LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
            // A hit on its own owner ends the seed with no damage and no effects.
            if (owner != null && owner.m_20148_().equals(target.m_20148_())) {
                this.m_146870_();
                return;
            }
            MossSeedEntangle.applyHit(server, this, owner, target, result.m_82450_());
        }
        // The seed ends even when the hit entity is not living or fails m_6084_, and in that case
        // nothing else happens.
        this.m_146870_();
    }

    @Override
    protected void m_8060_(@NotNull BlockHitResult result) {
        super.m_8060_(result);
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            // Block impacts play the miss effect plus an extra sound at pitch 1.3, whichever
            // effect path is used.
            MossSeedEntangle.spawnImpactFx(server,
                    this.m_19749_() instanceof LivingEntity living ? living : null,
                    result.m_82450_(), false);
            server.m_6263_(null, result.m_82450_().f_82479_, result.m_82450_().f_82480_,
                    result.m_82450_().f_82481_, SoundEvents.f_11988_,
                    SoundSource.NEUTRAL, 0.5F, 1.3F);
        }
        this.m_146870_();
    }

    @Override
    protected float m_7139_() {
        // Small per-tick value passed to the projectile base class.
        return 0.012F;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // A negative saved lifetime is clamped to 0, and damage is restored through setDamage's
        // validation.
        this.lifetime = Math.max(0, tag.m_128451_("Lifetime"));
        this.setDamage(tag.m_128457_("Damage"));
        // If LaunchX is absent, launchPos stays null and the next server tick falls back to the
        // current position.
        if (tag.m_128441_("LaunchX")) {
            this.launchPos = new Vec3(tag.m_128459_("LaunchX"),
                    tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ"));
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128350_("Damage", this.getDamage());
        // Launch coordinates are written only when set, which pairs with the LaunchX check on
        // read.
        if (this.launchPos != null) {
            tag.m_128347_("LaunchX", this.launchPos.f_82479_);
            tag.m_128347_("LaunchY", this.launchPos.f_82480_);
            tag.m_128347_("LaunchZ", this.launchPos.f_82481_);
        }
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawn packet so clients can construct this custom entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public int lifetimeForGameTest() {
        return this.lifetime;
    }

    @Nullable
    public Vec3 launchPosForGameTest() {
        return this.launchPos;
    }
}
