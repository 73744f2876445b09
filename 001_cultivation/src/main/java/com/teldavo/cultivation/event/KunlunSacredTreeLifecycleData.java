/*
 * Keeps two kinds of server-wide state in one SavedData: per-owner ticket and generation
 * watermarks, and per-controller ledgers of packed block positions with the exact state placed at
 * each. Callers reserve a ticket with reserveSeedTicket, turn it into the active generation with
 * claimController, and later call markCleaned, which raises the cleaned watermark and drops that
 * controller's ledger; retireCurrent and shouldRetire keep a separate retired watermark.
 * Placements are held twice, in placementsByController and in placementIndex (dimension, then
 * packed position), alongside durablePlacementCount, and the placement methods update these
 * together. load and m_7176_ move this state to and from NBT, trimming to the same caps on both
 * sides.
 */
package com.teldavo.cultivation.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-server Kunlun lifecycle and exact-ownership facts.
 *
 * <p>This class stores the newest generation ticket, the single active
 * controller for each player, the latest cleaned and retired generations, and
 * the controller-owned block ledger for every tree generation.</p>
 *
 * <p>Instances live in the overworld data storage, so they follow the lifetime
 * of the server they were loaded from.</p>
 */
public final class KunlunSacredTreeLifecycleData extends SavedData {

    /**
     * Key under which get asks the level storage for this data.
     */
    private static final String DATA_NAME = "teldavo_cultivation_kunlun_sacred_tree_lifecycle";
    /**
     * Keys of the NBT layout; NBT_PLACEMENTS and NBT_POS are only read, for the per-row layout,
     * while m_7176_ writes NBT_PLACEMENT_GROUPS with NBT_POSITIONS and NBT_PLACED.
     */
    private static final String NBT_OWNERS = "Owners";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_LATEST_TICKET = "LatestTicket";
    private static final String NBT_ACTIVE_GENERATION = "ActiveGeneration";
    private static final String NBT_ACTIVE_CONTROLLER = "ActiveController";
    private static final String NBT_CLEANED_GENERATION = "CleanedGeneration";
    private static final String NBT_RETIRED_GENERATION = "RetiredGeneration";
    private static final String NBT_PLACEMENT_CONTROLLERS = "PlacementControllers";
    private static final String NBT_CONTROLLER = "Controller";
    private static final String NBT_DIMENSION = "Dimension";
    private static final String NBT_PLACEMENTS = "Placements";
    private static final String NBT_PLACEMENT_GROUPS = "PlacementGroups";
    private static final String NBT_POSITIONS = "Positions";
    private static final String NBT_POS = "Pos";
    private static final String NBT_PLACED = "Placed";
    /**
     * Caps enforced by claimPlacement, reconcileControllerPlacements, load and m_7176_; 4096
     * controllers at 40000 each would be 163,840,000, so the global 2,560,000 cap (64 full
     * controllers) is reached first.
     */
    public static final int MAX_PLACEMENTS_PER_CONTROLLER = 40000;
    public static final int MAX_DURABLE_CONTROLLERS = 4096;
    public static final int MAX_DURABLE_PLACEMENTS = 2_560_000;

    /**
     * Lifecycle watermarks keyed by owner UUID; queries use get, so only the writing methods
     * create rows.
     */
    private final Map<UUID, OwnerState> owners = new HashMap<>();
    /**
     * Forward ledger: controller UUID to its dimension and packed position to placed state; a
     * controller stays in one dimension.
     */
    private final Map<UUID, ControllerPlacements> placementsByController = new HashMap<>();
    /**
     * Reverse index keyed by dimension id then packed position, giving each position at most one
     * claiming controller and its recorded state.
     */
    private final Map<String, Map<Long, PlacementClaim>> placementIndex = new HashMap<>();
    /**
     * Running total of indexed placements across all controllers, checked against
     * MAX_DURABLE_PLACEMENTS; decrements are clamped at zero.
     */
    private int durablePlacementCount;

    private KunlunSacredTreeLifecycleData() {
    }

