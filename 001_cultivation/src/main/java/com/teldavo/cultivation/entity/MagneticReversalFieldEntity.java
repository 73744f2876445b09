/*
 * Server-side field entity whose lifetime is counted in calls to its m_8119_ override: configure
 * binds it to an owner by UUID, each server call keeps it at the owner's position and advances its
 * age, and once the age reaches 30 or the owner can't be resolved, expire marks it finished,
 * notifies listeners and calls m_146870_. All state lives in synced entity data and is read back
 * through clamping getters. It is persisted by m_7380_/m_7378_ and sent to clients by
 * writeSpawnData/readSpawnData, and each pair must keep the same fields and order. Reflection and
 * deflection counts and the last contact are recorded by outside callers through recordReflection
 * and recordDeflection.
 */
package com.teldavo.cultivation.entity;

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
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative field entity for the magnetic reversal effect.
 * It follows its owner and tracks lifetime and contact state.
 */
public final class MagneticReversalFieldEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Why the field stopped, or ACTIVE while it has not; the networkId, not the ordinal, is what
     * is stored in synced data, NBT and the spawn buffer.
     */
    public enum ExpirationReason {
        ACTIVE(0),
        DURATION_COMPLETE(1),
        OWNER_LOST(2),
        MANUAL(3);

        private final int networkId;

        ExpirationReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Unknown ids fall back to ACTIVE, so a stored 7 reads as ACTIVE; the readers rely on this
         * to normalise bad input.
         */
        public static ExpirationReason fromNetworkId(int id) {
            for (ExpirationReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }

    /**
     * Callbacks default to no-ops; they are invoked on a snapshot of the listener list, so a
     * listener may add or remove listeners during a callback without breaking the loop.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(MagneticReversalFieldEntity field,
                                         int previousActiveAge,
                                         int currentActiveAge) {}

        default void onExpired(MagneticReversalFieldEntity field,
                               ExpirationReason reason,
                               int activeAge) {}
    }

    /**
     * Substituted by nonZeroSeed wherever a visual seed of 0 would otherwise be stored or
     * returned.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1296519766;

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_EXPIRATION_REASON =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_REFLECTED_COUNT =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_DEFLECTED_COUNT =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds -1000 until a reflection or deflection is recorded; the default, configure and NBT
     * reading all use that value.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_CONTACT_ACTIVE_AGE =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_LAST_CONTACT_WAS_REFLECTION =
        SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Cached owner, not persisted; owner(ServerLevel) revalidates it on each call and replaces it
     * with a lookup by the synced UUID when stale.
     */
    @Nullable private LivingEntity ownerRef;
    /**
     * Server-only and never persisted; cleared by configure and after expiry, so listeners must be
     * added after configure.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public MagneticReversalFieldEntity(EntityType<? extends MagneticReversalFieldEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * A null owner leaves the entity untouched. Otherwise every synced value is reset to its
     * starting state and existing listeners are dropped, so calling it again restarts the field
     * from age 0.
     */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) {
            return;
        }
        this.ownerRef = owner;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_REFLECTED_COUNT, 0);
        this.f_19804_.m_135381_(DATA_DEFLECTED_COUNT, 0);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, -1000);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
        this.lifecycleListeners.clear();
        this.m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_());
    }

    /**
     * Registers initial values with no owner; an entity left in this state finds no owner in
     * m_8119_ and expires with OWNER_LOST.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ACTIVE, true);
        this.f_19804_.m_135372_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_REFLECTED_COUNT, 0);
        this.f_19804_.m_135372_(DATA_DEFLECTED_COUNT, 0);
        this.f_19804_.m_135372_(DATA_LAST_CONTACT_ACTIVE_AGE, -1000);
        this.f_19804_.m_135372_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
    }

    @Override
    public void m_8119_() {
        // When the level's f_46443_ flag is set, only the superclass step runs and m_20334_ is
        // called with zeros; age and expiry are handled on the server path below.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20334_(0.0D, 0.0D, 0.0D);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LivingEntity owner = owner(serverLevel);
        // Inactive while the reason is still ACTIVE happens, for example, when NBT restored active
        // false or an age of 30 without an expiry reason; the field is then closed with MANUAL.
        if (!isFieldActive()) {
            if (expirationReason() == ExpirationReason.ACTIVE) {
                expire(ExpirationReason.MANUAL);
            }
            return;
        }
        if (owner == null
            || !owner.m_6084_()
            || owner.m_213877_()) {
            expire(ExpirationReason.OWNER_LOST);
            return;
        }
        // Returning here skips the age advance, so time spent stopped does not count towards the
        // 30-step lifetime.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
            || TimeStasisHandler.isEntityStopped(owner)) {
            this.m_20334_(0.0D, 0.0D, 0.0D);
            return;
        }
        super.m_8119_();
        this.m_20334_(0.0D, 0.0D, 0.0D);
        // Refreshed each time because owner() may have re-resolved the UUID to a different entity
        // instance whose m_19879_ differs.
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_());
        advanceActiveAge();
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    @Nullable
    public LivingEntity owner(ServerLevel serverLevel) {
        UUID ownerUuid = ownerUuid();
        if (serverLevel == null || ownerUuid == null) {
            return null;
        }
        if (this.ownerRef != null
            && this.ownerRef.m_9236_() == serverLevel
            && !this.ownerRef.m_213877_()
            && ownerUuid.equals(this.ownerRef.m_20148_())) {
            return this.ownerRef;
        }
        Entity resolved = serverLevel.m_8791_(ownerUuid);
        this.ownerRef = resolved instanceof LivingEntity living ? living : null;
        return this.ownerRef;
    }

    public int activeAge() {
        // Negative stored values read as 0.
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    /**
     * Both the DATA_ACTIVE flag and an age below 30 are needed, so a field at age 30 reads
     * inactive even before expire has run.
     */
    public boolean isFieldActive() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
            && activeAge() < 30;
    }

    public ExpirationReason expirationReason() {
        return ExpirationReason.fromNetworkId(this.f_19804_.m_135370_(DATA_EXPIRATION_REASON));
    }

    public int visualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public int reflectedCount() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_REFLECTED_COUNT));
    }

    public int deflectedCount() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_DEFLECTED_COUNT));
    }

    public int lastContactActiveAge() {
        return this.f_19804_.m_135370_(DATA_LAST_CONTACT_ACTIVE_AGE);
    }

    public boolean lastContactWasReflection() {
        return this.f_19804_.m_135370_(DATA_LAST_CONTACT_WAS_REFLECTION);
    }

    /**
     * Fixed at 3 blocks; nothing in this class uses it, so callers decide what it bounds.
     */
    public double radius() {
        return 3.0D;
    }

    /**
     * Increments by one, capped at 30. Trace: 29 becomes 30, listeners receive (29, 30), then
     * expire records DURATION_COMPLETE with terminal age 30.
     */
    private void advanceActiveAge() {
        if (!isFieldActive()) {
            return;
        }
        int previousAge = activeAge();
        int currentAge = Math.min(30, previousAge + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
        if (currentAge >= 30) {
            expire(ExpirationReason.DURATION_COMPLETE);
        }
    }

    /**
     * Neither recorder checks whether the field is active; each stamps the current active age and
     * overwrites the reflection flag, so only the most recent contact kind is kept.
     */
    public void recordReflection() {
        this.f_19804_.m_135381_(DATA_REFLECTED_COUNT, reflectedCount() + 1);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, activeAge());
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, true);
    }

    public void recordDeflection() {
        this.f_19804_.m_135381_(DATA_DEFLECTED_COUNT, deflectedCount() + 1);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, activeAge());
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
    }

    public void expire() {
        expire(ExpirationReason.MANUAL);
    }

    /**
     * Only the first call while the reason is ACTIVE and m_213877_ is false takes effect; later
     * calls return at once.
     */
    public void expire(ExpirationReason reason) {
        if (expirationReason() != ExpirationReason.ACTIVE || m_213877_()) {
            return;
        }
        // Null or ACTIVE passed in becomes MANUAL, so a finished field never stores ACTIVE as its
        // reason.
        ExpirationReason resolvedReason = reason != null && reason != ExpirationReason.ACTIVE
            ? reason
            : ExpirationReason.MANUAL;
        int terminalActiveAge = activeAge();
        // Reason and DATA_ACTIVE are written before listeners run, so listeners see the expired
        // state, and a listener calling expire again stops at the guard above.
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, resolvedReason.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onExpired(this, resolvedReason, terminalActiveAge);
        }
        // Listeners are dropped before m_146870_ so nothing retains them past this point.
        this.lifecycleListeners.clear();
        this.m_146870_();
    }

    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Null listeners, and any listener added once m_213877_ is true, are ignored; removal of
        // an absent listener is a no-op.
        if (listener != null && !m_213877_()) {
            this.lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        this.lifecycleListeners.remove(listener);
    }

    /**
     * Keys must match m_7380_. Values are normalised on the way in: age clamped to 0..30, seed
     * kept non-zero, unknown reason ids read as ACTIVE, counts floored at 0, and a missing
     * lastContactActiveAge becomes -1000. The cached owner is cleared so the next owner() call
     * looks up the restored UUID.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerRef = null;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
            ? Optional.of(tag.m_128342_("owner"))
            : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(30,
            tag.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(
            tag.m_128451_("expirationReason")).networkId());
        this.f_19804_.m_135381_(DATA_REFLECTED_COUNT, Math.max(0, tag.m_128451_("reflectedCount")));
        this.f_19804_.m_135381_(DATA_DEFLECTED_COUNT, Math.max(0, tag.m_128451_("deflectedCount")));
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, tag.m_128441_("lastContactActiveAge")
            ? tag.m_128451_("lastContactActiveAge")
            : -1000);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, tag.m_128471_("lastContactWasReflection"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID ownerUuid = ownerUuid();
        if (ownerUuid != null) {
            // The owner key is written only when a UUID exists; m_7378_ checks for it before
            // reading.
            tag.m_128362_("owner", ownerUuid);
        }
        tag.m_128405_("ownerEntityId", ownerEntityId());
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("expirationReason", expirationReason().networkId());
        tag.m_128405_("reflectedCount", reflectedCount());
        tag.m_128405_("deflectedCount", deflectedCount());
        tag.m_128405_("lastContactActiveAge", lastContactActiveAge());
        tag.m_128379_("lastContactWasReflection", lastContactWasReflection());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerUuid = ownerUuid();
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.m_130077_(ownerUuid);
        }
        buffer.m_130130_(ownerEntityId());
        buffer.m_130130_(activeAge());
        // The seed is written with writeInt as a full int and read back with readInt.
        buffer.writeInt(visualSeed());
        buffer.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buffer.m_130130_(expirationReason().networkId());
        buffer.m_130130_(reflectedCount());
        buffer.m_130130_(deflectedCount());
        // Offset keeps the -1000 "no contact" sentinel non-negative for the var-int encoding
        buffer.m_130130_(lastContactActiveAge() + 1000);
        buffer.writeBoolean(lastContactWasReflection());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Reads in the order writeSpawnData wrote and applies the same clamping as m_7378_.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
            ? Optional.of(buffer.m_130259_())
            : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(30,
            buffer.m_130242_())));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(
            buffer.m_130242_()).networkId());
        this.f_19804_.m_135381_(DATA_REFLECTED_COUNT, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_DEFLECTED_COUNT, Math.max(0, buffer.m_130242_()));
        // Undoes the +1000 offset: no contact travels as 0 and returns to -1000, and a contact at
        // age 12 travels as 1012 and returns to 12.
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, buffer.m_130242_() - 1000);
        this.f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, buffer.readBoolean());
    }

    /**
     * Uses Forge's NetworkHooks spawning packet, which carries the IEntityAdditionalSpawnData
     * written by writeSpawnData to the client.
     */
    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * 0 maps to the fallback constant; any other value, such as 42 or a negative seed, is returned
     * unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }
}
