/*
 * Manages a stationary, owner-following field entity that runs for a limited number of ticks and
 * then removes itself. Its state lives in synced entity data, which the server updates and which
 * NBT save/load and the spawn packet copy across. Each server tick re-finds the owner, holds the
 * field at the owner's mid-height and ages it by one; during stopped time it neither moves nor
 * ages. Expiry happens once, reached by ageing out, losing the owner or an explicit expire call.
 * It notifies the registered listeners and then discards the entity.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the configured duration and area level in plain fields rather than synced data, so these
 * two values reach clients only through the spawn data buffer.
 */
public final class MagneticReversalFieldEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Substituted wherever a visual seed would be zero, so a stored or sent seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1296519766;
    private int maxActiveTicks = 30;
    private int areaApplications;

    /**
     * Duration is 30 ticks per multiplier step, with the multiplier clamped to 1..8; for example,
     * 4 gives 120 ticks and anything above 8 gives 240, the same upper bound that loading and
     * spawn reads enforce.
     */
    public void setDurationMultiplier(int multiplier) {
        maxActiveTicks = 30 * Mth.m_14045_(multiplier, 1, 8);
    }

    public int maxActiveTicks() { return maxActiveTicks; }

    /**
     * Clamped to 0..3, so radius() ranges from 3 up to 3 × 1.5³ = 10.125 blocks.
     */
    public void setAreaApplications(int applications) {
        areaApplications = Mth.m_14045_(applications, 0, 3);
    }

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
     * Holds the active age at the most recent reflection or deflection; -1000 marks that no
     * contact has happened yet.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_CONTACT_ACTIVE_AGE =
            SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_LAST_CONTACT_WAS_REFLECTION =
            SynchedEntityData.m_135353_(MagneticReversalFieldEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Cached owner lookup; owner(ServerLevel) checks it against the synced UUID before each reuse.
     */
    @Nullable private LivingEntity ownerRef;
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public MagneticReversalFieldEntity(EntityType<? extends MagneticReversalFieldEntity> type, Level level) {
        super(type, level);
        // Turns off physics and gravity so the field never falls or collides; tick() still zeroes
        // motion each tick.
        f_19794_ = true;
        m_20242_(true);
    }

    /** Stores ownership and centres the field on the owner. */
    public void configure(LivingEntity owner, int visualSeed) {
        if (owner == null) return;
        ownerRef = owner;
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135381_(DATA_ACTIVE, true);
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        f_19804_.m_135381_(DATA_REFLECTED_COUNT, 0);
        f_19804_.m_135381_(DATA_DEFLECTED_COUNT, 0);
        f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, -1000);
        f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
        lifecycleListeners.clear();
        m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_());
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_ACTIVE, true);
        f_19804_.m_135372_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_REFLECTED_COUNT, 0);
        f_19804_.m_135372_(DATA_DEFLECTED_COUNT, 0);
        f_19804_.m_135372_(DATA_LAST_CONTACT_ACTIVE_AGE, -1000);
        f_19804_.m_135372_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            super.m_8119_();
            m_20334_(0.0D, 0.0D, 0.0D);
            return;
        }

        if (!(m_9236_() instanceof ServerLevel server)) return;
        LivingEntity owner = owner(server);
        // If the field has gone inactive but was never formally expired, expire it now so
        // listeners still fire and the entity is removed.
        if (!isFieldActive()) {
            if (expirationReason() == ExpirationReason.ACTIVE) {
                expire(ExpirationReason.MANUAL);
            }
            return;
        }
        // A missing, dead or removed owner ends the field with OWNER_LOST before any further
        // ageing.
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            expire(ExpirationReason.OWNER_LOST);
            return;
        }
        // While this entity or its owner is in stopped time, the tick returns early, so neither
        // position nor age advances.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            m_20334_(0.0D, 0.0D, 0.0D);
            return;
        }

        super.m_8119_();
        m_20334_(0.0D, 0.0D, 0.0D);
        // Refreshes the synced numeric id each tick because the owner's entity id can differ after
        // a reload, while the UUID stays fixed.
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_());
        advanceActiveAge();
    }

    public UUID ownerUuid() { return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    public int ownerEntityId() { return f_19804_.m_135370_(DATA_OWNER_ENTITY_ID); }
    /**
     * Returns the cached owner only if it is still in the same level, not removed and has the
     * synced UUID. Otherwise it looks the UUID up in the level, and a non-living or missing result
     * clears the cache and returns null.
     */
    @Nullable public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) return null;
        if (ownerRef != null && ownerRef.m_9236_() == level && !ownerRef.m_213877_()
                && ownerId.equals(ownerRef.m_20148_())) return ownerRef;
        Entity entity = level.m_8791_(ownerId);
        ownerRef = entity instanceof LivingEntity living ? living : null;
        return ownerRef;
    }
    public int activeAge() { return Math.max(0, f_19804_.m_135370_(DATA_ACTIVE_AGE)); }
    /**
     * Active requires both the synced flag and an age below the duration, so an age of 30 with a
     * 30-tick duration counts as inactive even before expire() runs.
     */
    public boolean isFieldActive() { return f_19804_.m_135370_(DATA_ACTIVE) && activeAge() < maxActiveTicks; }
    public ExpirationReason expirationReason() {
        return ExpirationReason.fromNetworkId(f_19804_.m_135370_(DATA_EXPIRATION_REASON));
    }
    public int visualSeed() { return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED)); }
    public int reflectedCount() { return Math.max(0, f_19804_.m_135370_(DATA_REFLECTED_COUNT)); }
    public int deflectedCount() { return Math.max(0, f_19804_.m_135370_(DATA_DEFLECTED_COUNT)); }
    public int lastContactActiveAge() { return f_19804_.m_135370_(DATA_LAST_CONTACT_ACTIVE_AGE); }
    public boolean lastContactWasReflection() {
        return f_19804_.m_135370_(DATA_LAST_CONTACT_WAS_REFLECTION);
    }
    /** Base radius of 3 blocks, grown by half for each area application. */
    public double radius() { return 3.0D * Math.pow(1.5D, areaApplications); }

    /**
     * Raises the age by one, capped at the duration, and reports previous and current age to
     * listeners through a copy of the list so callbacks may add or remove listeners. For a 30-tick
     * field, the step from 29 to 30 fires the listener and then expires it with DURATION_COMPLETE.
     */
    private void advanceActiveAge() {
        if (!isFieldActive()) return;
        int previousAge = activeAge();
        int currentAge = Math.min(maxActiveTicks, previousAge + 1);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
        if (currentAge >= maxActiveTicks) {
            expire(ExpirationReason.DURATION_COMPLETE);
        }
    }

    /**
     * Counters build on the floored getter, so a negative synced value restarts from 1; the
     * contact age records when in the field's life the hit happened.
     */
    public void recordReflection() {
        f_19804_.m_135381_(DATA_REFLECTED_COUNT, reflectedCount() + 1);
        f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, activeAge());
        f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, true);
    }

    public void recordDeflection() {
        f_19804_.m_135381_(DATA_DEFLECTED_COUNT, deflectedCount() + 1);
        f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, activeAge());
        f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, false);
    }

    public void expire() { expire(ExpirationReason.MANUAL); }

    /**
     * Runs only once: a reason other than ACTIVE, or an already removed entity, makes later calls
     * do nothing. A null or ACTIVE reason becomes MANUAL so the stored reason is never ACTIVE
     * after expiry. The age is captured before listeners run, and listeners are cleared before the
     * entity is discarded.
     */
    public void expire(ExpirationReason reason) {
        if (expirationReason() != ExpirationReason.ACTIVE || m_213877_()) return;
        ExpirationReason terminalReason = reason == null || reason == ExpirationReason.ACTIVE
                ? ExpirationReason.MANUAL
                : reason;
        int terminalAge = activeAge();
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, terminalReason.networkId());
        f_19804_.m_135381_(DATA_ACTIVE, false);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onExpired(this, terminalReason, terminalAge);
        }
        lifecycleListeners.clear();
        m_146870_();
    }

    /**
     * Ignores null and already-removed fields, since expire() has cleared the list and no further
     * callbacks would come.
     */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        if (listener != null && !m_213877_()) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        areaApplications = Mth.m_14045_(tag.m_128451_("EvolvedAreaApplications"), 0, 3);
        maxActiveTicks = tag.m_128441_("EvolvedMaxActiveTicks")
                ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveTicks"), 30, 240)
                : 30;
        ownerRef = null;
        // An absent owner tag loads as no owner; owner(ServerLevel) then returns null and the next
        // active tick expires the field with OWNER_LOST.
        f_19804_.m_135381_(DATA_OWNER_UUID,
                tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(maxActiveTicks, tag.m_128451_("activeAge"))));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        // Round-tripping through fromNetworkId turns an unknown stored id into ACTIVE.
        f_19804_.m_135381_(DATA_EXPIRATION_REASON,
                ExpirationReason.fromNetworkId(tag.m_128451_("expirationReason")).networkId());
        f_19804_.m_135381_(DATA_REFLECTED_COUNT, Math.max(0, tag.m_128451_("reflectedCount")));
        f_19804_.m_135381_(DATA_DEFLECTED_COUNT, Math.max(0, tag.m_128451_("deflectedCount")));
        f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE,
                tag.m_128441_("lastContactActiveAge") ? tag.m_128451_("lastContactActiveAge") : -1000);
        f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION,
                tag.m_128471_("lastContactWasReflection"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("EvolvedMaxActiveTicks", maxActiveTicks);
        tag.m_128405_("EvolvedAreaApplications", areaApplications);
        UUID ownerId = ownerUuid();
        if (ownerId != null) tag.m_128362_("owner", ownerId);
        tag.m_128405_("ownerEntityId", ownerEntityId());
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128379_("active", f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128405_("expirationReason", expirationReason().networkId());
        tag.m_128405_("reflectedCount", reflectedCount());
        tag.m_128405_("deflectedCount", deflectedCount());
        tag.m_128405_("lastContactActiveAge", lastContactActiveAge());
        tag.m_128379_("lastContactWasReflection", lastContactWasReflection());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(maxActiveTicks);
        buffer.m_130130_(areaApplications);
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) buffer.m_130077_(ownerId);
        buffer.m_130130_(ownerEntityId());
        buffer.m_130130_(activeAge());
        // Written as a fixed-width int rather than a VarInt because the seed can be any value,
        // including negative.
        buffer.writeInt(visualSeed());
        buffer.writeBoolean(f_19804_.m_135370_(DATA_ACTIVE));
        buffer.m_130130_(expirationReason().networkId());
        buffer.m_130130_(reflectedCount());
        buffer.m_130130_(deflectedCount());
        // Offset so the -1000 "no contact" default is sent as a non-negative VarInt.
        buffer.m_130130_(lastContactActiveAge() + 1000);
        buffer.writeBoolean(lastContactWasReflection());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        maxActiveTicks = Mth.m_14045_(buffer.m_130242_(), 30, 240);
        areaApplications = Mth.m_14045_(buffer.m_130242_(), 0, 3);
        f_19804_.m_135381_(DATA_OWNER_UUID,
                buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(maxActiveTicks, buffer.m_130242_())));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        f_19804_.m_135381_(DATA_EXPIRATION_REASON,
                ExpirationReason.fromNetworkId(buffer.m_130242_()).networkId());
        f_19804_.m_135381_(DATA_REFLECTED_COUNT, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_DEFLECTED_COUNT, Math.max(0, buffer.m_130242_()));
        // Undoes the +1000 offset applied when writing, restoring -1000 when there has been no
        // contact.
        f_19804_.m_135381_(DATA_LAST_CONTACT_ACTIVE_AGE, buffer.m_130242_() - 1000);
        f_19804_.m_135381_(DATA_LAST_CONTACT_WAS_REFLECTION, buffer.readBoolean());
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Network ids are what is synced and saved; ACTIVE (0) means not yet expired, and every other
     * value is terminal.
     */
    public enum ExpirationReason {
        ACTIVE(0), DURATION_COMPLETE(1), OWNER_LOST(2), MANUAL(3);
        private final int networkId;
        ExpirationReason(int networkId) { this.networkId = networkId; }
        public int networkId() { return networkId; }
        /**
         * Unknown ids map to ACTIVE instead of failing, so a bad saved or received value leaves
         * the field treated as unexpired.
         */
        public static ExpirationReason fromNetworkId(int id) {
            for (ExpirationReason reason : values()) {
                if (reason.networkId == id) return reason;
            }
            return ACTIVE;
        }
    }

    /** Observer for the field's age progression and expiration, used by game tests. */
    public interface LifecycleListener {
        /**
         * Both callbacks default to no-ops so an implementation can override only the event it
         * needs.
         */
        default void onActiveAgeAdvanced(MagneticReversalFieldEntity field, int previousAge, int currentAge) {}
        default void onExpired(MagneticReversalFieldEntity field, ExpirationReason reason, int activeAge) {}
    }
}
