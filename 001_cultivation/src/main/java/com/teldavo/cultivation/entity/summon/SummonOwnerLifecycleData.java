/*
 * Tracks, per owner UUID, which single summon holds that owner's claim and how many owner deaths
 * have been recorded, and keeps this as saved data. Callers pass a death epoch captured earlier,
 * and claim accepts only while it matches the current one; recordDeathIfTracked bumps the epoch
 * and drops the active claim, so holders of the older epoch then fail both claim and
 * isInvalidated. Claims are ordered by generation, then summon UUID. A per-owner high-water mark
 * makes any claim at or below an earlier accepted one lose, and nextGeneration hands out a
 * generation above it. releaseIfCurrent frees the slot without lowering the mark, and load and
 * m_7176_ keep the same rules across restarts.
 */
package com.teldavo.cultivation.entity.summon;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SummonOwnerLifecycleData extends SavedData {
    /**
     * Key the saved data is stored under. It is passed to the lookup in get together with load and
     * the empty constructor.
     */
    private static final String DATA_NAME = "teldavo_cultivation_summon_owner_lifecycle";
    private static final String NBT_STATES = "OwnerStates";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_DEATH_EPOCH = "DeathEpoch";
    private static final String NBT_ACTIVE_SUMMON = "ActiveSummon";
    private static final String NBT_ACTIVE_GENERATION = "ActiveGeneration";
    private static final String NBT_CLAIM_HIGH_WATER_SUMMON = "ClaimHighWaterSummon";
    private static final String NBT_CLAIM_HIGH_WATER_GENERATION = "ClaimHighWaterGeneration";

    /**
     * One entry per owner UUID. Entries that fall back to all defaults (epoch 0, no active summon,
     * no mark) are removed by claim's rejection path and by release, and are skipped when writing,
     * so empty owners do not pile up.
     */
    private final Map<UUID, OwnerState> states = new HashMap<>();

    private SummonOwnerLifecycleData() {
    }

    /**
     * Looks up the shared instance under DATA_NAME, supplying load to read a saved tag and the
     * private constructor for a fresh one.
     */
    private static SummonOwnerLifecycleData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Summon lifecycle requires a server");
        return server.m_129783_().m_8895_().m_164861_(
                SummonOwnerLifecycleData::load,
                SummonOwnerLifecycleData::new,
                DATA_NAME
        );
    }

    /**
     * Untracked owners and null arguments read as epoch 0, so a summon that captured 0 stays valid
     * until the first recorded death.
     */
    public static long currentDeathEpoch(@Nullable MinecraftServer server, @Nullable UUID ownerId) {
        if (server == null || ownerId == null) {
            return 0L;
        }
        OwnerState state = get(server).states.get(ownerId);
        return state == null ? 0L : state.deathEpoch;
    }

    /**
     * Returns a generation strictly above the owner's high-water mark, but never below the clamped
     * game-time floor. For example, a mark of 120 with floor 100 gives 121, while floor 200 gives
     * 200. With no mark, the floor alone is returned.
     */
    public static long nextGeneration(@Nullable MinecraftServer server, @Nullable UUID ownerId, long gameTimeFloor) {
        long floor = Math.max(0L, gameTimeFloor);
        if (server == null || ownerId == null) {
            return floor;
        }
        OwnerState state = get(server).states.get(ownerId);
        if (state == null || state.claimHighWaterSummon == null) {
            return floor;
        }
        // Saturates instead of overflowing. At Long.MAX_VALUE the result only ties the mark, so a
        // later claim at that generation is decided by summon UUID alone.
        long afterCurrent = state.claimHighWaterGeneration == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : state.claimHighWaterGeneration + 1L;
        return Math.max(floor, afterCurrent);
    }

    /**
     * Makes a summon the owner's single active one only if the captured epoch matches and its
     * (generation, UUID) is above the high-water mark. A repeat claim by the still-active summon
     * at the same generation is accepted with replacedExisting false, and a winning claim reports
     * replacedExisting true whenever some active claim was overwritten.
     */
    public static ClaimResult claim(
            @Nullable MinecraftServer server,
            @Nullable UUID ownerId,
            long capturedDeathEpoch,
            @Nullable UUID summonId,
            long generation
    ) {
        if (server == null || ownerId == null || summonId == null) {
            return ClaimResult.REJECTED;
        }
        SummonOwnerLifecycleData data = get(server);
        // computeIfAbsent may create a fresh entry here; the rejection path just below removes it
        // again if it is still all defaults.
        OwnerState state = data.states.computeIfAbsent(ownerId, ignored -> new OwnerState());
        // A negative captured epoch is treated as 0. For example, after one recorded death the
        // epoch is 1, so a summon that captured 0 is rejected.
        if (Math.max(0L, capturedDeathEpoch) != state.deathEpoch) {
            if (state.deathEpoch == 0L
                    && state.activeSummon == null
                    && state.claimHighWaterSummon == null) {
                data.states.remove(ownerId);
            }
            return ClaimResult.REJECTED;
        }
        long safeGeneration = Math.max(0L, generation);
        // Raises the mark to the active claim first, so an active claim above a loaded mark still
        // blocks lower claims.
        normalizeClaimHighWater(state);
        if (state.claimHighWaterSummon != null) {
            int highWaterOrdering = compareClaim(
                    safeGeneration,
                    summonId,
                    state.claimHighWaterGeneration,
                    state.claimHighWaterSummon
            );
            // Below the mark: with a mark at generation 5, a generation-4 claim loses, and a
            // generation-5 claim also loses if its UUID orders lower.
            if (highWaterOrdering < 0) {
                return ClaimResult.REJECTED;
            }
            // Equal to the mark: only a repeat claim by the still-active summon passes. A summon
            // that was released, or cleared by a death, cannot reclaim the same generation because
            // the mark is kept.
            if (highWaterOrdering == 0) {
                boolean stillActive = summonId.equals(state.activeSummon)
                        && safeGeneration == state.activeGeneration;
                return stillActive ? new ClaimResult(true, false) : ClaimResult.REJECTED;
            }
        }
        // Strictly above the mark: this claim becomes both the active claim and the new mark, even
        // when the same summon held the slot at a lower generation.
        boolean replacedExisting = state.activeSummon != null;
        state.activeSummon = summonId;
        state.activeGeneration = safeGeneration;
        state.claimHighWaterSummon = summonId;
        state.claimHighWaterGeneration = safeGeneration;
        data.m_77762_();
        return new ClaimResult(true, replacedExisting);
    }

    /**
     * Clears the active slot only when summonId is the current holder, so a stale summon cannot
     * release a newer one. The mark stays, so the same generation cannot claim again afterwards.
     */
    public static void releaseIfCurrent(@Nullable MinecraftServer server, @Nullable UUID ownerId, @Nullable UUID summonId) {
        if (server == null || ownerId == null || summonId == null) {
            return;
        }
        SummonOwnerLifecycleData data = get(server);
        OwnerState state = data.states.get(ownerId);
        if (state != null && summonId.equals(state.activeSummon)) {
            state.activeSummon = null;
            state.activeGeneration = 0L;
            if (state.deathEpoch == 0L && state.claimHighWaterSummon == null) {
                data.states.remove(ownerId);
            }
            data.m_77762_();
        }
    }

    /**
     * Counts a death only for owners with an active summon, returning false otherwise. The epoch
     * step, for example from 0 to 1, makes every summon holding the older epoch fail claim and
     * isInvalidated.
     */
    public static boolean recordDeathIfTracked(@Nullable MinecraftServer server, @Nullable UUID ownerId) {
        if (server == null || ownerId == null) {
            return false;
        }
        SummonOwnerLifecycleData data = get(server);
        OwnerState state = data.states.get(ownerId);
        if (state == null || state.activeSummon == null) {
            return false;
        }
        // Saturates at Long.MAX_VALUE; from then on, further deaths no longer change the epoch.
        state.deathEpoch = state.deathEpoch == Long.MAX_VALUE ? Long.MAX_VALUE : state.deathEpoch + 1L;
        // The mark is kept across the death, so a new claim must still come from a higher
        // generation, such as one from nextGeneration.
        state.activeSummon = null;
        state.activeGeneration = 0L;
        data.m_77762_();
        return true;
    }

    /**
     * True once the owner's epoch differs from the clamped captured value. A null server or owner
     * reads as epoch 0, so a captured 0 is then never invalidated.
     */
    public static boolean isInvalidated(
            @Nullable MinecraftServer server,
            @Nullable UUID ownerId,
            long capturedDeathEpoch
    ) {
        return currentDeathEpoch(server, ownerId) != Math.max(0L, capturedDeathEpoch);
    }

    /**
     * Forgets the owner entirely, including epoch and mark, so later claims start from defaults.
     */
    public static void resetOwnerForGameTest(@Nullable MinecraftServer server, @Nullable UUID ownerId) {
        if (server == null || ownerId == null) {
            return;
        }
        SummonOwnerLifecycleData data = get(server);
        if (data.states.remove(ownerId) != null) {
            data.m_77762_();
        }
    }

    /**
     * Lifts the mark to the active claim when the mark is missing or lower. It never lowers the
     * mark and does nothing without an active summon.
     */
    private static void normalizeClaimHighWater(@Nullable OwnerState state) {
        if (state == null || state.activeSummon == null) {
            return;
        }
        if (state.claimHighWaterSummon == null
                || compareClaim(
                state.activeGeneration,
                state.activeSummon,
                state.claimHighWaterGeneration,
                state.claimHighWaterSummon
        ) > 0) {
            state.claimHighWaterSummon = state.activeSummon;
            state.claimHighWaterGeneration = state.activeGeneration;
        }
    }

    /**
     * Keeps in target the larger of the two normalized marks. Source's active summon and epoch are
     * not copied.
     */
    private static void mergeClaimHighWater(@Nullable OwnerState target, @Nullable OwnerState source) {
        if (target == null || source == null) {
            return;
        }
        normalizeClaimHighWater(target);
        normalizeClaimHighWater(source);
        if (source.claimHighWaterSummon != null
                && (target.claimHighWaterSummon == null
                || compareClaim(
                source.claimHighWaterGeneration,
                source.claimHighWaterSummon,
                target.claimHighWaterGeneration,
                target.claimHighWaterSummon
        ) > 0)) {
            target.claimHighWaterSummon = source.claimHighWaterSummon;
            target.claimHighWaterGeneration = source.claimHighWaterGeneration;
        }
    }

    /**
     * Orders claims by generation, then by UUID natural order as a tie-break, so two summons with
     * the same generation still have a strict winner.
     */
    private static int compareClaim(
            long firstGeneration,
            UUID firstId,
            long secondGeneration,
            UUID secondId
    ) {
        int generationOrder = Long.compare(firstGeneration, secondGeneration);
        return generationOrder != 0 ? generationOrder : firstId.compareTo(secondId);
    }

    /**
     * Rebuilds the map from saved rows, skipping rows with no owner and clamping negative numbers
     * to 0.
     */
    private static SummonOwnerLifecycleData load(CompoundTag tag) {
        SummonOwnerLifecycleData data = new SummonOwnerLifecycleData();
        ListTag rows = tag.m_128437_(NBT_STATES, 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (!row.m_128403_(NBT_OWNER)) {
                continue;
            }
            UUID ownerId = row.m_128342_(NBT_OWNER);
            OwnerState candidate = new OwnerState();
            candidate.deathEpoch = Math.max(0L, row.m_128454_(NBT_DEATH_EPOCH));
            if (row.m_128403_(NBT_ACTIVE_SUMMON)) {
                candidate.activeSummon = row.m_128342_(NBT_ACTIVE_SUMMON);
                candidate.activeGeneration = Math.max(0L, row.m_128454_(NBT_ACTIVE_GENERATION));
            }
            if (row.m_128403_(NBT_CLAIM_HIGH_WATER_SUMMON)) {
                candidate.claimHighWaterSummon = row.m_128342_(NBT_CLAIM_HIGH_WATER_SUMMON);
                candidate.claimHighWaterGeneration = Math.max(
                        0L,
                        row.m_128454_(NBT_CLAIM_HIGH_WATER_GENERATION)
                );
            }
            normalizeClaimHighWater(candidate);
            OwnerState current = data.states.get(ownerId);
            // For duplicate rows of one owner, a higher epoch replaces the whole entry, an equal
            // epoch is merged, and a lower epoch is dropped.
            if (current == null || candidate.deathEpoch > current.deathEpoch) {
                data.states.put(ownerId, candidate);
            } else if (candidate.deathEpoch == current.deathEpoch) {
                mergeClaimHighWater(current, candidate);
                // After the merge, current has a mark whenever candidate has an active summon, so
                // this comparison never sees a null id. The candidate's active claim wins only if
                // it reaches the merged mark and beats current's active claim: rows active at
                // generations 3 and 7 leave 7 active with mark 7 in either order.
                if (candidate.activeSummon != null
                        && compareClaim(
                        candidate.activeGeneration,
                        candidate.activeSummon,
                        current.claimHighWaterGeneration,
                        current.claimHighWaterSummon
                ) >= 0
                        && (current.activeSummon == null
                        || compareClaim(
                        candidate.activeGeneration,
                        candidate.activeSummon,
                        current.activeGeneration,
                        current.activeSummon
                ) > 0)) {
                    current.activeSummon = candidate.activeSummon;
                    current.activeGeneration = candidate.activeGeneration;
                }
            }
        }
        return data;
    }

    /**
     * Writes owners sorted by UUID so the output order is stable. It omits entries holding only
     * defaults and writes the active and mark fields only when they are set.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag rows = new ListTag();
        states.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    OwnerState state = entry.getValue();
                    if (state.deathEpoch == 0L
                            && state.activeSummon == null
                            && state.claimHighWaterSummon == null) {
                        return;
                    }
                    CompoundTag row = new CompoundTag();
                    row.m_128362_(NBT_OWNER, entry.getKey());
                    row.m_128356_(NBT_DEATH_EPOCH, state.deathEpoch);
                    if (state.activeSummon != null) {
                        row.m_128362_(NBT_ACTIVE_SUMMON, state.activeSummon);
                        row.m_128356_(NBT_ACTIVE_GENERATION, state.activeGeneration);
                    }
                    if (state.claimHighWaterSummon != null) {
                        row.m_128362_(NBT_CLAIM_HIGH_WATER_SUMMON, state.claimHighWaterSummon);
                        row.m_128356_(
                                NBT_CLAIM_HIGH_WATER_GENERATION,
                                state.claimHighWaterGeneration
                        );
                    }
                    rows.add(row);
                });
        tag.m_128365_(NBT_STATES, rows);
        return tag;
    }

    /**
     * accepted says the summon holds the claim; replacedExisting says an active claim, possibly
     * the same summon at a lower generation, was overwritten.
     */
    public record ClaimResult(boolean accepted, boolean replacedExisting) {
        /**
         * Shared instance returned for every rejection.
         */
        private static final ClaimResult REJECTED = new ClaimResult(false, false);
    }

    /**
     * Per-owner record. The mark is only raised, by claim and normalization, and it survives
     * releases and deaths; the active pair is cleared by both.
     */
    private static final class OwnerState {
        private long deathEpoch;
        private UUID activeSummon;
        private long activeGeneration;
        private UUID claimHighWaterSummon;
        private long claimHighWaterGeneration;
    }
}
