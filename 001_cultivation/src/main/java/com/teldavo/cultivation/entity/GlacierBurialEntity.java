/*
 * Runs one Glacier Burial storm as a server-side entity whose tick dispatches on phase. While
 * channeling, it checks its owner and lease, grows the radius in fixed steps, converts the columns
 * of each new ring under per-tick inspection and change budgets, and freezes, suspends or pins
 * entities inside the committed radius. Each block it changes is recorded as a row in parallel
 * ledger lists indexed by packed position. Coverage queries from other handlers read that ledger
 * together with per-column Y ranges, which are staged while a ring converts and committed only
 * when the ring's queue drains. Release sorts active rows into radius buckets and restores terrain
 * rows outermost first, before any decoration rows, while the shrinking frontier frees suspended
 * entities. Saving writes the compacted ledger, the committed coverage and the restore
 * notifications, and a load of a channeling storm, or of another schema version, resumes in the
 * restoring phase.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.GlacierBurialTargetRules;
import com.teldavo.cultivation.event.NineHeavensThunderWeatherSavedData;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntListIterator;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side controller for the Glacier Burial storm.
 *
 * <p>While channeling, the storm grows outward from its center, turning terrain
 * in each new ring of columns into ice and recording every changed block in a
 * ledger. It freezes living targets, suspends other entities in ice shells and
 * holds projectiles in place. On release the ledger is restored from the rim
 * inward, and suspended entities are let go as the restore frontier passes them.
 */
public class GlacierBurialEntity extends Entity {
    /**
     * The radius grows by this step only after the previous step has committed, so one step can
     * span several ticks. At least 320 steps (80 / 0.25) separate radius 0 from MAX_RADIUS.
     */
    public static final double EXPANSION_PER_TICK = 0.25D;
    /** Largest radius the storm can reach; also sizes the restore buckets. */
    public static final double MAX_RADIUS = 80.0D;
    /**
     * Passed to IceShellEntity both when sweepFreeze creates a freeze shell and when it refreshes
     * an existing one.
     */
    public static final int FREEZE_DURATION_TICKS = 200;
    /**
     * Passed with FREEZE_DURATION_TICKS to refreshGlacierBurial on existing freeze shells;
     * IceShellEntity decides how the two values are combined.
     */
    public static final int FREEZE_REFRESH_THRESHOLD_TICKS = 140;
    /** Ticks between entity freeze/suspend sweeps. */
    public static final int SWEEP_INTERVAL_TICKS = 10;
    /** Vertical scan reach relative to the surface and the storm center. */
    public static final int COLUMN_SCAN_MAX = 24;
    /** Block inspections allowed per tick during conversion. */
    public static final int INSPECTION_BUDGET_PER_TICK = 4096;
    /** Block changes allowed per tick during conversion. */
    public static final int MUTATION_BUDGET_PER_TICK = 2048;
    /** Ledger rows attempted per tick while restoring. */
    public static final int RESTORE_BUDGET_PER_TICK = 204;
    /** Suspension shells created per sweep; surplus entities are retried on a later sweep. */
    public static final int MAX_SUSPENSIONS_PER_SWEEP = 16;
    /** Upper bound on suspension shells tracked at once. */
    public static final int MAX_ACTIVE_SUSPENSIONS = 256;
    /** Hard bound on ledger rows; expansion stops once it is reached. */
    public static final int MAX_LEDGER_ENTRIES = 1_000_000;
    /**
     * Written as SchemaVersion on save. A load that reads any other value forces the storm into
     * the restoring phase.
     */
    public static final int SCHEMA_VERSION = 6;

    /**
     * Shared by two counters in tickChanneling. A missing owner releases the storm on the 11th
     * consecutive missing tick, and a player-owned storm releases on the 11th counted tick after
     * its last renewChannelLease call, because each check fires once its counter passes 10.
     */
    private static final int OWNER_LEASE_GRACE_TICKS = 10;
    /**
     * NPC-owned storms skip the lease and release once channelTicks exceeds this. The check runs
     * before the increment, so 161 channeling steps complete and the 162nd tick releases.
     */
    private static final int NPC_CHANNEL_HARD_CAP_TICKS = 160;
    /**
     * Heartbeats fire when channelTicks % 40 == 1, which is on channeling ticks 1, 41, 81 and so
     * on, so the first comes on the very first channeling tick.
     */
    private static final int WEATHER_HEARTBEAT_INTERVAL_TICKS = 40;
    /**
     * 161 * 161 is the number of columns in the square from -80 to +80 around the center. It caps
     * the pending column queue, where enqueueColumn drops extra columns without deferring them,
     * and it caps the number of committed columns read on load.
     */
    private static final int PENDING_COLUMNS_MAX = 161 * 161;
    /**
     * Sentinel in PendingColumn.nextY and scanTopInclusive. It marks a column whose scan window
     * has not been computed yet.
     */
    private static final int UNINITIALIZED_SCAN_Y = Integer.MIN_VALUE;
    /**
     * Ordinal given to storms loaded without a DeploymentOrdinal tag. As the smallest int, it
     * makes deployedAfter rank such a storm before any same-tick storm with a real ordinal, and
     * because it is non-zero, onAddedToWorld keeps it.
     */
    private static final int LEGACY_DEPLOYMENT_ORDINAL = Integer.MIN_VALUE;

    /** Vertical extent of the entity sweep boxes above and below the center. */
    private static final int FREEZE_UP_REACH = 48;
    /**
     * Together with FREEZE_UP_REACH, the sweep boxes run from 16 below to 48 above the entity's Y,
     * 64 blocks in all; their horizontal extent follows the committed radius.
     */
    private static final int FREEZE_DOWN_REACH = 16;
    /** New freeze shells per sweep; existing shells are refreshed instead. */
    private static final int MAX_FREEZES_PER_SWEEP = 64;
    /** Cap on freeze shells counted within one sweep. */
    private static final int MAX_ACTIVE_FREEZE_SHELLS = 200;
    /**
     * Projectile sweeps run on even channelTicks only, but holdFrozenProjectiles pins the
     * projectiles already caught on every tick.
     */
    private static final int PROJECTILE_SWEEP_INTERVAL_TICKS = 2;
    /** Maximum projectiles held at once. */
    private static final int MAX_FROZEN_PROJECTILES = 256;
    /** Neighbour notifications flushed per tick. */
    private static final int NEIGHBOR_UPDATE_BUDGET_PER_TICK = 256;

    /**
     * restoreRadiusBucket clamps into 0..RESTORE_RADIUS_BUCKET_COUNT - 1, so the top bucket also
     * gathers any row farther out than MAX_RADIUS. remainingRowsByRadius is sized to this count.
     */
    private static final int RESTORE_RADIUS_BUCKET_COUNT = Mth.m_14165_(MAX_RADIUS) + 2;
    /** Sends the change to clients without neighbour shape updates. */
    private static final int BLOCK_UPDATE_FLAGS = 18;
    /**
     * Like {@link #BLOCK_UPDATE_FLAGS} but also suppresses drops; neighbours are
     * notified later from the notification queues.
     */
    private static final int HIDDEN_DECORATION_UPDATE_FLAGS = 2 | 16 | 32;

    /**
     * Placed kinds are stored per ledger row and saved as bytes. placedState maps each kind to the
     * block that restore expects to find, and readLedger turns any byte outside 0..4 into
     * PLACED_PACKED_ICE.
     */
    private static final byte PLACED_ICE = 0;
    private static final byte PLACED_PACKED_ICE = 1;
    private static final byte PLACED_BLUE_ICE = 2;
    private static final byte PLACED_SNOW = 3;
    /** Decoration temporarily replaced by air. */
    private static final byte PLACED_HIDDEN_DECORATION = 4;
    /** Random ledger rows tried per tick for snow settling. */
    private static final int SNOW_SETTLE_ATTEMPTS_PER_TICK = 64;

    /**
     * configure rejects a null owner, and a null owner makes m_8119_ discard the entity.
     */
    private UUID ownerUuid;
    /**
     * Chooses the owner limit in tickChanneling: NPC owners get the fixed channel cap, and other
     * owners must keep renewing the lease.
     */
    private boolean npcOwned;
    /**
     * CHANNELING until beginRelease or a load switches it to RESTORING, with no path back. m_8119_
     * dispatches on it.
     */
    private Phase phase = Phase.CHANNELING;
    private ReleaseReason releaseReason = ReleaseReason.NONE;
    /**
     * The committed radius. It changes only in commitCompletedExpansion, the GameTest seed and
     * load, so while a ring is converting it still holds the previous step's value.
     */
    private double radius;
    /**
     * Counts channeling ticks that got past the owner checks. It gates the sweep, weather, sound
     * and particle intervals as well as the NPC cap.
     */
    private int channelTicks;
    /**
     * Set by notifySaturated and saved, so the saturation message goes out at most once per storm,
     * even across reloads.
     */
    private boolean saturatedNotified;
    /** Game time when this controller was configured. */
    private long deployedAtGameTime;
    /** Tie-breaker for {@link #deployedAfter} when game times match. */
    private int deploymentOrdinal;
    /**
     * Snapshot handed back to tryAcquirePrecipitation whenever a heartbeat fails; it is saved
     * under WeatherFallback.
     */
    @Nullable
    private NineHeavensThunderWeatherSavedData.WeatherSnapshot weatherFallback;

    // Ledger of changed blocks: positions, original states, placed kinds and saved
    // block-entity NBT. Removed rows stay in place; the index points at active rows.
    private final Long2IntOpenHashMap ledgerRowByPosition = new Long2IntOpenHashMap();
    /**
     * ledgerPositions, ledgerOriginalStates and ledgerPlacedKinds are parallel lists indexed by
     * row. A row is active only while ledgerRowByPosition maps its position back to that same row.
     */
    private final LongArrayList ledgerPositions = new LongArrayList();
    private final ArrayList<BlockState> ledgerOriginalStates = new ArrayList<>();
    private final ByteArrayList ledgerPlacedKinds = new ByteArrayList();
    /**
     * Keyed by row rather than position. removeLedgerRow drops the entry, so a dead row carries no
     * tag.
     */
    private final Int2ObjectOpenHashMap<CompoundTag> ledgerBlockEntityTags = new Int2ObjectOpenHashMap<>();
    /**
     * Count of active rows, which is what ledgerSize reports. The lists keep dead rows, so their
     * size can be larger.
     */
    private int activeLedgerRows;
    // Columns still to be converted for the current expansion step.
    private final ArrayDeque<PendingColumn> pendingColumns = new ArrayDeque<>();
    // Per-column vertical ranges and sect-dome exclusions the storm covers. Staged
    // ranges are committed once an expansion step completes.
    private final Long2LongOpenHashMap committedTerrainRanges = new Long2LongOpenHashMap();
    /**
     * For each column, a sorted list of disjoint Y ranges inside the committed range that lie in a
     * sect dome and do not count as covered.
     */
    private final Long2ObjectOpenHashMap<LongArrayList> committedDomeExclusionRanges = new Long2ObjectOpenHashMap<>();
    /**
     * Staged twins of the committed maps. They collect ranges while a ring converts;
     * commitCompletedExpansion copies them into the committed maps, and abandonPendingExpansion or
     * beginRelease discards them.
     */
    private final Long2LongOpenHashMap stagedTerrainRanges = new Long2LongOpenHashMap();
    private final Long2ObjectOpenHashMap<LongArrayList> stagedDomeExclusionRanges = new Long2ObjectOpenHashMap<>();
    // Restore queues, ordered from the outermost radius inward.
    private final IntArrayFIFOQueue terrainRestoreQueue = new IntArrayFIFOQueue();
    /**
     * Rows that isDecorationRestoreRow selects; they are restored only after the terrain queue is
     * empty.
     */
    private final IntArrayFIFOQueue decorationRestoreQueue = new IntArrayFIFOQueue();
    /**
     * Active rows per radius bucket, counted over both queues. refreshRestoreFrontier turns the
     * outermost non-zero bucket into restoreFrontierRadius.
     */
    private final int[] remainingRowsByRadius = new int[RESTORE_RADIUS_BUCKET_COUNT];
    /**
     * False until the first rebuildRestoreQueues, so addLedgerEntry and removeLedgerRow leave the
     * bucket counts alone during channeling.
     */
    private boolean restoreRadiusBucketsReady;
    /**
     * A decoration pass visits the queue once. This counts the rows left in the current pass, and
     * the three flags below record what the pass saw for finishDecorationRestorePass.
     */
    private int decorationPassRemaining;
    private boolean decorationPassMadeProgress;
    private boolean decorationPassHadExternalDeferral;
    private boolean decorationPassHadSupportBlocked;
    /**
     * Once set, support-blocked decoration rows are closed with their fallback instead of being
     * requeued. Only clearRestoreQueues resets it.
     */
    private boolean resolvingUnsupportedDecorations;
    // Neighbour notifications deferred for hidden and restored decorations.
    private final ArrayDeque<NeighborNotification> pendingHideNeighborUpdates = new ArrayDeque<>();
    /**
     * Notifications for cells restored or closed during release. They are saved, and the storm is
     * not discarded while any remain.
     */
    private final ArrayDeque<NeighborNotification> pendingRestoreNeighborUpdates = new ArrayDeque<>();
    // Suspended entity UUID to the UUID of its ice shell.
    private final Map<UUID, UUID> suspensionShells = new LinkedHashMap<>();
    /**
     * MAX_VALUE before the restore buckets exist, then the outermost bucket that still has rows,
     * then -1 once none remain. releaseSuspensionsBeyond frees entities outside it.
     */
    private double restoreFrontierRadius = Double.MAX_VALUE;
    /**
     * NaN when no expansion step is in flight. A finite value is the radius that the current ring
     * will commit to.
     */
    private double pendingExpansionRadius = Double.NaN;
    // Held projectiles and their anchor positions; not saved.
    private final LinkedHashMap<UUID, Vec3> frozenProjectiles = new LinkedHashMap<>();

    /**
     * resolveOwner returns this entity when its UUID matches ownerUuid, and sweepFreeze passes it
     * to new freeze shells.
     */
    @Nullable
    private LivingEntity gameTestOwnerOverride;
    /**
     * Replaces INSPECTION_BUDGET_PER_TICK when positive. -1 means the default applies, and
     * configure resets it to -1.
     */
    private int gameTestInspectionBudget = -1;

    /**
     * Counts ticks since the last renewChannelLease for non-NPC owners. It is reset by configure
     * and on load.
     */
    private int ticksSinceLease;
    /**
     * Consecutive ticks without a live owner. It returns to 0 as soon as the owner resolves again.
     */
    private int ownerMissingTicks;
    /**
     * Ensures releaseWeather acts only once. It is not saved, so a loaded storm releases its
     * weather claim again on its first restoring tick.
     */
    private boolean weatherReleased;

