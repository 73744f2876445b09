/*
 * Keeps a server-side domain entity pinned to an anchor that follows its owner, and runs it
 * through two phases: an active phase, in which each tick advances a synced active age until it
 * expires, and a released phase, in which a release age counts an outro. Per-tick decisions go to
 * PermafrostDomainHandler, and registered lifecycle listeners are told when the active age
 * advances and when a release begins. Two insertion-ordered ledgers, keyed by packed position,
 * record the original and placed block state of every frozen block. The entity is only discarded
 * once the outro has run and that ledger is empty. All state is saved to NBT and mirrored to
 * clients through synced data and extra spawn data, whose field orders must match on both sides.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PermafrostDomainEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final double RADIUS = 21.333333333333332D;
    public static final int MAX_ACTIVE_TICKS = 5_100;
    public static final int OUTRO_TICKS = 40;
    public static final int RELEASE_THAW_START_TICK = 20;
    public static final int RELEASE_THAW_TARGET_TICK = 120;
    public static final int RELEASE_THAW_INTERVAL_TICKS = 2;
    public static final int RELEASE_THAW_MIN_BUDGET = 8;
    public static final int RELEASE_THAW_MAX_BUDGET = 1_024;
    public static final int RELEASE_CHUNK_LOAD_BUDGET = 4;

    /**
     * Substituted wherever a visual seed of zero is supplied, so the synced seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x50_46_52_53;
    /**
     * These synced values are defined with defaults in m_8097_, set in configure, restored from
     * NBT and spawn data, and read through the accessor methods further down.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds -1000 as a "no stage upgrade yet" marker until recordStageUpgrade stores a real active
     * age.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_STAGE_ACTIVE_AGE =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STAGE_SEQUENCE =
            SynchedEntityData.m_135353_(PermafrostDomainEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Copy-on-write, so a listener called from m_8119_ or beginRelease can add or remove listeners
     * without breaking the loop that is iterating them.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * The anchor is not synced data: it is saved to NBT and sent in the spawn data, and
     * keepAnchored snaps the position back to it.
     */
    private Vec3 anchor = Vec3.f_82478_;
    @Nullable
    private Entity configuredOwner;
    /**
     * A counter that other code drives through incrementOwnerMissingTicks and
     * resetOwnerMissingTicks; it is saved, and on load it is clamped to the handler's grace
     * period.
     */
    private int ownerMissingTicks;

    public PermafrostDomainEntity(EntityType<? extends PermafrostDomainEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Starts a fresh active phase: it resets both ages and the stage data, clamps a negative
     * generation to 0 and replaces a zero seed. A null sect id is stored as an empty string
     * because the synced string value cannot hold null. It snaps the entity to the center at once.
     */
    public void configure(Entity owner, Vec3 center, long generation, int visualSeed, @Nullable String ownerSectId) {
        if (owner == null || center == null) {
            throw new IllegalArgumentException("Permafrost Domain requires an owner and center");
        }
        this.anchor = center;
        this.configuredOwner = owner;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, ownerSectId == null ? "" : ownerSectId);
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_LAST_STAGE_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135381_(DATA_STAGE_SEQUENCE, 0);
        this.ownerMissingTicks = 0;
        keepAnchored();
    }

    @Override
    protected void m_8097_() {
        // These defaults must agree with the reset values in configure, so that an entity that was
        // never configured also reads as active at age 0.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        this.f_19804_.m_135372_(DATA_GENERATION, 0L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135372_(DATA_LAST_STAGE_ACTIVE_AGE, -1_000);
        this.f_19804_.m_135372_(DATA_STAGE_SEQUENCE, 0);
    }

    @Override
    public void m_8119_() {
        // Client copies only run the base tick; ages, ledgers and release handling are
        // server-only.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        // A non-client level that is not a ServerLevel gets the entity discarded, because the
        // handler calls need a ServerLevel.
        if (!(m_9236_() instanceof ServerLevel server)) {
            m_146870_();
            return;
        }
        // The anchor follows the owner in both phases, before any phase check.
        followOwner(PermafrostDomainHandler.resolveOwner(server, this));
        if (!isActivePhase()) {
            tickReleased(server);
            return;
        }
        PermafrostDomainHandler.onControllerSeen(server, this);
        // The handler may have released the domain during onControllerSeen, so the phase is
        // checked again before the age moves on.
        if (!isActivePhase()) return;
        // A paused tick returns before the age advances, so stopped time does not count toward
        // expiry.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        int oldAge = activeAge();
        int nextAge = oldAge + 1;
        // The handler gets the proposed age before it is committed; returning false, or releasing
        // the domain, leaves the age unchanged and skips the base tick.
        boolean shouldContinueTicking = PermafrostDomainHandler.onActiveTick(server, this, nextAge);
        if (!shouldContinueTicking || !isActivePhase()) return;
        super.m_8119_();
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onActiveAgeAdvanced(this, oldAge, nextAge);
        }
        // A listener may have released the domain, in which case expiry must not start a second
        // release.
        if (!isActivePhase()) return;
        // For example, when the stored age is 5099, nextAge becomes 5100, it is stored, and finish
        // is called with EXPIRED.
        if (nextAge >= MAX_ACTIVE_TICKS) {
            PermafrostDomainHandler.finish(this, ReleaseReason.EXPIRED);
        }
    }

    /**
     * Advances the release age after the handler has seen the new value. Removal waits for both
     * conditions, so with frozen blocks still recorded at release age 40 the entity keeps ticking
     * past the outro until the ledger drains.
     */
    private void tickReleased(ServerLevel level) {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        keepAnchored();
        int nextAge = releaseAge() + 1;
        PermafrostDomainHandler.onReleaseTick(level, this, nextAge);
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, nextAge);
        if (nextAge >= OUTRO_TICKS && frozenLedgerSize() == 0) {
            m_146870_();
        }
    }

    // frozenLedger holds the original block state at each frozen position;
    // frozenPlacedLedger holds the state that was placed there in its stead.
    private final Long2ObjectLinkedOpenHashMap<BlockState> frozenLedger = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<BlockState> frozenPlacedLedger = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Enforced by recordFrozen, by adoptFrozenOriginal for new positions only, and by the NBT
     * loader.
     */
    public static final int MAX_FROZEN_LEDGER = 40_000;
    public static final int FREEZE_BUDGET_PER_TICK = 32;
    public static final int THAW_BUDGET_PER_TICK = 512;

    public int frozenLedgerSize() { return frozenLedger.size(); }
    public boolean hasFrozen(long packedPos) { return frozenLedger.containsKey(packedPos); }

    /**
     * Refuses nulls, a full ledger, and a position that is already recorded, so the first original
     * seen for a position is kept. Both ledgers are written together.
     */
    public boolean recordFrozen(long packedPos, BlockState original, BlockState placed) {
        if (original == null || placed == null
                || frozenLedger.size() >= MAX_FROZEN_LEDGER
                || frozenLedger.containsKey(packedPos)) {
            return false;
        }
        frozenLedger.put(packedPos, original);
        frozenPlacedLedger.put(packedPos, placed);
        return true;
    }

    /** Stores the oldest original for a position, keeping an already tracked placed state. */
    public boolean adoptFrozenOriginal(long packedPos, BlockState oldestOriginal,
                                       BlockState inheritedPlaced, @Nullable BlockState legacyExistingPlaced) {
        // The cap only blocks new positions; an already tracked position can always take a new
        // original, even when the ledger is full.
        if (oldestOriginal == null || inheritedPlaced == null) return false;
        boolean replacingTrackedPos = frozenLedger.containsKey(packedPos);
        if (!replacingTrackedPos && frozenLedger.size() >= MAX_FROZEN_LEDGER) return false;
        frozenLedger.put(packedPos, oldestOriginal);
        if (!replacingTrackedPos) {
            frozenPlacedLedger.put(packedPos, inheritedPlaced);
        } else if (!frozenPlacedLedger.containsKey(packedPos) && legacyExistingPlaced != null) {
            // Tracked entry without a placed state: fill it from the legacy value.
            frozenPlacedLedger.put(packedPos, legacyExistingPlaced);
        }
        return true;
    }

    /**
     * Returns the first limit keys in ledger order, which is insertion order as changed by
     * deferFrozen. For example, with A, B, C and a limit of 2 it returns A and B; a limit of 0 or
     * below returns an empty list.
     */
    public List<Long> frozenSample(int limit) {
        if (limit <= 0 || frozenLedger.isEmpty()) return List.of();
        List<Long> out = new ArrayList<>(Math.min(limit, frozenLedger.size()));
        for (long pos : frozenLedger.keySet()) {
            out.add(pos);
            if (out.size() >= limit) break;
        }
        return out;
    }
    @Nullable
    public BlockState originalAt(long packedPos) { return frozenLedger.get(packedPos); }
    /** The exact state that was placed, or null if none was recorded. */
    @Nullable public BlockState placedAt(long packedPos) { return frozenPlacedLedger.get(packedPos); }
    /**
     * Removes the position from both ledgers so that they cannot disagree about it.
     */
    public void clearFrozen(long packedPos) { frozenLedger.remove(packedPos); frozenPlacedLedger.remove(packedPos); }

    /** Moves an entry to the end of the ledgers' iteration order. */
    public void deferFrozen(long packedPos) {
        // For example, with order A, B, C, deferring A gives B, C, A, so the next frozenSample(2)
        // returns B and C. An unknown position is left absent. A placed state with no original is
        // dropped rather than put back.
        BlockState original = frozenLedger.remove(packedPos);
        BlockState placed = frozenPlacedLedger.remove(packedPos);
        if (original != null) {
            frozenLedger.put(packedPos, original);
            if (placed != null) frozenPlacedLedger.put(packedPos, placed);
        }
    }

    public void followOwner(@Nullable LivingEntity owner) {
        // A dead or removed owner, or one in another level, leaves the anchor at its last
        // position; the entity still snaps back to that anchor.
        if (owner != null && owner.m_6084_() && !owner.m_213877_() && owner.m_9236_() == m_9236_()) {
            this.anchor = owner.m_20182_();
        }
        keepAnchored();
    }

    @Nullable
    public Entity directOwnerReference() {
        UUID expected = ownerUuid();
        Entity owner = configuredOwner;
        // The in-memory reference is trusted only while its UUID matches the synced owner UUID and
        // it is alive, not removed and in the same level.
        if (owner == null || expected == null || !expected.equals(owner.m_20148_())) return null;
        return owner.m_9236_() == m_9236_() && owner.m_6084_() && !owner.m_213877_() ? owner : null;
    }

    public int incrementOwnerMissingTicks() { return ++ownerMissingTicks; }
    public void resetOwnerMissingTicks() { ownerMissingTicks = 0; }

    /**
     * Clears velocity every call, and moves the entity only when it has drifted by more than a
     * negligible amount from the anchor.
     */
    private void keepAnchored() {
        m_20256_(Vec3.f_82478_);
        if (m_20182_().m_82557_(anchor) > 1.0E-12D) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    public boolean beginRelease(@Nullable ReleaseReason reason) {
        // A null reason becomes TEST_CLEANUP. Requesting ACTIVE, or releasing a domain that is
        // already released, returns false, so a release happens at most once per active phase.
        ReleaseReason requested = reason == null ? ReleaseReason.TEST_CLEANUP : reason;
        if (!isActivePhase() || requested == ReleaseReason.ACTIVE) return false;
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, requested.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        for (LifecycleListener listener : lifecycleListeners) {
            // Listeners receive the active age the domain reached before it was released.
            listener.onReleased(this, requested, activeAge());
        }
        return true;
    }

    public void discardImmediately() { m_146870_(); }

    @Override
    public void m_142687_(RemovalReason reason) {
        // On the server, a removal for any reason other than chunk unload is held back while
        // frozen blocks remain recorded. An active domain is finished as CANCELLED instead, and
        // the entity stays until tickReleased removes it once the ledger is empty.
        if (!m_9236_().f_46443_ && !m_213877_()
                && reason != RemovalReason.UNLOADED_TO_CHUNK
                && frozenLedgerSize() > 0) {
            if (isActivePhase()) PermafrostDomainHandler.finish(this, ReleaseReason.CANCELLED);
            return;
        }
        super.m_142687_(reason);
    }

    /**
     * m_6469_ always returns false, the m_7334_ and m_5997_ overrides do nothing, and the boolean
     * overrides that follow all return false.
     */
    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
    @Override
    public void m_7334_(@NotNull Entity entity) {}
    @Override
    public void m_5997_(double x, double y, double z) {}
    @Override
    public boolean m_5829_() { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_6097_() { return false; }
    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_271807_() { return false; }

    public Vec3 center() { return anchor; }
    public double radius() { return RADIUS; }
    @Nullable public UUID ownerUuid() { return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }
    public String ownerSectId() { return this.f_19804_.m_135370_(DATA_OWNER_SECT_ID); }
    public long generation() { return this.f_19804_.m_135370_(DATA_GENERATION); }
    public int visualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }
    public int activeAge() { return this.f_19804_.m_135370_(DATA_ACTIVE_AGE); }
    /**
     * An unknown stored byte decodes to TEST_CLEANUP, so any corrupted reason counts as released
     * rather than active.
     */
    public ReleaseReason releaseReason() { return ReleaseReason.fromNetworkId(this.f_19804_.m_135370_(DATA_RELEASE_REASON)); }
    public boolean isActivePhase() { return releaseReason() == ReleaseReason.ACTIVE; }
    public int releaseAge() { return this.f_19804_.m_135370_(DATA_RELEASE_AGE); }
    public int lastStageActiveAge() { return this.f_19804_.m_135370_(DATA_LAST_STAGE_ACTIVE_AGE); }
    /**
     * Clamped at 0 on read, so a negative stored value never reaches callers.
     */
    public int stageSequence() { return Math.max(0, this.f_19804_.m_135370_(DATA_STAGE_SEQUENCE)); }

    /**
     * Server-only and active-only; it stores the current active age and increments the sequence,
     * so clients can tell upgrades apart even when two happen at the same age.
     */
    public void recordStageUpgrade() {
        if (m_9236_().f_46443_ || !isActivePhase()) return;
        this.f_19804_.m_135381_(DATA_LAST_STAGE_ACTIVE_AGE, activeAge());
        this.f_19804_.m_135381_(DATA_STAGE_SEQUENCE, stageSequence() + 1);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Cleared so that no in-memory owner survives a load; the owner is found again by the
        // saved UUID.
        this.configuredOwner = null;
        this.anchor = new Vec3(tag.m_128459_("anchor_x"), tag.m_128459_("anchor_y"), tag.m_128459_("anchor_z"));
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, tag.m_128461_("owner_sect_id"));
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_("generation")));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visual_seed")));
        // Ages and counts are clamped, so a hand-edited tag cannot push the active age past expiry
        // or give negative values. The release reason is stored as a raw byte and decoded on read.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, MAX_ACTIVE_TICKS));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, tag.m_128445_("release_reason"));
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("release_age")));
        this.f_19804_.m_135381_(DATA_LAST_STAGE_ACTIVE_AGE,
                tag.m_128441_("last_stage_active_age") ? tag.m_128451_("last_stage_active_age") : -1_000);
        this.f_19804_.m_135381_(DATA_STAGE_SEQUENCE, Math.max(0, tag.m_128451_("stage_sequence")));
        this.ownerMissingTicks = Mth.m_14045_(tag.m_128451_("owner_missing_ticks"), 0, PermafrostDomainHandler.OWNER_MISSING_GRACE_TICKS);
        keepAnchored();
        this.frozenLedger.clear();
        this.frozenPlacedLedger.clear();
        // Type 10 selects compound entries. Rows without a state compound are skipped, and loading
        // stops at MAX_FROZEN_LEDGER entries. A row with no placed state loads as an original
        // only, which adoptFrozenOriginal can fill in later.
        ListTag frozen = tag.m_128437_("frozen_ledger", 10);
        for (int i = 0; i < frozen.size() && this.frozenLedger.size() < MAX_FROZEN_LEDGER; i++) {
            CompoundTag e = frozen.m_128728_(i);
            if (e.m_128425_("state", 10)) {
                long pos = e.m_128454_("pos");
                this.frozenLedger.put(pos, NbtUtils.m_247651_(
                        BuiltInRegistries.f_256975_.m_255303_(),
                        e.m_128469_("state")));
                if (e.m_128425_("placed", 10)) {
                    this.frozenPlacedLedger.put(pos, NbtUtils.m_247651_(
                            BuiltInRegistries.f_256975_.m_255303_(),
                            e.m_128469_("placed")));
                }
            }
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128347_("anchor_x", anchor.f_82479_);
        tag.m_128347_("anchor_y", anchor.f_82480_);
        tag.m_128347_("anchor_z", anchor.f_82481_);
        UUID ownerId = ownerUuid();
        if (ownerId != null) tag.m_128362_("owner", ownerId);
        tag.m_128359_("owner_sect_id", ownerSectId());
        tag.m_128356_("generation", generation());
        tag.m_128405_("visual_seed", visualSeed());
        tag.m_128405_("active_age", activeAge());
        tag.m_128344_("release_reason", releaseReason().networkId());
        tag.m_128405_("release_age", releaseAge());
        tag.m_128405_("last_stage_active_age", lastStageActiveAge());
        tag.m_128405_("stage_sequence", stageSequence());
        tag.m_128405_("owner_missing_ticks", ownerMissingTicks);
        ListTag frozen = new ListTag();
        // Rows are written in ledger order, so reloading keeps the deferral order used by
        // frozenSample.
        for (Long2ObjectMap.Entry<BlockState> row : frozenLedger.long2ObjectEntrySet()) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("pos", row.getLongKey());
            e.m_128365_("state", NbtUtils.m_129202_(row.getValue()));
            BlockState placed = frozenPlacedLedger.get(row.getLongKey());
            if (placed != null) e.m_128365_("placed", NbtUtils.m_129202_(placed));
            frozen.add(e);
        }
        tag.m_128365_("frozen_ledger", frozen);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) buffer.m_130077_(ownerId);
        buffer.m_130072_(ownerSectId(), 128);
        buffer.writeDouble(anchor.f_82479_);
        buffer.writeDouble(anchor.f_82480_);
        buffer.writeDouble(anchor.f_82481_);
        buffer.writeLong(generation());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        // The offset of 1000 maps the -1000 marker to 0 on the wire, keeping the value
        // non-negative; readSpawnData subtracts it again.
        buffer.m_130130_(lastStageActiveAge() + 1_000);
        buffer.m_130130_(stageSequence());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Applies the same clamps as the NBT loader and then snaps the client copy to the received
        // anchor.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, buffer.m_130136_(128));
        this.anchor = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.readLong()));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, MAX_ACTIVE_TICKS));
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, buffer.readByte());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        this.f_19804_.m_135381_(DATA_LAST_STAGE_ACTIVE_AGE, buffer.m_130242_() - 1_000);
        this.f_19804_.m_135381_(DATA_STAGE_SEQUENCE, Math.max(0, buffer.m_130242_()));
        keepAnchored();
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so that writeSpawnData's payload reaches the client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public void addLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        // Null listeners are ignored, so the listener loops never call a null entry.
        if (listener != null) lifecycleListeners.add(listener);
    }

    public void removeLifecycleListenerForGameTest(@Nullable LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void setActiveAgeForGameTest(int activeAge) {
        if (!m_9236_().f_46443_) {
            // Client calls are ignored; the value is clamped to the range from 0 to
            // MAX_ACTIVE_TICKS.
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(activeAge, 0, MAX_ACTIVE_TICKS));
        }
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The network ids are saved to NBT and sent to clients, so existing values must keep their
     * numbers.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        EXPIRED(1),
        REPLACED(2),
        TEST_CLEANUP(3),
        OWNER_LOST(4),
        CANCELLED(5),
        NO_QI(6);

        private final byte networkId;

        ReleaseReason(int networkId) { this.networkId = (byte) networkId; }
        public byte networkId() { return networkId; }
        public static ReleaseReason fromNetworkId(byte id) {
            // A linear scan over the seven constants; any unmatched byte falls back to
            // TEST_CLEANUP.
            for (ReleaseReason reason : values()) if (reason.networkId == id) return reason;
            return TEST_CLEANUP;
        }
    }

    public interface LifecycleListener {
        /**
         * Both hooks do nothing by default, so a listener overrides only the one it needs.
         */
        default void onActiveAgeAdvanced(PermafrostDomainEntity domain, int previousAge, int currentAge) {}
        default void onReleased(PermafrostDomainEntity domain, ReleaseReason reason, int activeAge) {}
    }
}