    /**
     * Fetches or creates the instance through m_129783_().m_8895_().m_164861_, passing load as the
     * reader and the private constructor as the factory under DATA_NAME; every public entry point
     * goes through here.
     */
    private static KunlunSacredTreeLifecycleData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Kunlun lifecycle requires a server");
        return server.m_129783_().m_8895_().m_164861_(
                KunlunSacredTreeLifecycleData::load,
                KunlunSacredTreeLifecycleData::new,
                DATA_NAME);
    }

    /**
     * Reserves the next strictly increasing ticket for the owner, never lower
     * than the given game time floor.
     */
    public static long reserveSeedTicket(MinecraftServer server, UUID ownerId,
            long gameTimeFloor) {
        // Without a server or owner nothing is recorded, and the floor is returned clamped to at
        // least 1.
        if (server == null || ownerId == null) {
            return Math.max(1L, gameTimeFloor);
        }
        KunlunSacredTreeLifecycleData data = get(server);
        OwnerState state = data.owners.computeIfAbsent(ownerId, ignored -> new OwnerState());
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative ticket.
        long afterLatest = state.latestTicket == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : state.latestTicket + 1L;
        // Example: latest 500 with floor 300 gives 501; latest 500 with floor 900 gives 900; a
        // zero or negative floor with a fresh owner gives 1.
        state.latestTicket = Math.max(Math.max(1L, gameTimeFloor), afterLatest);
        data.m_77762_();
        return state.latestTicket;
    }

    /**
     * Makes the controller active when the ticket is the latest reserved one and
     * newer than the active generation. The result carries the predecessor
     * generation and controller when that predecessor is not yet cleaned.
     * Presenting the already-active generation succeeds only for its own
     * controller and reports no predecessor.
     */
    public static Claim claimController(MinecraftServer server, UUID ownerId,
            long seedTicket, UUID controllerId) {
        if (server == null || ownerId == null || controllerId == null) {
            return Claim.REJECTED;
        }
        KunlunSacredTreeLifecycleData data = get(server);
        OwnerState state = data.owners.computeIfAbsent(ownerId, ignored -> new OwnerState());
        // Tickets of zero or below are treated as 1, matching the minimum reserveSeedTicket hands
        // out.
        long safeTicket = Math.max(1L, seedTicket);
        // Only the most recent reservation can be claimed, so reserving again invalidates an
        // earlier unclaimed ticket; for example, after reserving 10 and then 11, claiming 10 is
        // rejected.
        if (safeTicket != state.latestTicket || safeTicket < state.activeGeneration) {
            return Claim.REJECTED;
        }
        // Re-presenting the active ticket is idempotent for the same controller and refused for
        // any other, including after markCleaned has cleared activeController.
        if (safeTicket == state.activeGeneration) {
            return state.activeController != null && controllerId.equals(state.activeController)
                    ? new Claim(true, 0L, null)
                    : Claim.REJECTED;
        }
        // A predecessor is reported only while it is still uncleaned: active 7 and cleaned 7 yield
        // 0 and null, while active 7 and cleaned 5 yield 7 with the old controller; the first
        // claim (active 0, cleaned 0) reports none.
        long predecessorGeneration = state.cleanedGeneration >= state.activeGeneration
                ? 0L : state.activeGeneration;
        UUID predecessorController = predecessorGeneration == 0L
                ? null : state.activeController;
        // The old controller's ledger is left in place here; it goes away only through markCleaned
        // or releaseControllerPlacements for that controller.
        state.activeGeneration = safeTicket;
        state.activeController = controllerId;
        data.m_77762_();
        return new Claim(true, predecessorGeneration, predecessorController);
    }

    /** Returns whether this controller remains the unique active generation. */
    public static boolean isCurrent(MinecraftServer server, UUID ownerId,
            long generation, UUID controllerId) {
        if (server == null || ownerId == null || controllerId == null) {
            return false;
        }
        // The generation is clamped like in claimController, and the controller must still be
        // recorded as active, which markCleaned clears.
        OwnerState state = get(server).owners.get(ownerId);
        return state != null
                && state.activeGeneration == Math.max(1L, generation)
                && controllerId.equals(state.activeController);
    }

    /**
     * Generations of zero or below count as cleaned, so the 0 predecessor of a Claim passes
     * without an owner row or server.
     */
    public static boolean isCleanedThrough(MinecraftServer server, UUID ownerId,
            long generation) {
        if (generation <= 0L) {
            return true;
        }
        if (server == null || ownerId == null) {
            return false;
        }
        OwnerState state = get(server).owners.get(ownerId);
        return state != null && state.cleanedGeneration >= generation;
    }

    /**
     * Marks the generation currently committed as active as retired.
     */
    public static void retireCurrent(MinecraftServer server, UUID ownerId) {
        if (server == null || ownerId == null) {
            return;
        }
        KunlunSacredTreeLifecycleData data = get(server);
        OwnerState state = data.owners.get(ownerId);
        // Owners that never claimed have nothing to retire.
        if (state == null || state.activeGeneration <= 0L) {
            return;
        }
        // The retired watermark only moves upward, and m_77762_ runs only when it actually moves.
        if (state.activeGeneration > state.retiredGeneration) {
            state.retiredGeneration = state.activeGeneration;
            data.m_77762_();
        }
    }

    /**
     * Returns whether the given generation is at or below the latest retired
     * generation of the owner.
     */
    public static boolean shouldRetire(MinecraftServer server, UUID ownerId,
            long generation) {
        // Non-positive generations are never retired, since the watermark starts at 0.
        if (server == null || ownerId == null || generation <= 0L) {
            return false;
        }
        OwnerState state = get(server).owners.get(ownerId);
        return state != null && state.retiredGeneration >= generation;
    }

    /**
     * Records a single committed tree block. Equality is exact by both position
     * and concrete state, and a durable position belongs to exactly one
     * controller in one dimension until that controller releases it.
     */
    public static boolean claimPlacement(ServerLevel level, UUID controllerId,
            BlockPos pos, BlockState placedState) {
        if (level == null || controllerId == null || pos == null || placedState == null) {
            return false;
        }
        // Looked up through the level's m_7654_, so claims from every dimension share one store
        // and are separated by dimension id.
        KunlunSacredTreeLifecycleData data = get(level.m_7654_());
        String dimension = dimensionId(level);
        Map<Long, PlacementClaim> dimensionIndex = data.placementIndex.computeIfAbsent(
                dimension, ignored -> new HashMap<>());
        // The long from m_121878_ is the key in both the ledger and the index.
        long packed = pos.m_121878_();
        PlacementClaim existing = dimensionIndex.get(packed);
        // An already indexed position succeeds only as an exact repeat by the same controller with
        // an equal state; a different state is refused here and only reconcileControllerPlacements
        // can refresh it.
        if (existing != null) {
            return controllerId.equals(existing.controllerId())
                    && existing.placedState().equals(placedState);
        }
        ControllerPlacements controller = data.placementsByController.get(controllerId);
        // A controller's ledger is bound to the dimension of its first placement, and claims from
        // any other dimension fail.
        if (controller != null && !dimension.equals(controller.dimension)) {
            return false;
        }
        // The per-controller, global and controller-count caps are all checked before anything is
        // inserted, so a refused claim leaves no empty ledger behind.
        if (controller != null
                && controller.placements.size() >= MAX_PLACEMENTS_PER_CONTROLLER) {
            return false;
        }
        if (data.durablePlacementCount >= MAX_DURABLE_PLACEMENTS) {
            return false;
        }
        if (controller == null) {
            if (data.placementsByController.size() >= MAX_DURABLE_CONTROLLERS) {
                return false;
            }
            controller = new ControllerPlacements(dimension);
            data.placementsByController.put(controllerId, controller);
        }
        // Position and state go into both maps and the total in the same step, keeping the forward
        // ledger and reverse index in step.
        PlacementClaim claim = new PlacementClaim(controllerId, placedState);
        controller.placements.put(packed, placedState);
        dimensionIndex.put(packed, claim);
        data.durablePlacementCount++;
        data.m_77762_();
        return true;
    }

    /**
     * Releases only when the index holds this position for this controller; otherwise returns
     * false and changes nothing.
     */
    public static boolean releasePlacement(ServerLevel level, UUID controllerId,
            BlockPos pos) {
        if (level == null || controllerId == null || pos == null) {
            return false;
        }
        KunlunSacredTreeLifecycleData data = get(level.m_7654_());
        return data.releasePlacementInternal(dimensionId(level), controllerId, pos.m_121878_());
    }

    /**
     * Replaces the controller's durable placements with the given ledger,
     * capped per controller. Claims whose state differs are refreshed to the
     * ledger's state. Returns false when some entry could not be recorded.
     */
    public static boolean reconcileControllerPlacements(ServerLevel level, UUID controllerId,
            Map<Long, BlockState> authoritativeLedger) {
        if (level == null || controllerId == null || authoritativeLedger == null) {
            return false;
        }
        KunlunSacredTreeLifecycleData data = get(level.m_7654_());
        String dimension = dimensionId(level);
        // The ledger is copied in iteration order, keeping the first 40000 entries with non-null
        // key and value; null entries are skipped without counting.
        LinkedHashMap<Long, BlockState> desired = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> entry : authoritativeLedger.entrySet()) {
            if (desired.size() >= MAX_PLACEMENTS_PER_CONTROLLER) {
                break;
            }
            if (entry.getKey() != null && entry.getValue() != null) {
                desired.put(entry.getKey(), entry.getValue());
            }
        }
        ControllerPlacements controller = data.placementsByController.get(controllerId);
        // A controller bound to another dimension is refused before any change.
        if (controller != null && !dimension.equals(controller.dimension)) {
            return false;
        }
        boolean changed = false;
        if (controller != null) {
            // Iterates a copy because each release mutates controller.placements and may drop the
            // controller entry, which is why it is re-read afterwards; dirty marking is deferred
            // to one call at the end.
            for (Long packed : List.copyOf(controller.placements.keySet())) {
                if (!desired.containsKey(packed)) {
                    changed |= data.releasePlacementInternal(
                            dimension, controllerId, packed, false);
                }
            }
            controller = data.placementsByController.get(controllerId);
        }
        Map<Long, PlacementClaim> dimensionIndex = data.placementIndex.computeIfAbsent(
                dimension, ignored -> new HashMap<>());
        // Completeness is judged on the raw ledger size, so 40001 entries keep the first 40000 and
        // report false even if all of those succeed.
        boolean complete = authoritativeLedger.size() <= MAX_PLACEMENTS_PER_CONTROLLER;
        for (Map.Entry<Long, BlockState> entry : desired.entrySet()) {
            long packed = entry.getKey();
            BlockState placedState = entry.getValue();
            PlacementClaim existing = dimensionIndex.get(packed);
            if (existing != null) {
                // Positions indexed for another controller are not taken over; they are skipped
                // and make the result false.
                if (!controllerId.equals(existing.controllerId())) {
                    complete = false;
                    continue;
                }
                // A matching position with a different state is overwritten in both maps; the
                // total is unchanged because the position was already counted.
                if (!existing.placedState().equals(placedState)) {
                    controller = data.placementsByController.get(controllerId);
                    if (controller != null) {
                        controller.placements.put(packed, placedState);
                    }
                    dimensionIndex.put(packed, new PlacementClaim(controllerId, placedState));
                    changed = true;
                }
                continue;
            }
            // New positions are subject to the global cap and, when the controller has no ledger
            // yet, to the controller-count cap; any refusal marks the result incomplete but the
            // loop keeps going.
            if (data.durablePlacementCount >= MAX_DURABLE_PLACEMENTS) {
                complete = false;
                continue;
            }
            if (!data.placementsByController.containsKey(controllerId)
                    && data.placementsByController.size() >= MAX_DURABLE_CONTROLLERS) {
                complete = false;
                continue;
            }
            // Creates the ledger lazily with this level's dimension, so an empty desired set never
            // registers the controller.
            controller = data.placementsByController.computeIfAbsent(
                    controllerId, ignored -> new ControllerPlacements(dimension));
            controller.placements.put(packed, placedState);
            dimensionIndex.put(packed, new PlacementClaim(controllerId, placedState));
            data.durablePlacementCount++;
            changed = true;
        }
        // Drops any ledger that ended up empty so no empty controller entries are kept.
        controller = data.placementsByController.get(controllerId);
        if (controller != null && controller.placements.isEmpty()) {
            data.placementsByController.remove(controllerId);
            changed = true;
        }
        // Removes the dimension map that computeIfAbsent may have just created when nothing landed
        // in it.
        if (dimensionIndex.isEmpty()) {
            data.placementIndex.remove(dimension);
        }
        if (changed) {
            data.m_77762_();
        }
        // Returns completeness, not whether anything changed; changes are already marked dirty
        // when they happened.
        return complete;
    }

    /**
     * Reports whether any controller claims this position, comparing through
     * matchesClaimedPlacement so a leaves block with changed f_54418_ still matches.
     */
    public static boolean ownsDurableTreePlacement(ServerLevel level, BlockPos pos,
            BlockState currentState) {
        if (level == null || pos == null || currentState == null) {
            return false;
        }
        KunlunSacredTreeLifecycleData data = get(level.m_7654_());
        Map<Long, PlacementClaim> dimensionIndex =
                data.placementIndex.get(dimensionId(level));
        if (dimensionIndex == null) {
            return false;
        }
        PlacementClaim claim = dimensionIndex.get(pos.m_121878_());
        return claim != null && matchesClaimedPlacement(
                currentState, claim.placedState());
    }

    /**
     * Drops every placement of the controller regardless of owner or generation state.
     */
    public static void releaseControllerPlacements(MinecraftServer server, UUID controllerId) {
        if (server == null || controllerId == null) {
            return;
        }
        get(server).releaseControllerInternal(controllerId);
    }

    /**
     * Marks the generation as cleaned and releases the controller's placements,
     * provided the predecessor generation is already cleaned and the generation
     * is not newer than the active one.
     */
    public static boolean markCleaned(MinecraftServer server, UUID ownerId,
            long generation, UUID controllerId, long predecessorGeneration) {
        // Generations of zero or below are never marked cleaned.
        if (server == null || ownerId == null || controllerId == null || generation <= 0L) {
            return false;
        }
        KunlunSacredTreeLifecycleData data = get(server);
        OwnerState state = data.owners.computeIfAbsent(ownerId, ignored -> new OwnerState());
        // Already cleaned generations only release the ledger, so repeating the call is harmless
        // and returns true.
        if (state.cleanedGeneration >= generation) {
            data.releaseControllerInternal(controllerId);
            return true;
        }
        // A generation newer than the active one is refused, as is the active generation under a
        // different controller; older generations pass with any controller id.
        if (generation > state.activeGeneration
                || (generation == state.activeGeneration
                && !controllerId.equals(state.activeController))) {
            return false;
        }
        // Cleanup must proceed in order: if claiming 9 reported predecessor 7, markCleaned for 9
        // fails until 7 has been cleaned.
        if (predecessorGeneration > 0L
                && state.cleanedGeneration < predecessorGeneration) {
            return false;
        }
        // The cleaned watermark only moves upward.
        if (generation > state.cleanedGeneration) {
            state.cleanedGeneration = generation;
        }
        // Clears the active controller but keeps activeGeneration, so isCurrent turns false, the
        // same ticket cannot be claimed again, and the next claim reports no predecessor because
        // cleaned now equals active.
        if (state.activeGeneration == generation
                && controllerId.equals(state.activeController)) {
            state.activeController = null;
        }
        data.releaseControllerInternal(controllerId);
        data.m_77762_();
        return true;
    }

    /**
     * Removes the owner row and the ledger of its active controller only; ledgers of that owner's
     * earlier controllers are not linked to the owner and stay.
     */
    public static void resetOwnerForGameTest(MinecraftServer server, UUID ownerId) {
        if (server == null || ownerId == null) {
            return;
        }
        KunlunSacredTreeLifecycleData data = get(server);
        OwnerState removed = data.owners.remove(ownerId);
        if (removed != null && removed.activeController != null) {
            data.releaseControllerInternal(removed.activeController);
        }
        if (removed != null) {
            data.m_77762_();
        }
    }

    /**
     * Single-position release that also calls m_77762_.
     */
    private boolean releasePlacementInternal(String dimension, UUID controllerId,
            long packed) {
        return releasePlacementInternal(dimension, controllerId, packed, true);
    }

    /**
     * Updates the index first and then the controller's ledger, dropping the dimension map or
     * ledger once it becomes empty.
     */
    private boolean releasePlacementInternal(String dimension, UUID controllerId,
            long packed, boolean markDirty) {
        Map<Long, PlacementClaim> dimensionIndex = placementIndex.get(dimension);
        if (dimensionIndex == null) {
            return false;
        }
        PlacementClaim claim = dimensionIndex.get(packed);
        // Ownership is decided by the index, so a controller can never release a position indexed
        // for another.
        if (claim == null || !controllerId.equals(claim.controllerId())) {
            return false;
        }
        dimensionIndex.remove(packed);
        if (dimensionIndex.isEmpty()) {
            placementIndex.remove(dimension);
        }
        ControllerPlacements controller = placementsByController.get(controllerId);
        // The ledger entry is touched only when the controller is bound to the same dimension.
        if (controller != null && dimension.equals(controller.dimension)) {
            controller.placements.remove(packed);
            if (controller.placements.isEmpty()) {
                placementsByController.remove(controllerId);
            }
        }
        // Clamped so the total cannot go below zero.
        durablePlacementCount = Math.max(0, durablePlacementCount - 1);
        if (markDirty) {
            m_77762_();
        }
        return true;
    }

    /**
     * Removes the whole ledger, deleting only index entries that still name this controller, and
     * lowers the total by exactly that number.
     */
    private boolean releaseControllerInternal(UUID controllerId) {
        ControllerPlacements controller = placementsByController.remove(controllerId);
        if (controller == null) {
            return false;
        }
        Map<Long, PlacementClaim> dimensionIndex = placementIndex.get(controller.dimension);
        int removed = 0;
        if (dimensionIndex != null) {
            for (Long packed : controller.placements.keySet()) {
                PlacementClaim claim = dimensionIndex.get(packed);
                if (claim != null && controllerId.equals(claim.controllerId())) {
                    dimensionIndex.remove(packed);
                    removed++;
                }
            }
            if (dimensionIndex.isEmpty()) {
                placementIndex.remove(controller.dimension);
            }
        }
        durablePlacementCount = Math.max(0, durablePlacementCount - removed);
        // Runs whenever a ledger was found, even if no index entries were removed.
        m_77762_();
        return true;
    }

    /**
     * Dimension key as a string; used as the placementIndex key and stored in each controller row.
     */
    private static String dimensionId(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    /** Leaves match regardless of their distance property; everything else must match exactly. */
    private static boolean matchesClaimedPlacement(BlockState current,
            BlockState placed) {
        // Equal states match at once; the property comparison is only for leaves blocks.
        if (current.equals(placed)) {
            return true;
        }
        // Non-leaves states, or a different block, must have matched exactly above.
        if (!(placed.m_60734_() instanceof LeavesBlock)
                || current.m_60734_() != placed.m_60734_()) {
            return false;
        }
        // Compares every property of the recorded state except LeavesBlock.f_54418_; a property
        // missing from the current state or holding a different value fails the match.
        for (Property<?> property : placed.m_61147_()) {
            if (property == LeavesBlock.f_54418_) {
                continue;
            }
            if (!current.m_61138_(property)
                    || !current.m_61143_(property).equals(placed.m_61143_(property))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the owner rows, then the ledgers and index, applying the same caps as the writing
     * methods so a hand-edited or oversized tag cannot exceed them.
     */
    private static KunlunSacredTreeLifecycleData load(CompoundTag tag) {
        KunlunSacredTreeLifecycleData data = new KunlunSacredTreeLifecycleData();
        ListTag rows = tag.m_128437_(NBT_OWNERS, 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            // Rows without an owner id are skipped.
            if (!row.m_128403_(NBT_OWNER)) {
                continue;
            }
            OwnerState state = new OwnerState();
            // Negative values are clamped to 0, and latestTicket is raised to activeGeneration so
            // a reservation after loading is never below the active generation.
            state.latestTicket = Math.max(0L, row.m_128454_(NBT_LATEST_TICKET));
            state.activeGeneration = Math.max(0L, row.m_128454_(NBT_ACTIVE_GENERATION));
            if (row.m_128403_(NBT_ACTIVE_CONTROLLER)) {
                state.activeController = row.m_128342_(NBT_ACTIVE_CONTROLLER);
            }
            state.cleanedGeneration = Math.max(0L, row.m_128454_(NBT_CLEANED_GENERATION));
            state.retiredGeneration = Math.max(0L, row.m_128454_(NBT_RETIRED_GENERATION));
            state.latestTicket = Math.max(state.latestTicket, state.activeGeneration);
            data.owners.put(row.m_128342_(NBT_OWNER), state);
        }
        // Block lookup used to decode the stored block states.
        HolderLookup.RegistryLookup<Block> blockLookup = BuiltInRegistries.f_256975_.m_255303_();
        ListTag controllerRows = tag.m_128437_(NBT_PLACEMENT_CONTROLLERS, 10);
        // Rows past the first 4096 are ignored, and the loop stops once the global cap is reached.
        int totalLimit = Math.min(controllerRows.size(), MAX_DURABLE_CONTROLLERS);
        for (int controllerIndex = 0;
             controllerIndex < totalLimit && data.durablePlacementCount < MAX_DURABLE_PLACEMENTS;
             controllerIndex++) {
            CompoundTag controllerRow = controllerRows.m_128728_(controllerIndex);
            if (!controllerRow.m_128403_(NBT_CONTROLLER)) {
                continue;
            }
            UUID controllerId = controllerRow.m_128342_(NBT_CONTROLLER);
            String dimension = controllerRow.m_128461_(NBT_DIMENSION);
            // Rows with a blank dimension are skipped, and for a repeated controller id the first
            // row wins.
            if (dimension.isBlank() || data.placementsByController.containsKey(controllerId)) {
                continue;
            }
            ControllerPlacements controller = new ControllerPlacements(dimension);
            Map<Long, PlacementClaim> dimensionIndex = data.placementIndex.computeIfAbsent(
                    dimension, ignored -> new HashMap<>());
            ListTag stateGroups = controllerRow.m_128437_(
                    NBT_PLACEMENT_GROUPS, 10);
            // The grouped layout is used when present; the per-row layout is read only when there
            // are no groups.
            if (!stateGroups.isEmpty()) {
                for (int groupIndex = 0;
                     groupIndex < stateGroups.size()
                             && controller.placements.size() < MAX_PLACEMENTS_PER_CONTROLLER
                             && data.durablePlacementCount < MAX_DURABLE_PLACEMENTS;
                     groupIndex++) {
                    CompoundTag group = stateGroups.m_128728_(groupIndex);
                    if (!group.m_128425_(NBT_PLACED, 10)) {
                        continue;
                    }
                    BlockState placed = NbtUtils.m_247651_(
                            blockLookup, group.m_128469_(NBT_PLACED));
                    for (long packed : group.m_128467_(NBT_POSITIONS)) {
                        if (controller.placements.size() >= MAX_PLACEMENTS_PER_CONTROLLER
                                || data.durablePlacementCount >= MAX_DURABLE_PLACEMENTS) {
                            break;
                        }
                        // A position already indexed in this dimension keeps its first claimant,
                        // preserving one owner per position.
                        if (dimensionIndex.containsKey(packed)) {
                            continue;
                        }
                        controller.placements.put(packed, placed);
                        dimensionIndex.put(packed, new PlacementClaim(controllerId, placed));
                        data.durablePlacementCount++;
                    }
                }
            } else {
                // Older saves store one row per placement instead of grouping by state.
                ListTag placementRows = controllerRow.m_128437_(
                        NBT_PLACEMENTS, 10);
                // Per-row input is capped at 40000 rows per controller before reading.
                int placementLimit = Math.min(
                        placementRows.size(), MAX_PLACEMENTS_PER_CONTROLLER);
                for (int placementIndex = 0;
                     placementIndex < placementLimit
                             && data.durablePlacementCount < MAX_DURABLE_PLACEMENTS;
                     placementIndex++) {
                    CompoundTag placementRow = placementRows.m_128728_(placementIndex);
                    if (!placementRow.m_128425_(NBT_POS, 4)
                            || !placementRow.m_128425_(NBT_PLACED, 10)) {
                        continue;
                    }
                    long packed = placementRow.m_128454_(NBT_POS);
                    if (dimensionIndex.containsKey(packed)) {
                        continue;
                    }
                    BlockState placed = NbtUtils.m_247651_(
                            blockLookup, placementRow.m_128469_(NBT_PLACED));
                    controller.placements.put(packed, placed);
                    dimensionIndex.put(packed, new PlacementClaim(controllerId, placed));
                    data.durablePlacementCount++;
                }
            }
            // A controller whose positions were all skipped is not registered, and its dimension
            // map is removed below if still empty.
            if (!controller.placements.isEmpty()) {
                data.placementsByController.put(controllerId, controller);
            }
            if (dimensionIndex.isEmpty()) {
                data.placementIndex.remove(dimension);
            }
        }
        return data;
    }

    /**
     * Writes owner rows, then ledgers grouped by block state, applying the same per-controller and
     * global caps as load.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag rows = new ListTag();
        for (var entry : owners.entrySet()) {
            OwnerState state = entry.getValue();
            CompoundTag row = new CompoundTag();
            row.m_128362_(NBT_OWNER, entry.getKey());
            row.m_128356_(NBT_LATEST_TICKET, state.latestTicket);
            row.m_128356_(NBT_ACTIVE_GENERATION, state.activeGeneration);
            if (state.activeController != null) {
                row.m_128362_(NBT_ACTIVE_CONTROLLER, state.activeController);
            }
            row.m_128356_(NBT_CLEANED_GENERATION, state.cleanedGeneration);
            row.m_128356_(NBT_RETIRED_GENERATION, state.retiredGeneration);
            rows.add(row);
        }
        tag.m_128365_(NBT_OWNERS, rows);
        ListTag controllerRows = new ListTag();
        List<Map.Entry<UUID, ControllerPlacements>> controllers =
                new ArrayList<>(placementsByController.entrySet());
        // Controllers are written in UUID order, state groups by the string form of their encoded
        // state and positions ascending, so output is stable and the same entries survive when a
        // cap cuts it off.
        controllers.sort(Map.Entry.comparingByKey());
        int totalWritten = 0;
        for (var entry : controllers) {
            if (totalWritten >= MAX_DURABLE_PLACEMENTS) {
                break;
            }
            ControllerPlacements controller = entry.getValue();
            CompoundTag controllerRow = new CompoundTag();
            controllerRow.m_128362_(NBT_CONTROLLER, entry.getKey());
            controllerRow.m_128359_(NBT_DIMENSION, controller.dimension);
            Map<BlockState, List<Long>> positionsByState = new HashMap<>();
            controller.placements.forEach((packed, placed) ->
                    positionsByState.computeIfAbsent(placed, ignored -> new ArrayList<>())
                            .add(packed));
            List<Map.Entry<BlockState, List<Long>>> stateEntries =
                    new ArrayList<>(positionsByState.entrySet());
            stateEntries.sort(Comparator.comparing(
                    state -> NbtUtils.m_129202_(state.getKey()).toString()));
            ListTag stateGroups = new ListTag();
            int controllerWritten = 0;
            for (var positionEntry : stateEntries) {
                if (controllerWritten >= MAX_PLACEMENTS_PER_CONTROLLER
                        || totalWritten >= MAX_DURABLE_PLACEMENTS) {
                    break;
                }
                // Positions left for this group: with 39,990 written for the controller and
                // 2,559,995 overall, min(10, 5) allows 5.
                int remaining = Math.min(
                        MAX_PLACEMENTS_PER_CONTROLLER - controllerWritten,
                        MAX_DURABLE_PLACEMENTS - totalWritten);
                long[] positions = positionEntry.getValue().stream()
                        .mapToLong(Long::longValue)
                        .sorted()
                        .limit(remaining)
                        .toArray();
                // An empty group is not written.
                if (positions.length == 0) {
                    continue;
                }
                CompoundTag group = new CompoundTag();
                group.m_128365_(NBT_PLACED,
                        NbtUtils.m_129202_(positionEntry.getKey()));
                group.m_128388_(NBT_POSITIONS, positions);
                stateGroups.add(group);
                controllerWritten += positions.length;
                totalWritten += positions.length;
            }
            // Controllers with no written group are omitted entirely.
            if (!stateGroups.isEmpty()) {
                controllerRow.m_128365_(NBT_PLACEMENT_GROUPS, stateGroups);
                controllerRows.add(controllerRow);
            }
        }
        tag.m_128365_(NBT_PLACEMENT_CONTROLLERS, controllerRows);
        return tag;
    }

    /**
     * Result of claimController: whether the claim stands, plus the predecessor generation and
     * controller still needing cleanup (0 and null when there is none); REJECTED is the shared
     * refusal.
     */
    public record Claim(boolean accepted, long predecessorGeneration,
                        @Nullable UUID predecessorController) {
        private static final Claim REJECTED = new Claim(false, 0L, null);
    }

    /**
     * Per-owner watermarks: latest reserved ticket, active generation and controller, and the
     * highest cleaned and retired generations, all starting at 0.
     */
    private static final class OwnerState {
        private long latestTicket;
        private long activeGeneration;
        @Nullable
        private UUID activeController;
        private long cleanedGeneration;
        private long retiredGeneration;
    }

    /**
     * One controller's ledger; its dimension is fixed at creation and checked on every placement
     * call.
     */
    private static final class ControllerPlacements {
        private final String dimension;
        private final LinkedHashMap<Long, BlockState> placements = new LinkedHashMap<>();

        private ControllerPlacements(String dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * Index entry naming the claiming controller and the recorded state, a copy of the forward
     * ledger's value that the methods update together.
     */
    private record PlacementClaim(UUID controllerId, BlockState placedState) {
    }
}
