/*
 * Drives a short-lived, non-physical clone entity tied to an owning living entity. The server tick
 * runs in two phases: while active it resolves the owner, hands control to MirrorWaterCloneHandler
 * each tick and advances an age counter up to maxActiveTicks; once released it counts release
 * ticks for the chosen reason's visual lifetime and then discards itself. All shared state (owner,
 * ages, seed, release reason, owner yaw) lives in synced entity data, so clients read the same
 * values, and it is copied into both save data and the spawn packet. Optional lifecycle listeners
 * observe age changes and the single release.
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
import net.minecraft.util.Mth;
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

public final class MirrorWaterCloneEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Number of consecutive server ticks the owner may fail to resolve before the clone ends with
     * OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 40;
    /**
     * Per-instance active lifetime; it is persisted and sent in spawn data because
     * setDurationMultiplier can scale it away from the base duration.
     */
    private int maxActiveTicks = MirrorWaterCloneHandler.ACTIVE_DURATION_TICKS;
    /**
     * Used wherever a seed of zero would otherwise be stored, so visualSeed never reports zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1297564492;

    /**
     * The multiplier is clamped to 1..8 first, so 0 gives the base duration, 3 gives three times
     * it, and 12 is capped at eight times it.
     */
    public void setDurationMultiplier(int multiplier) {
        this.maxActiveTicks = MirrorWaterCloneHandler.ACTIVE_DURATION_TICKS * Mth.m_14045_(multiplier, 1, 8);
    }

    public int maxActiveTicks() {
        return this.maxActiveTicks;
    }

    /**
     * Synced fields: owner identity by UUID and by numeric entity id, active-phase age, visual
     * seed, release reason as a byte id, release-phase age, and the owner's yaw at configuration.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_OWNER_Y_ROT =
            SynchedEntityData.m_135353_(MirrorWaterCloneEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Server-side cache of the resolved owner; it is not saved and is cleared on load, so owner()
     * re-resolves it from the synced UUID.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Counts consecutive ticks without a resolvable owner; any successful resolution resets it to
     * 0.
     */
    private int unresolvedOwnerTicks;
    /**
     * Only accepted while the clone is active; it is emptied on configure, on load and once
     * release begins.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public MirrorWaterCloneEntity(EntityType<? extends MirrorWaterCloneEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Does nothing unless both owner and anchor are given. Otherwise it resets ownership tracking
     * and listeners, restarts the active phase at age 0, places the clone at the anchor and turns
     * it to the owner's current yaw.
     */
    public void configure(LivingEntity owner, Vec3 anchor, int visualSeed) {
        if (owner == null || anchor == null) {
            return;
        }
        this.ownerRef = owner;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, owner.m_146908_());
        this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        this.m_146922_(owner.m_146908_());
    }

    /**
     * Registers the synced fields with defaults: no owner, zero ages, the fallback seed and the
     * ACTIVE reason.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_OWNER_Y_ROT, 0.0F);
    }

    /**
     * Only the server branch advances state; on the client the clone just runs the base tick with
     * its motion zeroed.
     */
    @Override
    public void m_8119_() {
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // On a server-side level that is not a ServerLevel the clone removes itself at once.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.m_146870_();
            return;
        }
        if (!this.isActivePhase()) {
            this.tickRelease(server);
            return;
        }
        LivingEntity owner = this.owner(server);
        if (owner == null) {
            // The counter is pre-incremented, so with a grace of 40 the clone is finished on the
            // 41st consecutive tick without an owner.
            if (++this.unresolvedOwnerTicks > OWNER_RESOLVE_GRACE_TICKS) {
                MirrorWaterCloneHandler.finish(this, ReleaseReason.OWNER_LOST);
            }
            return;
        }
        this.unresolvedOwnerTicks = 0;
        // The dead, removed and other-level checks come after resolution and each hands the ending
        // reason to the handler.
        if (!owner.m_6084_() || owner.m_213877_()) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.DEATH);
            return;
        }
        if (owner.m_9236_() != server) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.DIMENSION_CHANGE);
            return;
        }
        // The controller hook runs before the stasis check, so it still fires on ticks where aging
        // is paused.
        MirrorWaterCloneHandler.onControllerTick(server, this, owner);
        // Aging halts while the clone or its owner is frozen in stopped time.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this) || TimeStasisHandler.isEntityStopped(owner)) {
            return;
        }
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        int previousAge = this.activeAge();
        // Age is capped at maxActiveTicks, so with a limit of 600 an age of 599 becomes 600 and
        // the clone is finished that same tick.
        int currentAge = Math.min(this.maxActiveTicks, previousAge + 1);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, currentAge);
        // Iterating a copy lets a listener add or remove listeners during the callback without
        // disturbing this loop.
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, currentAge);
        }
        if (currentAge >= this.maxActiveTicks) {
            MirrorWaterCloneHandler.finish(this, ReleaseReason.EXPIRED);
        }
    }

    // Plays out the release visual for the reason's lifetime, then discards the clone.
    private void tickRelease(ServerLevel server) {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        int nextAge = this.releaseAge() + 1;
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, nextAge);
        if (nextAge >= this.releaseReason().visualLifetimeTicks()) {
            MirrorWaterCloneHandler.releaseForcedChunk(this);
            this.m_146870_();
        }
    }

    /**
     * Reuses the cached owner while it is not removed, is in this level and still has the synced
     * UUID. Otherwise it looks the UUID up in the level and caches the result only if it is a
     * LivingEntity. Either success refreshes the synced numeric id that clientOwner depends on.
     */
    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = this.ownerUuid();
        if (level == null || ownerId == null) {
            return null;
        }
        if (ownerRef != null
                && !ownerRef.m_213877_()
                && ownerRef.m_9236_() == level
                && ownerId.equals(ownerRef.m_20148_())) {
            this.f_19804_.m_135381_(DATA_OWNER_ID, ownerRef.m_19879_());
            return ownerRef;
        }
        Entity resolved = level.m_8791_(ownerId);
        ownerRef = resolved instanceof LivingEntity living ? living : null;
        if (ownerRef != null) {
            this.f_19804_.m_135381_(DATA_OWNER_ID, ownerRef.m_19879_());
        }
        return ownerRef;
    }

    /**
     * Looks the owner up in this entity's level by the synced numeric id, so the result is null if
     * that id does not match a loaded entity there.
     */
    @Nullable
    public Entity clientOwner() {
        return this.m_9236_().m_6815_(this.ownerEntityId());
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    /**
     * Negative stored ages are read as 0; releaseAge applies the same floor.
     */
    public int activeAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    /**
     * Reapplies the zero guard so a zero that reaches the synced field still reads as the
     * fallback.
     */
    public int visualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public float ownerYRot() {
        return this.f_19804_.m_135370_(DATA_OWNER_Y_ROT);
    }

    /**
     * A removed clone counts as inactive even if its reason is still ACTIVE.
     */
    public boolean isActivePhase() {
        return !this.m_213877_() && this.releaseReason() == ReleaseReason.ACTIVE;
    }

    public ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public int releaseAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_RELEASE_AGE));
    }

    /**
     * One-shot transition: it fails if the clone is already released or removed, or if the reason
     * is null or ACTIVE, so a second call returns false. A position is applied only when all three
     * components are finite. Listeners get the active age reached at release and are then dropped,
     * so they receive no further callbacks.
     */
    public boolean beginRelease(ReleaseReason reason, @Nullable Vec3 releasePosition) {
        if (!this.isActivePhase() || reason == null || reason == ReleaseReason.ACTIVE) {
            return false;
        }
        if (releasePosition != null && isFinite(releasePosition)) {
            this.m_6034_(releasePosition.f_82479_, releasePosition.f_82480_, releasePosition.f_82481_);
        }
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, reason.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        for (LifecycleListener listener : List.copyOf(this.lifecycleListeners)) {
            listener.onReleased(this, reason, this.activeAge());
        }
        this.lifecycleListeners.clear();
        return true;
    }

    /**
     * Rejects null and any registration after release. Duplicates are kept, so a listener added
     * twice is called twice, and each remove call drops one occurrence.
     */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        if (listener != null && this.isActivePhase()) {
            this.lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        this.lifecycleListeners.remove(listener);
    }

    /**
     * Damage is always refused; the other false-returning overrides below likewise turn off
     * further base entity behaviours for the clone.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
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

    /**
     * The lifetime is restored before the age so the saved age is clamped against the loaded
     * lifetime. A saved lifetime outside base..7200 ticks is clamped, and a missing one falls back
     * to the base duration. An unknown saved reason id loads as ACTIVE.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.maxActiveTicks = tag.m_128441_("EvolvedMaxActiveTicks")
                ? Mth.m_14045_(tag.m_128451_("EvolvedMaxActiveTicks"), MirrorWaterCloneHandler.ACTIVE_DURATION_TICKS, 7200)
                : MirrorWaterCloneHandler.ACTIVE_DURATION_TICKS;
        this.ownerRef = null;
        this.unresolvedOwnerTicks = 0;
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(
                DATA_OWNER_UUID,
                tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, tag.m_128451_("ownerEntityId"));
        this.f_19804_.m_135381_(
                DATA_ACTIVE_AGE,
                Math.max(0, Math.min(this.maxActiveTicks, tag.m_128451_("activeAge"))));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(tag.m_128445_("releaseReason")).networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("releaseAge")));
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, tag.m_128457_("ownerYRot"));
    }

    /**
     * Key names and types must stay matched with the loader above.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("EvolvedMaxActiveTicks", this.maxActiveTicks);
        UUID ownerId = this.ownerUuid();
        if (ownerId != null) {
            tag.m_128362_("owner", ownerId);
        }
        tag.m_128405_("ownerEntityId", this.ownerEntityId());
        tag.m_128405_("activeAge", this.activeAge());
        tag.m_128405_("visualSeed", this.visualSeed());
        tag.m_128344_("releaseReason", this.releaseReason().networkId());
        tag.m_128405_("releaseAge", this.releaseAge());
        tag.m_128350_("ownerYRot", this.ownerYRot());
    }

    /**
     * Field order and encodings must match readSpawnData exactly; the owner UUID is preceded by a
     * presence flag so an ownerless clone writes only false.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.maxActiveTicks);
        UUID ownerId = this.ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130130_(this.ownerEntityId());
        buffer.m_130130_(this.activeAge());
        buffer.writeInt(this.visualSeed());
        buffer.writeByte(this.releaseReason().networkId());
        buffer.m_130130_(this.releaseAge());
        buffer.writeFloat(this.ownerYRot());
    }

    /**
     * Applies the same clamps as loading from save data, so a client sees the lifetime, age, seed
     * and reason under the same limits.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.maxActiveTicks = Mth.m_14045_(buffer.m_130242_(), MirrorWaterCloneHandler.ACTIVE_DURATION_TICKS, 7200);
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ID, buffer.m_130242_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, Math.min(this.maxActiveTicks, buffer.m_130242_())));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_OWNER_Y_ROT, buffer.readFloat());
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * On the server the handler's forced chunk is released for every removal reason except
     * unloading with the chunk.
     */
    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            MirrorWaterCloneHandler.releaseForcedChunk(this);
        }
        super.m_142687_(reason);
    }

    /**
     * Maps 0 to the fallback and leaves every other value, including negatives, unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Rejects vectors with any NaN or infinite component, so beginRelease keeps the current
     * position for such input.
     */
    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Both callbacks default to no-ops so a listener overrides only the one it needs.
     */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(MirrorWaterCloneEntity clone, int previousAge, int currentAge) {
        }

        default void onReleased(MirrorWaterCloneEntity clone, ReleaseReason reason, int activeAge) {
        }
    }

    /**
     * Each reason pairs a byte id, used in synced data, saves and spawn data, with the number of
     * release ticks before discard. ACTIVE's lifetime is Integer.MAX_VALUE because it marks the
     * active phase rather than a release.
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
            this.networkId = (byte) networkId;
            this.visualLifetimeTicks = visualLifetimeTicks;
        }

        public byte networkId() {
            return this.networkId;
        }

        public int visualLifetimeTicks() {
            return this.visualLifetimeTicks;
        }

        /**
         * Linear scan over the values; an unrecognised id such as 13 maps to ACTIVE.
         */
        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }
}
