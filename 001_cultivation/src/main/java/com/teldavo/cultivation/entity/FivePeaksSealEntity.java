/*
 * Drives a single Five Peaks Seal: an entity pinned at an anchor point whose virtual mountain
 * starts 52 blocks above the anchor, descends, fuses its block rows into the world, and then
 * retires. The mountain is a lazily built shape plan chosen by visual seed and peak index. Fusion
 * rows are indexed as the plan's base blocks first, then absorbed world blocks, then skirt rows.
 * Phase, ages, base height and damage live in synced entity data so clients can render and
 * interpolate; contact tracking, fusion hits, deferred rows and absorbed blocks stay on the
 * server. Each server tick checks time stasis and an owner grace window, advances the active age
 * and passes the entity and owner to FivePeaksSealHandler; state persists to NBT under a schema
 * version.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Controller for one falling-to-fused Five Peaks Seal instance. */
public final class FivePeaksSealEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Written into every save; a loaded tag with any other value puts the entity into
     * LEGACY_RETIRING instead of restoring it.
     */
    public static final int SCHEMA_VERSION = 3;
    /**
     * configure starts the base this far above the anchor's y, so an anchor at y 64.3 gives a base
     * of 116.3.
     */
    public static final double INITIAL_DROP_HEIGHT = 52.0;
    /**
     * Used only by visualBaseY to predict the base between ticks while descending.
     */
    public static final double FALL_PER_TICK = 0.75;
    /**
     * Number of consecutive server ticks the seal waits for an unresolvable owner before finishing
     * with OWNER_LOST.
     */
    public static final int OWNER_RESOLUTION_GRACE_TICKS = 40;
    /**
     * Upper bound on tracked contact targets, enforced when pruning and when loading.
     */
    public static final int MAX_CONTACT_ROWS = 128;
    /**
     * Upper bound on targets recorded as hit by fusion; once reached, markFusionHit refuses new
     * targets.
     */
    public static final int MAX_FUSION_HIT_ROWS = 256;
    /**
     * The ring becomes visible this many ticks before the fall starts (see ringStartTick).
     */
    public static final int RING_LEAD_TICKS = 20;
    /**
     * Delay between successive drop slots when deriving the default fall start tick.
     */
    public static final int PEAK_STAGGER_TICKS = 15;
    public static final int MAX_SETTLE_DESCENT_BLOCKS = 12;
    public static final int MAX_SKIRT_DEPTH = 20;
    /**
     * Maximum accepted skirt rows, applied both in setSkirtRows and while loading.
     */
    public static final int MAX_SKIRT_ROWS = 3072;

    /**
     * Phase ids are stored as a byte in synced data and in NBT, so the numbers must stay stable
     * across saves.
     */
    public enum Phase {
        FALLING(0), FUSING(1), COMPLETED(2), LEGACY_RETIRING(3), CANCELING(4);

        private final byte id;

        Phase(int id) {
            this.id = (byte) id;
        }

        public byte id() {
            return id;
        }

        /**
         * Only FALLING and FUSING count as running; CANCELING is covered separately by
         * isActivePhase.
         */
        public boolean isRunning() {
            return this == FALLING || this == FUSING;
        }

        /**
         * Any unknown id maps to LEGACY_RETIRING, which makes the next server tick discard the
         * entity rather than run it from corrupt data.
         */
        public static Phase fromId(int id) {
            for (Phase phase : values()) {
                if (phase.id == id) {
                    return phase;
                }
            }
            return LEGACY_RETIRING;
        }
    }

    public enum ReleaseReason {
        ACTIVE, FUSED, REPLACED, OWNER_LOST, TEST_CLEANUP
    }

    public enum ContactDecision {
        NONE, FIRST, PULSE
    }

    /**
     * One row of the fusion sequence; absorbedSourcePos is non-null only for rows produced from
     * absorbed world blocks.
     */
    public record FusionRow(BlockPos localPos, BlockState state, @Nullable BlockPos absorbedSourcePos) {
        public boolean absorbed() {
            return absorbedSourcePos != null;
        }
    }

    /**
     * A world block taken into the mountain: where it came from, where it sits relative to the
     * anchor, and its state before absorption.
     */
    public record AbsorbedBlock(BlockPos sourcePos, BlockPos localPos, BlockState originalState) {
    }

    /**
     * Substituted whenever a seed of zero is supplied, stored or loaded, so visualSeed never
     * returns zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1179669324;
    /**
     * The synced entries below are what clients see; every server-side setter writes through them,
     * and getters clamp values again on read.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_CONTACT_DAMAGE =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FUSION_DAMAGE =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_BASE_Y =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_LANDING_BASE_Y =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_FUSION_CURSOR =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_VISUALLY_HELD =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_PEAK_INDEX =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_DESCENDING =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_FALL_START_TICK =
            SynchedEntityData.m_135353_(FivePeaksSealEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Absorbed blocks in insertion order; their order fixes their fusion row indexes after the
     * base plan rows.
     */
    private final List<AbsorbedBlock> absorbed = new ArrayList<>();
    /**
     * Per-target contact history keyed by UUID; insertion order decides which entry is evicted
     * first once the cap is exceeded.
     */
    private final Map<UUID, ContactState> contactStates = new LinkedHashMap<>();
    /**
     * Targets already damaged by fusion, so each one is hit at most once per seal.
     */
    private final Set<UUID> fusionHitTargets = new LinkedHashSet<>();
    /**
     * Fusion row indexes queued for retry, kept in the order they were first deferred.
     */
    private final Set<Integer> deferredFusionRows = new LinkedHashSet<>();
    /**
     * Local positions of skirt rows, fused after the base and absorbed rows.
     */
    private final List<BlockPos> skirtRows = new ArrayList<>();

    /**
     * Cached owner; owner(ServerLevel) revalidates it before each reuse.
     */
    @Nullable private LivingEntity ownerRef;
    /**
     * Set only by the longer configure overload and exposed through sizePermille; the carried
     * evolutions object is stored as given.
     */
    private int sizePermille = FivePeaksSealShape.DEFAULT_SIZE_PERMILLE; @Nullable private com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions;
    /**
     * Runs the full configure first, then replaces its derived default fall start tick with the
     * caller's value and records the size.
     */
    public void configure(LivingEntity owner, Vec3 targetAnchor, long generation, int visualSeed, float contactDamage, float fusionDamage, @Nullable String ownerSectId, int peakIndex, int sizePermille, int fallStartTick) { configure(owner, targetAnchor, generation, visualSeed, contactDamage, fusionDamage, ownerSectId, peakIndex); this.sizePermille = sizePermille; this.f_19804_.m_135381_(DATA_FALL_START_TICK, fallStartTick); }
    public int sizePermille() { return sizePermille; }
    public void attachCarriedEvolutions(@Nullable com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carried) { this.carriedEvolutions = carried; }
    @Nullable public com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions() { return carriedEvolutions; }
    /**
     * Built on first use from the visual seed and peak index, and reset to null whenever either
     * may change (configure, load).
     */
    @Nullable private FivePeaksSealShape.Plan shapePlan;
    /**
     * The world point the entity is snapped back to every tick; starts at zero until configure,
     * spawn data or load sets it.
     */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Counts consecutive ticks without a usable owner, capped at OWNER_RESOLUTION_GRACE_TICKS.
     */
    private int ownerResolutionGraceAge;
    /**
     * Integer.MIN_VALUE means unset; the getter then falls back to the floored base height.
     */
    private int lastFrontierWorldY = Integer.MIN_VALUE;
    private int heldFrontierTicks;
    /**
     * Integer.MIN_VALUE means no ground contact yet.
     */
    private int firstContactFrontierY = Integer.MIN_VALUE;
    private int maxAbsorptionMutationsObserved;
    private int ejectedCount;
    private int maxFusionMutationsObserved;
    /**
     * Ticks spent in COMPLETED; the entity is discarded once this reaches 2.
     */
    private int completedAge;

    public FivePeaksSealEntity(EntityType<? extends FivePeaksSealEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    /**
     * Must be called on a fresh or reused entity before it runs; it throws on a null owner or an
     * anchor with any non-finite coordinate, then resets every per-run list and counter.
     */
    public void configure(LivingEntity owner, Vec3 targetAnchor, long generation,
            int visualSeed, float contactDamage, float fusionDamage, @Nullable String ownerSectId,
            int peakIndex) {
        if (owner == null || !finite(targetAnchor)) {
            throw new IllegalArgumentException("Five Peaks requires one owner and finite anchor");
        }
        this.ownerRef = owner;
        this.anchor = targetAnchor;
        // The peak index is clamped once here and the clamped value also drives the default fall
        // start tick.
        int safePeak = FivePeaksSealShape.clampPeakIndex(peakIndex);
        this.f_19804_.m_135381_(DATA_PEAK_INDEX, safePeak);
        this.f_19804_.m_135381_(DATA_FALL_START_TICK, defaultFallStartTick(safePeak));
        this.ownerResolutionGraceAge = 0;
        // Clearing the plan forces it to be rebuilt from the new seed and peak on next access.
        this.shapePlan = null;
        this.absorbed.clear();
        this.contactStates.clear();
        this.fusionHitTargets.clear();
        this.deferredFusionRows.clear();
        this.skirtRows.clear();
        this.firstContactFrontierY = Integer.MIN_VALUE;

        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, ownerSectId == null ? "" : ownerSectId);
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        // A zero seed is replaced by the fallback before it is stored.
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_CONTACT_DAMAGE, Math.max(0.0F, contactDamage));
        this.f_19804_.m_135381_(DATA_FUSION_DAMAGE, Math.max(0.0F, fusionDamage));
        this.f_19804_.m_135381_(DATA_PHASE, Phase.FALLING.id());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        // Base starts INITIAL_DROP_HEIGHT above the anchor, while the landing base starts at the
        // floored anchor y; for anchor y 64.3 these are 116.3 and 64.
        this.f_19804_.m_135381_(DATA_BASE_Y, (float) (targetAnchor.f_82480_ + INITIAL_DROP_HEIGHT));
        this.f_19804_.m_135381_(DATA_LANDING_BASE_Y, Mth.m_14107_(targetAnchor.f_82480_));
        this.f_19804_.m_135381_(DATA_FUSION_CURSOR, 0);
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        this.f_19804_.m_135381_(DATA_DESCENDING, false);
        // Reads the base just written, so for the example above the frontier starts at 116.
        this.lastFrontierWorldY = Mth.m_14107_(baseY());
        m_6034_(targetAnchor.f_82479_, targetAnchor.f_82480_, targetAnchor.f_82481_);
        // Zeroes velocity and confirms the position matches the anchor.
        keepAnchored();
    }

    /**
     * Defaults use LEGACY_RETIRING as the phase, so an entity that is neither configured nor
     * loaded with a matching schema is discarded on its first server tick.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        this.f_19804_.m_135372_(DATA_GENERATION, 0L);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_CONTACT_DAMAGE, 0.0F);
        this.f_19804_.m_135372_(DATA_FUSION_DAMAGE, 0.0F);
        this.f_19804_.m_135372_(DATA_PHASE, Phase.LEGACY_RETIRING.id());
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_BASE_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_LANDING_BASE_Y, 0);
        this.f_19804_.m_135372_(DATA_FUSION_CURSOR, 0);
        this.f_19804_.m_135372_(DATA_VISUALLY_HELD, false);
        this.f_19804_.m_135372_(DATA_DESCENDING, false);
        this.f_19804_.m_135372_(DATA_PEAK_INDEX, 0);
        this.f_19804_.m_135372_(DATA_FALL_START_TICK, defaultFallStartTick(0));
    }

    public int peakIndex() {
        return FivePeaksSealShape.clampPeakIndex(this.f_19804_.m_135370_(DATA_PEAK_INDEX));
    }

    /**
     * Example: if dropSlot returns 2 the fall starts at 20 + 2 × 15 = 50 ticks and the ring
     * appears at tick 30.
     */
    public static int defaultFallStartTick(int peakIndex) {
        return RING_LEAD_TICKS + FivePeaksSealShape.dropSlot(peakIndex) * PEAK_STAGGER_TICKS;
    }

    public int fallStartTick() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_FALL_START_TICK));
    }

    /**
     * Clamped at zero, so a fall start below RING_LEAD_TICKS shows the ring from tick 0.
     */
    public int ringStartTick() {
        return Math.max(0, fallStartTick() - RING_LEAD_TICKS);
    }

    /**
     * Outside FALLING the descent is treated as already begun; during FALLING it waits for the
     * active age to reach the fall start tick.
     */
    public boolean hasBegunDescent() {
        return phase() != Phase.FALLING || activeAge() >= fallStartTick();
    }

    public boolean isRingVisible() {
        return phase() == Phase.FALLING && activeAge() >= ringStartTick();
    }

    public boolean isMountainVisible() {
        return phase() != Phase.FALLING || activeAge() >= fallStartTick();
    }

    /**
     * Server ticks follow a fixed order: anchor, retire legacy entities, handler pre-tick, stasis
     * hold, owner grace, age advance, handler processing, then completion countdown.
     */
    @Override
    public void m_8119_() {
        // Client side only keeps the entity pinned; all state changes arrive through synced data.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            keepAnchored();
            return;
        }
        // A non-client level that is not a ServerLevel cannot be driven, so the entity removes
        // itself.
        if (!(m_9236_() instanceof ServerLevel server)) {
            m_146870_();
            return;
        }

        super.m_8119_();
        keepAnchored();
        // Retiring entities are discarded before any handler sees them.
        if (phase() == Phase.LEGACY_RETIRING) {
            m_146870_();
            return;
        }
        // Called before the stasis check, so it runs even on ticks where time is stopped.
        FivePeaksSealHandler.onControllerTick(server, this);

        // Either the seal itself or its owner being in stopped time holds the seal for this tick;
        // the active age does not advance.
        boolean visuallyHeld = TimeStasisHandler.pauseEntityTickInStoppedTime(this);
        LivingEntity owner = owner(server);
        if (!visuallyHeld && owner != null && TimeStasisHandler.isEntityStopped(owner)) {
            visuallyHeld = true;
        }
        if (visuallyHeld) {
            // Stopped time freezes the controller for this tick.
            this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
            return;
        }

        Phase currentPhase = phase();
        if (currentPhase == Phase.FALLING || currentPhase == Phase.FUSING) {
            // An owner is unusable when missing, dead, removed or in another level; this check
            // applies only while FALLING or FUSING.
            boolean unresolved = owner == null || !owner.m_6084_() || owner.m_213877_()
                    || owner.m_9236_() != server;
            if (unresolved) {
                // Each unusable tick adds one; after 40 such ticks in a row the seal finishes with
                // OWNER_LOST, and any usable tick in between resets the count.
                ownerResolutionGraceAge = Math.min(OWNER_RESOLUTION_GRACE_TICKS, ownerResolutionGraceAge + 1);
                this.f_19804_.m_135381_(DATA_VISUALLY_HELD, true);
                if (ownerResolutionGraceAge < OWNER_RESOLUTION_GRACE_TICKS) {
                    return;
                }
                // Grace window exhausted without a usable owner.
                FivePeaksSealHandler.finish(this, ReleaseReason.OWNER_LOST);
                this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
                return;
            }
            // A usable owner resets the grace window completely.
            ownerResolutionGraceAge = 0;
        }

        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        // Age advances in both running phases and in CANCELING, and stops at Integer.MAX_VALUE
        // rather than overflowing.
        if ((currentPhase == Phase.FALLING || currentPhase == Phase.FUSING
                || currentPhase == Phase.CANCELING) && activeAge() < Integer.MAX_VALUE) {
            this.f_19804_.m_135381_(DATA_ACTIVE_AGE, activeAge() + 1);
        }

        // The owner passed here may be null outside the running phases, since only those phases
        // require one.
        FivePeaksSealHandler.processControllerTick(server, this, owner);
        // complete() zeroes the counter; if it runs during this tick's processing the counter
        // reaches 1 now and 2 on the next tick, so the entity survives exactly one more tick in
        // COMPLETED.
        if (phase() == Phase.COMPLETED) {
            completedAge++;
            if (completedAge >= 2) {
                m_146870_();
            }
        }
    }

    /**
     * Clears velocity each tick and teleports back only when the squared distance to the anchor
     * exceeds 1e-12, so tiny float drift is left alone.
     */
    private void keepAnchored() {
        m_20256_(Vec3.f_82478_);
        if (m_20182_().m_82557_(anchor) > 1.0e-12) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    /**
     * Damage is always refused and both push methods ignore their input; the remaining overrides
     * all report false.
     */
    @Override public boolean m_6469_(@NotNull DamageSource source, float amount) { return false; }
    @Override public void m_7334_(@NotNull Entity entity) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_271807_() { return false; }
    @Override public boolean m_5829_() { return false; }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID uuid = ownerUuid();
        if (uuid == null || level == null) {
            return null;
        }
        if (ownerRef != null && !ownerRef.m_213877_()
                && ownerRef.m_9236_() == level && uuid.equals(ownerRef.m_20148_())) {
            return ownerRef;
        }
        Entity found = level.m_8791_(uuid);
        ownerRef = found instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    public String ownerSectId() {
        return this.f_19804_.m_135370_(DATA_OWNER_SECT_ID);
    }

    public long generation() {
        return Math.max(0L, this.f_19804_.m_135370_(DATA_GENERATION));
    }

    public int visualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public float contactDamage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_CONTACT_DAMAGE));
    }

    public float fusionDamage() {
        return Math.max(0.0F, this.f_19804_.m_135370_(DATA_FUSION_DAMAGE));
    }

    /** Overwrites the stored damage values while the seal is running. */
    public void commitDamageSnapshots(float contactDamage, float fusionDamage) {
        if (!m_9236_().f_46443_ && phase().isRunning()) {
            this.f_19804_.m_135381_(DATA_CONTACT_DAMAGE, Math.max(0.0F, contactDamage));
            this.f_19804_.m_135381_(DATA_FUSION_DAMAGE, Math.max(0.0F, fusionDamage));
        }
    }

    public Phase phase() {
        return Phase.fromId(this.f_19804_.m_135370_(DATA_PHASE));
    }

    /** Running or canceling. */
    public boolean isActivePhase() {
        Phase current = phase();
        return current.isRunning() || current == Phase.CANCELING;
    }

    /**
     * Server-only; a null phase is ignored.
     */
    public void setPhase(Phase phase) {
        if (!m_9236_().f_46443_ && phase != null) {
            this.f_19804_.m_135381_(DATA_PHASE, phase.id());
        }
    }

    public int activeAge() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    public int ownerResolutionGraceAge() {
        return ownerResolutionGraceAge;
    }

    /** Test hook overriding the fall start tick. */
    public void setFallStartTickForGameTest(int tick) {
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_FALL_START_TICK, Math.max(0, tick));
        }
    }

    public Vec3 anchor() {
        return anchor;
    }

    /**
     * Block containing the anchor; its x and z are the origin for all local plan coordinates.
     */
    public BlockPos anchorBlock() {
        return BlockPos.m_274561_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
    }

    public double baseY() {
        return this.f_19804_.m_135370_(DATA_BASE_Y);
    }

    /**
     * Base height interpolated across the current tick while the seal is
     * descending; otherwise the stored base height.
     */
    public double visualBaseY(float partialTick) {
        if (phase() == Phase.FALLING && !isVisuallyHeld() && hasBegunDescent() && m_20164_()) {
            double alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
            return baseY() - FALL_PER_TICK * alpha;
        }
        return baseY();
    }

    /** True while the base plate moves downward this tick. */
    @Override
    public boolean m_20164_() {
        return this.f_19804_.m_135370_(DATA_DESCENDING);
    }

    /**
     * Writes only when the value actually changes, so an unchanged flag does not re-set the synced
     * entry.
     */
    public void setDescending(boolean descending) {
        if (!m_9236_().f_46443_ && this.f_19804_.m_135370_(DATA_DESCENDING).booleanValue() != descending) {
            this.f_19804_.m_135381_(DATA_DESCENDING, descending);
        }
    }

    /**
     * Non-finite values are dropped; finite ones are narrowed to float for storage.
     */
    public void setBaseY(double value) {
        if (!m_9236_().f_46443_ && Double.isFinite(value)) {
            this.f_19804_.m_135381_(DATA_BASE_Y, (float) value);
        }
    }

    public int landingBaseY() {
        return this.f_19804_.m_135370_(DATA_LANDING_BASE_Y);
    }

    /**
     * Only valid from FALLING on the server; snaps the base and landing base to the given integer,
     * restarts the cursor at row 0, and drops contact, deferred and skirt state while keeping
     * absorbed blocks and fusion hits.
     */
    public void beginFusionAt(int baseY) {
        if (m_9236_().f_46443_ || phase() != Phase.FALLING) {
            return;
        }
        this.f_19804_.m_135381_(DATA_BASE_Y, (float) baseY);
        this.f_19804_.m_135381_(DATA_LANDING_BASE_Y, baseY);
        this.f_19804_.m_135381_(DATA_FUSION_CURSOR, 0);
        this.f_19804_.m_135381_(DATA_PHASE, Phase.FUSING.id());
        this.contactStates.clear();
        this.deferredFusionRows.clear();
        this.skirtRows.clear();
    }

    /**
     * Allowed only from FALLING or FUSING on the server; contact history and fusion hits are
     * cleared so canceling starts with no hit memory.
     */
    public void beginCanceling() {
        Phase current = phase();
        if (m_9236_().f_46443_ || (current != Phase.FALLING && current != Phase.FUSING)) {
            return;
        }
        if (current == Phase.FALLING) {
            // Move the cursor past the base mountain rows.
            this.f_19804_.m_135381_(DATA_FUSION_CURSOR, shapePlan().blocks().size());
        }
        this.f_19804_.m_135381_(DATA_PHASE, Phase.CANCELING.id());
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        this.contactStates.clear();
        this.fusionHitTargets.clear();
    }

    /**
     * Clamped to 0..totalFusionRows on every read, so a stored cursor past the end reads as the
     * row count.
     */
    public int fusionCursor() {
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_FUSION_CURSOR), 0, totalFusionRows());
    }

    public void setFusionCursor(int cursor) {
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_FUSION_CURSOR, Mth.m_14045_(cursor, 0, totalFusionRows()));
        }
    }

    /** Queues a valid row index for a later attempt. */
    public void deferFusionRow(int row) {
        if (!m_9236_().f_46443_ && row >= 0 && row < totalFusionRows()) {
            deferredFusionRows.add(row);
        }
    }

    /** Up to {@code limit} deferred rows, oldest first. */
    public List<Integer> deferredFusionRows(int limit) {
        if (limit <= 0 || deferredFusionRows.isEmpty()) {
            return List.of();
        }
        List<Integer> rows = new ArrayList<>(Math.min(limit, deferredFusionRows.size()));
        for (int row : deferredFusionRows) {
            rows.add(row);
            if (rows.size() >= limit) {
                break;
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Removes by value, since the row is boxed to Integer before the set lookup.
     */
    public void resolveDeferredFusionRow(int row) {
        if (!m_9236_().f_46443_) {
            deferredFusionRows.remove(row);
        }
    }

    public int deferredFusionRowCount() {
        return deferredFusionRows.size();
    }

    /**
     * Row layout: base plan rows first, then absorbed rows, then skirt rows; fusionRow decodes
     * indexes in the same order.
     */
    public int totalFusionRows() {
        return shapePlan().blocks().size() + absorbed.size() + skirtRows.size();
    }

    public FivePeaksSealShape.Plan shapePlan() {
        if (shapePlan == null) {
            shapePlan = FivePeaksSealShape.create(visualSeed(), peakIndex());
        }
        return shapePlan;
    }

    /** Current virtual volume, including the subtick-predicted descending base. */
    public AABB virtualBounds(float partialTick) {
        AABB local = shapePlan().localBounds();
        double y = visualBaseY(partialTick);
        return new AABB(
                anchorBlock().m_123341_() + local.f_82288_,
                y + local.f_82289_,
                anchorBlock().m_123343_() + local.f_82290_,
                anchorBlock().m_123341_() + local.f_82291_,
                y + local.f_82292_,
                anchorBlock().m_123343_() + local.f_82293_);
    }

    /**
     * A cheap bounds test comes first; then every block cell the box covers is checked against the
     * plan's indexed positions, using the stored base height rather than the interpolated one.
     */
    public boolean intersectsVirtualMountain(AABB worldBounds) {
        if (worldBounds == null || !worldBounds.m_82381_(virtualBounds(0.0F))) {
            return false;
        }
        int baseX = anchorBlock().m_123341_();
        int baseZ = anchorBlock().m_123343_();
        double baseY = baseY();
        // Upper edges use Math.nextDown so a box ending exactly on a block boundary does not reach
        // the next block; with anchor x 10 and box x 12.0–13.0 only local x 2 is tested.
        int minX = Mth.m_14107_(worldBounds.f_82288_ - baseX);
        int maxX = Mth.m_14107_(Math.nextDown(worldBounds.f_82291_) - baseX);
        int minY = Mth.m_14107_(worldBounds.f_82289_ - baseY);
        int maxY = Mth.m_14107_(Math.nextDown(worldBounds.f_82292_) - baseY);
        int minZ = Mth.m_14107_(worldBounds.f_82290_ - baseZ);
        int maxZ = Mth.m_14107_(Math.nextDown(worldBounds.f_82293_) - baseZ);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (shapePlan().indexed().containsKey(BlockPos.m_121882_(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Falls back to the floored base height while unset, and saving writes this resolved value.
     */
    public int lastFrontierWorldY() {
        return lastFrontierWorldY == Integer.MIN_VALUE ? Mth.m_14107_(baseY()) : lastFrontierWorldY;
    }

    public void setLastFrontierWorldY(int y) {
        lastFrontierWorldY = y;
    }

    public int heldFrontierTicks() {
        return heldFrontierTicks;
    }

    /**
     * Server-only counter, reset by clearHeldFrontier.
     */
    public void noteFrontierHeld() {
        if (!m_9236_().f_46443_) {
            heldFrontierTicks++;
        }
    }

    public void clearHeldFrontier() {
        if (!m_9236_().f_46443_) {
            heldFrontierTicks = 0;
        }
    }

    public boolean hasGroundContact() {
        return firstContactFrontierY != Integer.MIN_VALUE;
    }

    /**
     * Only the first call on the server counts; later contacts do not move the reference height.
     */
    public void noteFirstGroundContact(int frontierY) {
        if (!m_9236_().f_46443_ && firstContactFrontierY == Integer.MIN_VALUE) {
            firstContactFrontierY = frontierY;
        }
    }

    /** Blocks descended since first ground contact; zero before contact. */
    public int settleDescentBlocks(int frontierY) {
        return hasGroundContact() ? Math.max(0, firstContactFrontierY - frontierY) : 0;
    }

    /**
     * Replaces the skirt rows, skipping nulls, duplicates and positions inside
     * the base shape.
     */
    public void setSkirtRows(List<BlockPos> rows) {
        if (m_9236_().f_46443_) {
            return;
        }
        skirtRows.clear();
        if (rows == null) {
            return;
        }
        Set<Long> accepted = new LinkedHashSet<>();
        for (BlockPos row : rows) {
            if (row != null && skirtRows.size() < MAX_SKIRT_ROWS
                    && acceptableSkirtLocal(row, accepted)) {
                skirtRows.add(row.m_7949_());
            }
        }
    }

    /**
     * Rejects positions already in the base plan and, through the set's add result, positions
     * already accepted in this pass.
     */
    private boolean acceptableSkirtLocal(BlockPos local, Set<Long> accepted) {
        long key = local.m_121878_();
        return !shapePlan().indexed().containsKey(key) && accepted.add(key);
    }

    public int skirtRowCount() {
        return skirtRows.size();
    }

    public List<BlockPos> skirtRows() {
        return List.copyOf(skirtRows);
    }

    public List<AbsorbedBlock> absorbedBlocks() {
        return List.copyOf(absorbed);
    }

    public int absorbedCount() {
        return absorbed.size();
    }

    /**
     * Server-only; fails on null input, at the absorbed cap, or when either the source or the
     * local position is already used by another row.
     */
    public boolean addAbsorbedBlock(BlockPos sourcePos, BlockPos localPos, BlockState originalState) {
        if (m_9236_().f_46443_ || sourcePos == null || localPos == null || originalState == null
                || absorbed.size() >= FivePeaksSealShape.MAX_ABSORBED_BLOCKS) {
            return false;
        }
        for (AbsorbedBlock row : absorbed) {
            if (row.sourcePos().equals(sourcePos) || row.localPos().equals(localPos)) {
                return false;
            }
        }
        absorbed.add(new AbsorbedBlock(sourcePos.m_7949_(), localPos.m_7949_(), originalState));
        return true;
    }

    /** Removes the absorbed row matching both positions. */
    public boolean removeAbsorbedReservation(BlockPos sourcePos, BlockPos localPos) {
        return !m_9236_().f_46443_ && sourcePos != null && localPos != null && absorbed.removeIf(row ->
                row.sourcePos().equals(sourcePos) && row.localPos().equals(localPos));
    }

    @Nullable
    public FusionRow fusionRow(int index) {
        if (index < 0) {
            return null;
        }
        List<FivePeaksSealShape.MountainBlock> base = shapePlan().blocks();
        if (index < base.size()) {
            FivePeaksSealShape.MountainBlock block = base.get(index);
            return new FusionRow(block.localPos(), block.state(), null);
        }
        int absorbedIndex = index - base.size();
        if (absorbedIndex < absorbed.size()) {
            AbsorbedBlock row = absorbed.get(absorbedIndex);
            return new FusionRow(row.localPos(), row.originalState(), row.sourcePos());
        }
        int skirtIndex = absorbedIndex - absorbed.size();
        if (skirtIndex >= skirtRows.size()) {
            return null;
        }
        BlockPos local = skirtRows.get(skirtIndex);
        return new FusionRow(local, FivePeaksSealShape.skirtState(
                visualSeed(), peakIndex(), local), null);
    }

    /**
     * Consecutive-tick contact yields FIRST on the first tick, then PULSE every 20 further ticks:
     * seen at ages 10 through 30 gives FIRST at 10 and PULSE at 30; missing one tick restarts with
     * FIRST.
     */
    public ContactDecision advanceContact(UUID targetUuid) {
        if (targetUuid == null) {
            return ContactDecision.NONE;
        }
        int age = activeAge();
        ContactState previous = contactStates.get(targetUuid);
        boolean continuous = previous != null && previous.lastSeenAge() == age - 1;
        int continuousTicks = continuous ? previous.continuousTicks() + 1 : 0;
        boolean first = !continuous;
        boolean pulse = !first && continuousTicks >= 20;
        if (pulse) {
            continuousTicks = 0;
        }
        contactStates.put(targetUuid, new ContactState(age, continuousTicks));
        pruneContactStates(age);
        return first ? ContactDecision.FIRST
                : pulse ? ContactDecision.PULSE : ContactDecision.NONE;
    }

    /**
     * Drops targets unseen for more than two ticks, then evicts entries in insertion order until
     * at most MAX_CONTACT_ROWS remain; updating an existing key does not change its position.
     */
    private void pruneContactStates(int age) {
        contactStates.entrySet().removeIf(entry -> entry.getValue().lastSeenAge() < age - 2);
        while (contactStates.size() > MAX_CONTACT_ROWS) {
            UUID first = contactStates.keySet().iterator().next();
            contactStates.remove(first);
        }
    }

    /**
     * Returns true only the first time a target is recorded; once 256 targets are stored, new
     * targets get false and are not remembered.
     */
    public boolean markFusionHit(UUID targetUuid) {
        if (targetUuid == null || fusionHitTargets.contains(targetUuid)
                || fusionHitTargets.size() >= MAX_FUSION_HIT_ROWS) {
            return false;
        }
        return fusionHitTargets.add(targetUuid);
    }

    public boolean wasFusionHit(UUID targetUuid) {
        return targetUuid != null && fusionHitTargets.contains(targetUuid);
    }

    /**
     * Keeps the largest non-negative count seen; the fusion counterpart below works the same way.
     */
    public void recordAbsorptionMutations(int count) {
        maxAbsorptionMutationsObserved = Math.max(maxAbsorptionMutationsObserved, Math.max(0, count));
    }

    public int ejectedCount() {
        return ejectedCount;
    }

    public void recordEjectedBlock() {
        ejectedCount++;
    }

    public void recordFusionMutations(int count) {
        maxFusionMutationsObserved = Math.max(maxFusionMutationsObserved, Math.max(0, count));
    }

    public int maxAbsorptionMutationsObserved() {
        return maxAbsorptionMutationsObserved;
    }

    public int maxFusionMutationsObserved() {
        return maxFusionMutationsObserved;
    }

    public boolean isVisuallyHeld() {
        return this.f_19804_.m_135370_(DATA_VISUALLY_HELD);
    }

    /**
     * Server-only; zeroing the counter starts the two-tick removal countdown in the tick method.
     */
    public void complete() {
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_PHASE, Phase.COMPLETED.id());
            completedAge = 0;
        }
    }

    public void discardImmediately() {
        m_146870_();
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        ownerRef = null;
        shapePlan = null;
        // On schema mismatch only the phase and anchor are set; the entity is discarded on its
        // next server tick.
        if (tag.m_128451_("SchemaVersion") != SCHEMA_VERSION) {
            this.f_19804_.m_135381_(DATA_PHASE, Phase.LEGACY_RETIRING.id());
            anchor = m_20182_();
            return;
        }

        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("Owner")
                ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, tag.m_128461_("OwnerSect"));
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, tag.m_128454_("Generation")));
        // Peak and seed are restored before any skirt or absorbed row is validated, because those
        // checks build the shape plan from them.
        int savedPeak = FivePeaksSealShape.clampPeakIndex(tag.m_128451_("PeakIndex"));
        this.f_19804_.m_135381_(DATA_PEAK_INDEX, savedPeak);
        // Tag type 3 is the NBT int type; without it the fall start is derived from the peak.
        this.f_19804_.m_135381_(DATA_FALL_START_TICK, tag.m_128425_(
                "FallStartTick", 3)
                ? Math.max(0, tag.m_128451_("FallStartTick"))
                : defaultFallStartTick(savedPeak));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("VisualSeed")));
        this.f_19804_.m_135381_(DATA_CONTACT_DAMAGE, Math.max(0.0F, tag.m_128457_("ContactDamage")));
        this.f_19804_.m_135381_(DATA_FUSION_DAMAGE, Math.max(0.0F, tag.m_128457_("FusionDamage")));
        this.f_19804_.m_135381_(DATA_PHASE, Phase.fromId(tag.m_128445_("Phase")).id());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("ActiveAge")));
        this.f_19804_.m_135381_(DATA_BASE_Y, tag.m_128457_("BaseY"));
        this.f_19804_.m_135381_(DATA_LANDING_BASE_Y, tag.m_128451_("LandingBaseY"));
        this.f_19804_.m_135381_(DATA_FUSION_CURSOR, Math.max(0, tag.m_128451_("FusionCursor")));
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);

        // The anchor falls back to the current position if missing or non-finite.
        anchor = readVec(tag, "Anchor", m_20182_());
        ownerResolutionGraceAge = Mth.m_14045_(tag.m_128451_("OwnerGrace"), 0, OWNER_RESOLUTION_GRACE_TICKS);
        lastFrontierWorldY = tag.m_128451_("LastFrontierWorldY");
        firstContactFrontierY = tag.m_128425_("FirstContactFrontierY", 3)
                ? tag.m_128451_("FirstContactFrontierY") : Integer.MIN_VALUE;
        // Skirt rows pass the same duplicate, base-overlap and cap checks as setSkirtRows.
        skirtRows.clear();
        Set<Long> acceptedSkirt = new LinkedHashSet<>();
        for (long packed : tag.m_128467_("SkirtRows")) {
            if (skirtRows.size() >= MAX_SKIRT_ROWS) {
                break;
            }
            BlockPos local = BlockPos.m_122022_(packed);
            if (acceptableSkirtLocal(local, acceptedSkirt)) {
                skirtRows.add(local);
            }
        }
        maxAbsorptionMutationsObserved = Math.max(0, tag.m_128451_("MaxAbsorptionMutations"));
        ejectedCount = Math.max(0, tag.m_128451_("EjectedCount"));
        maxFusionMutationsObserved = Math.max(0, tag.m_128451_("MaxFusionMutations"));

        absorbed.clear();
        // Rows without a compound State tag, or with a local position outside the padded plan
        // bounds, are dropped; at most MAX_ABSORBED_BLOCKS rows are read.
        ListTag absorbedRows = tag.m_128437_("Absorbed", 10);
        for (int index = 0, end = Math.min(absorbedRows.size(), FivePeaksSealShape.MAX_ABSORBED_BLOCKS);
                index < end; index++) {
            CompoundTag row = absorbedRows.m_128728_(index);
            if (!row.m_128425_("State", 10)) {
                continue;
            }
            BlockPos local = BlockPos.m_122022_(row.m_128454_("Local"));
            if (!validAbsorbedLocal(local)) {
                continue; // skip rows outside the shape's padded bounds
            }
            BlockPos source = BlockPos.m_122022_(row.m_128454_("Source"));
            BlockState state = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), row.m_128469_("State"));
            absorbed.add(new AbsorbedBlock(source, local, state));
        }

        contactStates.clear();
        ListTag contactRows = tag.m_128437_("Contacts", 10);
        // At most MAX_CONTACT_ROWS entries are read, and continuous ticks are clamped to 0..20.
        for (int index = 0, end = Math.min(contactRows.size(), MAX_CONTACT_ROWS);
                index < end; index++) {
            CompoundTag row = contactRows.m_128728_(index);
            if (row.m_128403_("Target")) {
                contactStates.put(row.m_128342_("Target"), new ContactState(
                        Math.max(0, row.m_128451_("LastSeen")),
                        Mth.m_14045_(row.m_128451_("Continuous"), 0, 20)));
            }
        }

        fusionHitTargets.clear();
        ListTag hitRows = tag.m_128437_("FusionHits", 10);
        for (int index = 0, end = Math.min(hitRows.size(), MAX_FUSION_HIT_ROWS);
                index < end; index++) {
            CompoundTag row = hitRows.m_128728_(index);
            if (row.m_128403_("Target")) {
                fusionHitTargets.add(row.m_128342_("Target"));
            }
        }
        // Runs after absorbed and skirt rows are loaded so the row count used for filtering is
        // complete.
        deferredFusionRows.clear();
        int[] deferredRows = tag.m_128465_("DeferredFusionRows");
        int totalRows = totalFusionRows();
        for (int row : deferredRows) {
            if (row >= 0 && row < totalRows) {
                deferredFusionRows.add(row);
            }
        }

        // Position is forced to the anchor before the anchoring check.
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        keepAnchored();
        // Cursor is set last so it is clamped against the final row count.
        setFusionCursor(tag.m_128451_("FusionCursor"));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        UUID owner = ownerUuid();
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128359_("OwnerSect", ownerSectId());
        tag.m_128356_("Generation", generation());
        tag.m_128405_("PeakIndex", peakIndex());
        tag.m_128405_("FallStartTick", fallStartTick());
        tag.m_128405_("VisualSeed", visualSeed());
        tag.m_128350_("ContactDamage", contactDamage());
        tag.m_128350_("FusionDamage", fusionDamage());
        tag.m_128344_("Phase", phase().id());
        tag.m_128405_("ActiveAge", activeAge());
        tag.m_128350_("BaseY", (float) baseY());
        tag.m_128405_("LandingBaseY", landingBaseY());
        tag.m_128405_("FusionCursor", fusionCursor());
        writeVec(tag, "Anchor", anchor);
        tag.m_128405_("OwnerGrace", ownerResolutionGraceAge);
        // Stores the resolved frontier, so an unset value is saved as the floored base height.
        tag.m_128405_("LastFrontierWorldY", lastFrontierWorldY());
        if (hasGroundContact()) {
            tag.m_128405_("FirstContactFrontierY", firstContactFrontierY);
        }
        tag.m_128405_("MaxAbsorptionMutations", maxAbsorptionMutationsObserved);
        tag.m_128405_("EjectedCount", ejectedCount);
        tag.m_128405_("MaxFusionMutations", maxFusionMutationsObserved);
        // Skirt rows are packed as longs in list order, preserving their fusion indexes.
        long[] skirt = new long[skirtRows.size()];
        for (int index = 0; index < skirtRows.size(); index++) {
            skirt[index] = skirtRows.get(index).m_121878_();
        }
        tag.m_128388_("SkirtRows", skirt);

        ListTag absorbedRows = new ListTag();
        for (AbsorbedBlock row : absorbed) {
            CompoundTag saved = new CompoundTag();
            saved.m_128356_("Source", row.sourcePos().m_121878_());
            saved.m_128356_("Local", row.localPos().m_121878_());
            saved.m_128365_("State", NbtUtils.m_129202_(row.originalState()));
            absorbedRows.add(saved);
        }
        tag.m_128365_("Absorbed", absorbedRows);

        ListTag contactRows = new ListTag();
        for (var entry : contactStates.entrySet()) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("Target", entry.getKey());
            saved.m_128405_("LastSeen", entry.getValue().lastSeenAge());
            saved.m_128405_("Continuous", entry.getValue().continuousTicks());
            contactRows.add(saved);
        }
        tag.m_128365_("Contacts", contactRows);

        ListTag hitRows = new ListTag();
        for (UUID target : fusionHitTargets) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("Target", target);
            hitRows.add(saved);
        }
        tag.m_128365_("FusionHits", hitRows);
        tag.m_128385_("DeferredFusionRows",
                deferredFusionRows.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeDouble(anchor.f_82479_);
        buffer.writeDouble(anchor.f_82480_);
        buffer.writeDouble(anchor.f_82481_);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        Vec3 received = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        anchor = finite(received) ? received : m_20182_();
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        keepAnchored();
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Pads plan bounds by two blocks on every side, floors the minimums and ceils the exclusive
     * maximums; plan x −3.0..4.0 accepts local x −5 through 5.
     */
    private boolean validAbsorbedLocal(BlockPos local) {
        AABB bounds = shapePlan().localBounds().m_82400_(2.0);
        return local.m_123341_() >= Mth.m_14107_(bounds.f_82288_)
                && local.m_123341_() < Mth.m_14165_(bounds.f_82291_)
                && local.m_123342_() >= Mth.m_14107_(bounds.f_82289_)
                && local.m_123342_() < Mth.m_14165_(bounds.f_82292_)
                && local.m_123343_() >= Mth.m_14107_(bounds.f_82290_)
                && local.m_123343_() < Mth.m_14165_(bounds.f_82293_);
    }

    private static void writeVec(CompoundTag tag, String key, Vec3 value) {
        CompoundTag row = new CompoundTag();
        row.m_128347_("X", value.f_82479_);
        row.m_128347_("Y", value.f_82480_);
        row.m_128347_("Z", value.f_82481_);
        tag.m_128365_(key, row);
    }

    /**
     * Returns the fallback when the key is not a compound tag or any coordinate is non-finite.
     */
    private static Vec3 readVec(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.m_128425_(key, 10)) {
            return fallback;
        }
        CompoundTag row = tag.m_128469_(key);
        Vec3 value = new Vec3(row.m_128459_("X"), row.m_128459_("Y"), row.m_128459_("Z"));
        return finite(value) ? value : fallback;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Zero maps to the fallback; every other value passes through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Age at which the target was last seen and the ticks of unbroken contact since its last FIRST
     * or PULSE.
     */
    private record ContactState(int lastSeenAge, int continuousTicks) {
    }
}
