/*
 * Keeps a stationary, owner-bound clone entity through two phases: an active phase whose age
 * counts up to 900, then a release phase that lasts the chosen reason's visual lifetime before the
 * entity removes itself. On the server, each tick resolves the owner by UUID. It calls
 * MirrorWaterCloneHandler.finish when the owner stays unresolved past the grace window, fails the
 * liveness check, leaves this level, or when age reaches 900; otherwise it hands control to
 * MirrorWaterCloneHandler.onControllerTick. All shared state lives in synched entity data, so
 * saving, spawn data and client reads see the same owner, ages, seed, owner rotation and release
 * reason. configure binds an owner, and beginRelease switches the entity into its release phase.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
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
import net.minecraft.world.damagesource.DamageSource;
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
 * Server-driven lifetime carrier for the Mirror Water clone.
 *
 * <p>The entity is inert: it has no physics or gravity, cannot be hurt, picked, pushed or collided
 * with, and only tracks its owner, active age, visual seed, owner rotation and release state.</p>
 */
public final class MirrorWaterCloneEntity extends Entity implements IEntityAdditionalSpawnData {
    // Ticks an unresolved owner is tolerated before the clone is released.
    private static final int OWNER_RESOLVE_GRACE_TICKS = 40;
    /**
     * Substituted wherever a seed of zero would be stored or read, so the synched seed is never
     * zero; nonZeroSeed applies it in configure, loading, spawn data and visualSeed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4D57434C;

    /**
     * Empty until configure or loading sets it; ownerUuid turns empty into null, which makes owner
     * resolution return null.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Runtime entity id of the owner, refreshed whenever owner(ServerLevel) finds it, so
     * clientOwner can look the owner up by id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Capped at 900 by the tick and clamped to 0..900 when loaded or received in spawn data.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Byte network id of a ReleaseReason; ACTIVE's id marks the active phase.
     */
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Counts release-phase ticks; reset to 0 by beginRelease and compared with the reason's visual
     * lifetime.
     */
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Captured once from the owner in configure; apart from loading and spawn data, nothing else
     * in this class writes it.
     */
    private static final EntityDataAccessor<Float> DATA_OWNER_Y_ROT =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Each reason has a byte id for sync and save, plus the number of release-phase ticks before
     * removal, e.g. TRIGGERED lingers 20 ticks and LOGOUT 1.
     */
    public enum ReleaseReason {
        ACTIVE(0, Integer.MAX_VALUE),
        TRIGGERED(1, 20),
        EXPIRED(2, 26),
        REPLACED(3, 16),
        DOME_BLOCKED(4, 18),
        UNSAFE_DESTINATION(5, 18),
        DEATH(6, 12),
        LOGOUT(7, 1),
        DIMENSION_CHANGE(8, 1),
        OWNER_LOST(9, 12),
        LEVEL_UNLOAD(10, 1),
        SERVER_STOPPING(11, 1),
        TEST_CLEANUP(12, 1);

        private final byte networkId;
        private final int visualLifetimeTicks;

        ReleaseReason(int networkId, int visualLifetimeTicks) {
            // Ids stay within 0..12, so the narrowing cast keeps them unchanged.
            this.networkId = (byte) networkId;
            this.visualLifetimeTicks = visualLifetimeTicks;
        }

        public byte networkId() {
            return networkId;
        }

        public int visualLifetimeTicks() {
            return visualLifetimeTicks;
        }