    public GlacierBurialEntity(EntityType<? extends GlacierBurialEntity> type, Level level) {
        super(type, level);
        // Absent keys return -1. hasLedgerEntry, isActiveLedgerRow and the double-plant paths rely
        // on this to tell a missing position apart from row 0.
        this.ledgerRowByPosition.defaultReturnValue(-1);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public void configure(UUID owner, boolean npcOwner, Vec3 center) {
        // Rejecting nulls here keeps an ownerless storm from reaching the tick, where it would be
        // discarded.
        if (owner == null || center == null) {
            throw new IllegalArgumentException("Glacier Burial requires an owner and a center");
        }
        this.ownerUuid = owner;
        this.npcOwned = npcOwner;
        this.phase = Phase.CHANNELING;
        this.releaseReason = ReleaseReason.NONE;
        this.radius = 0.0D;
        this.channelTicks = 0;
        this.saturatedNotified = false;
        this.deployedAtGameTime = this.m_9236_().m_46467_();
        this.deploymentOrdinal = 0;
        // Clearing the ledger also resets the radius buckets and the restore frontier, so rows
        // from an earlier use are forgotten rather than restored.
        this.clearLedger();
        this.pendingColumns.clear();
        this.committedTerrainRanges.clear();
        this.committedDomeExclusionRanges.clear();
        this.clearStagedTerrainCoverage();
        this.clearRestoreQueues();
        this.pendingHideNeighborUpdates.clear();
        this.pendingRestoreNeighborUpdates.clear();
        this.pendingExpansionRadius = Double.NaN;
        this.ticksSinceLease = 0;
        this.ownerMissingTicks = 0;
        this.weatherReleased = false;
        this.gameTestInspectionBudget = -1;
        this.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
    }

    public void rememberWeatherFallback(@Nullable NineHeavensThunderWeatherSavedData.WeatherSnapshot snapshot) {
        // A null snapshot leaves the earlier one in place, so a failed acquire does not erase a
        // saved fallback.
        if (snapshot != null) {
            this.weatherFallback = snapshot;
        }
    }

    public void renewChannelLease() {
        // A player-owned storm must get this call often enough that no more than 10 counted
        // channeling ticks pass between renewals, or tickChanneling releases it with OWNER_LOST.
        // NPC-owned storms ignore the lease.
        this.ticksSinceLease = 0;
    }

    public boolean isChanneling() {
        // A removed controller reports false even while its phase field still says CHANNELING.
        return this.phase == Phase.CHANNELING && !this.m_213877_();
    }

    public Phase phase() {
        return this.phase;
    }

    public ReleaseReason releaseReason() {
        return this.releaseReason;
    }

    public double radius() {
        return this.radius;
    }

    /**
     * Unlike retainsCommittedTerrainCell, this answers false once release begins, so it holds only
     * for a storm that is still channeling in the given level.
     */
    public boolean coversCommittedTerrainCell(ServerLevel server, BlockPos pos) {
        return this.isChanneling() && this.m_9236_() == server
                && this.retainsCommittedTerrainCell(server, pos);
    }

    /** Whether {@code pos} lies inside this storm's committed terrain coverage. */
    public boolean retainsCommittedTerrainCell(ServerLevel server, BlockPos pos) {
        // A mismatched level, a removed controller or a null pos answers false. Neither the staged
        // ring nor the ledger rows are consulted here.
        if (this.m_213877_() || this.m_9236_() != server || pos == null) {
            return false;
        }
        return terrainCoverageCovers(pos, Mth.m_14107_(this.m_20185_()), Mth.m_14107_(this.m_20189_()), this.radius,
                this.committedTerrainRanges, this.committedDomeExclusionRanges);
    }

    /**
     * Used during restore. A cell counts if it still has an active ledger row, even outside the
     * committed coverage, or if it lies inside that coverage.
     */
    public boolean retainsTerrainCellForRestore(ServerLevel server, BlockPos pos) {
        return !this.m_213877_()
                && this.m_9236_() == server
                && pos != null
                && (this.hasLedgerEntry(pos.m_121878_())
                || this.retainsCommittedTerrainCell(server, pos));
    }

    /**
     * Orders storms by game time, then ordinal, then unsigned UUID, so for two distinct
     * controllers with different UUIDs exactly one of a.deployedAfter(b) and b.deployedAfter(a) is
     * true. Example: with the same game time and ordinals 7 and 12, the storm with 12 is the later
     * one.
     */
    public boolean deployedAfter(GlacierBurialEntity other) {
        if (other == null || other == this) {
            return false;
        }
        int time = Long.compare(this.deployedAtGameTime, other.deployedAtGameTime);
        if (time != 0) {
            return time > 0;
        }
        int ordinal = Integer.compare(this.deploymentOrdinal, other.deploymentOrdinal);
        if (ordinal != 0) {
            return ordinal > 0;
        }
        // Fall back to UUID order so the relation stays total.
        return compareUuid(this.m_20148_(), other.m_20148_()) > 0;
    }

    public long deployedAtGameTime() {
        return this.deployedAtGameTime;
    }

    public int deploymentOrdinal() {
        return this.deploymentOrdinal;
    }

    /**
     * True while ledger rows or restore notifications remain. Pending hide notifications alone do
     * not count.
     */
    public boolean hasRestoreWork() {
        return this.ledgerSize() > 0 || !this.pendingRestoreNeighborUpdates.isEmpty();
    }

    /**
     * Compares both halves as unsigned values, unlike UUID.compareTo, which compares signed longs.
     */
    private static int compareUuid(UUID left, UUID right) {
        int most = Long.compareUnsigned(left.getMostSignificantBits(), right.getMostSignificantBits());
        return most != 0
                ? most
                : Long.compareUnsigned(left.getLeastSignificantBits(), right.getLeastSignificantBits());
    }

    /**
     * The broadest coverage test. It checks an active ledger row first, then the committed ranges
     * at the committed radius, then the staged ranges at the in-flight radius, so cells of a ring
     * that is still converting count before that ring commits.
     */
    public boolean coversActiveTerrainCell(ServerLevel server, BlockPos pos) {
        if (!this.isChanneling() || this.m_9236_() != server || pos == null) {
            return false;
        }
        if (this.hasLedgerEntry(pos.m_121878_())) {
            return true;
        }
        int centerX = Mth.m_14107_(this.m_20185_());
        int centerZ = Mth.m_14107_(this.m_20189_());
        if (terrainCoverageCovers(pos, centerX, centerZ, this.radius,
                this.committedTerrainRanges, this.committedDomeExclusionRanges)) {
            return true;
        }
        return Double.isFinite(this.pendingExpansionRadius)
                && terrainCoverageCovers(pos, centerX, centerZ, this.pendingExpansionRadius,
                this.stagedTerrainRanges, this.stagedDomeExclusionRanges);
    }

    /** Copy of the committed coverage plus the exact ledger positions. */
    public TerrainCoverageSnapshot terrainCoverageSnapshot() {
        // Sorted so that TerrainCoverageSnapshot.covers can binary-search it. The maps are copied
        // so that later expansion or restore leaves the snapshot unchanged.
        long[] exactLedgerPositions = this.ledgerRowByPosition.keySet().toLongArray();
        java.util.Arrays.sort(exactLedgerPositions);
        return new TerrainCoverageSnapshot(
                Mth.m_14107_(this.m_20185_()),
                Mth.m_14107_(this.m_20189_()),
                this.radius,
                new Long2LongOpenHashMap(this.committedTerrainRanges),
                deepCopyExclusionRanges(this.committedDomeExclusionRanges),
                exactLedgerPositions);
    }

    /**
     * Checks the column offset against a circle, then the column's packed Y range, then the dome
     * exclusions. Example: with exclusions [(10,12),(20,25)] and Y 15, 15 is neither below 10 nor
     * at most 12, and it is below 20, so the cell is covered; Y 22 falls inside the second range
     * and is not covered.
     */
    private static boolean terrainCoverageCovers(
            BlockPos pos, int centerX, int centerZ, double committedRadius,
            Long2LongOpenHashMap ranges, Long2ObjectOpenHashMap<LongArrayList> domeExclusions) {
        int dx = pos.m_123341_() - centerX;
        int dz = pos.m_123343_() - centerZ;
        // Squaring in doubles avoids int overflow for distant positions.
        if ((double) dx * dx + (double) dz * dz > committedRadius * committedRadius) {
            return false;
        }
        long column = columnKey(pos.m_123341_(), pos.m_123343_());
        if (!ranges.containsKey(column)) {
            return false;
        }
        long verticalRange = ranges.get(column);
        int minY = (int) (verticalRange >> 32);
        int maxY = (int) verticalRange;
        if (pos.m_123342_() < minY || pos.m_123342_() > maxY) {
            return false;
        }
        LongArrayList excludedRanges = domeExclusions.get(column);
        if (excludedRanges == null) {
            return true;
        }
        // Exclusion ranges are kept sorted by Y.
        for (int i = 0; i < excludedRanges.size(); i++) {
            long excluded = excludedRanges.getLong(i);
            int excludedMinY = (int) (excluded >> 32);
            int excludedMaxY = (int) excluded;
            if (pos.m_123342_() < excludedMinY) {
                return true;
            }
            if (pos.m_123342_() <= excludedMaxY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Min Y goes in the high 32 bits and max Y, masked to 32 bits, in the low ones, so a negative
     * max does not spread its sign into the min. Readers recover the two values with >> 32 and an
     * int cast.
     */
    private static long packVerticalRange(int minY, int maxY) {
        return ((long) minY << 32) | (maxY & 0xffff_ffffL);
    }

    /**
     * Inserts a range into a column's sorted list and merges it with any range it overlaps or
     * touches. Example: with the list [(0,2),(10,12)] and a new range (3,5), the scan stops at
     * (0,2) because 2 + 1 is not below 3, the merge absorbs it into (0,5), and (10,12) starts
     * above 6, so the result is [(0,5),(10,12)].
     */
    private static void addDomeExclusionRange(
            Long2ObjectOpenHashMap<LongArrayList> exclusions, long column, int minY, int maxY) {
        // An empty range, where min is above max, adds nothing, not even an empty list for the
        // column.
        if (minY > maxY) {
            return;
        }
        LongArrayList ranges = exclusions.computeIfAbsent(column, ignored -> new LongArrayList());
        int insertAt = 0;
        while (insertAt < ranges.size()
                && (int) ranges.getLong(insertAt) + 1L < minY) {
            insertAt++;
        }
        while (insertAt < ranges.size()) {
            long current = ranges.getLong(insertAt);
            int currentMin = (int) (current >> 32);
            int currentMax = (int) current;
            if (currentMin > maxY + 1L) {
                break;
            }
            minY = Math.min(minY, currentMin);
            maxY = Math.max(maxY, currentMax);
            ranges.removeLong(insertAt);
        }
        ranges.add(insertAt, packVerticalRange(minY, maxY));
    }

    /**
     * Copies each list, so the snapshot's exclusions stay fixed while the storm keeps changing its
     * own.
     */
    private static Long2ObjectOpenHashMap<LongArrayList> deepCopyExclusionRanges(
            Long2ObjectOpenHashMap<LongArrayList> source) {
        Long2ObjectOpenHashMap<LongArrayList> copy = new Long2ObjectOpenHashMap<>();
        for (ObjectIterator<Long2ObjectMap.Entry<LongArrayList>> iterator =
             source.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            Long2ObjectMap.Entry<LongArrayList> entry = iterator.next();
            copy.put(entry.getLongKey(), new LongArrayList(entry.getValue()));
        }
        return copy;
    }

    public int channelTicks() {
        return this.channelTicks;
    }

    public int ledgerSize() {
        return this.activeLedgerRows;
    }

    public int pendingColumnCountForGameTest() {
        return this.pendingColumns.size();
    }

    public boolean hasActiveLedgerEntryForGameTest(BlockPos pos) {
        return pos != null && this.hasLedgerEntry(pos.m_121878_());
    }

    /** Runs the production conversion of one cell for the owner, with a budget of one change. */
    public void convertBlockForGameTest(ServerLevel server, LivingEntity owner, BlockPos pos) {
        // The fresh budget allows one inspection and one change, so at most one block is
        // converted.
        this.convertBlock(server, owner, pos.m_7949_(), server.m_8055_(pos), new ConversionBudget(1, 1));
    }

    /** Finds a cell covered by the staged expansion but not yet committed, if any. */
    @Nullable
    public BlockPos stagedTerrainColumnForGameTest() {
        // Walks the staged columns top-down and returns the first cell that the active test
        // accepts but the committed test rejects. The order of columns follows the hash map.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        for (LongIterator iterator = this.stagedTerrainRanges.keySet().iterator(); iterator.hasNext(); ) {
            long column = iterator.next();
            long range = this.stagedTerrainRanges.get(column);
            int x = (int) (column >> 32);
            int z = (int) column;
            int minY = (int) (range >> 32);
            int maxY = (int) range;
            for (int y = maxY; y >= minY; y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (this.coversActiveTerrainCell(server, candidate)
                        && !this.coversCommittedTerrainCell(server, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public boolean hasCommittedTerrainColumnForGameTest(BlockPos pos) {
        return pos != null
                && this.committedTerrainRanges.containsKey(columnKey(pos.m_123341_(), pos.m_123343_()));
    }

    public int stagedDomeExclusionColumnCountForGameTest() {
        return this.stagedDomeExclusionRanges.size();
    }

    /** Marks a single cell as committed coverage, growing the radius to reach it. */
    public void seedCommittedTerrainCoverageForGameTest(BlockPos pos) {
        if (pos == null) {
            return;
        }
        // Grows the radius to the exact column distance so that the circle test in
        // terrainCoverageCovers passes. The column's range becomes the single Y of pos and
        // replaces any earlier range.
        int dx = pos.m_123341_() - Mth.m_14107_(this.m_20185_());
        int dz = pos.m_123343_() - Mth.m_14107_(this.m_20189_());
        this.radius = Math.max(this.radius, Math.sqrt((double) dx * dx + (double) dz * dz));
        this.committedTerrainRanges.put(columnKey(pos.m_123341_(), pos.m_123343_()),
                packVerticalRange(pos.m_123342_(), pos.m_123342_()));
    }

    /** Overrides the per-tick conversion inspection budget. */
    public void setConversionInspectionBudgetForGameTest(int inspectionsPerTick) {
        // Values below 1 become 1. configure resets the field to -1, so a reconfigure drops the
        // override.
        this.gameTestInspectionBudget = Math.max(1, inspectionsPerTick);
    }

    public static boolean skipsExistingStormTerrainForGameTest(BlockState state) {
        return state != null && isAlreadyIce(state);
    }

    public boolean placeTrackedSnowForGameTest(ServerLevel server, BlockPos pos) {
        if (server == null || pos == null || this.m_9236_() != server || !this.isChanneling()) {
            return false;
        }
        // An existing row counts as success only if it is a snow row and the cell still holds the
        // snow state, so two calls on the same cell both return true.
        int existingRow = this.ledgerRowByPosition.get(pos.m_121878_());
        if (existingRow >= 0) {
            return this.ledgerPlacedKinds.getByte(existingRow) == PLACED_SNOW
                    && server.m_8055_(pos).m_60713_(Blocks.f_50125_);
        }
        // Requires air at pos and, directly below, one of the four non-snow states that
        // isAlreadyIce lists. The original is recorded as air, which readLedger keeps only for
        // snow rows.
        BlockState support = server.m_8055_(pos.m_7495_());
        if (!server.m_8055_(pos).m_60795_()
                || !(support.m_60713_(Blocks.f_50126_) || support.m_60713_(Blocks.f_50354_)
                || support.m_60713_(Blocks.f_50568_) || support.m_60713_(Blocks.f_50449_))) {
            return false;
        }
        if (!server.m_7731_(pos, Blocks.f_50125_.m_49966_(), BLOCK_UPDATE_FLAGS)) {
            return false;
        }
        this.addLedgerEntry(pos.m_121878_(), Blocks.f_50016_.m_49966_(), PLACED_SNOW, null);
        return this.hasLedgerEntry(pos.m_121878_());
    }

    public boolean placeTrackedPackedIceForGameTest(ServerLevel server, BlockPos pos, BlockState original) {
        // Refuses cells that already have a row, writes the packed-ice kind's state, and records
        // the caller's original, so a later restore writes that original back.
        if (server == null || pos == null || original == null || this.m_9236_() != server
                || !this.isChanneling() || this.hasLedgerEntry(pos.m_121878_())) {
            return false;
        }
        if (!server.m_7731_(pos, Blocks.f_50354_.m_49966_(), BLOCK_UPDATE_FLAGS)) {
            return false;
        }
        this.addLedgerEntry(pos.m_121878_(), original, PLACED_PACKED_ICE, null);
        return this.hasLedgerEntry(pos.m_121878_());
    }

    @Nullable
    public UUID ownerUuid() {
        return this.ownerUuid;
    }

    public boolean isNpcOwned() {
        return this.npcOwned;
    }

    /**
     * Does nothing when the level's f_46443_ flag is set. On a server level, an ownerless
     * controller is discarded, time stasis skips the whole tick, and GlacierBurialHandler is told
     * the controller is present before the phase work runs.
     */
    @Override
    public void m_8119_() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.m_146870_();
            return;
        }
        if (this.ownerUuid == null) {
            this.m_146870_();
            return;
        }
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        // Runs in both phases but after the stasis check, so on paused ticks the handler is not
        // notified from here.
        GlacierBurialHandler.onControllerSeen(this);

        if (this.phase == Phase.CHANNELING) {
            this.tickChanneling(server);
        } else {
            this.tickRestoring(server);
        }
    }

    /**
     * Calling this again, or on a removed controller, does nothing. A null reason becomes
     * RELEASED.
     */
    public void beginRelease(ReleaseReason reason) {
        if (this.phase == Phase.RESTORING || this.m_213877_()) {
            return;
        }
        this.phase = Phase.RESTORING;
        this.releaseReason = reason == null ? ReleaseReason.RELEASED : reason;
        // Must run before pendingColumns is cleared, because it uses the queued columns to find
        // notifications that belong to columns that never finished.
        this.retainCompletedHideNeighborUpdatesBeforeRelease();
        this.pendingColumns.clear();
        this.pendingExpansionRadius = Double.NaN;
        this.clearStagedTerrainCoverage();
        this.frozenProjectiles.clear();
        // The in-flight ring has already been abandoned, so the queues hold only rows that are
        // already in the ledger, outermost bucket first.
        this.rebuildRestoreQueues();
        GlacierBurialHandler.onStormReleased(this);
        if (this.m_9236_() instanceof ServerLevel server) {
            // releaseWeather is guarded by weatherReleased, so the later call from tickRestoring
            // does nothing.
            this.releaseWeather(server);
            server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_144205_, SoundSource.PLAYERS, 0.8F, 0.7F);
            GlacierBurialHandler.notifyReleased(server, this, this.releaseReason);
        }
    }

    public void setGameTestOwnerOverride(@Nullable LivingEntity owner) {
        this.gameTestOwnerOverride = owner;
    }

    /** Restores everything immediately for GameTest cleanup. */
    public void forceRestoreAllForGameTest(ServerLevel server) {
        this.beginRelease(ReleaseReason.TEST_CLEANUP);
        // guard allows one round per row or queued entry, plus one. A row that keeps deferring
        // therefore ends in the exception instead of an endless loop.
        int guard = this.ledgerSize() + this.terrainRestoreQueue.size()
                + this.decorationRestoreQueue.size() + 1;
        while (this.ledgerSize() > 0 && guard-- > 0) {
            this.restoreBudgeted(server, this.ledgerSize());
        }
        if (this.ledgerSize() > 0) {
            throw new IllegalStateException("Glacier Burial GameTest cleanup left " + this.ledgerSize()
                    + " unresolved terrain rows");
        }
        // Hide notifications are dropped, and restore notifications are flushed with no budget
        // limit and with revalidation.
        this.pendingHideNeighborUpdates.clear();
        flushNeighborUpdates(server, this.pendingRestoreNeighborUpdates, Integer.MAX_VALUE, true);
        if (!this.pendingRestoreNeighborUpdates.isEmpty()) {
            throw new IllegalStateException("Glacier Burial GameTest cleanup left "
                    + this.pendingRestoreNeighborUpdates.size() + " unloaded decoration neighbour notifications");
        }
        // A negative frontier releases every suspension, whatever its distance.
        this.releaseSuspensionsBeyond(server, -1.0);
        this.m_146870_();
    }

    public int suspensionCountForGameTest() {
        return this.suspensionShells.size();
    }

    public double restoreFrontierRadiusForGameTest() {
        return this.restoreFrontierRadius;
    }

    /**
     * The order matters: owner checks come first, then expansion, conversion and commit, so a ring
     * whose columns all finish this tick commits before the sweeps read the radius.
     */
    private void tickChanneling(ServerLevel server) {
        LivingEntity owner = this.resolveOwner(server);
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            this.ownerMissingTicks++;
            // A live owner is needed on 11 consecutive ticks before the channel ends. Until then
            // the tick returns early and nothing else runs.
            if (this.ownerMissingTicks > OWNER_LEASE_GRACE_TICKS) {
                this.beginRelease(ReleaseReason.OWNER_LOST);
            }
            return;
        }
        this.ownerMissingTicks = 0;
        if (TimeStasisHandler.isEntityStopped(owner)) {
            // The storm pauses while its owner is stopped in time.
            return;
        }
        if (this.npcOwned) {
            // The NPC cap is checked before channelTicks increments. Player-owned storms count
            // lease ticks instead.
            if (this.channelTicks > NPC_CHANNEL_HARD_CAP_TICKS) {
                this.beginRelease(ReleaseReason.OWNER_LOST);
                return;
            }
        } else {
            this.ticksSinceLease++;
            if (this.ticksSinceLease > OWNER_LEASE_GRACE_TICKS) {
                this.beginRelease(ReleaseReason.OWNER_LOST);
                return;
            }
        }
        this.channelTicks++;
        this.heartbeatWeather(server);
        this.expand(server);
        this.processConversions(server, owner);
        this.commitCompletedExpansion();
        if (this.pendingColumns.isEmpty() && !Double.isFinite(this.pendingExpansionRadius)) {
            // Hidden-decoration notifications drain only between expansion steps.
            flushNeighborUpdates(server, this.pendingHideNeighborUpdates,
                    NEIGHBOR_UPDATE_BUDGET_PER_TICK, false);
        }
        // Both sweeps use the radius committed so far, so a ring that is still converting does not
        // freeze or suspend entities yet.
        if (this.channelTicks % SWEEP_INTERVAL_TICKS == 0) {
            this.sweepFreeze(server, owner);
            this.sweepSuspend(server, owner);
        }
        if (this.channelTicks % PROJECTILE_SWEEP_INTERVAL_TICKS == 0) {
            this.sweepProjectiles(server);
        }
        // Holding runs every tick, even when no sweep ran, and moves caught projectiles back to
        // their anchors.
        this.holdFrozenProjectiles(server);
        this.emitBlizzardPresentation(server);
        // Snow settles only while channeling, and restore removes the snow rows like any other
        // rows.
        this.settleSnowOnIce(server);
    }

    private void heartbeatWeather(ServerLevel server) {
        // The weather heartbeat is tied to the level whose key equals Level.f_46428_. Storms in
        // other levels skip weather entirely.
        if (server.m_46472_() != Level.f_46428_) {
            return;
        }
        if (this.channelTicks % WEATHER_HEARTBEAT_INTERVAL_TICKS != 1) {
            return;
        }
        BlockPos anchor = this.m_20183_();
        // When the heartbeat reports failure, the storm tries to acquire precipitation, passing
        // its saved fallback and keeping any non-null snapshot that comes back. The precipitation
        // heartbeat is sent either way.
        if (!NineHeavensThunderWeatherSavedData.heartbeat(server, this.m_20148_(), anchor)) {
            this.rememberWeatherFallback(NineHeavensThunderWeatherSavedData.tryAcquirePrecipitation(
                    server, this.m_20148_(), anchor, this.weatherFallback).snapshot());
        }
        NineHeavensThunderWeatherSavedData.heartbeatPrecipitation(server, this.m_20148_(), anchor);
    }

    /**
     * Guarded by weatherReleased, so beginRelease, tickRestoring and removal can all call it.
     */
    private void releaseWeather(ServerLevel server) {
        if (this.weatherReleased) {
            return;
        }
        this.weatherReleased = true;
        NineHeavensThunderWeatherSavedData.release(server, this.m_20148_());
    }

    /**
     * Starts one expansion step. It returns while columns, an in-flight radius or hide
     * notifications remain, or once the radius is at MAX_RADIUS or the ledger is full. Example:
     * from radius 0 to 0.25, only dx = 0 leaves a non-negative remainder, maxDz is 0, and only the
     * center column is queued.
     */
    private void expand(ServerLevel server) {
        if (!this.pendingColumns.isEmpty() || Double.isFinite(this.pendingExpansionRadius)
                || !this.pendingHideNeighborUpdates.isEmpty()) {
            return;
        }
        double previous = this.radius;
        double next = Math.min(MAX_RADIUS, previous + EXPANSION_PER_TICK);
        if (next <= previous || this.ledgerSize() >= MAX_LEDGER_ENTRIES) {
            return;
        }
        this.pendingExpansionRadius = next;

        int centerX = Mth.m_14107_(this.m_20185_());
        int centerZ = Mth.m_14107_(this.m_20189_());
        double previousSq = previous * previous;
        double nextSq = next * next;
        int bound = Mth.m_14165_(next);

        // Enqueue only the columns in the ring between the previous and next radius.
        for (int dx = -bound; dx <= bound; dx++) {
            // Columns are enumerated by dx and non-negative dz, then mirrored to z - dz, so each
            // non-zero dz is queued twice with opposite signs.
            double remainingNext = nextSq - (double) dx * dx;
            if (remainingNext < 0.0D) {
                continue;
            }
            int maxDz = (int) Math.floor(Math.sqrt(remainingNext));
            double remainingPrevious = previousSq - (double) dx * dx;
            // Start one column inside the previous rim for this dx.
            int firstCandidate = remainingPrevious > 0.0D
                    ? Math.max(0, (int) Math.floor(Math.sqrt(remainingPrevious)) - 1)
                    : 0;
            // The start skips the interior that is already converted. Example: with previous 2.0
            // and next 2.25 at dx 1, the start is floor(sqrt(3)) - 1 = 0; dz 0 and 1 fail the
            // previous-radius test, and dz 2 (distance squared 5, at most 5.0625) is queued as
            // offsets (1, 2) and (1, -2).
            for (int dz = firstCandidate; dz <= maxDz; dz++) {
                double distSq = (double) dx * dx + (double) dz * dz;
                // The previous > 0 guard lets the first step queue the center column, whose
                // distance 0 would otherwise equal previousSq.
                if ((previous > 0.0D && distSq <= previousSq) || distSq > nextSq) {
                    continue;
                }
                this.enqueueColumn(centerX + dx, centerZ + dz);
                if (dz != 0) {
                    this.enqueueColumn(centerX + dx, centerZ - dz);
                }
            }
        }
        // An empty ring commits immediately.
        this.commitCompletedExpansion();
    }

    private void enqueueColumn(int x, int z) {
        // Columns beyond the cap are dropped rather than deferred, so this step does not convert
        // them.
        if (this.pendingColumns.size() >= PENDING_COLUMNS_MAX) {
            return;
        }
        this.pendingColumns.addLast(PendingColumn.initial(x, z));
    }

    /**
     * Acts only when the ring's queue is empty and a step is in flight. Each staged column's range
     * and exclusion list replaces the committed entry for that column, and the radius then moves
     * to the in-flight value.
     */
    private void commitCompletedExpansion() {
        if (!this.pendingColumns.isEmpty() || !Double.isFinite(this.pendingExpansionRadius)) {
            return;
        }
        for (LongIterator iterator = this.stagedTerrainRanges.keySet().iterator(); iterator.hasNext(); ) {
            long column = iterator.next();
            this.committedTerrainRanges.put(column, this.stagedTerrainRanges.get(column));
        }
        for (ObjectIterator<Long2ObjectMap.Entry<LongArrayList>> iterator =
             this.stagedDomeExclusionRanges.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            Long2ObjectMap.Entry<LongArrayList> entry = iterator.next();
            this.committedDomeExclusionRanges.put(entry.getLongKey(), new LongArrayList(entry.getValue()));
        }
        this.clearStagedTerrainCoverage();
        // The radius moves only after all ranges are in place, so coverage queries do not pair the
        // new radius with old ranges.
        this.radius = this.pendingExpansionRadius;
        this.pendingExpansionRadius = Double.NaN;
    }

    /**
     * The radius stays at the last committed value and the staged coverage is discarded. Ledger
     * rows that the abandoned ring already added stay, and restore puts them back.
     */
    private void abandonPendingExpansion() {
        this.pendingColumns.clear();
        this.pendingExpansionRadius = Double.NaN;
        this.clearStagedTerrainCoverage();
    }

    private void clearStagedTerrainCoverage() {
        this.stagedTerrainRanges.clear();
        this.stagedDomeExclusionRanges.clear();
    }

    /**
     * Gives one tick of conversion work to the queued columns. It stops early if the ledger is
     * full or the owner may not modify blocks, and either case abandons the in-flight ring.
     */
    private void processConversions(ServerLevel server, LivingEntity owner) {
        if (this.pendingColumns.isEmpty()) {
            return;
        }
        if (this.ledgerSize() >= MAX_LEDGER_ENTRIES) {
            this.notifySaturated(server);
            this.abandonPendingExpansion();
            return;
        }
        if (!SpellTerrainDestructionHelper.canModifyBlocks(server, owner)) {
            this.abandonPendingExpansion();
            return;
        }

        ConversionBudget budget = new ConversionBudget(
                this.gameTestInspectionBudget > 0 ? this.gameTestInspectionBudget : INSPECTION_BUDGET_PER_TICK,
                MUTATION_BUDGET_PER_TICK);
        // Each queued column is attempted at most once per tick.
        int columnsToAttempt = this.pendingColumns.size();
        // A deferred column goes to the back and the loop moves on. A paused column goes to the
        // front and ends the tick, so it resumes first next tick. A finished column is simply not
        // requeued.
        while (!this.pendingColumns.isEmpty() && budget.canWork()
                && columnsToAttempt-- > 0) {
            PendingColumn column = this.pendingColumns.pollFirst();
            ColumnWorkResult result = this.convertColumn(server, owner, column, budget);
            // Checked after every column, because one column can add many rows. Reaching the cap
            // notifies the owner once and drops the ring.
            if (this.ledgerSize() >= MAX_LEDGER_ENTRIES) {
                this.notifySaturated(server);
                this.abandonPendingExpansion();
                return;
            }
            if (result == null) {
                continue;
            }
            if (result.deferred()) {
                this.pendingColumns.addLast(result.cursor());
                continue;
            }
            // Budget ran out mid-column; resume it first next tick.
            this.pendingColumns.addFirst(result.cursor());
            return;
        }
    }

    @Nullable
    private ColumnWorkResult convertColumn(
            ServerLevel server, LivingEntity owner, PendingColumn column, ConversionBudget budget) {
        int x = column.x();
        int z = column.z();
        // A null chunk result defers the column instead of loading the chunk.
        LevelChunk chunk = server.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) {
            return ColumnWorkResult.deferred(column);
        }
        int nextY = column.nextY();
        int scanFloorExclusive = column.scanFloorExclusive();
        int scanTopInclusive = column.scanTopInclusive();
        boolean waterContinuation = column.waterContinuation();
        // The first visit sets the scan window. Example: with the storm at Y 64 and both surface
        // heights at 70, scanTop is 70, the floor is min(70 - 24, 64 - 8) = 46, and the top is
        // max(70, 64 + 24) = 88, so the scan starts at 88.
        if (nextY == UNINITIALIZED_SCAN_Y) {
            // Computing the window spends one inspection.
            if (!budget.canWork()) {
                return ColumnWorkResult.paused(column);
            }
            budget.inspect();
            int scanTop = this.terrainScanTop(chunk, x, z);
            // A scanTop below server.m_141937_() finishes the column without staging any range.
            if (scanTop < server.m_141937_()) {
                return null;
            }
            scanFloorExclusive = Math.min(
                    scanTop - COLUMN_SCAN_MAX,
                    Mth.m_14107_(this.m_20186_()) - 8);
            scanTopInclusive = Math.max(scanTop, Mth.m_14107_(this.m_20186_()) + COLUMN_SCAN_MAX);
            nextY = scanTopInclusive;
            waterContinuation = false;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan continues past the floor, toward the bottom of the level, only while
        // waterContinuation holds; otherwise it returns at the floor.
        for (int y = nextY; y >= server.m_141937_(); y--) {
            if (!budget.canWork()) {
                // On a pause, the cells already passed (y + 1 up to the top) are staged now, and
                // the resumed scan extends the same staged range downward.
                this.stageTerrainColumnRange(x, z, y + 1, scanTopInclusive);
                return ColumnWorkResult.paused(new PendingColumn(
                        x, z, y, scanFloorExclusive, scanTopInclusive, waterContinuation));
            }
            budget.inspect();
            cursor.m_122178_(x, y, z);
            BlockState state = chunk.m_8055_(cursor);
            // Dome cells are skipped before any other test and recorded as one-cell exclusions,
            // which addDomeExclusionRange merges into runs.
            if (SectProtectionDomeHandler.domeContaining(server, x + 0.5, y + 0.5, z + 0.5) != null) {
                // Cells inside a sect dome are never converted.
                addDomeExclusionRange(this.stagedDomeExclusionRanges, columnKey(x, z), y, y);
                continue;
            }
            if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)) {
                continue;
            }
            boolean water = containsWater(state);
            // In water mode, the first non-water cell ends the column: it is converted if it is
            // not air, and it becomes the bottom of the staged range.
            if (waterContinuation && !water) {
                // Below the scan floor the column continues only through water.
                if (!state.m_60795_()) {
                    this.convertBlock(server, owner, cursor.m_7949_(), state, budget);
                }
                this.commitTerrainColumnRange(x, z, y, scanTopInclusive);
                return null;
            }
            if (!state.m_60795_()) {
                this.convertBlock(server, owner, cursor.m_7949_(), state, budget);
            }
            // At floor + 1, a dry cell ends the scan, while a water cell switches to water mode so
            // the water body is frozen to its bottom. Example: with floor 46, a water cell at Y 47
            // keeps the scan going until the first non-water cell.
            if (!waterContinuation && y <= scanFloorExclusive + 1) {
                if (!water) {
                    this.commitTerrainColumnRange(x, z, y, scanTopInclusive);
                    return null;
                }
                waterContinuation = true;
            }
        }
        // Reached only when the scan hits the bottom of the level, so the staged range runs down
        // to that bottom.
        this.commitTerrainColumnRange(x, z, server.m_141937_(), scanTopInclusive);
        return null;
    }

    /**
     * This still only stages the range. It becomes committed coverage when
     * commitCompletedExpansion runs after the whole ring drains.
     */
    private void commitTerrainColumnRange(int x, int z, int minY, int maxY) {
        this.stageTerrainColumnRange(x, z, minY, maxY);
    }

    /**
     * Unites with any staged range for the column. Example: a paused scan staged 60..88, and the
     * resumed scan ends at 46, giving 46..88.
     */
    private void stageTerrainColumnRange(int x, int z, int minY, int maxY) {
        if (minY > maxY) {
            return;
        }
        long column = columnKey(x, z);
        if (this.stagedTerrainRanges.containsKey(column)) {
            long current = this.stagedTerrainRanges.get(column);
            minY = Math.min(minY, (int) (current >> 32));
            maxY = Math.max(maxY, (int) current);
        }
        this.stagedTerrainRanges.put(column, packVerticalRange(minY, maxY));
    }

    /**
     * Converts one cell and records it. Cells already in the ledger, a full ledger, barrier
     * states, states that isAlreadyIce accepts, f_50110_ and excluded terrain are left alone, so
     * re-scanning a column adds no duplicates.
     */
    private void convertBlock(
            ServerLevel server, LivingEntity owner, BlockPos pos, BlockState state, ConversionBudget budget) {
        long key = pos.m_121878_();
        if (this.hasLedgerEntry(key) || this.ledgerSize() >= MAX_LEDGER_ENTRIES) {
            return;
        }
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)) {
            return;
        }
        if (isAlreadyIce(state) || state.m_60713_(Blocks.f_50110_)) {
            return;
        }
        if (isTerrainMutationExcluded(server, pos, state)) {
            return;
        }
        // A decoration becomes air under the flags that suppress drops, and its neighbour
        // notification is queued for later. Other cells get their kind from pickPlacedKind.
        boolean hideDecoration = isTemporaryDecoration(server, pos, state);
        byte placedKind = hideDecoration ? PLACED_HIDDEN_DECORATION : pickPlacedKind(state, pos);
        BlockState placedState = placedState(placedKind);

        CompoundTag blockEntityTag = null;
        BlockEntity blockEntity = server.m_7702_(pos);
        if (blockEntity != null) {
            // A treasury container position is skipped entirely, leaving its block entity in
            // place.
            if (SectSavedData.get(server).isTreasuryContainerPosition(server, pos)) {
                return;
            }
            // Save the block entity so it can be restored with the block.
            blockEntityTag = blockEntity.m_187480_();
            // The tag is captured before the block entity is removed, so that either restore or
            // the failure branch below can rebuild it.
            server.m_46747_(pos);
        }
        boolean changed = SpellTerrainDestructionHelper.setBlock(
                server, pos, placedState,
                hideDecoration ? HIDDEN_DECORATION_UPDATE_FLAGS : BLOCK_UPDATE_FLAGS,
                owner);
        // A refused write leaves the cell unledgered. If no block entity is present afterwards, it
        // is recreated from the captured tag.
        if (!changed) {
            if (blockEntityTag != null && server.m_7702_(pos) == null) {
                BlockEntity restored = BlockEntity.m_155241_(pos, state, blockEntityTag);
                if (restored != null) {
                    server.m_151523_(restored);
                }
            }
            return;
        }

        // Only successful writes spend the change budget; inspections were already counted by the
        // column scan.
        budget.mutate();
        int ledgerBefore = this.ledgerSize();
        this.addLedgerEntry(key, state, placedKind, blockEntityTag);
        // The size comparison confirms that addLedgerEntry really added a row before a
        // notification is queued for it.
        if (hideDecoration && this.ledgerSize() > ledgerBefore) {
            this.pendingHideNeighborUpdates.addLast(
                    new NeighborNotification(key, state.m_60734_()));
        }
    }

