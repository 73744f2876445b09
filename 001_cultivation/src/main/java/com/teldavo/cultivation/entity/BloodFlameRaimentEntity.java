/*
 * Runs one owner-bound effect as an entity whose state sits in synchronized data fields, moving
 * from an active phase to a timed release phase and then calling m_146870_. configure binds the
 * owner and resets every field. On the server, m_8119_ resolves the owner, follows it, and hands
 * off to BloodFlameRaimentHandler, which ends the effect through beginRelease. The same fields are
 * saved to and read from a tag, and written into spawn data in a fixed order. Lifecycle listeners
 * see age advances, blood burns and the single release, and are cleared once the release happens.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The synchronized render/state controller for 血焰长明披风.
 *
 * <p>The entity is server-owned, has no physics and follows its owner.  Its
 * active/release phase is synchronized to clients; visuals are generated on
 * each client from the synchronized visual seed.</p>
 */
public final class BloodFlameRaimentEntity extends Entity implements IEntityAdditionalSpawnData {

    /**
     * Number of release-phase updates before m_146870_ is called; the release age counts up from
     * 0, so the call happens when it reaches 24.
     */
    public static final int RELEASE_VISUAL_TICKS = 24;
    /**
     * Consecutive active-phase updates tolerated without a resolvable owner; the 21st miss in a
     * row finishes the effect with OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * Substitute for a zero visual seed; nonZeroSeed swaps it in wherever a seed is written or
     * read.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1111904845;

    /**
     * Every accessor below is a synchronized field; m_8097_ gives each one its starting value and
     * configure, load and spawn data overwrite them.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_BURN_PULSES =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEAL_AMOUNT =
            SynchedEntityData.m_135353_(BloodFlameRaimentEntity.class, EntityDataSerializers.f_135029_);

    /** Cached owner; null when it cannot be resolved. */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Damage and blood totals are plain fields, not synchronized; they are kept in the saved tag
     * but left out of spawn data.
     */
    private float actualDamageDealt;
    private float actualBloodBurned;
    /**
     * Reset to 0 whenever the owner resolves, so only consecutive misses count toward the grace
     * limit.
     */
    private int unresolvedOwnerTicks;
    /**
     * Neither saved nor sent; cleared by configure, by loading from a tag and by beginRelease.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public BloodFlameRaimentEntity(EntityType<? extends BloodFlameRaimentEntity> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Binds the effect to {@code owner} and anchors it to that body. */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) return;
        this.ownerRef = owner;
        this.actualDamageDealt = 0.0F;
        this.actualBloodBurned = 0.0F;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_BURN_PULSES, 0);
        this.f_19804_.m_135381_(DATA_HEAL_AMOUNT, 0.0F);
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    @Override
    protected void m_8097_() {
        // A fresh entity has no owner UUID and DATA_ACTIVE false, so isActivePhase is false until
        // configure runs; an unconfigured entity therefore takes the release path and ages toward
        // the m_146870_ call.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_BURN_PULSES, 0);
        this.f_19804_.m_135372_(DATA_HEAL_AMOUNT, 0.0F);
    }

    @Override
    public void m_8119_() {
        // When the level's f_46443_ flag is set, only the base update runs and motion is zeroed;
        // all gameplay below needs a ServerLevel.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        LivingEntity owner = owner(level);
        if (owner == null) {
            // The counter is only incremented during the active phase, because the condition
            // short-circuits. Example: 20 unresolved updates in a row pass, and the 21st makes the
            // count 21, which is above 20, so the effect finishes.
            if (isActivePhase() && ++unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                BloodFlameRaimentHandler.finish(this, ReleaseReason.OWNER_LOST);
            } else if (!isActivePhase()) {
                // The release visual keeps ageing even while the owner is unresolved.
                super.m_8119_();
                // The release age is re-read after being set, so the removal check sees the new
                // value; with no owner the entity stays where it last was.
                this.f_19804_.m_135381_(DATA_RELEASE_AGE, getReleaseAge() + 1);
                if (getReleaseAge() >= RELEASE_VISUAL_TICKS) this.m_146870_();
            }
            return;
        }
        unresolvedOwnerTicks = 0;

        // Position is copied from the owner before the phase checks, so the effect follows the
        // owner in both the active and the release phase.
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_20256_(Vec3.f_82478_);

        if (!isActivePhase()) {
            super.m_8119_();
            // DATA_OWNER_ID is refreshed from whichever owner instance was resolved, keeping it in
            // step if the cached reference changed.
            this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
            this.f_19804_.m_135381_(DATA_RELEASE_AGE, getReleaseAge() + 1);
            if (getReleaseAge() >= RELEASE_VISUAL_TICKS) this.m_146870_();
            return;
        }

        // Death is checked before the dimension and health checks, so a dead owner always ends
        // with DEATH, which does not refund health.
        if (!owner.m_6084_() || owner.m_213877_()) {
            BloodFlameRaimentHandler.finish(this, ReleaseReason.DEATH);
            return;
        }
        // An owner that moved to another level ends the effect.
        if (owner.m_9236_() != level) {
            BloodFlameRaimentHandler.finish(this, ReleaseReason.DIMENSION_CHANGE);
            return;
        }

        // In stopped time the active age and blood burn pulses stay frozen.
        BloodFlameRaimentHandler.onControllerTick(level, this, owner);
        // Read after the handler's per-update call, so the value includes whatever that call did;
        // at or below 4.0 the effect ends with LOW_HEALTH.
        if (owner.m_21223_() <= 4.0F) {
            BloodFlameRaimentHandler.finish(this, ReleaseReason.LOW_HEALTH);
            return;
        }

        // Returning here skips the base update, the age advance, the listeners and the burn pulse,
        // which is what keeps the active age frozen while either entity is stopped.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }

        super.m_8119_();
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        int previousActiveAge = getActiveAge();
        // The age is capped at ACTIVE_DURATION_TICKS, so it never passes the duration even if
        // finishing is delayed.
        int currentActiveAge = Math.min(BloodFlameRaimentHandler.ACTIVE_DURATION_TICKS, previousActiveAge + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentActiveAge);
        // Listeners are iterated over a copy, so one can remove itself during the callback without
        // a ConcurrentModificationException.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousActiveAge, currentActiveAge);
        }
        // A burn pulse fires on every 20th active age: 20, 40, 60 and so on; age 0 never fires.
        if (currentActiveAge > 0 && currentActiveAge % 20 == 0) {
            BloodFlameRaimentHandler.applyBloodBurn(level, this, owner);
        }
        // The phase is re-checked because the burn call and listeners run code outside this class;
        // if they already released the effect, finish is not called a second time.
        if (!isActivePhase()) return;
        if (currentActiveAge >= BloodFlameRaimentHandler.ACTIVE_DURATION_TICKS) {
            BloodFlameRaimentHandler.finish(this, ReleaseReason.DURATION_COMPLETE);
        }
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) return null;
        if (ownerRef != null
                && ownerRef.m_20148_().equals(ownerId)
                && !ownerRef.m_213877_()) return ownerRef;
        Entity resolved = level.m_8791_(ownerId);
        ownerRef = resolved instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int getOwnerId() { return this.f_19804_.m_135370_(DATA_OWNER_ID); }

    /** Gameplay age used for pulses; skipped stasis ticks do not contribute. */
    public int getActiveAge() {
        // Negative synchronized values read as 0.
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    /**
     * The seed passes through nonZeroSeed again, so a zero stored by any path still reads as the
     * fallback.
     */
    public int getVisualSeed() { return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED)); }

    public boolean isActivePhase() {
        // All three must hold. A released effect has DATA_ACTIVE false and a non-ACTIVE reason,
        // and data that is flagged active but carries a terminal reason still counts as released.
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && !this.m_213877_()
                && getReleaseReason() == ReleaseReason.ACTIVE;
    }

    public int getReleaseAge() { return Math.max(0, this.f_19804_.m_135370_(DATA_RELEASE_AGE)); }

    public ReleaseReason getReleaseReason() {
        // Unknown ids map to ACTIVE through fromNetworkId.
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public int getBurnPulseCount() { return Math.max(0, this.f_19804_.m_135370_(DATA_BURN_PULSES)); }

    /** Heal amount recorded by the terminal release. */
    public float getHealAmount() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_HEAL_AMOUNT));
    }

    public float getActualDamageDealt() { return Math.max(0.0F, actualDamageDealt); }
    public float getActualBloodBurned() { return Math.max(0.0F, actualBloodBurned); }

    /**
     * Only finite, positive amounts taken in the active phase are counted; NaN, infinities, zero
     * and negatives are ignored, and the sum is capped at Float.MAX_VALUE.
     */
    public void recordActualDamage(float damage) {
        if (isActivePhase() && Float.isFinite(damage) && damage > 0.0F) {
            actualDamageDealt = Math.min(Float.MAX_VALUE, actualDamageDealt + damage);
        }
    }

    /**
     * Each accepted burn also adds one to the synchronized pulse count and gives listeners the
     * amount plus the running total; ignored amounts add no pulse.
     */
    public void recordBloodBurn(float amount) {
        if (isActivePhase() && Float.isFinite(amount) && amount > 0.0F) {
            actualBloodBurned = Math.min(Float.MAX_VALUE, actualBloodBurned + amount);
            this.f_19804_.m_135381_(DATA_BURN_PULSES, getBurnPulseCount() + 1);
            for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
                listener.onBloodBurned(this, getActiveAge(), amount, actualBloodBurned);
            }
        }
    }

    /**
     * Ends the active phase and starts the release visual; returns false if
     * the effect was already released.
     */
    public boolean beginRelease(ReleaseReason reason, float actualHeal) {
        // Returning false on an already released effect makes repeated finish calls harmless. A
        // null or ACTIVE reason is stored as OWNER_LOST, so a released effect never reports ACTIVE
        // as its reason.
        if (!isActivePhase()) return false;
        ReleaseReason terminal = reason == null || reason == ReleaseReason.ACTIVE
                ? ReleaseReason.OWNER_LOST : reason;
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, terminal.networkId());
        // Release age restarts at 0, so the release visual always lasts RELEASE_VISUAL_TICKS
        // updates from this point.
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_HEAL_AMOUNT, Math.max(0.0F, actualHeal));
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onReleased(this, terminal, getActiveAge(), getActualDamageDealt(),
                    getActualBloodBurned(), Math.max(0.0F, actualHeal));
        }
        // Listeners hear onReleased once and are then dropped; addLifecycleListenerForGameTest
        // rejects new ones afterwards because the phase is no longer active.
        lifecycleListeners.clear();
        return true;
    }

    /** Test-only observer for lifecycle events of an active effect. */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Null listeners and listeners offered to a released effect are silently ignored.
        if (listener != null && isActivePhase()) lifecycleListeners.add(listener);
    }

    /** Test-only removal of a lifecycle listener. */
    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        // Removal works in any phase and does nothing if the listener is absent.
        lifecycleListeners.remove(listener);
    }

    @Override
    public boolean m_6087_() {
        // Never pickable.
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Transient state is cleared, so after loading the owner is found again by UUID and the
        // grace count starts at 0.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID,
                tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, tag.m_128451_("ownerEntityId"));
        // Loaded values get the same clamps as the getters: active age is kept in
        // 0..ACTIVE_DURATION_TICKS, and an unknown release reason becomes ACTIVE.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE,
                Math.max(0, Math.min(BloodFlameRaimentHandler.ACTIVE_DURATION_TICKS,
                        tag.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("releaseAge")));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(tag.m_128451_("releaseReason")).networkId());
        this.f_19804_.m_135381_(DATA_BURN_PULSES, Math.max(0, tag.m_128451_("burnPulses")));
        this.f_19804_.m_135381_(DATA_HEAL_AMOUNT, Math.max(0.0F, tag.m_128457_("healAmount")));
        actualDamageDealt = Math.max(0.0F, tag.m_128457_("actualDamageDealt"));
        actualBloodBurned = Math.max(0.0F, tag.m_128457_("actualBloodBurned"));

        // A save that reached the full duration loads as already released.
        if (getActiveAge() >= BloodFlameRaimentHandler.ACTIVE_DURATION_TICKS
                && this.f_19804_.m_135370_(DATA_ACTIVE)) {
            // Because the age was clamped above, only an age exactly at the duration reaches here;
            // the reason becomes DURATION_COMPLETE so isActivePhase turns false as well.
            this.f_19804_.m_135381_(DATA_ACTIVE, false);
            this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.DURATION_COMPLETE.networkId());
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // Values are written through the clamping getters under the same keys that m_7378_ reads,
        // so a save and load keeps the same state.
        UUID owner = ownerUuid();
        if (owner != null) tag.m_128362_("owner", owner);
        tag.m_128405_("ownerEntityId", getOwnerId());
        tag.m_128405_("activeAge", getActiveAge());
        tag.m_128405_("visualSeed", getVisualSeed());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("releaseAge", getReleaseAge());
        tag.m_128405_("releaseReason", getReleaseReason().networkId());
        tag.m_128405_("burnPulses", getBurnPulseCount());
        tag.m_128350_("healAmount", getHealAmount());
        tag.m_128350_("actualDamageDealt", getActualDamageDealt());
        tag.m_128350_("actualBloodBurned", getActualBloodBurned());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buf) {
        UUID owner = ownerUuid();
        // The UUID is preceded by a boolean, so a missing owner costs one flag and readSpawnData
        // knows whether to read a UUID.
        buf.writeBoolean(owner != null);
        if (owner != null) buf.m_130077_(owner);
        buf.m_130130_(getOwnerId());
        buf.m_130130_(getActiveAge());
        buf.writeInt(getVisualSeed());
        buf.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buf.m_130130_(getReleaseAge());
        buf.m_130130_(getReleaseReason().networkId());
        buf.m_130130_(getBurnPulseCount());
        buf.writeFloat(getHealAmount());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buf) {
        // Each value gets the same clamps as loading from a tag; damage and blood totals are not
        // in the buffer and keep their defaults on the receiving side.
        this.f_19804_.m_135381_(DATA_OWNER_UUID,
                buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, buf.m_130242_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE,
                Math.max(0, Math.min(BloodFlameRaimentHandler.ACTIVE_DURATION_TICKS,
                        buf.m_130242_())));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buf.readInt()));
        this.f_19804_.m_135381_(DATA_ACTIVE, buf.readBoolean());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buf.m_130242_()));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON,
                ReleaseReason.fromNetworkId(buf.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_BURN_PULSES, Math.max(0, buf.m_130242_()));
        this.f_19804_.m_135381_(DATA_HEAL_AMOUNT, Math.max(0.0F, buf.readFloat()));
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawning packet is what carries the writeSpawnData payload to readSpawnData.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static int nonZeroSeed(int seed) { return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed; }

    /** Stable cross-boundary values; never persist by ordinal. */
    public enum ReleaseReason {
        ACTIVE(0, false),
        DURATION_COMPLETE(1, true),
        LOW_HEALTH(2, true),
        MANUAL_RECAST(3, true),
        DEATH(4, false),
        LOGOUT(5, true),
        DIMENSION_CHANGE(6, true),
        LEVEL_UNLOAD(7, true),
        SERVER_STOPPING(8, true),
        OWNER_LOST(9, true),
        TEST_CLEANUP(10, false),
        BALANCE_UPDATE(11, true);

        private final int networkId;
        private final boolean refundsHealth;

        ReleaseReason(int networkId, boolean refundsHealth) {
            this.networkId = networkId;
            this.refundsHealth = refundsHealth;
        }

        public int networkId() { return networkId; }
        public boolean refundsHealth() { return refundsHealth; }

        /**
         * Linear scan over the constants; any id not listed, such as 12 or -1, falls back to
         * ACTIVE.
         */
        public static ReleaseReason fromNetworkId(int id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) return reason;
            }
            return ACTIVE;
        }
    }

    /** Observer for the effect lifecycle. */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(
                BloodFlameRaimentEntity effect,
                int previousActiveAge,
                int currentActiveAge
        ) {
        }

        default void onBloodBurned(
                BloodFlameRaimentEntity effect,
                int activeAge,
                float amount,
                float totalAmount
        ) {
        }

        default void onReleased(
                BloodFlameRaimentEntity effect,
                ReleaseReason reason,
                int activeAge,
                float totalDamage,
                float totalBloodBurned,
                float actualHeal
        ) {
        }
    }
}