        /**
         * Linear search over the constants; an unknown id, such as 13, maps to ACTIVE, which puts
         * the clone back in its active phase.
         */
        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) return reason;
            }
            return ACTIVE;
        }
    }

    /** Server-only lifecycle observer used by game tests; never serialized. */
    public interface LifecycleListener {
        /**
         * Receives the age before and after each counted active tick; ticks skipped for stopped
         * time or a missing owner do not call it.
         */
        default void onActiveAgeAdvanced(MirrorWaterCloneEntity clone, int previousAge, int currentAge) {}

        /**
         * Called from beginRelease with the reason and the active age at that moment; listeners
         * are then cleared, so none hears a second release.
         */
        default void onReleased(MirrorWaterCloneEntity clone, ReleaseReason reason, int activeAge) {}
    }

    /**
     * Reused only while it is not removed, is in the same level and matches the synched UUID;
     * otherwise owner(ServerLevel) looks the UUID up again.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Consecutive active ticks with no resolvable owner; reset on any successful resolve.
     */
    private int unresolvedOwnerTicks;
    /**
     * Copied before each notification, so a listener may add or remove listeners during its
     * callback without breaking the loop.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public MirrorWaterCloneEntity(EntityType<? extends MirrorWaterCloneEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Binds the clone to its owner and places it at the anchor. */
    public void configure(LivingEntity owner, Vec3 anchor, int visualSeed) {
        // Null arguments leave the defaults from m_8097_, with no owner UUID: owner(...) then
        // returns null each tick, and on the 41st tick finish is called with OWNER_LOST.
        if (owner == null || anchor == null) return;
        this.ownerRef = owner;
        this.unresolvedOwnerTicks = 0;
        // Reconfiguring starts with no listeners attached.
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, owner.m_146908_());
        // Position goes to the anchor, while the entity's own rotation copies the owner's value
        // also stored in DATA_OWNER_Y_ROT.
        this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        this.m_146922_(owner.m_146908_());
    }

    @Override
    protected void m_8097_() {
        // Defaults give no owner, zero ages, the ACTIVE reason and the fallback seed, so a fresh
        // entity never reports seed 0.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_OWNER_Y_ROT, 0.0F);
    }

    @Override
    public void m_8119_() {
        // On the client only the base behavior runs and motion is reset; all phase logic, owner
        // checks and aging happen on the server.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // A non-client level that is not a ServerLevel cannot resolve owners, so the entity is
        // removed at once.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.m_146870_();
            return;
        }
        // The release phase skips owner checks entirely and only counts down.
        if (!isActivePhase()) {
            tickRelease(server);
            return;
        }

        final LivingEntity owner = owner(server);
        if (owner == null) {
            // Release only if the owner cannot be resolved within the grace window.
            if (++this.unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                MirrorWaterCloneHandler.finish(this, ReleaseReason.OWNER_LOST);
            }
            // No aging happens while the owner is missing, whether or not finish ran.
            return;
        }
        this.unresolvedOwnerTicks = 0;
        // This check runs before the level comparison, so a removed owner in another level ends
        // with DEATH rather than DIMENSION_CHANGE.
        if (!owner.m_6084_() || owner.m_213877_()) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.DEATH);
            return;
        }
        if (owner.m_9236_() != server) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.DIMENSION_CHANGE);
            return;
        }

        // The controller logic runs before the stasis check, so it still runs during stopped time
        // while the aging below does not.
        MirrorWaterCloneHandler.onControllerTick(server, this, owner);
        // A paused clone or a stopped owner freezes the active age.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }
        // Keep the clone stationary.
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        int previous = activeAge();
        // Age saturates at 900: 899 becomes 900, and 900 stays 900.
        int next = Math.min(900, previous + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, next);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previous, next);
        }
        if (next >= 900) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.EXPIRED);
        }
    }

    private void tickRelease(ServerLevel server) {
        // Stopped time also freezes the release countdown.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        int next = releaseAge() + 1;
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, next);
        // Release age starts at 0, so a reason with lifetime 1 is removed on its first release
        // tick and EXPIRED on the tick where the age becomes 26; the forced chunk is released
        // before removal.
        if (next >= releaseReason().visualLifetimeTicks()) {
            MirrorWaterCloneHandler.releaseForcedChunk(this);
            this.m_146870_();
        }
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID id = ownerUuid();
        // No level or no owner UUID means no owner, which the tick counts toward the grace window.
        if (level == null || id == null) return null;
        // Either path refreshes DATA_OWNER_ID so clients track the owner's current entity id.
        if (this.ownerRef != null && !this.ownerRef.m_213877_()
                && this.ownerRef.m_9236_() == level && id.equals(this.ownerRef.m_20148_())) {
            this.f_19804_.m_135381_(DATA_OWNER_ID, this.ownerRef.m_19879_());
            return this.ownerRef;
        }
        // The lookup replaces the cache, leaving it null when nothing is found or the match is not
        // a LivingEntity.
        Entity resolved = level.m_8791_(id);
        this.ownerRef = resolved instanceof LivingEntity living ? living : null;
        if (this.ownerRef != null) this.f_19804_.m_135381_(DATA_OWNER_ID, this.ownerRef.m_19879_());
        return this.ownerRef;
    }

    @Nullable
    public Entity clientOwner() {
        // Uses the synched id rather than the UUID, because on the client only the id is kept
        // current by the server.
        return this.m_9236_().m_6815_(ownerEntityId());
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    public int activeAge() {
        // Clamped at 0, so readers never see a negative age.
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    public int visualSeed() {
        // Re-applies the fallback so callers never receive 0.
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public float ownerYRot() {
        return this.f_19804_.m_135370_(DATA_OWNER_Y_ROT);
    }

    public boolean isActivePhase() {
        // False once removed, even if the reason is still ACTIVE.
        return !this.m_213877_() && releaseReason() == ReleaseReason.ACTIVE;
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public int releaseAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_RELEASE_AGE));
    }

    public boolean beginRelease(ReleaseReason reason, @Nullable Vec3 releasePosition) {
        // Only the first release takes effect: once the reason is not ACTIVE, later calls return
        // false, and ACTIVE itself is rejected as a reason.
        if (!isActivePhase() || reason == null || reason == ReleaseReason.ACTIVE) return false;
        // A null position, or one with a NaN or infinite component, keeps the current position.
        if (releasePosition != null && isFinite(releasePosition)) this.m_6034_(releasePosition.f_82479_, releasePosition.f_82480_, releasePosition.f_82481_);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            // Listeners get the active age at release, then are dropped, so the release phase
            // never notifies them.
            listener.onReleased(this, reason, activeAge());
        }
        this.lifecycleListeners.clear();
        return true;
    }

    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Accepted only during the active phase, since beginRelease clears the list and nothing
        // would call a later listener.
        if (listener != null && isActivePhase()) this.lifecycleListeners.add(listener);
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        this.lifecycleListeners.remove(listener);
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Refuses every damage source and amount.
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag compound) {
        // Clears runtime-only state; the owner is re-resolved by UUID on the next server tick.
        this.ownerRef = null;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, compound.m_128403_("owner")
                ? Optional.of(compound.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, compound.m_128451_("ownerEntityId"));
        // A saved age of 1200 loads as 900, so the next active tick expires the clone.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(900,
                compound.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(compound.m_128451_("visualSeed")));
        // Round-tripping through fromNetworkId turns an unknown byte into ACTIVE's id.
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(compound.m_128445_("releaseReason")).networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, compound.m_128451_("releaseAge")));
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, compound.m_128457_("ownerYRot"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag compound) {
        UUID id = ownerUuid();
        // The key is omitted when there is no UUID, and loading then stores an empty owner.
        if (id != null) compound.m_128362_("owner", id);
        compound.m_128405_("ownerEntityId", ownerEntityId());
        compound.m_128405_("activeAge", activeAge());
        compound.m_128405_("visualSeed", visualSeed());
        compound.m_128344_("releaseReason", releaseReason().networkId());
        compound.m_128405_("releaseAge", releaseAge());
        compound.m_128350_("ownerYRot", ownerYRot());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID owner = ownerUuid();
        // A presence flag precedes the UUID; readSpawnData reads fields in exactly this order, so
        // both methods must change together.
        buffer.writeBoolean(owner != null);
        if (owner != null) buffer.m_130077_(owner);
        buffer.m_130130_(ownerEntityId());
        buffer.m_130130_(activeAge());
        buffer.writeInt(visualSeed());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.writeFloat(ownerYRot());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, buffer.m_130242_());
        // Received values get the same clamps as loaded ones.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(900, buffer.m_130242_())));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, buffer.readFloat());
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // Only the server side manages the forced chunk.
        if (!this.m_9236_().f_46443_ && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            // A chunk unload keeps the forced chunk; every other removal releases it.
            MirrorWaterCloneHandler.releaseForcedChunk(this);
        }
        super.m_142687_(reason);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Used by beginRelease to reject NaN or infinite coordinates.
     */
    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