    /**
     * Water-holding states, liquid blocks and f_152499_ are not decorations. Otherwise a state
     * qualifies when its m_60800_ value is not negative and its m_60812_ shape passes m_83281_.
     * The same shape test with a negative value makes isTerrainMutationExcluded skip the cell
     * instead.
     */
    private static boolean isTemporaryDecoration(ServerLevel server, BlockPos pos, BlockState state) {
        if (containsWater(state) || state.m_60734_() instanceof LiquidBlock) {
            return false;
        }
        if (state.m_60713_(Blocks.f_152499_) || state.m_60800_(server, pos) < 0.0F) {
            return false;
        }
        return state.m_60812_(server, pos).m_83281_();
    }

    /**
     * The six listed states, and states with a negative m_60800_ value that pass the shape test,
     * are left unconverted and are not ledgered.
     */
    private static boolean isTerrainMutationExcluded(ServerLevel server, BlockPos pos, BlockState state) {
        if (state.m_60713_(Blocks.f_50375_) || state.m_60713_(Blocks.f_152480_)
                || state.m_60713_(Blocks.f_50454_) || state.m_60713_(Blocks.f_50142_)
                || state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50446_)) {
            return true;
        }
        return state.m_60800_(server, pos) < 0.0F
                && state.m_60812_(server, pos).m_83281_();
    }

    /**
     * Takes the higher of the MOTION_BLOCKING and WORLD_SURFACE heights, capped at the storm's Y +
     * 24, so tall structures far above the storm do not raise the scan start.
     */
    private int terrainScanTop(LevelChunk chunk, int x, int z) {
        int motionTop = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        int visibleTop = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        return Math.min(Math.max(motionTop, visibleTop), Mth.m_14107_(this.m_20186_()) + COLUMN_SCAN_MAX);
    }

    private static boolean isAlreadyIce(BlockState state) {
        return state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_50449_)
                || state.m_60713_(Blocks.f_50125_);
    }

    /**
     * Water-holding states freeze to PLACED_ICE, and other liquid blocks to packed ice. Solid
     * cells use a position hash and get blue ice when its low three bits are 0, about one cell in
     * eight. Example: (1, 0, 1) hashes to 31 + 13 = 44, and 44 & 7 = 4 gives packed ice; (8, 0, 0)
     * hashes to 248, and 248 & 7 = 0 gives blue ice.
     */
    private static byte pickPlacedKind(BlockState state, BlockPos pos) {
        if (containsWater(state)) {
            return PLACED_ICE;
        }
        if (state.m_60734_() instanceof LiquidBlock) {
            return PLACED_PACKED_ICE;
        }
        // The & 7 acts on the two's complement bits, so negative coordinates also land in 0..7.
        int hash = pos.m_123341_() * 31 + pos.m_123342_() * 17 + pos.m_123343_() * 13;
        return (hash & 7) == 0 ? PLACED_BLUE_ICE : PLACED_PACKED_ICE;
    }

    private static boolean containsWater(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    /**
     * Restore compares the current block with this state to decide whether the storm's block is
     * still in place. Any kind byte other than 0, 2, 3 and 4 maps to the packed-ice state.
     */
    private static BlockState placedState(byte placedKind) {
        return switch (placedKind) {
            case PLACED_ICE -> Blocks.f_50126_.m_49966_();
            case PLACED_BLUE_ICE -> Blocks.f_50568_.m_49966_();
            case PLACED_SNOW -> Blocks.f_50125_.m_49966_();
            // The original stays in the ledger; the cell is air until restored.
            case PLACED_HIDDEN_DECORATION -> Blocks.f_50016_.m_49966_();
            default -> Blocks.f_50354_.m_49966_();
        };
    }

    /**
     * The flag is set before the lookup, so if the player list returns no player for ownerUuid,
     * the message is not retried later.
     */
    private void notifySaturated(ServerLevel server) {
        if (this.saturatedNotified) {
            return;
        }
        this.saturatedNotified = true;
        ServerPlayer owner = server.m_7654_().m_6846_().m_11259_(this.ownerUuid);
        if (owner != null) {
            owner.m_5661_(Component.m_237115_("message.teldavo_cultivation.glacier_burial.saturated"), true);
        }
    }

    /**
     * Freezes living targets inside the committed radius, using a square box cut to a circle by
     * the distance test. Existing shells are refreshed without counting against the new-shell cap;
     * new shells stop at 64 per sweep, or once refreshed plus new shells reach 200.
     */
    private void sweepFreeze(ServerLevel server, LivingEntity owner) {
        double sweepRadius = this.radius;
        if (sweepRadius <= 0.5D) {
            return;
        }
        AABB box = new AABB(
                this.m_20185_() - sweepRadius, this.m_20186_() - FREEZE_DOWN_REACH, this.m_20189_() - sweepRadius,
                this.m_20185_() + sweepRadius, this.m_20186_() + FREEZE_UP_REACH, this.m_20189_() + sweepRadius);

        int frozenThisSweep = 0;
        int liveShells = 0;
        for (LivingEntity target : server.m_6443_(LivingEntity.class, box, candidate ->
                GlacierBurialTargetRules.canTarget(server, owner, candidate))) {
            double dx = target.m_20185_() - this.m_20185_();
            double dz = target.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz > sweepRadius * sweepRadius) {
                continue;
            }
            IceShellEntity existing = findGlacierShell(server, target);
            if (existing != null) {
                // liveShells counts only the shells met so far in this sweep, so when the 200 cap
                // is reached depends on the order in which the query returns targets.
                liveShells++;
                existing.refreshGlacierBurial(FREEZE_DURATION_TICKS, FREEZE_REFRESH_THRESHOLD_TICKS);
                continue;
            }
            // canTarget filters the query itself, but canApply is checked only for targets that
            // would get a new shell, so existing shells are refreshed even where canApply would
            // refuse.
            if (frozenThisSweep >= MAX_FREEZES_PER_SWEEP
                    || liveShells + frozenThisSweep >= MAX_ACTIVE_FREEZE_SHELLS
                    || !GlacierBurialTargetRules.canApply(server, owner, target)) {
                continue;
            }
            IceShellEntity shell = IceShellEntity.createGlacierBurial(
                    server, target, FREEZE_DURATION_TICKS, this.ownerUuid);
            if (this.gameTestOwnerOverride != null) {
                shell.setGlacierOwnerOverrideForGameTest(this.gameTestOwnerOverride);
            }
            // The counter rises only when the level accepts the shell.
            if (server.m_7967_(shell)) {
                frozenThisSweep++;
            }
        }
    }

    /**
     * Catches projectile-like entities inside the committed radius, stopping once
     * MAX_FROZEN_PROJECTILES are held. Each one is recorded at its current position and its motion
     * is zeroed; projectiles already held are skipped.
     */
    private void sweepProjectiles(ServerLevel server) {
        double sweepRadius = this.radius;
        if (sweepRadius <= 0.5D || this.frozenProjectiles.size() >= MAX_FROZEN_PROJECTILES) {
            return;
        }

        AABB box = new AABB(
                this.m_20185_() - sweepRadius, this.m_20186_() - FREEZE_DOWN_REACH,
                this.m_20189_() - sweepRadius,
                this.m_20185_() + sweepRadius, this.m_20186_() + FREEZE_UP_REACH,
                this.m_20189_() + sweepRadius);
        for (Entity candidate : server.m_6249_(this, box, GlacierBurialEntity::isFreezableAttackCarrier)) {
            if (this.frozenProjectiles.size() >= MAX_FROZEN_PROJECTILES) {
                break;
            }
            double dx = candidate.m_20185_() - this.m_20185_();
            double dz = candidate.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz > sweepRadius * sweepRadius
                    || this.frozenProjectiles.containsKey(candidate.m_20148_())) {
                continue;
            }
            // The anchor is the position at capture, and holdFrozenProjectiles pulls the carrier
            // back to it every tick.
            this.frozenProjectiles.put(candidate.m_20148_(), candidate.m_20182_());
            candidate.m_20256_(Vec3.f_82478_);

            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
                    candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(),
                    12, 0.2D, 0.2D, 0.2D, 0.04D);
            server.m_8767_(ParticleTypes.f_175821_,
                    candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(),
                    6, 0.25D, 0.25D, 0.25D, 0.02D);
            server.m_6263_(null, candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(),
                    SoundEvents.f_11986_, SoundSource.PLAYERS, 0.35F, 1.6F);
        }
    }

    /**
     * Any Projectile counts, as does any entity that NpcCombatCoverage registers as a projectile
     * threat; removed entities do not.
     */
    private static boolean isFreezableAttackCarrier(Entity entity) {
        return entity != null && !entity.m_213877_()
                && (entity instanceof Projectile
                || NpcCombatCoverage.isRegisteredProjectileThreat(entity));
    }

    /**
     * Pins each held carrier to its anchor with zero motion. Entries whose carrier is gone or
     * removed are dropped through the iterator, which frees room under MAX_FROZEN_PROJECTILES. The
     * map is cleared on release and not saved, so holding ends at release or reload.
     */
    private void holdFrozenProjectiles(ServerLevel server) {
        if (this.frozenProjectiles.isEmpty()) {
            return;
        }
        for (Iterator<Map.Entry<UUID, Vec3>> iterator = this.frozenProjectiles.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<UUID, Vec3> held = iterator.next();
            Entity carrier = server.m_8791_(held.getKey());
            if (carrier == null || carrier.m_213877_()) {
                iterator.remove();
                continue;
            }
            Vec3 anchor = held.getValue();
            carrier.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            carrier.m_20256_(Vec3.f_82478_);
            carrier.f_19789_ = 0.0F;
            // Each held carrier emits particles every 10 channeling ticks.
            if (this.channelTicks % 10 == 0) {
                server.m_8767_(ParticleTypes.f_175821_,
                        anchor.f_82479_, anchor.f_82480_ + 0.2D, anchor.f_82481_,
                        2, 0.15D, 0.15D, 0.15D, 0.01D);
            }

        }
    }

    /**
     * Searches the target's box grown by 2 for shells that isGlacierBurialShellFor accepts, and
     * returns the first one found.
     */
    @Nullable
    private static IceShellEntity findGlacierShell(ServerLevel server, LivingEntity target) {
        List<IceShellEntity> shells = server.m_6443_(
                IceShellEntity.class, target.m_20191_().m_82400_(2.0),
                shell -> shell.isGlacierBurialShellFor(target));
        return shells.isEmpty() ? null : shells.get(0);
    }

    /** Counters for snow settling, reported to GameTests. */
    private final int[] snowDiag = new int[8];
    /**
     * The names line up with snowDiag indexes 0..7. Index 5 is counted both for snow or hidden
     * rows and for cells that no longer hold one of the three base states.
     */
    private static final String[] SNOW_DIAG_NAMES = {
            "attempts", "ledgerFull", "noChunk", "badY", "topNotAir", "notOurIce", "notLedgered", "placed"
    };

    public String snowDiagnosticsForGameTest() {
        StringBuilder out = new StringBuilder(" snowDiag[");
        for (int i = 0; i < snowDiag.length; i++) {
            out.append(SNOW_DIAG_NAMES[i]).append('=').append(snowDiag[i]).append(' ');
        }
        return out.append("radius=").append(radius).append(']').toString();
    }

    /**
     * Places tracked snow on top of randomly chosen ledger ice blocks that have
     * air above them. The snow is ledgered too, so it is removed on restore.
     */
    private void settleSnowOnIce(ServerLevel server) {
        if (this.radius <= 0.5D) {
            return;
        }
        // rows is read once before the loop, so snow rows added during this tick are not
        // candidates in the same tick.
        int rows = this.ledgerPositions.size();
        if (rows <= 0) {
            return;
        }
        var above = new BlockPos.MutableBlockPos();
        for (int attempt = 0; attempt < SNOW_SETTLE_ATTEMPTS_PER_TICK; attempt++) {
            this.snowDiag[0]++;
            if (this.ledgerSize() >= MAX_LEDGER_ENTRIES) {
                this.snowDiag[1]++;
                return;
            }
            int row = this.f_19796_.m_188503_(rows);
            long key = this.ledgerPositions.getLong(row);
            byte sourceKind = this.ledgerPlacedKinds.getByte(row);
            // Snow and hidden-decoration rows cannot be bases for more snow.
            if (sourceKind == PLACED_SNOW || sourceKind == PLACED_HIDDEN_DECORATION) {
                this.snowDiag[5]++;
                continue;
            }
            BlockPos icePos = BlockPos.m_122022_(key);
            LevelChunk chunk = server.m_7726_().m_7131_(icePos.m_123341_() >> 4, icePos.m_123343_() >> 4);
            if (chunk == null) {
                this.snowDiag[2]++;
                continue;
            }
            if (icePos.m_123342_() + 1 >= server.m_151558_()) {
                this.snowDiag[3]++;
                continue;
            }
            BlockState under = chunk.m_8055_(icePos);
            // Only three states count as a base. f_50449_ and the snow state do not, even though
            // isAlreadyIce accepts both.
            if (!(under.m_60713_(Blocks.f_50126_) || under.m_60713_(Blocks.f_50354_)
                    || under.m_60713_(Blocks.f_50568_))) {
                this.snowDiag[5]++;
                continue;
            }
            above.m_122178_(icePos.m_123341_(), icePos.m_123342_() + 1, icePos.m_123343_());
            if (!chunk.m_8055_(above).m_60795_()) {
                this.snowDiag[4]++;
                continue;
            }
            BlockPos target = above.m_7949_();
            // A cell above that already has a row, such as a hidden decoration that is now air, is
            // left alone so that its recorded original is not replaced.
            if (this.hasLedgerEntry(target.m_121878_())) {
                this.snowDiag[6]++;
                continue;
            }
            // The snow row records air as its original, which is what restore writes back.
            if (server.m_7731_(target, Blocks.f_50125_.m_49966_(), BLOCK_UPDATE_FLAGS)) {
                this.addLedgerEntry(target.m_121878_(), Blocks.f_50016_.m_49966_(), PLACED_SNOW, null);
                this.snowDiag[7]++;
            }
        }
    }

    /**
     * Snow particles around nearby players and along the storm rim, plus a
     * periodic wind sound.
     */
    private void emitBlizzardPresentation(ServerLevel server) {
        // Viewers within radius + 32 (squared-distance check) each get six bursts spread over a
        // 24-block square around them and 4 to 12 blocks above their m_20188_ height. The bursts
        // are sent only to that viewer.
        double viewRadius = this.radius + 32.0D;
        for (ServerPlayer viewer : server.m_6907_()) {
            if (viewer.m_20280_(this) > viewRadius * viewRadius) {
                continue;
            }
            for (int i = 0; i < 6; i++) {
                double x = viewer.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 24.0D;
                double y = viewer.m_20188_() + 4.0D + this.f_19796_.m_188500_() * 8.0D;
                double z = viewer.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 24.0D;
                server.m_8624_(viewer, ParticleTypes.f_175821_, true,
                        x, y, z, 3, 0.6D, 0.4D, 0.6D, 0.02D);
            }
        }

        // Particles at random points on the rim, on loaded chunks only.
        for (int i = 0; i < 6; i++) {
            // Rim points use the committed radius. Points whose chunk is not returned are skipped,
            // and particles sit 1.5 above the MOTION_BLOCKING height.
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            int x = Mth.m_14107_(this.m_20185_() + Math.cos(angle) * this.radius);
            int z = Mth.m_14107_(this.m_20189_() + Math.sin(angle) * this.radius);
            LevelChunk chunk = server.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) {
                continue;
            }
            int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            server.m_8767_(ParticleTypes.f_175821_,
                    x + 0.5D, top + 1.5D, z + 0.5D, 4, 0.8D, 0.6D, 0.8D, 0.03D);
        }

        // Wind sound every 60 channeling ticks.
        if (this.channelTicks % 60 == 0) {
            server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_144203_, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
    }
    /** Presentation-only snowfall inside the shrinking restore frontier. */
    private void emitRecedingSnowfall(ServerLevel server) {
        // Snow falls inside the smaller of the radius and the frontier, and both frontier
        // sentinels (MAX_VALUE and -1) fall back to the radius. Using the square root of a uniform
        // value as the distance spreads the points evenly over the disc's area.
        double remaining = Math.min(this.radius, this.restoreFrontierRadius);
        if (!Double.isFinite(remaining) || remaining <= 0.5D) {
            remaining = this.radius;
        }
        if (remaining <= 0.5D) {
            return;
        }
        double viewRadius = remaining + 32.0D;
        for (ServerPlayer viewer : server.m_6907_()) {
            if (viewer.m_20280_(this) > viewRadius * viewRadius) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
                double distance = Math.sqrt(this.f_19796_.m_188500_()) * remaining;
                double x = this.m_20185_() + Math.cos(angle) * distance;
                double z = this.m_20189_() + Math.sin(angle) * distance;
                double y = viewer.m_20188_() + 3.0D + this.f_19796_.m_188500_() * 7.0D;
                server.m_8624_(viewer, ParticleTypes.f_175821_, true,
                        x, y, z, 3, 0.6D, 0.4D, 0.6D, 0.02D);
            }
        }
    }

    /**
     * Each tick calls releaseWeather first, and only its first call acts. With rows left, it
     * flushes hide notifications, restores a budgeted batch and frees suspensions outside the new
     * frontier. With no rows left, it drains restore notifications 256 per tick, and only after
     * that frees all suspensions and discards itself.
     */
    private void tickRestoring(ServerLevel server) {
        this.releaseWeather(server);
        if (this.ledgerSize() == 0) {
            this.pendingHideNeighborUpdates.clear();
            flushNeighborUpdates(server, this.pendingRestoreNeighborUpdates,
                    NEIGHBOR_UPDATE_BUDGET_PER_TICK, true);
            if (!this.pendingRestoreNeighborUpdates.isEmpty()) {
                return;
            }
            this.releaseSuspensionsBeyond(server, -1.0D);
            this.m_146870_();
            return;
        }
        flushNeighborUpdates(server, this.pendingHideNeighborUpdates,
                NEIGHBOR_UPDATE_BUDGET_PER_TICK, false);
        this.emitRecedingSnowfall(server);
        this.restoreBudgeted(server, RESTORE_BUDGET_PER_TICK);
        this.releaseSuspensionsBeyond(server, this.restoreFrontierRadius);
        // Once the ledger is empty, the hide notifications that remain are discarded.
        if (this.ledgerSize() == 0) {
            this.pendingHideNeighborUpdates.clear();
        }
        if (this.ledgerSize() == 0 && this.pendingRestoreNeighborUpdates.isEmpty()) {
            this.releaseSuspensionsBeyond(server, -1.0D);
            this.m_146870_();
        }
    }

    /**
     * Suspends non-living entities inside the committed radius. Unlike sweepFreeze, it stops at
     * the first cap it hits and leaves the rest for a later sweep.
     */
    private void sweepSuspend(ServerLevel server, LivingEntity owner) {
        double sweepRadius = this.radius;
        if (sweepRadius <= 0.5D) {
            return;
        }
        AABB box = new AABB(
                this.m_20185_() - sweepRadius, this.m_20186_() - FREEZE_DOWN_REACH, this.m_20189_() - sweepRadius,
                this.m_20185_() + sweepRadius, this.m_20186_() + FREEZE_UP_REACH, this.m_20189_() + sweepRadius);
        int created = 0;
        for (Entity candidate : server.m_6443_(Entity.class, box,
                entity -> this.canSuspend(server, owner, entity))) {
            if (created >= MAX_SUSPENSIONS_PER_SWEEP
                    || this.suspensionShells.size() >= MAX_ACTIVE_SUSPENSIONS) {
                break;
            }
            double dx = candidate.m_20185_() - this.m_20185_();
            double dz = candidate.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz > sweepRadius * sweepRadius) {
                continue;
            }
            IceShellEntity shell = IceShellEntity.createGlacierSuspension(
                    server, candidate, this.ownerUuid);
            // Only shells that the level accepts are tracked. They are keyed by the suspended
            // entity, so canSuspend skips that entity on later sweeps.
            if (server.m_7967_(shell)) {
                this.suspensionShells.put(candidate.m_20148_(), shell.m_20148_());
                created++;
            }
        }
    }

    /**
     * Living entities belong to sweepFreeze. Shells, storms, the owner and entities already
     * suspended by this storm are excluded, so this storm gives no entity a second suspension
     * shell.
     */
    private boolean canSuspend(ServerLevel server, @Nullable LivingEntity owner, Entity candidate) {
        if (candidate == null || candidate.m_213877_() || candidate == this
                || candidate instanceof LivingEntity || candidate instanceof IceShellEntity
                || candidate instanceof GlacierBurialEntity) {
            return false;
        }
        if ((owner != null && owner.m_20148_().equals(candidate.m_20148_()))
                || this.suspensionShells.containsKey(candidate.m_20148_())) {
            return false;
        }
        return GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(this, candidate);
    }

    /**
     * Frees each suspended entity outside frontierRadius, and drops entries whose entity or shell
     * is gone, releasing the shell if one still exists. Removals are collected and applied after
     * the loop, because removing from the map while iterating it would fail.
     */
    private void releaseSuspensionsBeyond(ServerLevel server, double frontierRadius) {
        if (this.suspensionShells.isEmpty()) {
            return;
        }
        List<UUID> released = new ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : this.suspensionShells.entrySet()) {
            Entity held = server.m_8791_(entry.getKey());
            Entity shell = server.m_8791_(entry.getValue());
            // Target or shell is gone: release what is left and drop the entry.
            if (held == null || held.m_213877_() || !(shell instanceof IceShellEntity ice)
                    || ice.m_213877_()) {
                if (shell instanceof IceShellEntity orphan) {
                    orphan.releaseSuspension();
                }
                released.add(entry.getKey());
                continue;
            }
            double dx = held.m_20185_() - this.m_20185_();
            double dz = held.m_20189_() - this.m_20189_();
            // Entities at or inside the frontier stay suspended, and a negative frontier fails
            // this test for every entity.
            if (frontierRadius >= 0.0D && dx * dx + dz * dz <= frontierRadius * frontierRadius) {
                continue;
            }
            ice.releaseSuspension();
            released.add(entry.getKey());
        }
        for (UUID restored : released) {
            this.suspensionShells.remove(restored);
        }
    }

    /**
     * Rows added after the last build are not in any queue, so a non-empty ledger with both queues
     * empty triggers a rebuild.
     */
    private void restoreBudgeted(ServerLevel server, int budget) {
        if (this.ledgerSize() > 0
                && this.terrainRestoreQueue.isEmpty() && this.decorationRestoreQueue.isEmpty()) {
            this.rebuildRestoreQueues();
        }

        int remainingBudget = Math.max(0, budget);
        if (!this.terrainRestoreQueue.isEmpty() && remainingBudget > 0) {
            // Unresolved rows go back to the end of the queue.
            int attempts = Math.min(remainingBudget, this.terrainRestoreQueue.size());
            for (int i = 0; i < attempts; i++) {
                int row = this.terrainRestoreQueue.dequeueInt();
                RestoreAttempt outcome = this.tryRestoreRow(server, row, false);
                if (outcome != RestoreAttempt.RESOLVED) {
                    this.terrainRestoreQueue.enqueue(row);
                }
            }
            // Example: with a budget of 204 and 150 terrain rows, all 150 are tried. If every one
            // resolves, the remaining 54 go to decorations in the same call; if any were requeued,
            // decorations wait.
            remainingBudget -= attempts;
            if (!this.terrainRestoreQueue.isEmpty()) {
                // Decorations wait until all terrain is restored.
                this.refreshRestoreFrontier();
                return;
            }
        }

        if (!this.decorationRestoreQueue.isEmpty() && remainingBudget > 0) {
            // A new pass starts only after the previous one has been fully visited, so one pass
            // can span several ticks.
            if (this.decorationPassRemaining <= 0) {
                this.startDecorationRestorePass();
            }
            // Attempts are limited by the budget, the queue and what is left of the pass, so rows
            // requeued during this pass are not seen again until the next pass.
            int attempts = Math.min(remainingBudget,
                    Math.min(this.decorationRestoreQueue.size(), this.decorationPassRemaining));
            for (int i = 0; i < attempts; i++) {
                int row = this.decorationRestoreQueue.dequeueInt();
                this.decorationPassRemaining--;
                RestoreAttempt outcome = this.tryRestoreRow(server, row, true);
                if (outcome == RestoreAttempt.RESOLVED) {
                    this.decorationPassMadeProgress = true;
                } else {
                    this.decorationRestoreQueue.enqueue(row);
                    if (outcome == RestoreAttempt.SUPPORT_BLOCKED) {
                        this.decorationPassHadSupportBlocked = true;
                    } else {
                        this.decorationPassHadExternalDeferral = true;
                    }
                }
            }
            // finishDecorationRestorePass decides whether later passes close unsupported rows.
            if (this.decorationPassRemaining == 0) {
                this.finishDecorationRestorePass();
            }
        }
        this.refreshRestoreFrontier();
    }

    /**
     * Restores one row and reports whether it is gone (RESOLVED), waiting on support, or waiting
     * on something else. A row that is already dead, such as the other half of a restored double
     * plant, counts as resolved.
     */
    private RestoreAttempt tryRestoreRow(ServerLevel server, int row, boolean decorationPhase) {
        if (!this.isActiveLedgerRow(row)) {
            return RestoreAttempt.RESOLVED;
        }
        long key = this.ledgerPositions.getLong(row);
        BlockPos pos = BlockPos.m_122022_(key);
        // Unlike the conversion scan, which defers a column when its chunk is not returned,
        // restore fetches the chunk here with m_6325_.
        LevelChunk chunk = server.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState original = this.ledgerOriginalStates.get(row);
        byte placedKind = this.ledgerPlacedKinds.getByte(row);
        BlockState current = chunk.m_8055_(pos);
        // During the decoration phase, double-plant halves are handled as a pair. A null result
        // means no matching pair was found, and the row falls through to the single-row path.
        if (decorationPhase && original.m_61138_(BlockStateProperties.f_61401_)) {
            RestoreAttempt paired = this.tryRestoreDoublePlant(server, row, pos, original);
            if (paired != null) {
                // Once unsupported rows are being resolved, a blocked pair is closed with its
                // fallback instead of being requeued.
                if (paired == RestoreAttempt.SUPPORT_BLOCKED
                        && this.resolvingUnsupportedDecorations) {
                    return this.closeSupportBlockedRowSafely(server, row)
                            ? RestoreAttempt.RESOLVED : RestoreAttempt.EXTERNAL_DEFERRED;
                }
                return paired;
            }
        }
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(original)) {
            // A shield barrier is never put back; only the placed block is cleared.
            if (current.equals(placedState(placedKind))
                    && !server.m_7731_(pos, Blocks.f_50016_.m_49966_(), BLOCK_UPDATE_FLAGS)) {
                return RestoreAttempt.EXTERNAL_DEFERRED;
            }
            this.removeLedgerRow(row);
            return RestoreAttempt.RESOLVED;
        }
        // The cell already shows its original, so the row closes without a write.
        if (current.equals(original)) {
            this.removeLedgerRow(row);
            return RestoreAttempt.RESOLVED;
        }
        // A barrier now in the cell is cleared unless it is claimed; a claimed barrier, or a
        // failed clear, defers the row.
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(current)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, pos)
                    || !server.m_7731_(pos, Blocks.f_50016_.m_49966_(), BLOCK_UPDATE_FLAGS)) {
                return RestoreAttempt.EXTERNAL_DEFERRED;
            }
            // After clearing, the cell is treated as air so that the checks below accept it.
            current = Blocks.f_50016_.m_49966_();
        }
        if (!current.equals(placedState(placedKind)) && !current.m_60795_()) {
            // Something else replaced the placed block; leave it and drop the row.
            this.removeLedgerRow(row);
            return RestoreAttempt.RESOLVED;
        }
        // GlacierBurialHandler may hold the cell back, and the row then stays queued.
        if (GlacierBurialHandler.shouldDeferTerrainRestore(server, this, pos)) {
            return RestoreAttempt.EXTERNAL_DEFERRED;
        }
        // A decoration row whose original fails the m_60710_ support check at pos is requeued as
        // SUPPORT_BLOCKED. Once a full pass has made no other progress, such rows are closed with
        // a fallback instead.
        if (decorationPhase && !original.m_60710_(server, pos)) {
            if (this.resolvingUnsupportedDecorations) {
                return this.closeSupportBlockedRowSafely(server, row)
                        ? RestoreAttempt.RESOLVED : RestoreAttempt.EXTERNAL_DEFERRED;
            }
            return RestoreAttempt.SUPPORT_BLOCKED;
        }

        // The block present before the write becomes the previous block in the neighbour
        // notification.
        Block oldBlock = current.m_60734_();
        if (!server.m_7731_(pos, original, BLOCK_UPDATE_FLAGS)) {
            return RestoreAttempt.EXTERNAL_DEFERRED;
        }
        // The saved block entity is reapplied, and an original that holds a fluid gets a scheduled
        // update for that fluid.
        restoreBlockEntity(server, pos, original, this.ledgerBlockEntityTags.get(row));
        if (!original.m_60819_().m_76178_()) {
            server.m_186469_(pos, original.m_60819_().m_76152_(),
                    original.m_60819_().m_76152_().m_6718_(server));
        }
        // Only hidden-decoration rows queue a notification here, matching the one that was queued
        // when they were hidden.
        if (placedKind == PLACED_HIDDEN_DECORATION) {
            this.pendingRestoreNeighborUpdates.addLast(
                    new NeighborNotification(key, oldBlock));
        }

        // One particle burst per 16 rows.
        if ((row & 15) == 0) {
            server.m_8767_(ParticleTypes.f_175821_,
                    pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                    2, 0.3D, 0.3D, 0.3D, 0.02D);
        }
        this.removeLedgerRow(row);
        return RestoreAttempt.RESOLVED;
    }

    /**
     * Restores both halves of a double plant in one step. Both positions need active rows whose
     * originals are a LOWER and an UPPER half of the same block, or the result is null. If either
     * half shows something other than its original, its placed state or air, the pair is closed
     * with its fallback.
     */
    @Nullable
    private RestoreAttempt tryRestoreDoublePlant(
            ServerLevel server, int row, BlockPos pos, BlockState original) {
        DoubleBlockHalf half = original.m_61143_(BlockStateProperties.f_61401_);
        BlockPos lowerPos = half == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
        BlockPos upperPos = lowerPos.m_7494_();
        int lowerRow = this.ledgerRowByPosition.get(lowerPos.m_121878_());
        int upperRow = this.ledgerRowByPosition.get(upperPos.m_121878_());
        if (!this.isActiveLedgerRow(lowerRow) || !this.isActiveLedgerRow(upperRow)) {
            return null;
        }
        BlockState lowerOriginal = this.ledgerOriginalStates.get(lowerRow);
        BlockState upperOriginal = this.ledgerOriginalStates.get(upperRow);
        if (!lowerOriginal.m_61138_(BlockStateProperties.f_61401_)
                || !upperOriginal.m_61138_(BlockStateProperties.f_61401_)
                || lowerOriginal.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER
                || upperOriginal.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.UPPER
                || lowerOriginal.m_60734_() != upperOriginal.m_60734_()) {
            return null;
        }
        server.m_6325_(lowerPos.m_123341_() >> 4, lowerPos.m_123343_() >> 4);
        BlockState lowerCurrent = server.m_8055_(lowerPos);
        BlockState upperCurrent = server.m_8055_(upperPos);
        BlockState lowerPlaced = placedState(this.ledgerPlacedKinds.getByte(lowerRow));
        BlockState upperPlaced = placedState(this.ledgerPlacedKinds.getByte(upperRow));
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(lowerCurrent)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, lowerPos)
                    || !server.m_7731_(lowerPos, Blocks.f_50016_.m_49966_(),
                    HIDDEN_DECORATION_UPDATE_FLAGS)) {
                return RestoreAttempt.EXTERNAL_DEFERRED;
            }
            lowerCurrent = Blocks.f_50016_.m_49966_();
        }
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(upperCurrent)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, upperPos)
                    || !server.m_7731_(upperPos, Blocks.f_50016_.m_49966_(),
                    HIDDEN_DECORATION_UPDATE_FLAGS)) {
                return RestoreAttempt.EXTERNAL_DEFERRED;
            }
            upperCurrent = Blocks.f_50016_.m_49966_();
        }
        // A half counts as still owned when it shows the original, the placed state or air.
        boolean lowerOwned = lowerCurrent.equals(lowerOriginal)
                || lowerCurrent.equals(lowerPlaced) || lowerCurrent.m_60795_();
        boolean upperOwned = upperCurrent.equals(upperOriginal)
                || upperCurrent.equals(upperPlaced) || upperCurrent.m_60795_();
        if (!lowerOwned || !upperOwned) {
            Boolean closed = this.closeSupportBlockedDoublePlantSafely(
                    server, row, original);
            return Boolean.TRUE.equals(closed)
                    ? RestoreAttempt.RESOLVED : RestoreAttempt.EXTERNAL_DEFERRED;
        }
        // Both halves already show their originals, so both rows close without a write.
        if (lowerCurrent.equals(lowerOriginal) && upperCurrent.equals(upperOriginal)) {
            this.removeLedgerRow(lowerRow);
            this.removeLedgerRow(upperRow);
            return RestoreAttempt.RESOLVED;
        }
        if (GlacierBurialHandler.shouldDeferTerrainRestore(server, this, lowerPos)
                || GlacierBurialHandler.shouldDeferTerrainRestore(server, this, upperPos)) {
            return RestoreAttempt.EXTERNAL_DEFERRED;
        }
        // Only the lower half's support is checked here; the upper half is tested by the shape
        // check further down.
        if (!lowerOriginal.m_60710_(server, lowerPos)) {
            return RestoreAttempt.SUPPORT_BLOCKED;
        }

        Block lowerOldBlock = lowerCurrent.m_60734_();
        Block upperOldBlock = upperCurrent.m_60734_();
        // The lower half is written first. If the upper write then fails, the lower cell is set
        // back to what it showed before, so no lone half remains.
        boolean lowerWritten = lowerCurrent.equals(lowerOriginal)
                || server.m_7731_(lowerPos, lowerOriginal, HIDDEN_DECORATION_UPDATE_FLAGS);
        if (!lowerWritten) {
            return RestoreAttempt.EXTERNAL_DEFERRED;
        }
        boolean upperWritten = upperCurrent.equals(upperOriginal)
                || server.m_7731_(upperPos, upperOriginal, HIDDEN_DECORATION_UPDATE_FLAGS);
        if (!upperWritten) {
            if (!lowerCurrent.equals(lowerOriginal)) {
                server.m_7731_(lowerPos, lowerCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            }
            return RestoreAttempt.EXTERNAL_DEFERRED;
        }
        // Both halves must survive a shape update; otherwise roll the pair back.
        BlockState lowerReconciled = Block.m_49931_(lowerOriginal, server, lowerPos);
        BlockState upperReconciled = Block.m_49931_(upperOriginal, server, upperPos);
        if (!lowerReconciled.equals(lowerOriginal) || !upperReconciled.equals(upperOriginal)) {
            // The rollback writes the upper half first, reversing the write order.
            server.m_7731_(upperPos, upperCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            server.m_7731_(lowerPos, lowerCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            return RestoreAttempt.SUPPORT_BLOCKED;
        }
        // Neighbours are notified with the blocks that were there before, and the pair is then
        // read again.
        server.m_46672_(lowerPos, lowerOldBlock);
        server.m_46672_(upperPos, upperOldBlock);
        if (!server.m_8055_(lowerPos).equals(lowerOriginal)
                || !server.m_8055_(upperPos).equals(upperOriginal)) {
            // A neighbour update broke the pair; roll it back.
            server.m_7731_(upperPos, upperCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            server.m_7731_(lowerPos, lowerCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            return RestoreAttempt.SUPPORT_BLOCKED;
        }
        this.removeLedgerRow(lowerRow);
        this.removeLedgerRow(upperRow);
        return RestoreAttempt.RESOLVED;
    }

    /**
     * A pass covers exactly the rows that are queued when it starts.
     */
    private void startDecorationRestorePass() {
        this.decorationPassRemaining = this.decorationRestoreQueue.size();
        this.decorationPassMadeProgress = false;
        this.decorationPassHadExternalDeferral = false;
        this.decorationPassHadSupportBlocked = false;
    }

    /**
     * Example: in a pass of 5 rows where all 5 come back SUPPORT_BLOCKED and none resolve or defer
     * for another reason, the storm switches to resolving mode. A single EXTERNAL_DEFERRED row in
     * that pass makes it wait instead.
     */
    private void finishDecorationRestorePass() {
        if (!this.resolvingUnsupportedDecorations
                && !this.decorationPassMadeProgress
                && !this.decorationPassHadExternalDeferral
                && this.decorationPassHadSupportBlocked) {
            // A full pass made no progress and was blocked only by missing
            // support: from now on such rows are closed with their fallback.
            this.resolvingUnsupportedDecorations = true;
        }
        this.decorationPassRemaining = 0;
        this.decorationPassMadeProgress = false;
        this.decorationPassHadExternalDeferral = false;
        this.decorationPassHadSupportBlocked = false;
    }

    /**
     * Closes a support-blocked row with its fallback. Double plants are handled as a pair when
     * both rows match, and the single-cell close is used otherwise.
     */
    private boolean closeSupportBlockedRowSafely(ServerLevel server, int row) {
        if (!this.isActiveLedgerRow(row)) {
            return true;
        }
        BlockState original = this.ledgerOriginalStates.get(row);
        if (original.m_61138_(BlockStateProperties.f_61401_)) {
            Boolean paired = this.closeSupportBlockedDoublePlantSafely(server, row, original);
            if (paired != null) {
                return paired;
            }
        }
        return this.closeSingleSupportBlockedRowSafely(server, row);
    }

    /**
     * Replaces an unsupported double plant with its fluid fallback. Returns null
     * if the rows do not form a matching pair, false if the close is deferred,
     * rolling back any half already written.
     */
    @Nullable
    private Boolean closeSupportBlockedDoublePlantSafely(
            ServerLevel server, int row, BlockState original) {
        // Uses the same pair checks as tryRestoreDoublePlant, so the two methods return null in
        // the same cases.
        BlockPos pos = BlockPos.m_122022_(this.ledgerPositions.getLong(row));
        DoubleBlockHalf half = original.m_61143_(BlockStateProperties.f_61401_);
        BlockPos lowerPos = half == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
        BlockPos upperPos = lowerPos.m_7494_();
        int lowerRow = this.ledgerRowByPosition.get(lowerPos.m_121878_());
        int upperRow = this.ledgerRowByPosition.get(upperPos.m_121878_());
        if (!this.isActiveLedgerRow(lowerRow) || !this.isActiveLedgerRow(upperRow)) {
            return null;
        }
        BlockState lowerOriginal = this.ledgerOriginalStates.get(lowerRow);
        BlockState upperOriginal = this.ledgerOriginalStates.get(upperRow);
        if (!lowerOriginal.m_61138_(BlockStateProperties.f_61401_)
                || !upperOriginal.m_61138_(BlockStateProperties.f_61401_)
                || lowerOriginal.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER
                || upperOriginal.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.UPPER
                || lowerOriginal.m_60734_() != upperOriginal.m_60734_()) {
            return null;
        }
        server.m_6325_(lowerPos.m_123341_() >> 4, lowerPos.m_123343_() >> 4);
        BlockState lowerCurrent = server.m_8055_(lowerPos);
        BlockState upperCurrent = server.m_8055_(upperPos);
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(lowerCurrent)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, lowerPos)
                    || !server.m_7731_(lowerPos, Blocks.f_50016_.m_49966_(),
                    HIDDEN_DECORATION_UPDATE_FLAGS)) {
                return false;
            }
            lowerCurrent = Blocks.f_50016_.m_49966_();
        }
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(upperCurrent)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, upperPos)
                    || !server.m_7731_(upperPos, Blocks.f_50016_.m_49966_(),
                    HIDDEN_DECORATION_UPDATE_FLAGS)) {
                return false;
            }
            upperCurrent = Blocks.f_50016_.m_49966_();
        }
        if (GlacierBurialHandler.shouldDeferTerrainRestore(server, this, lowerPos)
                || GlacierBurialHandler.shouldDeferTerrainRestore(server, this, upperPos)) {
            return false;
        }

        BlockState lowerPlaced = placedState(this.ledgerPlacedKinds.getByte(lowerRow));
        BlockState upperPlaced = placedState(this.ledgerPlacedKinds.getByte(upperRow));
        BlockState lowerFallback = unsupportedDecorationFallback(lowerOriginal);
        BlockState upperFallback = unsupportedDecorationFallback(upperOriginal);
        boolean lowerOwned = isSupportCleanupOwned(lowerCurrent, lowerOriginal,
                lowerPlaced, lowerFallback);
        boolean upperOwned = isSupportCleanupOwned(upperCurrent, upperOriginal,
                upperPlaced, upperFallback);
        // An owned half becomes its fallback. A half held by some other block is left as it is,
        // but both rows still close.
        BlockState lowerTarget = lowerOwned ? lowerFallback : lowerCurrent;
        BlockState upperTarget = upperOwned ? upperFallback : upperCurrent;

        // Writes the lower half, then the upper. If the upper write fails after the lower changed,
        // the lower is set back and the close is deferred.
        boolean lowerChanged = !lowerCurrent.equals(lowerTarget);
        if (lowerChanged && !server.m_7731_(
                lowerPos, lowerTarget, HIDDEN_DECORATION_UPDATE_FLAGS)) {
            return false;
        }
        boolean upperChanged = !upperCurrent.equals(upperTarget);
        if (upperChanged && !server.m_7731_(
                upperPos, upperTarget, HIDDEN_DECORATION_UPDATE_FLAGS)) {
            if (lowerChanged) {
                server.m_7731_(lowerPos, lowerCurrent, HIDDEN_DECORATION_UPDATE_FLAGS);
            }
            return false;
        }
        // Each notification carries the block the half showed before the close, and the flush
        // revalidates it later.
        if (lowerChanged) {
            this.pendingRestoreNeighborUpdates.addLast(
                    new NeighborNotification(lowerPos.m_121878_(), lowerCurrent.m_60734_()));
        }
        if (upperChanged) {
            this.pendingRestoreNeighborUpdates.addLast(
                    new NeighborNotification(upperPos.m_121878_(), upperCurrent.m_60734_()));
        }
        // Fallback states that carry a fluid get a scheduled update; states without fluid return
        // early in scheduleRestoredFluid.
        scheduleRestoredFluid(server, lowerPos, lowerTarget);
        scheduleRestoredFluid(server, upperPos, upperTarget);
        this.removeLedgerRow(lowerRow);
        this.removeLedgerRow(upperRow);
        return true;
    }

    /**
     * Single-cell variant. It clears an unclaimed barrier, honours handler deferral, drops the row
     * if a foreign block holds the cell, and otherwise writes the fallback.
     */
    private boolean closeSingleSupportBlockedRowSafely(ServerLevel server, int row) {
        if (!this.isActiveLedgerRow(row)) {
            return true;
        }
        BlockPos pos = BlockPos.m_122022_(this.ledgerPositions.getLong(row));
        server.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState original = this.ledgerOriginalStates.get(row);
        byte placedKind = this.ledgerPlacedKinds.getByte(row);
        BlockState placed = placedState(placedKind);
        BlockState fallback = unsupportedDecorationFallback(original);
        BlockState current = server.m_8055_(pos);
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(current)) {
            if (PersonalSpiritShieldHandler.isPersonalBarrierClaimed(server, pos)
                    || !server.m_7731_(pos, Blocks.f_50016_.m_49966_(),
                    HIDDEN_DECORATION_UPDATE_FLAGS)) {
                return false;
            }
            current = Blocks.f_50016_.m_49966_();
        }
        if (GlacierBurialHandler.shouldDeferTerrainRestore(server, this, pos)) {
            return false;
        }
        if (!isSupportCleanupOwned(current, original, placed, fallback)) {
            // Something else now occupies the cell; leave it and drop the row.
            this.removeLedgerRow(row);
            return true;
        }
        boolean changed = !current.equals(fallback);
        if (changed && !server.m_7731_(pos, fallback, HIDDEN_DECORATION_UPDATE_FLAGS)) {
            return false;
        }
        if (changed) {
            this.pendingRestoreNeighborUpdates.addLast(
                    new NeighborNotification(pos.m_121878_(), current.m_60734_()));
        }
        scheduleRestoredFluid(server, pos, fallback);
        this.removeLedgerRow(row);
        return true;
    }

    /**
     * A cell belongs to the storm's cleanup if it shows the original, the storm's placed state,
     * the fallback, or air.
     */
    private static boolean isSupportCleanupOwned(
            BlockState current, BlockState original, BlockState placed, BlockState fallback) {
        return current.equals(original) || current.equals(placed)
                || current.equals(fallback) || current.m_60795_();
    }

    /**
     * Air when the original's fluid state passes m_76178_; otherwise the state that this fluid
     * state gives through m_76188_.
     */
    private static BlockState unsupportedDecorationFallback(BlockState original) {
        return original.m_60819_().m_76178_()
                ? Blocks.f_50016_.m_49966_() : original.m_60819_().m_76188_();
    }

    /**
     * Schedules an update at pos for the state's fluid. States whose fluid passes m_76178_ are
     * skipped.
     */
    private static void scheduleRestoredFluid(
            ServerLevel server, BlockPos pos, BlockState restored) {
        if (restored.m_60819_().m_76178_()) {
            return;
        }
        server.m_186469_(pos, restored.m_60819_().m_76152_(),
                restored.m_60819_().m_76152_().m_6718_(server));
    }

    /**
     * A null tag means the row had no block entity. If the level already holds a block entity at
     * pos, it loads the tag; otherwise one is created from the tag and added.
     */
    private static void restoreBlockEntity(
            ServerLevel server, BlockPos pos, BlockState original, @Nullable CompoundTag blockEntityTag) {
        if (blockEntityTag == null) {
            return;
        }
        BlockEntity blockEntity = server.m_7702_(pos);
        if (blockEntity == null) {
            blockEntity = BlockEntity.m_155241_(pos, original, blockEntityTag);
            if (blockEntity != null) {
                server.m_151523_(blockEntity);
            }
        } else {
            blockEntity.m_142466_(blockEntityTag);
        }
        if (blockEntity != null) {
            blockEntity.m_6596_();
        }
    }

    /**
     * Rebuilds the terrain and decoration queues from the ledger, ordered from
     * the outermost radius bucket inward.
     */
    private void rebuildRestoreQueues() {
        this.clearRestoreQueues();
        IntArrayList[] terrainBuckets = new IntArrayList[RESTORE_RADIUS_BUCKET_COUNT];
        IntArrayList[] decorationBuckets = new IntArrayList[RESTORE_RADIUS_BUCKET_COUNT];
        Arrays.fill(this.remainingRowsByRadius, 0);
        // Rows are scanned from last to first, so within a bucket the later rows are queued first.
        // Buckets then drain into the two queues outermost first, and every active row, terrain or
        // decoration, counts toward its bucket.
        for (int row = this.ledgerPositions.size() - 1; row >= 0; row--) {
            if (!this.isActiveLedgerRow(row)) {
                continue;
            }
            int bucket = this.restoreRadiusBucket(this.ledgerPositions.getLong(row));
            this.remainingRowsByRadius[bucket]++;
            IntArrayList[] buckets = this.isDecorationRestoreRow(row)
                    ? decorationBuckets : terrainBuckets;
            if (buckets[bucket] == null) {
                buckets[bucket] = new IntArrayList();
            }
            buckets[bucket].add(row);
        }
        for (int bucket = RESTORE_RADIUS_BUCKET_COUNT - 1; bucket >= 0; bucket--) {
            if (terrainBuckets[bucket] != null) {
                for (IntListIterator iterator = terrainBuckets[bucket].iterator();
                     iterator.hasNext(); ) {
                    int row = iterator.nextInt();
                    this.terrainRestoreQueue.enqueue(row);
                }
            }
            if (decorationBuckets[bucket] != null) {
                for (IntListIterator iterator = decorationBuckets[bucket].iterator();
                     iterator.hasNext(); ) {
                    int row = iterator.nextInt();
                    this.decorationRestoreQueue.enqueue(row);
                }
            }
        }
        // From here on, addLedgerEntry and removeLedgerRow keep the bucket counts in step with the
        // ledger.
        this.restoreRadiusBucketsReady = true;
        this.refreshRestoreFrontier();
    }

    /**
     * Hidden decorations restore in the decoration phase. Other rows do too when their original
     * holds a fluid and passes the m_60812_ shape test, unless the original is a liquid block or
     * f_152499_.
     */
    private boolean isDecorationRestoreRow(int row) {
        if (this.ledgerPlacedKinds.getByte(row) == PLACED_HIDDEN_DECORATION) {
            return true;
        }
        BlockState original = this.ledgerOriginalStates.get(row);
        if (original.m_60734_() instanceof LiquidBlock || original.m_60713_(Blocks.f_152499_)) {
            return false;
        }
        return !original.m_60819_().m_76178_()
                && original.m_60812_(
                        this.m_9236_(), BlockPos.m_122022_(this.ledgerPositions.getLong(row))).m_83281_();
    }

    /**
     * Distance is measured from the block's center to the entity's center, turned into an int
     * bucket and clamped to the bucket range.
     */
    private int restoreRadiusBucket(long packedPos) {
        BlockPos pos = BlockPos.m_122022_(packedPos);
        double dx = pos.m_123341_() + 0.5D - this.m_20185_();
        double dz = pos.m_123343_() + 0.5D - this.m_20189_();
        return Mth.m_14045_(Mth.m_14165_(Math.sqrt(dx * dx + dz * dz)),
                0, RESTORE_RADIUS_BUCKET_COUNT - 1);
    }

    /**
     * The frontier is the index of the outermost bucket that still has rows, or -1. It moves
     * inward as rows resolve, and outward only if new rows are added.
     */
    private void refreshRestoreFrontier() {
        if (!this.restoreRadiusBucketsReady) {
            return;
        }
        for (int bucket = RESTORE_RADIUS_BUCKET_COUNT - 1; bucket >= 0; bucket--) {
            if (this.remainingRowsByRadius[bucket] > 0) {
                this.restoreFrontierRadius = bucket;
                return;
            }
        }
        this.restoreFrontierRadius = -1.0D;
    }

    /**
     * Also leaves unsupported-resolution mode, so a rebuilt queue starts with ordinary passes.
     */
    private void clearRestoreQueues() {
        this.terrainRestoreQueue.clear();
        this.decorationRestoreQueue.clear();
        this.decorationPassRemaining = 0;
        this.decorationPassMadeProgress = false;
        this.decorationPassHadExternalDeferral = false;
        this.decorationPassHadSupportBlocked = false;
        this.resolvingUnsupportedDecorations = false;
    }

    /**
     * Called from beginRelease while pendingColumns still holds the ring. Notifications for cells
     * in columns that are still queued are dropped, and the others keep their order. The dropped
     * cells stay in the ledger and get their own notification when restore writes them back.
     */
    private void retainCompletedHideNeighborUpdatesBeforeRelease() {
        if (this.pendingHideNeighborUpdates.isEmpty()) {
            return;
        }
        Set<Long> incompleteColumns = new HashSet<>();
        for (PendingColumn column : this.pendingColumns) {
            incompleteColumns.add(columnKey(column.x(), column.z()));
        }
        int notifications = this.pendingHideNeighborUpdates.size();
        // Rotates through the deque once and re-adds the kept entries at the back, so their
        // relative order is preserved.
        for (int i = 0; i < notifications; i++) {
            NeighborNotification notification = this.pendingHideNeighborUpdates.removeFirst();
            BlockPos pos = BlockPos.m_122022_(notification.position());
            if (!incompleteColumns.contains(columnKey(pos.m_123341_(), pos.m_123343_()))) {
                // Keep only notifications whose column finished converting.
                this.pendingHideNeighborUpdates.addLast(notification);
            }
        }
    }

    /**
     * Processes up to budget notifications from the front. With revalidation, the restored state
     * first goes through the m_49931_ shape update and is rewritten if that changes it; neighbours
     * are then notified with the previous block.
     */
    private static void flushNeighborUpdates(
            ServerLevel server,
            ArrayDeque<NeighborNotification> notifications,
            int budget,
            boolean revalidateRestoredState) {
        int rounds = Math.min(Math.max(0, budget), notifications.size());
        for (int i = 0; i < rounds; i++) {
            NeighborNotification notification = notifications.removeFirst();
            BlockPos pos = BlockPos.m_122022_(notification.position());
            loadNotificationChunks(server, pos);
            if (revalidateRestoredState) {
                // Re-apply the shape update in case its support changed since restore.
                BlockState restored = server.m_8055_(pos);
                BlockState reconciled = Block.m_49931_(restored, server, pos);
                if (!reconciled.equals(restored)) {
                    server.m_7731_(pos, reconciled, HIDDEN_DECORATION_UPDATE_FLAGS);
                }
            }
            server.m_46672_(pos, notification.previousBlock());
        }
    }

    /**
     * Fetches the cell's chunk, plus the chunk across each edge the cell touches. Example: x 16
     * and z 31 are local 0 and 15, so chunks (0, 1) and (1, 2) are fetched besides (1, 1).
     */
    private static void loadNotificationChunks(ServerLevel server, BlockPos pos) {
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        server.m_6325_(chunkX, chunkZ);
        int localX = pos.m_123341_() & 15;
        int localZ = pos.m_123343_() & 15;
        if (localX == 0) {
            server.m_6325_(chunkX - 1, chunkZ);
        }
        if (localX == 15) {
            server.m_6325_(chunkX + 1, chunkZ);
        }
        if (localZ == 0) {
            server.m_6325_(chunkX, chunkZ - 1);
        }
        if (localZ == 15) {
            server.m_6325_(chunkX, chunkZ + 1);
        }
    }

    /**
     * x fills the high 32 bits and the masked z fills the low 32, so the XOR acts as an OR, and
     * readers split the key with >> 32 and an int cast. Example: x = -1 and z = 5 give
     * 0xFFFFFFFF00000005.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Prefers the GameTest override when its UUID matches, then a living entity that the level
     * returns for ownerUuid, then a player that the player list returns if that player's m_284548_
     * is this level. Otherwise the result is null, which tickChanneling counts as a missing owner.
     */
    @Nullable
    private LivingEntity resolveOwner(ServerLevel server) {
        if (this.ownerUuid == null) {
            return null;
        }
        if (this.gameTestOwnerOverride != null && !this.gameTestOwnerOverride.m_213877_()
                && this.ownerUuid.equals(this.gameTestOwnerOverride.m_20148_())) {
            return this.gameTestOwnerOverride;
        }
        Entity entity = server.m_8791_(this.ownerUuid);
        if (entity instanceof LivingEntity living) {
            return living;
        }
        ServerPlayer player = server.m_7654_().m_6846_().m_11259_(this.ownerUuid);
        return player != null && player.m_284548_() == server ? player : null;
    }

    /**
     * A freshly configured storm has ordinal 0 and takes the m_19879_ value as its tie-breaker. A
     * loaded storm keeps its saved ordinal, including the legacy sentinel.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (this.deploymentOrdinal == 0) {
            this.deploymentOrdinal = this.m_19879_();
        }
        if (!this.m_9236_().f_46443_) {
            GlacierBurialHandler.onControllerSeen(this);
        }
    }

    /**
     * The handler is notified before super runs, and only when f_46443_ is not set.
     */
    @Override
    public void onRemovedFromWorld() {
        if (!this.m_9236_().f_46443_) {
            GlacierBurialHandler.onControllerUnloaded(this);
        }
        super.onRemovedFromWorld();
    }

    /**
     * For removal reasons that pass m_146965_, a channeling storm is released first. While ledger
     * rows or restore notifications remain, the method returns without calling super, so the
     * controller stays in the level to finish restoring; otherwise suspensions are freed before
     * removal goes ahead.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_
                && reason != null
                && reason.m_146965_()
                && this.m_9236_() instanceof ServerLevel server) {
            if (this.phase == Phase.CHANNELING) {
                this.beginRelease(ReleaseReason.OWNER_LOST);
            }
            this.releaseWeather(server);
            if (this.ledgerSize() > 0 || !this.pendingRestoreNeighborUpdates.isEmpty()) {
                return;
            }
            this.pendingHideNeighborUpdates.clear();
            this.releaseSuspensionsBeyond(server, -1.0D);
        }
        super.m_142687_(reason);
    }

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
    protected void m_8097_() {
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Saves identity, phase, radius and the weather fallback, along with the compacted ledger,
     * committed coverage and restore notifications. Staged coverage, pending columns, restore
     * queues, held projectiles, suspensions and hide notifications are not written.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        tag.m_128379_("NpcOwned", this.npcOwned);
        // Enums are saved by ordinal, so reordering Phase or ReleaseReason changes how older saves
        // are read.
        tag.m_128344_("Phase", (byte) this.phase.ordinal());
        tag.m_128344_("ReleaseReason", (byte) this.releaseReason.ordinal());
        tag.m_128347_("Radius", this.radius);
        tag.m_128405_("ChannelTicks", this.channelTicks);
        tag.m_128379_("Saturated", this.saturatedNotified);
        tag.m_128356_("DeployedAtGameTime", this.deployedAtGameTime);
        tag.m_128405_("DeploymentOrdinal", this.deploymentOrdinal);
        if (this.weatherFallback != null) {
            CompoundTag weather = new CompoundTag();
            weather.m_128405_("clearWeatherTime", this.weatherFallback.clearWeatherTime());
            weather.m_128405_("rainTime", this.weatherFallback.rainTime());
            weather.m_128405_("thunderTime", this.weatherFallback.thunderTime());
            weather.m_128379_("raining", this.weatherFallback.raining());
            weather.m_128379_("thundering", this.weatherFallback.thundering());
            tag.m_128365_("WeatherFallback", weather);
        }
        this.writeLedger(tag);
        this.writeCommittedTerrainCoverage(tag);
        this.writePendingRestoreNeighborUpdates(tag);
    }

    /**
     * Columns are sorted so that equal coverage produces equal arrays, and the range array runs
     * parallel to the column array. Exclusions are flattened to one entry per range, with the
     * column key repeated.
     */
    private void writeCommittedTerrainCoverage(CompoundTag tag) {
        long[] columns = this.committedTerrainRanges.keySet().toLongArray();
        java.util.Arrays.sort(columns);
        long[] ranges = new long[columns.length];
        for (int i = 0; i < columns.length; i++) {
            ranges[i] = this.committedTerrainRanges.get(columns[i]);
        }
        tag.m_128388_("CommittedTerrainColumns", columns);
        tag.m_128388_("CommittedTerrainRanges", ranges);

        LongArrayList exclusionColumns = new LongArrayList();
        LongArrayList exclusionRanges = new LongArrayList();
        long[] excludedColumnKeys = this.committedDomeExclusionRanges.keySet().toLongArray();
        java.util.Arrays.sort(excludedColumnKeys);
        for (long column : excludedColumnKeys) {
            LongArrayList columnRanges = this.committedDomeExclusionRanges.get(column);
            for (int i = 0; i < columnRanges.size(); i++) {
                exclusionColumns.add(column);
                exclusionRanges.add(columnRanges.getLong(i));
            }
        }
        tag.m_128388_("CommittedDomeExclusionColumns", exclusionColumns.toLongArray());
        tag.m_128388_("CommittedDomeExclusionRanges", exclusionRanges.toLongArray());
    }

    /**
     * Only positions are saved; load fills in f_50016_ as the previous block.
     */
    private void writePendingRestoreNeighborUpdates(CompoundTag tag) {
        long[] positions = new long[this.pendingRestoreNeighborUpdates.size()];
        int index = 0;
        for (NeighborNotification notification : this.pendingRestoreNeighborUpdates) {
            positions[index++] = notification.position();
        }
        tag.m_128388_("PendingRestoreNeighborUpdates", positions);
    }

    /**
     * Writes only active rows, compacted in row order, with each original stored as an index into
     * a palette of distinct states. Example: originals A, B, A give palette [A, B] and indexes [0,
     * 1, 0]. Block-entity data goes in a separate list keyed by position.
     */
    private void writeLedger(CompoundTag tag) {
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        long[] positions = new long[this.ledgerSize()];
        int[] originals = new int[this.ledgerSize()];
        byte[] placed = new byte[this.ledgerSize()];
        ListTag blockEntities = new ListTag();

        int serializedRow = 0;
        for (int row = 0; row < this.ledgerPositions.size(); row++) {
            if (!this.isActiveLedgerRow(row)) {
                continue;
            }
            long position = this.ledgerPositions.getLong(row);
            BlockState original = this.ledgerOriginalStates.get(row);
            positions[serializedRow] = position;
            // computeIfAbsent assigns the map's size before the insert, so indexes follow first
            // appearance.
            originals[serializedRow] = paletteIndex.computeIfAbsent(
                    original, ignored -> paletteIndex.size());
            placed[serializedRow] = this.ledgerPlacedKinds.getByte(row);
            CompoundTag blockEntityTag = this.ledgerBlockEntityTags.get(row);
            if (blockEntityTag != null) {
                CompoundTag beRow = new CompoundTag();
                beRow.m_128356_("Pos", position);
                beRow.m_128365_("Data", blockEntityTag);
                blockEntities.add(beRow);
            }
            serializedRow++;
        }

        ListTag palette = new ListTag();
        for (BlockState state : paletteIndex.keySet()) {
            palette.add(NbtUtils.m_129202_(state));
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("LedgerPositions", positions);
        tag.m_128385_("LedgerOriginals", originals);
        tag.m_128382_("LedgerPlaced", placed);
        tag.m_128365_("LedgerBlockEntities", blockEntities);
    }

    /**
     * Reads with clamping: radius into 0..MAX_RADIUS, negative channel ticks to 0, a missing game
     * time to Long.MIN_VALUE and a missing ordinal to the legacy sentinel. It then rebuilds the
     * ledger, committed coverage and restore notifications, and forces the restoring phase where
     * needed.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.npcOwned = tag.m_128471_("NpcOwned");
        this.phase = Phase.fromOrdinal(tag.m_128445_("Phase"));
        this.releaseReason = ReleaseReason.fromOrdinal(tag.m_128445_("ReleaseReason"));
        this.radius = Double.isFinite(tag.m_128459_("Radius"))
                ? Mth.m_14008_(tag.m_128459_("Radius"), 0.0D, MAX_RADIUS)
                : 0.0D;
        this.channelTicks = Math.max(0, tag.m_128451_("ChannelTicks"));
        this.saturatedNotified = tag.m_128471_("Saturated");
        // 4, 3 and 10 are the NBT type ids for long, int and compound, so a tag of any other type
        // counts as missing.
        this.deployedAtGameTime = tag.m_128425_("DeployedAtGameTime", 4)
                ? tag.m_128454_("DeployedAtGameTime")
                : Long.MIN_VALUE;
        this.deploymentOrdinal = tag.m_128425_("DeploymentOrdinal", 3)
                ? tag.m_128451_("DeploymentOrdinal")
                : LEGACY_DEPLOYMENT_ORDINAL;
        this.weatherFallback = null;
        if (tag.m_128425_("WeatherFallback", 10)) {
            CompoundTag weather = tag.m_128469_("WeatherFallback");
            this.weatherFallback = new NineHeavensThunderWeatherSavedData.WeatherSnapshot(
                    weather.m_128451_("clearWeatherTime"),
                    weather.m_128451_("rainTime"),
                    weather.m_128451_("thunderTime"),
                    weather.m_128471_("raining"),
                    weather.m_128471_("thundering")).sanitized();
        }
        this.readLedger(tag);
        this.committedTerrainRanges.clear();
        this.committedDomeExclusionRanges.clear();
        this.clearStagedTerrainCoverage();
        long[] committedColumns = tag.m_128467_("CommittedTerrainColumns");
        long[] committedRanges = tag.m_128467_("CommittedTerrainRanges");
        // At most PENDING_COLUMNS_MAX committed columns are read, and ranges whose min is above
        // their max are dropped.
        int committedRows = Math.min(Math.min(committedColumns.length, committedRanges.length),
                PENDING_COLUMNS_MAX);
        for (int i = 0; i < committedRows; i++) {
            int minY = (int) (committedRanges[i] >> 32);
            int maxY = (int) committedRanges[i];
            if (minY <= maxY) {
                this.committedTerrainRanges.put(committedColumns[i], committedRanges[i]);
            }
        }
        long[] exclusionColumns = tag.m_128467_("CommittedDomeExclusionColumns");
        long[] exclusionRanges = tag.m_128467_("CommittedDomeExclusionRanges");
        int exclusionRows = Math.min(Math.min(
                exclusionColumns.length, exclusionRanges.length), MAX_LEDGER_ENTRIES);
        // Exclusions are kept only for columns with a committed range, clipped to that range, and
        // merged through addDomeExclusionRange, so unsorted or overlapping saved data ends up
        // sorted and disjoint.
        for (int i = 0; i < exclusionRows; i++) {
            long column = exclusionColumns[i];
            if (!this.committedTerrainRanges.containsKey(column)) {
                continue;
            }
            long base = this.committedTerrainRanges.get(column);
            int baseMinY = (int) (base >> 32);
            int baseMaxY = (int) base;
            int minY = Math.max(baseMinY, (int) (exclusionRanges[i] >> 32));
            int maxY = Math.min(baseMaxY, (int) exclusionRanges[i]);
            addDomeExclusionRange(this.committedDomeExclusionRanges, column, minY, maxY);
        }
        // In-flight work and queues are not saved, so they start empty.
        this.pendingColumns.clear();
        this.clearRestoreQueues();
        this.pendingHideNeighborUpdates.clear();
        this.pendingRestoreNeighborUpdates.clear();
        long[] pendingNotifications = tag.m_128467_("PendingRestoreNeighborUpdates");
        Set<Long> seenNotifications = new HashSet<>();
        int notificationRows = Math.min(pendingNotifications.length, MAX_LEDGER_ENTRIES);
        // Duplicate positions are kept once, in first-seen order.
        for (int i = 0; i < notificationRows; i++) {
            long position = pendingNotifications[i];
            if (seenNotifications.add(position)) {
                this.pendingRestoreNeighborUpdates.addLast(
                        new NeighborNotification(position, Blocks.f_50016_));
            }
        }

        this.pendingExpansionRadius = Double.NaN;
        this.ticksSinceLease = 0;
        this.ownerMissingTicks = 0;
        this.weatherReleased = false;
        // A loaded storm never resumes channeling, and other schema versions always restore.
        boolean promotedFromChanneling = this.phase == Phase.CHANNELING;
        boolean legacySchema = tag.m_128451_("SchemaVersion") != SCHEMA_VERSION;
        if (promotedFromChanneling || legacySchema) {
            this.phase = Phase.RESTORING;
            // A forced restore with no recorded reason is reported as OWNER_LOST.
            if (this.releaseReason == ReleaseReason.NONE) {
                this.releaseReason = ReleaseReason.OWNER_LOST;
            }
        }
        // The queues can be built here because the ledger has already been read.
        if (this.phase == Phase.RESTORING) {
            this.rebuildRestoreQueues();
        }
    }

    /**
     * Skips rows whose palette index is out of range and air originals on non-snow rows, and
     * addLedgerEntry drops duplicate positions. Rows beyond the shortest of the three arrays, or
     * beyond MAX_LEDGER_ENTRIES, are ignored.
     */
    private void readLedger(CompoundTag tag) {
        this.clearLedger();
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteRows = tag.m_128437_("Palette", 10);
        for (int i = 0; i < paletteRows.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), paletteRows.m_128728_(i)));
        }

        long[] positions = tag.m_128467_("LedgerPositions");
        int[] originals = tag.m_128465_("LedgerOriginals");
        byte[] placed = tag.m_128463_("LedgerPlaced");
        Map<Long, CompoundTag> blockEntityTags = new LinkedHashMap<>();
        ListTag blockEntities = tag.m_128437_("LedgerBlockEntities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag row = blockEntities.m_128728_(i);
            // If two entries share a position, the later one wins.
            blockEntityTags.put(row.m_128454_("Pos"), row.m_128469_("Data"));
        }

        int rows = Math.min(Math.min(positions.length, originals.length), placed.length);
        rows = Math.min(rows, MAX_LEDGER_ENTRIES);
        for (int i = 0; i < rows; i++) {
            int paletteIndex = originals[i];
            if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                continue;
            }
            BlockState original = palette.get(paletteIndex);
            byte rawKind = i < placed.length ? placed[i] : PLACED_PACKED_ICE;
            // Unknown kinds fall back to packed ice. Air originals are kept only for snow rows.
            byte placedKind = rawKind >= PLACED_ICE && rawKind <= PLACED_HIDDEN_DECORATION
                    ? rawKind : PLACED_PACKED_ICE;
            if (original == null || (original.m_60795_() && placedKind != PLACED_SNOW)) {
                continue;
            }
            this.addLedgerEntry(positions[i], original, placedKind, blockEntityTags.get(positions[i]));
        }
    }

    /**
     * True only for positions mapped to a row, since absent keys return -1.
     */
    private boolean hasLedgerEntry(long position) {
        return this.ledgerRowByPosition.get(position) >= 0;
    }

    /**
     * Appends a new row at the end of the lists. Duplicates and a full ledger are refused without
     * a signal, so callers that care compare ledgerSize before and after.
     */
    private void addLedgerEntry(
            long position, BlockState original, byte placedKind, @Nullable CompoundTag blockEntityTag) {
        if (this.hasLedgerEntry(position) || this.activeLedgerRows >= MAX_LEDGER_ENTRIES) {
            return;
        }
        int row = this.ledgerPositions.size();
        this.ledgerPositions.add(position);
        this.ledgerOriginalStates.add(original);
        this.ledgerPlacedKinds.add(placedKind);
        this.ledgerRowByPosition.put(position, row);
        if (blockEntityTag != null) {
            this.ledgerBlockEntityTags.put(row, blockEntityTag);
        }
        this.activeLedgerRows++;
        // Rows added after the restore buckets exist are counted at once and can push the frontier
        // outward.
        if (this.restoreRadiusBucketsReady) {
            this.remainingRowsByRadius[this.restoreRadiusBucket(position)]++;
            this.refreshRestoreFrontier();
        }
    }

    /**
     * Checking the index back against the row makes a dead row inactive even if its position was
     * later ledgered again under a new row.
     */
    private boolean isActiveLedgerRow(int row) {
        return row >= 0 && row < this.ledgerPositions.size()
                && this.ledgerRowByPosition.get(this.ledgerPositions.getLong(row)) == row;
    }

    /**
     * Marks a row dead without shifting the lists, so queued row indexes stay valid. The position
     * index entry and the block-entity tag are removed, and the row keeps an air original with the
     * packed-ice kind as a placeholder.
     */
    private void removeLedgerRow(int row) {
        if (!this.isActiveLedgerRow(row)) {
            return;
        }
        long position = this.ledgerPositions.getLong(row);
        if (this.restoreRadiusBucketsReady) {
            int bucket = this.restoreRadiusBucket(position);
            // The bucket count stops at 0 instead of going negative.
            if (this.remainingRowsByRadius[bucket] > 0) {
                this.remainingRowsByRadius[bucket]--;
            }
        }
        this.ledgerRowByPosition.remove(position);
        this.ledgerBlockEntityTags.remove(row);
        // Rows stay in place so queued row indices remain valid.
        this.ledgerOriginalStates.set(row, Blocks.f_50016_.m_49966_());
        this.ledgerPlacedKinds.set(row, PLACED_PACKED_ICE);
        this.activeLedgerRows--;
    }

    /**
     * Also turns off bucket tracking and resets the frontier to its pre-restore sentinel.
     */
    private void clearLedger() {
        this.ledgerRowByPosition.clear();
        this.ledgerPositions.clear();
        this.ledgerOriginalStates.clear();
        this.ledgerPlacedKinds.clear();
        this.ledgerBlockEntityTags.clear();
        this.activeLedgerRows = 0;
        Arrays.fill(this.remainingRowsByRadius, 0);
        this.restoreRadiusBucketsReady = false;
        this.restoreFrontierRadius = Double.MAX_VALUE;
    }

    /** Copy of the committed terrain coverage. */
    public static final class TerrainCoverageSnapshot {
        private final int centerX;
        private final int centerZ;
        private final double committedRadius;
        private final Long2LongOpenHashMap ranges;
        private final Long2ObjectOpenHashMap<LongArrayList> domeExclusions;
        private final long[] exactLedgerPositions;

        private TerrainCoverageSnapshot(
                int centerX, int centerZ, double committedRadius,
                Long2LongOpenHashMap ranges,
                Long2ObjectOpenHashMap<LongArrayList> domeExclusions,
                long[] exactLedgerPositions) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.committedRadius = committedRadius;
            this.ranges = ranges;
            this.domeExclusions = domeExclusions;
            this.exactLedgerPositions = exactLedgerPositions;
        }

        /**
         * Ledger positions are answered by binary search over the sorted array. Other cells use
         * the same range test as the live storm, against the copied maps.
         */
        public boolean covers(ServerLevel server, BlockPos pos) {
            if (server == null || pos == null) {
                return false;
            }
            // Ledger positions always count as covered.
            if (java.util.Arrays.binarySearch(this.exactLedgerPositions, pos.m_121878_()) >= 0) {
                return true;
            }
            return GlacierBurialEntity.terrainCoverageCovers(pos, this.centerX, this.centerZ,
                    this.committedRadius, this.ranges, this.domeExclusions);
        }

        /**
         * Empty when no ring had committed at snapshot time, even if the ledger array has
         * positions.
         */
        public boolean committedCoverageIsEmpty() {
            return this.ranges.isEmpty();
        }
    }

    /**
     * RESOLVED takes the row out of its queue. SUPPORT_BLOCKED and EXTERNAL_DEFERRED requeue it
     * and set different decoration-pass flags.
     */
    private enum RestoreAttempt {
        RESOLVED,
        SUPPORT_BLOCKED,
        EXTERNAL_DEFERRED
    }

    /**
     * A packed position and the block that occupied it before the change; the block is passed as
     * the previous block when neighbours are notified.
     */
    private record NeighborNotification(long position, Block previousBlock) {
    }

    /**
     * Scan cursor for one column. nextY is the next Y to inspect, the scan bounds are fixed on the
     * first visit, and waterContinuation marks a scan that has passed the floor and continues
     * through water.
     */
    private record PendingColumn(
            int x, int z, int nextY, int scanFloorExclusive, int scanTopInclusive,
            boolean waterContinuation) {
        /**
         * New columns carry the sentinel, so convertColumn computes their window on the first
         * visit.
         */
        private static PendingColumn initial(int x, int z) {
            return new PendingColumn(
                    x, z, UNINITIALIZED_SCAN_Y, 0, UNINITIALIZED_SCAN_Y, false);
        }
    }

    /**
     * deferred means the chunk was not available and the column goes to the back of the queue;
     * paused means the budget ran out and it goes to the front.
     */
    private record ColumnWorkResult(PendingColumn cursor, boolean deferred) {
        private static ColumnWorkResult deferred(PendingColumn cursor) {
            return new ColumnWorkResult(cursor, true);
        }

        private static ColumnWorkResult paused(PendingColumn cursor) {
            return new ColumnWorkResult(cursor, false);
        }
    }

    /** Per-tick limits on block inspections and block changes. */
    private static final class ConversionBudget {
        private final int inspectionLimit;
        private final int mutationLimit;
        private int inspections;
        private int mutations;

        /**
         * Both limits are at least 1. Work is allowed while both counts stay below their limits.
         */
        private ConversionBudget(int inspectionLimit, int mutationLimit) {
            this.inspectionLimit = Math.max(1, inspectionLimit);
            this.mutationLimit = Math.max(1, mutationLimit);
        }

        boolean canWork() {
            return this.inspections < this.inspectionLimit
                    && this.mutations < this.mutationLimit;
        }

        void inspect() {
            this.inspections++;
        }

        void mutate() {
            this.mutations++;
        }
    }

    public enum Phase {
        CHANNELING,
        RESTORING;

        /**
         * Any value other than CHANNELING's ordinal, including out-of-range values, reads as
         * RESTORING.
         */
        static Phase fromOrdinal(int ordinal) {
            return ordinal == CHANNELING.ordinal() ? CHANNELING : RESTORING;
        }
    }

    public enum ReleaseReason {
        NONE,
        RELEASED,
        QI_EXHAUSTED,
        OWNER_LOST,
        RESTRAINED,
        NPC_COMPLETE,
        TEST_CLEANUP;

        /**
         * Out-of-range ordinals read as NONE, which load turns into OWNER_LOST when it forces a
         * restore.
         */
        static ReleaseReason fromOrdinal(int ordinal) {
            ReleaseReason[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }
}
