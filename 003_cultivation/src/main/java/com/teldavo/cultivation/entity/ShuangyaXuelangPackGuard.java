/*
 * Tracks, per level and per pack, how long a candidate accepted by isValidThreat has stayed within
 * 4 blocks of a same-pack pup while a pack adult is within 24 blocks of that pup, and warns
 * players once that dwell clock reaches 60 ticks. Every member calls tick; the first call at or
 * after the pack's nextScan runs one pulse for the whole pack, and the other calls get the cached
 * Scan. A pulse makes one entity query, indexes pups into 4-block cells and reviews players, then
 * other threats, round-robin under a fixed budget of reviews and distance checks. Partial reviews
 * and search offsets are saved, so a pulse cut short resumes later. Clocks persist in PackState
 * across pulses, continueGuard lets one adult keep a clock alive, and leave and pruning discard
 * pack state.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder whose mutable state all hangs off LEVELS: one LevelState per ServerLevel, and
 * inside it one PackState per pack id.
 */
public final class ShuangyaXuelangPackGuard {
    /**
     * Ticks between pulses, and also the step a verified pulse adds to a clock capped at 120, so a
     * clock reaches the 60-tick warning after 12 consecutive verified pulses (5, 10, ..., 60).
     */
    public static final int SCAN_INTERVAL = 5;
    public static final int MAX_SPATIAL_QUERIES_PER_PULSE = 1;
    /**
     * Limit on each edge of the combined query box; a pack spread wider than this queries around
     * one rotating anchor adult instead.
     */
    public static final int MAX_QUERY_EDGE_BLOCKS = 96;
    public static final int MAX_CANDIDATE_REVIEWS_PER_PULSE = 256;
    /**
     * Player review limit when non-player threats are also present, leaving 256 - 192 = 64 reviews
     * for them.
     */
    public static final int PLAYER_REVIEWS_PER_PULSE = 192;
    /**
     * With non-player threats present, players may use only 8192 - 2048 = 6144 checks, so the
     * later non-player pass keeps at least 2048.
     */
    public static final int MAX_PROXIMITY_CHECKS_PER_PULSE = 8_192;
    public static final int RESERVED_OTHER_PROXIMITY_CHECKS = 2_048;
    public static final int PLAYER_PROXIMITY_CHECKS_WITH_OTHERS =
            MAX_PROXIMITY_CHECKS_PER_PULSE - RESERVED_OTHER_PROXIMITY_CHECKS;
    /**
     * Both the minimum gap between prunes of a level and how long a pack must go untouched before
     * it can be pruned.
     */
    public static final int STATE_RETENTION_TICKS = 200;
    /**
     * Squared ranges for comparison with squared distances: an adult guards a pup within 24
     * blocks, and a threat counts as near a pup within 4.
     */
    private static final double PUP_RANGE_SQR = 24.0D * 24.0D;
    private static final double INTRUDER_RANGE_SQR = 4.0D * 4.0D;
    /**
     * Equals the 4-block intruder range, so a pup within range of a point always lies in that
     * point's cell or one of its 26 neighbours.
     */
    private static final int CELL_SIZE = 4;
    /**
     * Weak keys let a level's entry go once the ServerLevel itself is no longer strongly
     * referenced.
     */
    private static final Map<ServerLevel, LevelState> LEVELS = new WeakHashMap<>();

    private ShuangyaXuelangPackGuard() {
    }

    /**
     * Returns the pack's last Scan and recomputes it only when gameTime has reached nextScan. A
     * pack first seen at tick 100 gets nextScan 104, so calls before 104 get Scan.EMPTY; the pulse
     * runs at 104 and the next one at 109.
     */
    static Scan tick(ShuangyaXuelangEntity member, long gameTime) {
        if (!(member.m_9236_() instanceof ServerLevel level)) {
            return Scan.EMPTY;
        }
        LevelState state = LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        // A pack is removed only when it is stale and every weak reference is either cleared or
        // its member reports m_213877_; a pack with one live member is kept however long it sits
        // idle.
        if (gameTime - state.lastPrune >= STATE_RETENTION_TICKS) {
            state.packs.values().removeIf(pack -> gameTime - pack.lastTouched > STATE_RETENTION_TICKS
                    && pack.members.values().stream().allMatch(reference -> {
                        ShuangyaXuelangEntity live = reference.get();
                        return live == null || live.m_213877_();
                    }));
            state.lastPrune = gameTime;
        }
        // A member without a pack id forms its own pack, keyed by its UUID.
        PackState pack = state.packs.computeIfAbsent(packId(member), ignored -> new PackState(gameTime));
        pack.lastTouched = gameTime;
        // The weak reference keeps this map from holding an entity that never calls leave; scan
        // drops references that have been cleared.
        pack.members.put(member.m_20148_(), new WeakReference<>(member));
        if (gameTime >= pack.nextScan) {
            // nextScan moves before the scan, so the pulse runs once even when several members
            // tick at the same gameTime.
            pack.nextScan = gameTime + SCAN_INTERVAL;
            pack.scan = scan(level, member, pack, gameTime);
        }
        return pack.scan;
    }

