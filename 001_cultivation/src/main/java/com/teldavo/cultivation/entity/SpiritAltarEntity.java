/*
 * Models a fixed-position altar entity whose state lives almost entirely in synchronized entity
 * data, so the getters read the same values on either side of the connection. Its life has two
 * phases, keyed off the synced release reason. While ACTIVE, each update call advances the active
 * age, lets SpiritAltarHandler emit feedback, pulse every PULSE_INTERVAL_TICKS and finish it as
 * EXPIRED at maxActiveTicks(); damage from a Player or Mob lowers health and finishes it as
 * DESTROYED at zero. After beginRelease records another reason, a short per-reason countdown runs
 * and then the entity is discarded. The state is saved to and loaded from a CompoundTag and a
 * spawn buffer with clamping, and optional listeners hear about age changes, pulses and release.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpiritAltarEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final float MAX_HEALTH = 150.0F;
    /**
     * Base active lifetime; maxActiveTicks() multiplies it by durationMultiplier, so a multiplier
     * of 2 gives 2,400.
     */
    public static final int MAX_ACTIVE_TICKS = 1_200;
    /**
     * Pulses fire when the new active age is an exact multiple of this value, e.g. ages 40, 80,
     * 120.
     */
    public static final int PULSE_INTERVAL_TICKS = 40;
    public static final int FORMATION_TICKS = 40;
    public static final double HITBOX_WIDTH = 1.75D;
    public static final double HITBOX_HEIGHT = 2.8D;
    public static final double VISUAL_RADIUS = 2.125D;
    public static final double VISUAL_HEIGHT = 2.8D;

    /**
     * Substituted by nonZeroSeed whenever a visual seed of 0 arrives, so the stored seed is never
     * 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1397768524;
    /**
     * Each accessor is registered against this class and given a default in m_8097_; configure,
     * the tag loader and readSpawnData overwrite them, and every getter below reads through them.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HIT_SEQUENCE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LAST_HIT_ACTIVE_AGE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_AMOUNT =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_X =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Y =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LAST_HIT_DIR_Z =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_PULSE_SEQUENCE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LAST_PULSE_ACTIVE_AGE =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LAST_BENEFICIARY_COUNT =
            SynchedEntityData.m_135353_(SpiritAltarEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The networkId byte is the form stored in synced data, in the save tag and in the spawn
     * buffer; ACTIVE is the only value that counts as the active phase.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        DESTROYED(1),
        EXPIRED(2),
        REPLACED(3),
        TEST_CLEANUP(4);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return this.networkId;
        }

        /**
         * Linear scan over the five constants; any byte with no match resolves to TEST_CLEANUP, so
         * an unknown stored reason reads as released, with a release lifetime of 1.
         */
        public static ReleaseReason fromNetworkId(byte value) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == value) {
                    return reason;
                }
            }
            return TEST_CLEANUP;
        }
    }

    /**
     * Every method has an empty default, so a listener overrides only the events it cares about.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(SpiritAltarEntity altar, int previousAge, int currentAge) {}

        default void onPulse(
                SpiritAltarEntity altar,
                int activeAge,
                int beneficiaryCount,
                int ownerBonusBeneficiaries,
                int otherBeneficiaries) {}

        default void onReleased(SpiritAltarEntity altar, ReleaseReason reason, int activeAge) {}
    }

    /**
     * CopyOnWriteArrayList lets the loops in the update method, recordPulse and beginRelease
     * iterate over a snapshot, so a listener may add or remove listeners during a callback without
     * a ConcurrentModificationException.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the BlockPos.f_121853_ default until configure, the tag loader or readSpawnData sets a
     * real anchor; keepAnchored pins the entity to it.
     */
    private BlockPos anchor = BlockPos.f_121853_;
    /**
     * The setters keep durationMultiplier at least 1 and the two application counts at least 0, so
     * maxActiveTicks() and pulseRadius() never shrink below their base values.
     */
    private int durationMultiplier = 1, areaApplications, cleanseApplications;
    public void setDurationMultiplier(int value) { durationMultiplier = Math.max(1, value); }
    public void setAreaApplications(int value) { areaApplications = Math.max(0, value); }
    public void setCleanseApplications(int value) { cleanseApplications = Math.max(0, value); }
    public int cleanseApplications() { return cleanseApplications; }
    public int maxActiveTicks() { return MAX_ACTIVE_TICKS * durationMultiplier; }
    /**
     * Each area application adds a quarter of the base radius, e.g. 2 applications give
     * PULSE_RADIUS * 1.5.
     */
    public double pulseRadius() { return com.teldavo.cultivation.event.SpiritAltarHandler.PULSE_RADIUS * (1.0D + 0.25D * areaApplications); }

    public SpiritAltarEntity(EntityType<? extends SpiritAltarEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Puts the altar in a fresh active state: a null owner or anchor throws; a null sect id
     * becomes "", a negative generation becomes 0, and a seed of 0 becomes the fallback. All hit
     * and pulse bookkeeping is reset.
     */
    public void configure(Entity owner, BlockPos anchor, long generation, int visualSeed, @Nullable String ownerSectId) {
        if (owner == null || anchor == null) {
            throw new IllegalArgumentException("Spirit Altar requires an owner and anchor");
        }
        this.anchor = anchor.m_7949_();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, ownerSectId == null ? "" : ownerSectId);
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, 0);
        // The -1_000 starting values for the last hit and last pulse ages lie below any real
        // active age, which starts at 0 and only counts up.
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.setLastHitDirection(Vec3.f_82478_);
        this.f_19804_.m_135381_(DATA_PULSE_SEQUENCE, 0);
        this.f_19804_.m_135381_(DATA_LAST_PULSE_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135381_(DATA_LAST_BENEFICIARY_COUNT, 0);
        // Runs after the anchor is set so the entity snaps at once to the new block's centre.
        this.keepAnchored();
    }

    @Override
    protected void m_8097_() {
        // Defaults match what configure writes, so an altar that never gets configured still
        // starts ACTIVE with full health and a non-zero seed.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        this.f_19804_.m_135372_(DATA_GENERATION, 0L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_HEALTH, MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_HIT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_HIT_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135372_(DATA_LAST_HIT_AMOUNT, 0.0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LAST_HIT_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_PULSE_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_LAST_PULSE_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135372_(DATA_LAST_BENEFICIARY_COUNT, 0);
    }

    @Override
    public void m_8119_() {
        // When f_46443_ is set, only the base behaviour runs; ages, health and release are changed
        // only on the other side, and the values reach here through the synced accessors.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        // Any level that is neither flagged by f_46443_ nor a ServerLevel discards the altar
        // immediately.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            this.m_146870_();
            return;
        }

        // Re-pinned on every call, in both phases, before any other work.
        this.keepAnchored();
        if (!this.isActivePhase()) {
            this.tickReleased();
            return;
        }

        // Runs before the stasis check, so SpiritAltarHandler.onControllerTick still sees the
        // altar while the rest of the update is paused.
        SpiritAltarHandler.onControllerTick(serverLevel, this);
        // When this returns true, the active age does not advance, so expiry and pulses are
        // delayed by the paused calls.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        int previousActiveAge = this.activeAge();
        int currentActiveAge = previousActiveAge + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentActiveAge);
        for (LifecycleListener listener : this.lifecycleListeners) {
            listener.onActiveAgeAdvanced(this, previousActiveAge, currentActiveAge);
        }
        // Checked again because a listener may have released the altar during onActiveAgeAdvanced;
        // a released altar must not emit feedback, expire or pulse.
        if (!this.isActivePhase()) {
            return;
        }
        SpiritAltarHandler.emitAmbientFeedback(serverLevel, this, currentActiveAge);
        // Expiry is tested before the pulse, so an age that is both the limit and a multiple of 40
        // never pulses. With multiplier 1, pulses fire at 40 through 1,160 (29 pulses) and age
        // 1,200 finishes as EXPIRED.
        if (currentActiveAge >= MAX_ACTIVE_TICKS * durationMultiplier) {
            SpiritAltarHandler.finish(this, ReleaseReason.EXPIRED);
            return;
        }
        if (currentActiveAge % PULSE_INTERVAL_TICKS == 0) {
            SpiritAltarHandler.pulse(serverLevel, this);
        }
    }

    /**
     * Countdown for the released phase: each unpaused call adds one to the release age, and the
     * entity is discarded once the age reaches releaseLifetimeTicks(). For DESTROYED that is the
     * 28th call after release.
     */
    private void tickReleased() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        this.keepAnchored();
        int age = this.releaseAge() + 1;
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, age);
        if (age >= this.releaseLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * Clears velocity and places the entity at the horizontal centre of the anchor block, on its
     * lower face (x+0.5, y, z+0.5). It only moves the entity when the measured distance exceeds
     * 1.0E-10, so an already-placed altar is not repositioned every call.
     */
    private void keepAnchored() {
        this.m_20256_(Vec3.f_82478_);
        double anchoredX = this.anchor.m_123341_() + 0.5D;
        double anchoredY = this.anchor.m_123342_();
        double anchoredZ = this.anchor.m_123343_() + 0.5D;
        if (this.m_20275_(anchoredX, anchoredY, anchoredZ) > 1.0E-10D) {
            this.m_6034_(anchoredX, anchoredY, anchoredZ);
        }
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Rejects damage once released, as well as NaN, infinite, zero and negative amounts, so
        // health only changes through finite positive hits.
        if (!this.isActivePhase() || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        // Either entity the source reports may be the Player or Mob; any other source returns
        // false and leaves health untouched.
        boolean playerAttack = isAttackActor(source.m_7639_()) || isAttackActor(source.m_7640_());
        if (!playerAttack) {
            return false;
        }
        // When f_46443_ is set the hit is accepted without changing state; health and hit data
        // change only on the other side.
        if (this.m_9236_().f_46443_) {
            return true;
        }
        Entity direct = source.m_7640_();
        // Points from the altar's box centre toward the direct entity's box centre; with no direct
        // entity the zero vector is stored.
        Vec3 hitDirection = direct == null
                ? Vec3.f_82478_
                : direct.m_20191_().m_82399_().m_82546_(this.m_20191_().m_82399_());
        // applied is capped at the remaining health, e.g. health 20 hit for 50 records 20 as the
        // hit amount and sets health to 0, which then finishes the altar as DESTROYED.
        float applied = Math.min(this.health(), amount);
        float newHealth = Math.max(0.0F, this.health() - amount);
        this.f_19804_.m_135381_(DATA_HEALTH, newHealth);
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, this.hitSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, this.activeAge());
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, applied);
        this.setLastHitDirection(hitDirection);
        // The flag passed to the hit feedback tells it whether this hit brought health to zero.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            SpiritAltarHandler.spawnHitFeedback(serverLevel, this, applied, newHealth <= 0.0F);
        }
        if (newHealth <= 0.0F) {
            SpiritAltarHandler.finish(this, ReleaseReason.DESTROYED);
        }
        return true;
    }

    private static boolean isAttackActor(@Nullable Entity entity) {
        return entity instanceof Player || entity instanceof Mob;
    }

    /**
     * Called from outside to log a pulse. It ignores calls when f_46443_ is set or once released.
     * Negative counts are clamped to 0, both in the stored beneficiary count and in what listeners
     * receive.
     */
    public void recordPulse(int beneficiaryCount, int ownerBonusBeneficiaries, int otherBeneficiaries) {
        if (this.m_9236_().f_46443_ || !this.isActivePhase()) {
            return;
        }
        this.f_19804_.m_135381_(DATA_PULSE_SEQUENCE, this.pulseSequence() + 1);
        this.f_19804_.m_135381_(DATA_LAST_PULSE_ACTIVE_AGE, this.activeAge());
        this.f_19804_.m_135381_(DATA_LAST_BENEFICIARY_COUNT, Math.max(0, beneficiaryCount));
        for (LifecycleListener listener : this.lifecycleListeners) {
            listener.onPulse(this, this.activeAge(), Math.max(0, beneficiaryCount),
                    Math.max(0, ownerBonusBeneficiaries), Math.max(0, otherBeneficiaries));
        }
    }

    /**
     * A null reason means TEST_CLEANUP. It returns true only on the first move out of ACTIVE, so
     * listeners hear onReleased once. A repeat call, or a request for ACTIVE itself, returns false
     * and changes nothing.
     */
    public boolean beginRelease(@Nullable ReleaseReason reason) {
        ReleaseReason resolved = reason == null ? ReleaseReason.TEST_CLEANUP : reason;
        if (!this.isActivePhase() || resolved == ReleaseReason.ACTIVE) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, resolved.networkId());
        // Resets the countdown so tickReleased starts from zero for the chosen reason.
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        for (LifecycleListener listener : this.lifecycleListeners) {
            listener.onReleased(this, resolved, this.activeAge());
        }
        return true;
    }

    public void discardImmediately() {
        this.m_146870_();
    }

    /**
     * These four overrides follow the active phase, so each returns false as soon as beginRelease
     * records a non-ACTIVE reason.
     */
    @Override
    public boolean m_6097_() {
        return this.isActivePhase();
    }

    @Override
    public boolean m_271807_() {
        return this.isActivePhase();
    }

    @Override
    public boolean m_6087_() {
        return this.isActivePhase();
    }

    @Override
    public boolean m_5829_() {
        return this.isActivePhase();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Both overrides are empty, so these calls have no effect on the altar, which keepAnchored
     * holds in place anyway.
     */
    @Override
    public void m_7334_(@NotNull Entity entity) {}

    @Override
    public void m_5997_(double x, double y, double z) {}

    public BlockPos anchor() {
        return this.anchor;
    }

    public @Nullable UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public String ownerSectId() {
        return this.f_19804_.m_135370_(DATA_OWNER_SECT_ID);
    }

    public long generation() {
        return this.f_19804_.m_135370_(DATA_GENERATION);
    }

    public int visualSeed() {
        return this.f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    public float health() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    /**
     * Health over MAX_HEALTH, clamped to 0..1; e.g. 75 health gives 0.5.
     */
    public float healthFraction() {
        return Mth.m_14036_(this.health() / MAX_HEALTH, 0.0F, 1.0F);
    }

    public int activeAge() {
        return this.f_19804_.m_135370_(DATA_ACTIVE_AGE);
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public boolean isActivePhase() {
        return this.releaseReason() == ReleaseReason.ACTIVE;
    }

    public int releaseAge() {
        return this.f_19804_.m_135370_(DATA_RELEASE_AGE);
    }

    /**
     * Lifetime of the released phase in update calls. ACTIVE shares the value 1 with TEST_CLEANUP
     * because the switch must cover every constant.
     */
    public int releaseLifetimeTicks() {
        return switch (this.releaseReason()) {
            case ACTIVE, TEST_CLEANUP -> 1;
            case REPLACED -> 16;
            case DESTROYED -> 28;
            case EXPIRED -> 32;
        };
    }

    public int hitSequence() {
        return this.f_19804_.m_135370_(DATA_HIT_SEQUENCE);
    }

    public int lastHitActiveAge() {
        return this.f_19804_.m_135370_(DATA_LAST_HIT_ACTIVE_AGE);
    }

    public float lastHitAmount() {
        return this.f_19804_.m_135370_(DATA_LAST_HIT_AMOUNT);
    }

    public Vec3 lastHitDirection() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_X),
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Y),
                this.f_19804_.m_135370_(DATA_LAST_HIT_DIR_Z));
    }

    public int pulseSequence() {
        return this.f_19804_.m_135370_(DATA_PULSE_SEQUENCE);
    }

    public int lastPulseActiveAge() {
        return this.f_19804_.m_135370_(DATA_LAST_PULSE_ACTIVE_AGE);
    }

    public int lastBeneficiaryCount() {
        return this.f_19804_.m_135370_(DATA_LAST_BENEFICIARY_COUNT);
    }

    /**
     * Stores the zero vector for a null direction, any non-finite component, or a squared length
     * under 1.0E-10. Any other direction goes through m_82541_ before being split into three
     * floats.
     */
    private void setLastHitDirection(@Nullable Vec3 direction) {
        Vec3 safe = direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-10
                ? Vec3.f_82478_
                : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_X, (float) safe.f_82479_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Y, (float) safe.f_82480_);
        this.f_19804_.m_135381_(DATA_LAST_HIT_DIR_Z, (float) safe.f_82481_);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Reads back the packed long written by the save method.
        this.anchor = BlockPos.m_122022_(tag.m_128454_("anchor"));
        // The owner UUID is present only if it was written, so a missing entry restores an empty
        // owner.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, tag.m_128461_("owner_sect_id"));
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_("generation")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        // The multiplier must be restored before the active age is clamped, because
        // maxActiveTicks() depends on it; e.g. a saved multiplier of 3 and age 3,000 keeps 3,000
        // instead of being cut to 1,200.
        this.setDurationMultiplier(tag.m_128451_("duration_multiplier"));
        this.setAreaApplications(tag.m_128451_("area_applications"));
        this.setCleanseApplications(tag.m_128451_("cleanse_applications"));
        // Health is clamped to 0..150 and active age to 0..maxActiveTicks(), so a bad tag cannot
        // push either past its limit.
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(tag.m_128457_("health"), 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, this.maxActiveTicks()));
        // The raw byte is stored as is; releaseReason() maps any unknown value to TEST_CLEANUP
        // when read.
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128445_("release_reason"));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("release_age")));
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, tag.m_128451_("hit_sequence")));
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, tag.m_128451_("last_hit_active_age"));
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, tag.m_128457_("last_hit_amount")));
        this.setLastHitDirection(new Vec3(tag.m_128457_("last_hit_dir_x"), tag.m_128457_("last_hit_dir_y"),
                tag.m_128457_("last_hit_dir_z")));
        this.f_19804_.m_135381_(DATA_PULSE_SEQUENCE, Math.max(0, tag.m_128451_("pulse_sequence")));
        this.f_19804_.m_135381_(DATA_LAST_PULSE_ACTIVE_AGE, tag.m_128451_("last_pulse_active_age"));
        this.f_19804_.m_135381_(DATA_LAST_BENEFICIARY_COUNT, Math.max(0, tag.m_128451_("last_beneficiary_count")));
        // Snaps the entity to the restored anchor so the loaded position cannot drift from it.
        this.keepAnchored();
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // The anchor is packed into a single long; the tag loader unpacks it with the matching
        // call.
        tag.m_128356_("anchor", this.anchor.m_121878_());
        UUID ownerUuid = this.ownerUuid();
        // The owner key is written only when an owner exists, which is how the loader tells an
        // empty owner apart.
        if (ownerUuid != null) {
            tag.m_128362_("owner", ownerUuid);
        }
        tag.m_128359_("owner_sect_id", this.ownerSectId());
        tag.m_128356_("generation", this.generation());
        tag.m_128405_("visual_seed", this.visualSeed());
        tag.m_128350_("health", this.health());
        tag.m_128405_("active_age", this.activeAge());
        tag.m_128405_("duration_multiplier", this.durationMultiplier);
        tag.m_128405_("area_applications", this.areaApplications);
        tag.m_128405_("cleanse_applications", this.cleanseApplications);
        tag.m_128344_("release_reason", this.releaseReason().networkId());
        tag.m_128405_("release_age", this.releaseAge());
        tag.m_128405_("hit_sequence", this.hitSequence());
        tag.m_128405_("last_hit_active_age", this.lastHitActiveAge());
        tag.m_128350_("last_hit_amount", this.lastHitAmount());
        Vec3 hitDirection = this.lastHitDirection();
        tag.m_128350_("last_hit_dir_x", (float) hitDirection.f_82479_);
        tag.m_128350_("last_hit_dir_y", (float) hitDirection.f_82480_);
        tag.m_128350_("last_hit_dir_z", (float) hitDirection.f_82481_);
        tag.m_128405_("pulse_sequence", this.pulseSequence());
        tag.m_128405_("last_pulse_active_age", this.lastPulseActiveAge());
        tag.m_128405_("last_beneficiary_count", this.lastBeneficiaryCount());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerUuid = this.ownerUuid();
        // A presence flag precedes the UUID so the reader knows whether one follows.
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.m_130077_(ownerUuid);
        }
        // The sect id is written with a length limit of 128, the same limit readSpawnData uses.
        buffer.m_130072_(this.ownerSectId(), 128);
        buffer.m_130064_(this.anchor);
        buffer.writeLong(this.generation());
        buffer.writeInt(this.visualSeed());
        buffer.writeFloat(this.health());
        buffer.m_130130_(this.activeAge());
        buffer.writeByte(this.releaseReason().networkId());
        buffer.m_130130_(this.releaseAge());
        buffer.m_130130_(this.hitSequence());
        buffer.writeInt(this.lastHitActiveAge());
        buffer.writeFloat(this.lastHitAmount());
        Vec3 hitDirection = this.lastHitDirection();
        buffer.writeFloat((float) hitDirection.f_82479_);
        buffer.writeFloat((float) hitDirection.f_82480_);
        buffer.writeFloat((float) hitDirection.f_82481_);
        buffer.m_130130_(this.pulseSequence());
        buffer.writeInt(this.lastPulseActiveAge());
        buffer.m_130130_(this.lastBeneficiaryCount());
    }

    /**
     * Fields must be read in exactly the order writeSpawnData writes them. The same clamps as
     * loading from a tag are applied, except that active age is held to the base MAX_ACTIVE_TICKS.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, buffer.m_130136_(128));
        this.anchor = buffer.m_130135_().m_7949_();
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.readLong()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_HEALTH, Mth.m_14036_(buffer.readFloat(), 0.0F, MAX_HEALTH));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, MAX_ACTIVE_TICKS));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, buffer.readByte());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_HIT_SEQUENCE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_LAST_HIT_ACTIVE_AGE, buffer.readInt());
        this.f_19804_.m_135381_(DATA_LAST_HIT_AMOUNT, Math.max(0.0F, buffer.readFloat()));
        this.setLastHitDirection(new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
        this.f_19804_.m_135381_(DATA_PULSE_SEQUENCE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_LAST_PULSE_ACTIVE_AGE, buffer.readInt());
        this.f_19804_.m_135381_(DATA_LAST_BENEFICIARY_COUNT, Math.max(0, buffer.m_130242_()));
        this.keepAnchored();
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Null listeners are ignored, so the callback loops never hit a null entry.
     */
    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        if (listener != null) {
            this.lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        this.lifecycleListeners.remove(listener);
    }

    /**
     * Maps 0 to NON_ZERO_SEED_FALLBACK and leaves every other value unchanged, e.g. 7 stays 7.
     */
    private static int nonZeroSeed(int candidate) {
        return candidate == 0 ? NON_ZERO_SEED_FALLBACK : candidate;
    }
}