    /**
     * Unregisters a member; when no members remain, the whole PackState goes, including its clocks
     * and counters.
     */
    static void leave(ShuangyaXuelangEntity member) {
        if (!(member.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LevelState state = LEVELS.get(level);
        PackState pack = state == null ? null : state.packs.get(packId(member));
        if (pack == null) {
            return;
        }
        pack.members.remove(member.m_20148_());
        if (pack.members.isEmpty()) {
            state.packs.remove(packId(member));
        }
    }

    private static UUID packId(ShuangyaXuelangEntity member) {
        return member.getPackId() == null ? member.m_20148_() : member.getPackId();
    }

    /**
     * Runs one pulse. It refreshes membership, makes the entity query, rebuilds the pup index,
     * drops saved progress if any adult or pup moved, advances existing clocks, then reviews
     * players and other threats under a shared Budget. It returns one Presence per candidate whose
     * review finished this pulse with at least one guarding adult.
     */
    private static Scan scan(ServerLevel level, ShuangyaXuelangEntity caller, PackState pack, long gameTime) {
        List<ShuangyaXuelangEntity> immutableAdults = new ArrayList<>();
        pack.memberVisits += pack.members.size();
        // Drops members that are cleared, m_213877_, not m_6084_, m_6162_ (pups are never kept as
        // members) or no longer samePack; restrained or time-stopped adults stay registered but
        // cannot guard.
        pack.members.values().removeIf(reference -> {
            ShuangyaXuelangEntity candidate = reference.get();
            if (candidate == null || candidate.m_213877_() || !candidate.m_6084_() || candidate.m_6162_()
                    || !caller.samePack(candidate)) {
                return true;
            }
            if (!BeastSpellCaster.isRestrained(candidate) && !TimeStasisHandler.isEntityStopped(candidate)) {
                immutableAdults.add(candidate);
            }
            return false;
        });
        // Ends early; carry and carryTick keep their values from an older pulse, so continueGuard
        // will not revive clocks against this scan's tick.
        if (immutableAdults.isEmpty()) {
            return new Scan(gameTime, List.of());
        }

        AABB queryBounds = immutableAdults.get(0).m_20191_();
        List<Actor> adultGeometry = new ArrayList<>();
        for (ShuangyaXuelangEntity adult : immutableAdults) {
            queryBounds = queryBounds.m_82367_(adult.m_20191_());
            adultGeometry.add(new Actor(adult.m_20148_(), adult.m_20182_()));
        }
        // Pup range plus intruder range around the adults.
        queryBounds = queryBounds.m_82400_(28.0D);
        // If any edge measure passes 96, one adult's inflated box replaces the union; anchorCursor
        // moves on each such pulse, so with three adults the anchor cycles 0, 1, 2, 0, and
        // floorMod keeps the index non-negative.
        if (queryBounds.m_82362_() > MAX_QUERY_EDGE_BLOCKS
                || queryBounds.m_82376_() > MAX_QUERY_EDGE_BLOCKS
                || queryBounds.m_82385_() > MAX_QUERY_EDGE_BLOCKS) {
            ShuangyaXuelangEntity anchor = immutableAdults.get(
                    Math.floorMod(pack.anchorCursor++, immutableAdults.size()));
            queryBounds = anchor.m_20191_().m_82400_(28.0D);
        }

        pack.queries++;
        // The only entity query of the pulse; its predicate keeps live entities that the GameTest
        // isolation hook lets the caller interact with.
        List<LivingEntity> raw = level.m_6443_(LivingEntity.class, queryBounds, candidate ->
                candidate.m_6084_() && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(caller, candidate));
        pack.rawCandidates += raw.size();
        // Removes duplicates by UUID while keeping query order, so list positions, and with them
        // the round-robin cursors, follow the query result.
        Map<UUID, LivingEntity> uniqueCandidates = new LinkedHashMap<>();
        for (LivingEntity candidate : raw) {
            uniqueCandidates.putIfAbsent(candidate.m_20148_(), candidate);
        }
        pack.uniqueCandidates += uniqueCandidates.size();

        Map<BlockPos, List<Actor>> adultSnowPups = new HashMap<>();
        List<Actor> adultSnowPupGeometry = new ArrayList<>();
        List<LivingEntity> players = new ArrayList<>();
        List<LivingEntity> otherThreats = new ArrayList<>();
        // Same-pack pups go into the cell index and the pup geometry list, same-pack adults are
        // skipped, and the rest that isValidThreat accepts are split into players and other
        // threats.
        for (LivingEntity candidate : uniqueCandidates.values()) {
            pack.indexVisits++;
            if (candidate instanceof ShuangyaXuelangEntity snowPup && caller.samePack(snowPup)) {
                if (snowPup.m_6162_()) {
                    Actor actor = new Actor(snowPup.m_20148_(), snowPup.m_20182_());
                    adultSnowPups.computeIfAbsent(cell(actor.position), ignored -> new ArrayList<>()).add(actor);
                    adultSnowPupGeometry.add(actor);
                }
                continue;
            }
            if (caller.isValidThreat(candidate)) {
                (candidate instanceof Player ? players : otherThreats).add(candidate);
            }
        }

        // Actor records compare by id and exact position, so any movement or change in who is
        // present counts. Saved progress was computed against the old geometry and is dropped.
        // Before that, each cursor steps past a head candidate whose partial review is being
        // discarded, so geometry that changes every pulse does not restart the same candidate
        // every time. This must run before pending.clear, which empties the map it reads.
        if (!pack.adultGeometry.equals(adultGeometry) || !pack.pupGeometry.equals(adultSnowPupGeometry)) {
            pack.invalidatedReviews += pack.pending.size();
            pack.playerCursor = yieldInvalidatedHead(players, pack.playerCursor, pack.pending);
            pack.otherCursor = yieldInvalidatedHead(otherThreats, pack.otherCursor, pack.pending);
            pack.geometryVersion++;
            pack.adultGeometry = List.copyOf(adultGeometry);
            pack.pupGeometry = List.copyOf(adultSnowPupGeometry);
            pack.pending.clear();
            pack.searchOffsets.clear();
        }
        // Saved progress is kept only for candidates the query returned this pulse.
        pack.pending.keySet().removeIf(id -> !uniqueCandidates.containsKey(id));
        pack.searchOffsets.keySet().removeIf(key -> !uniqueCandidates.containsKey(key.intruder));

        // Clocks that fail re-verification come back in carriedForward, stamped with carryTick, so
        // visit and continueGuard can still restore them during this pulse.
        Map<UUID, Dwell> carriedForward = continueDwells(level, pack, gameTime);
        pack.carry = carriedForward;
        pack.carryTick = gameTime;
        Budget budget = new Budget();
        List<Presence> present = new ArrayList<>();
        int playerLimit = otherThreats.isEmpty()
                ? MAX_CANDIDATE_REVIEWS_PER_PULSE
                : PLAYER_REVIEWS_PER_PULSE;
        budget.ceiling = otherThreats.isEmpty()
                ? MAX_PROXIMITY_CHECKS_PER_PULSE
                : PLAYER_PROXIMITY_CHECKS_WITH_OTHERS;
        pack.playerCursor = visit(players, pack.playerCursor, playerLimit, adultSnowPups, adultGeometry, pack,
                budget, present, carriedForward, gameTime);
        pack.lastPulsePlayerChecks = budget.checks;
        // Only the ceiling is reset, so checks used by players still count against it: after 5000
        // player checks, others have 3192 left.
        budget.ceiling = MAX_PROXIMITY_CHECKS_PER_PULSE;
        pack.otherCursor = visit(otherThreats, pack.otherCursor,
                MAX_CANDIDATE_REVIEWS_PER_PULSE - budget.reviews, adultSnowPups, adultGeometry, pack, budget,
                present, carriedForward, gameTime);
        pack.lastPulseOtherChecks = budget.checks - pack.lastPulsePlayerChecks;
        // Runs after both passes, so clocks created in this pulse are considered too.
        for (Map.Entry<UUID, Dwell> entry : pack.dwell.entrySet()) {
            publishWarning(level, pack, entry.getKey(), entry.getValue());
        }
        pack.proximityChecks += budget.checks;
        pack.candidateReviews += budget.reviews;
        pack.completedReviews += budget.completed;
        pack.lastPulseChecks = budget.checks;
        pack.lastPulseReviews = budget.reviews;
        // Kept for wasReviewedForGameTest; reviewIds includes reviews that were cut short.
        pack.lastReviewIds = Set.copyOf(budget.reviewIds);
        return new Scan(gameTime, List.copyOf(present));
    }

    /**
     * Sends the guarding message once per clock after it reaches 60 ticks. warned is set even when
     * the intruder is not a ServerPlayer, so a non-player clock is marked without a message.
     */
    private static void publishWarning(ServerLevel level, PackState pack, UUID intruderId, Dwell entry) {
        if (entry.ticks < 60 || entry.warned) {
            return;
        }
        if (level.m_8791_(intruderId) instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.beast.shuangya_xuelang.guarding"), true);
            pack.warningDeliveries++;
        }
        entry.warned = true;
    }

    /**
     * Re-checks each clock against its recorded guard and pup. The intruder must be living and the
     * pup alive and m_6162_. The guard must be an alive adult of the same pack, still registered,
     * still treating the intruder as a threat, and neither restrained nor time-stopped. Both
     * distances must also be in range.
     */
    private static Map<UUID, Dwell> continueDwells(ServerLevel level, PackState pack, long gameTime) {
        Map<UUID, Dwell> carriedForward = new HashMap<>();
        Iterator<Map.Entry<UUID, Dwell>> iterator = pack.dwell.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Dwell> entry = iterator.next();
            Dwell dwell = entry.getValue();
            pack.witnessLookups += 3;
            Entity rawIntruder = level.m_8791_(entry.getKey());
            Entity rawPup = level.m_8791_(dwell.pupId);
            Entity rawGuard = level.m_8791_(dwell.guardId);
            boolean stillPresent = false;
            if (rawIntruder instanceof LivingEntity intruder
                    && rawPup instanceof ShuangyaXuelangEntity snowPup
                    && rawGuard instanceof ShuangyaXuelangEntity guard
                    && snowPup.m_6084_()
                    && snowPup.m_6162_()
                    && guard.m_6084_()
                    && !guard.m_6162_()
                    && packId(guard).equals(packId(snowPup))
                    && pack.members.containsKey(guard.m_20148_())
                    && guard.isValidThreat(intruder)
                    && !BeastSpellCaster.isRestrained(guard)
                    && !TimeStasisHandler.isEntityStopped(guard)) {
                pack.witnessChecks += 2;
                double intruderDistance = intruder.m_20280_(snowPup);
                double guardDistance = guard.m_20280_(snowPup);
                // Intruder within 4 blocks of the pup and guard within 24, both compared as
                // squared distances.
                stillPresent = intruderDistance <= INTRUDER_RANGE_SQR && guardDistance <= PUP_RANGE_SQR;
            }
            // A failed clock is moved, not deleted: visit or continueGuard can restore its count
            // if another guard or pup still qualifies this pulse.
            if (!stillPresent) {
                carriedForward.put(entry.getKey(), dwell);
                iterator.remove();
                continue;
            }
            int status = dwell.ticks;
            // The count continues only if the clock was last verified exactly one pulse ago.
            // Verified at 100 with 55, it becomes 60 at tick 105; if it was last verified at 95,
            // it restarts at 5, and warned is cleared so it can warn again.
            dwell.ticks = dwell.lastVerified == gameTime - SCAN_INTERVAL
                    ? Math.min(120, status + SCAN_INTERVAL)
                    : SCAN_INTERVAL;
            if (dwell.ticks == SCAN_INTERVAL) {
                dwell.warned = false;
            }
            dwell.lastVerified = gameTime;
            pack.witnessUpdates++;
        }
        return carriedForward;
    }

    /**
     * Returns the normalised head, or the slot after it when the head has a saved partial review;
     * with 4 candidates and cursor 7 the head is 3, and if candidate 3 is pending the result is 0.
     */
    private static int yieldInvalidatedHead(
            List<LivingEntity> candidates,
            int cursor,
            Map<UUID, PendingReview> pending
    ) {
        if (candidates.isEmpty()) {
            return 0;
        }
        int head = Math.floorMod(cursor, candidates.size());
        UUID headId = candidates.get(head).m_20148_();
        return pending.containsKey(headId) ? (head + 1) % candidates.size() : head;
    }

    /**
     * Reviews candidates round-robin from cursor and returns where the next pulse should start. A
     * review first finds a pup within 4 blocks of the candidate, then tests each adult in order.
     * It stops at startLimit, at 256 reviews for the pulse, or when checks reach budget.ceiling;
     * an interrupted review stays in pending and the cursor stays on it, so it resumes next pulse.
     */
    private static int visit(
            List<LivingEntity> candidates,
            int cursor,
            int startLimit,
            Map<BlockPos, List<Actor>> adultSnowPups,
            List<Actor> adultGuards,
            PackState pack,
            Budget budget,
            List<Presence> present,
            Map<UUID, Dwell> carriedForward,
            long gameTime
    ) {
        if (candidates.isEmpty()) {
            return 0;
        }
        int visited = 0;
        int start = Math.floorMod(cursor, candidates.size());
        while (visited < candidates.size() && visited < startLimit
                && budget.reviews < MAX_CANDIDATE_REVIEWS_PER_PULSE
                && budget.checks < budget.ceiling) {
            LivingEntity candidate = candidates.get((start + visited) % candidates.size());
            UUID candidateId = candidate.m_20148_();
            Vec3 position = candidate.m_20182_();
            PendingReview partial = pack.pending.get(candidateId);
            // A saved review is reused only if the candidate has not moved and the geometry
            // version still matches; otherwise the review and all its search offsets restart.
            boolean invalidated = partial != null && (!partial.position.equals(position)
                    || partial.version != pack.geometryVersion);
            if (invalidated) {
                pack.pending.remove(candidateId);
                pack.searchOffsets.keySet().removeIf(key -> key.intruder.equals(candidateId));
                pack.invalidatedReviews++;
                partial = null;
            }
            // A review counts against the budget whether it is new, resumed or later cut short.
            budget.reviews++;
            budget.reviewIds.add(candidateId);
            PendingReview review;
            if (partial == null) {
                review = new PendingReview(position, pack.geometryVersion);
                pack.pending.put(candidateId, review);
            } else {
                review = partial;
                if (review.adultCursor > 0) {
                    pack.adultResumes++;
                }
            }
            // First stage, done once per review; a null adult in SearchKey keeps its saved offset
            // apart from the per-adult searches.
            if (review.pup == null) {
                Match match = nearbyPup(position, null, adultSnowPups, budget, pack,
                        new SearchKey(candidateId, null));
                if (!match.complete) {
                    // Normally visited is not incremented, so the returned cursor points at this
                    // candidate; an invalidated candidate is stepped past instead, and the next
                    // pulse starts after it.
                    if (invalidated) {
                        visited++;
                    }
                    break;
                }
                // No pup near the candidate, so the review finishes without a Presence or a new
                // clock.
                if (match.pup == null) {
                    pack.pending.remove(candidateId);
                    budget.completed++;
                    visited++;
                    continue;
                }
                review.pup = match.pup;
            }
            boolean complete = true;
            // Second stage, resumable through adultCursor. An adult within 24 blocks of the found
            // pup costs one check. Otherwise nearbyPup looks for another pup that is within 4
            // blocks of the candidate and within 24 of this adult. guards maps each adult to its
            // pup in adult order.
            while (review.adultCursor < adultGuards.size()) {
                Actor adult = adultGuards.get(review.adultCursor);
                if (budget.checks >= budget.ceiling) {
                    complete = false;
                    break;
                }
                budget.checks++;
                if (adult.position.m_82557_(review.pup.position) <= PUP_RANGE_SQR) {
                    review.guards.put(adult.id, review.pup.id);
                    review.adultCursor++;
                    continue;
                }
                Match alternative = nearbyPup(position, adult.position, adultSnowPups, budget, pack,
                        new SearchKey(candidateId, adult.id));
                if (!alternative.complete) {
                    complete = false;
                    break;
                }
                if (alternative.pup != null) {
                    review.guards.put(adult.id, alternative.pup.id);
                }
                review.adultCursor++;
            }
            if (!complete) {
                if (invalidated) {
                    visited++;
                }
                break;
            }
            // Finished, so the cursor moves past this candidate.
            pack.pending.remove(candidateId);
            budget.completed++;
            visited++;
            if (review.guards.isEmpty()) {
                continue;
            }
            // A clock already advanced by continueDwells this pulse is kept. Otherwise a new clock
            // starts, taking the count of a carried clock verified exactly one pulse ago: a
            // carried 40 becomes 45 and keeps its warned flag, while with nothing to carry the
            // clock starts at 5, not warned.
            Dwell dwell = pack.dwell.get(candidateId);
            if (dwell == null) {
                Dwell previous = carriedForward.get(candidateId);
                int carried = previous != null && previous.lastVerified == gameTime - SCAN_INTERVAL
                        ? previous.ticks
                        : 0;
                dwell = new Dwell();
                dwell.ticks = Math.min(120, carried + SCAN_INTERVAL);
                dwell.warned = carried > 0 && previous.warned;
                dwell.lastVerified = gameTime;
                pack.dwell.put(candidateId, dwell);
            }
            // The earliest qualifying adult, with its pup, becomes what continueDwells re-checks
            // next pulse.
            Map.Entry<UUID, UUID> primary = review.guards.entrySet().iterator().next();
            dwell.guardId = primary.getKey();
            dwell.pupId = primary.getValue();
            dwell.lastReviewed = gameTime;
            present.add(new Presence(candidateId, Map.copyOf(review.guards), dwell.ticks));
        }
        return (start + visited) % candidates.size();
    }

    /**
     * Finds the first pup in the 27 cells around center that is within 4 blocks of center and,
     * when adultPosition is given, also within 24 blocks of it. Each distance test costs one
     * check. When the ceiling is hit, the count of pups already passed is saved under key and the
     * Match is incomplete.
     */
    private static Match nearbyPup(
            Vec3 center,
            Vec3 adultPosition,
            Map<BlockPos, List<Actor>> adultSnowPups,
            Budget budget,
            PackState pack,
            SearchKey key
    ) {
        SearchProgress partial = pack.searchOffsets.get(key);
        // A saved offset applies only for the same geometry version and the same center; otherwise
        // the search starts over.
        int offset = partial != null && partial.version == pack.geometryVersion
                && partial.position.equals(center)
                ? partial.offset
                : 0;
        int scanned = 0;
        BlockPos base = cell(center);
        // The offset counts pups across cells in this fixed x, y, z order: with offset 5 and a
        // first non-empty cell of 3 pups, 2 pups are skipped in the next non-empty cell.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    List<Actor> pups = adultSnowPups.get(base.m_7918_(x, y, z));
                    if (pups == null) {
                        continue;
                    }
                    if (offset >= pups.size()) {
                        offset -= pups.size();
                        scanned += pups.size();
                        continue;
                    }
                    int start = offset;
                    // Only the first resumed cell starts partway through; later cells start at 0.
                    offset = 0;
                    scanned += start;
                    for (int index = start; index < pups.size(); index++) {
                        Actor pup = pups.get(index);
                        if (budget.checks >= budget.ceiling) {
                            pack.searchOffsets.put(key, new SearchProgress(scanned, pack.geometryVersion, center));
                            return new Match(null, false);
                        }
                        budget.checks++;
                        scanned++;
                        if (center.m_82557_(pup.position) > INTRUDER_RANGE_SQR) {
                            continue;
                        }
                        if (adultPosition != null) {
                            // If the adult check cannot be paid, scanned - 1 is saved, so on
                            // resume this pup is tested again from its first check.
                            if (budget.checks >= budget.ceiling) {
                                pack.searchOffsets.put(key, new SearchProgress(scanned - 1,
                                        pack.geometryVersion, center));
                                return new Match(null, false);
                            }
                            budget.checks++;
                        }
                        if (adultPosition == null || adultPosition.m_82557_(pup.position)
                                <= PUP_RANGE_SQR) {
                            pack.searchOffsets.remove(key);
                            return new Match(pup, true);
                        }
                    }
                }
            }
        }
        // The whole neighbourhood was searched with no match; clearing the offset makes a later
        // search start from 0.
        pack.searchOffsets.remove(key);
        return new Match(null, true);
    }

    /**
     * Divides each coordinate by CELL_SIZE to get the pup index cell.
     */
    private static BlockPos cell(Vec3 position) {
        return BlockPos.m_274561_(position.f_82479_ / CELL_SIZE, position.f_82480_ / CELL_SIZE,
                position.f_82481_ / CELL_SIZE);
    }

    /**
     * True when the last completed review recorded this adult as guarding a pup against the
     * Presence's entity.
     */
    static boolean adultCanGuard(ShuangyaXuelangEntity adult, Presence presence) {
        return presence.guards.containsKey(adult.m_20148_());
    }

    /**
     * Lets one adult confirm an intruder and pup pair. If the pack already has a clock for the
     * intruder, the adult only re-checks and reports it unchanged. Otherwise a clock that failed
     * in the latest pulse, after being verified one pulse earlier, is revived: it gains 5 ticks,
     * takes this adult as guard, returns to dwell and may warn. Any failed check returns null.
     */
    static GuardPresence continueGuard(ShuangyaXuelangEntity adult, GuardWitness witness) {
        if (witness == null || !(adult.m_9236_() instanceof ServerLevel level) || !adult.m_6084_()
                || adult.m_6162_() || BeastSpellCaster.isRestrained(adult)
                || TimeStasisHandler.isEntityStopped(adult)) {
            return null;
        }
        LevelState levelState = LEVELS.get(level);
        PackState pack = levelState == null ? null : levelState.packs.get(packId(adult));
        if (pack == null) {
            return null;
        }
        Dwell takenOverDwell = pack.dwell.get(witness.intruder);
        boolean owned = takenOverDwell == null;
        Dwell dwell = takenOverDwell;
        // carryTick equals scan.tick only when the latest scan reached continueDwells; an
        // early-ended scan leaves an older carry that must not be reused.
        if (owned && pack.carryTick == pack.scan.tick) {
            dwell = pack.carry.get(witness.intruder);
            // With scan.tick 105, only a clock last verified at 100 qualifies.
            if (dwell != null && dwell.lastVerified != pack.scan.tick - SCAN_INTERVAL) {
                dwell = null;
            }
        }
        if (dwell == null) {
            return null;
        }
        pack.localWitnessLookups += 2;
        Entity rawIntruder = level.m_8791_(witness.intruder);
        Entity rawPup = level.m_8791_(witness.pup);
        if (!(rawIntruder instanceof LivingEntity intruder)
                || !(rawPup instanceof ShuangyaXuelangEntity snowPup)
                || !snowPup.m_6084_() || !snowPup.m_6162_() || !adult.samePack(snowPup)
                || !adult.isValidThreat(intruder)) {
            return null;
        }
        pack.localWitnessChecks += 2;
        double intruderDistance = intruder.m_20280_(snowPup);
        double guardDistance = adult.m_20280_(snowPup);
        if (intruderDistance > INTRUDER_RANGE_SQR || guardDistance > PUP_RANGE_SQR) {
            return null;
        }
        if (owned) {
            dwell.ticks = Math.min(
                    120,
                    dwell.ticks + SCAN_INTERVAL
            );
            // Set to the pulse tick, not the current tick, so a continueDwells at scan.tick + 5
            // treats the clock as continuous.
            dwell.lastVerified = pack.scan.tick;
            dwell.guardId = adult.m_20148_();
            dwell.pupId = witness.pup;
            pack.dwell.put(witness.intruder, dwell);
            // Leaves the clock in dwell only, so a later adult with the same witness takes the
            // unowned path and adds nothing.
            pack.carry.remove(witness.intruder);
            pack.witnessUpdates++;
            publishWarning(level, pack, witness.intruder, dwell);
        }
        return new GuardPresence(witness, intruder, dwell.ticks);
    }

    /**
     * The clock for this intruder in the adult's pack, or 0 when there is none.
     */
    static int confirmedTicks(ShuangyaXuelangEntity adult, UUID intruderId) {
        if (!(adult.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        Dwell dwell = findClock(level, packId(adult), intruderId);
        return dwell == null ? 0 : dwell.ticks;
    }

    /**
     * Cumulative and last-pulse counters for one pack, or all zeros when the level or pack has no
     * state.
     */
    public static Counters countersForGameTest(ServerLevel level, UUID packId) {
        LevelState levelState = LEVELS.get(level);
        PackState pack = levelState == null ? null : levelState.packs.get(packId);
        if (pack == null) {
            return new Counters(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return new Counters(pack.queries, pack.rawCandidates, pack.uniqueCandidates, pack.memberVisits,
                pack.indexVisits, pack.witnessLookups, pack.witnessChecks, pack.witnessUpdates,
                pack.proximityChecks, pack.candidateReviews, pack.completedReviews,
                pack.lastPulseChecks, pack.lastPulseReviews, pack.adultResumes,
                pack.invalidatedReviews, pack.warningDeliveries, pack.localWitnessLookups,
                pack.localWitnessChecks, pack.lastPulsePlayerChecks, pack.lastPulseOtherChecks);
    }

    /**
     * Drops all state for one pack; its next tick recreates it with fresh clocks, cursors and
     * counters.
     */
    public static void clearForGameTest(ServerLevel level, UUID packId) {
        LevelState levelState = LEVELS.get(level);
        if (levelState != null) {
            levelState.packs.remove(packId);
        }
    }

    public static int dwellForGameTest(ServerLevel level, UUID packId, UUID intruderId) {
        Dwell dwell = findClock(level, packId, intruderId);
        return dwell == null ? 0 : dwell.ticks;
    }

    /**
     * Returns -1 when there is no clock, so that case stays apart from any real tick.
     */
    public static long lastReviewedForGameTest(ServerLevel level, UUID packId, UUID intruderId) {
        Dwell dwell = findClock(level, packId, intruderId);
        return dwell == null ? -1 : dwell.lastReviewed;
    }

    public static UUID primaryGuardForGameTest(ServerLevel level, UUID packId, UUID intruderId) {
        Dwell dwell = findClock(level, packId, intruderId);
        return dwell == null ? null : dwell.guardId;
    }

    public static boolean wasReviewedForGameTest(ServerLevel level, UUID packId, UUID intruderId) {
        LevelState levelState = LEVELS.get(level);
        PackState pack = levelState == null ? null : levelState.packs.get(packId);
        return pack != null && pack.lastReviewIds.contains(intruderId);
    }

    /**
     * One intruder with a saved partial review, chosen by HashMap iteration order, or null.
     */
    public static UUID pendingIntruderForGameTest(ServerLevel level, UUID packId) {
        LevelState levelState = LEVELS.get(level);
        PackState pack = levelState == null ? null : levelState.packs.get(packId);
        return pack == null ? null : pack.pending.keySet().stream().findFirst().orElse(null);
    }

    private static Dwell findClock(ServerLevel level, UUID packId, UUID intruderId) {
        LevelState levelState = LEVELS.get(level);
        PackState pack = levelState == null ? null : levelState.packs.get(packId);
        return pack == null ? null : pack.dwell.get(intruderId);
    }

    /**
     * tick is the pulse's game time; EMPTY, with -1, is what tick returns before a pack's first
     * pulse and on non-server levels.
     */
    record Scan(long tick, List<Presence> present) {
        static final Scan EMPTY = new Scan(-1, List.of());
    }

    /**
     * entityId is the reviewed candidate, guards maps each qualifying adult's UUID to the pup it
     * guards, and ticks is the clock value after the pulse.
     */
    record Presence(UUID entityId, Map<UUID, UUID> guards, int ticks) {
    }

    record GuardWitness(UUID intruder, UUID pup) {
    }

    /**
     * The confirmed witness, the resolved intruder and the clock's current value.
     */
    record GuardPresence(GuardWitness witness, LivingEntity intruder, int ticks) {
    }

    private static final class LevelState {
        final Map<UUID, PackState> packs = new HashMap<>();
        long lastPrune;
    }

    private static final class PackState {
        /**
         * Insertion-ordered; after a scan it holds only adults.
         */
        final Map<UUID, WeakReference<ShuangyaXuelangEntity>> members = new LinkedHashMap<>();
        final Map<UUID, Dwell> dwell = new HashMap<>();
        /**
         * Reviews cut short by the budget, keyed by candidate UUID.
         */
        final Map<UUID, PendingReview> pending = new HashMap<>();
        /**
         * Clocks that failed re-verification in the pulse at carryTick.
         */
        Map<UUID, Dwell> carry = Map.of();
        long carryTick = -1;
        /**
         * Saved pup search offsets, keyed per candidate and, for the second stage, per adult.
         */
        final Map<SearchKey, SearchProgress> searchOffsets = new HashMap<>();
        /**
         * Adult and pup geometry from the last pulse, compared to detect movement.
         */
        List<Actor> adultGeometry = List.of();
        List<Actor> pupGeometry = List.of();
        long geometryVersion;
        long lastTouched;
        long nextScan;
        Scan scan = Scan.EMPTY;
        Set<UUID> lastReviewIds = Set.of();
        /**
         * Round-robin start indexes into the player list, the other-threat list and the adult list
         * used for the anchor box.
         */
        int playerCursor;
        int otherCursor;
        int anchorCursor;
        /**
         * Cumulative counters, read only through countersForGameTest.
         */
        long queries;
        long rawCandidates;
        long uniqueCandidates;
        long memberVisits;
        long indexVisits;
        long witnessLookups;
        long witnessChecks;
        long witnessUpdates;
        long proximityChecks;
        long candidateReviews;
        long completedReviews;
        int lastPulseChecks;
        int lastPulseReviews;
        long adultResumes;
        long invalidatedReviews;
        long warningDeliveries;
        long localWitnessLookups;
        long localWitnessChecks;
        int lastPulsePlayerChecks;
        int lastPulseOtherChecks;

        PackState(long gameTime) {
            lastTouched = gameTime;
            nextScan = gameTime + SCAN_INTERVAL - 1;
        }
    }

    /**
     * pupId and guardId are what continueDwells re-checks; lastVerified is the pulse tick when the
     * clock was last created or advanced; lastReviewed is the last pulse in which a finished
     * review saw the intruder; warned suppresses repeat messages.
     */
    private static final class Dwell {
        UUID pupId;
        UUID guardId;
        int ticks;
        long lastVerified;
        long lastReviewed;
        boolean warned;
    }

    /**
     * Per-pulse accounting shared by both visit passes and nearbyPup; scan changes ceiling between
     * the passes.
     */
    private static final class Budget {
        final List<UUID> reviewIds = new ArrayList<>();
        int checks;
        int reviews;
        int completed;
        int ceiling = MAX_PROXIMITY_CHECKS_PER_PULSE;
    }

    /**
     * position and version detect staleness, pup is the pup found in the first stage, adultCursor
     * is the next adult to test, and guards holds the adults matched so far.
     */
    private static final class PendingReview {
        final Vec3 position;
        final long version;
        final Map<UUID, UUID> guards = new LinkedHashMap<>();
        Actor pup;
        int adultCursor;

        PendingReview(Vec3 position, long version) {
            this.position = position;
            this.version = version;
        }
    }

    private record Actor(UUID id, Vec3 position) {
    }

    /**
     * adult is null for the first-stage search around the candidate alone.
     */
    private record SearchKey(UUID intruder, UUID adult) {
    }

    /**
     * offset counts pups already tested, and is valid only for the same version and center.
     */
    private record SearchProgress(int offset, long version, Vec3 position) {
    }

    /**
     * complete is false when the check budget ran out before the search finished, and pup is then
     * null.
     */
    private record Match(Actor pup, boolean complete) {
    }

    /**
     * Public snapshot of PackState's counters in the order countersForGameTest passes them.
     */
    public record Counters(
            long queries,
            long rawCandidates,
            long uniqueCandidates,
            long memberVisits,
            long indexVisits,
            long witnessLookups,
            long witnessChecks,
            long witnessUpdates,
            long proximityChecks,
            long candidateReviews,
            long completedReviews,
            int lastPulseChecks,
            int lastPulseReviews,
            long adultResumes,
            long invalidatedReviews,
            long warningDeliveries,
            long localWitnessLookups,
            long localWitnessChecks,
            int lastPulsePlayerChecks,
            int lastPulseOtherChecks
    ) {
    }
}
