/*
 * Finds cushion blocks inside a set of claimed chunks and decides, for each one, whether it sits
 * in a bounded room that a wooden door leads out of. Block changes, chunk loads and chunk unloads
 * only record work. step, run once per tick, does the world reads: it splits ticks between
 * surveying chunk sections for cushions and advancing one Room walk by 16 cells. A finished walk
 * updates the seat's record and the sorted interior array that inRoom searches. configure must run
 * before step because it supplies the level and claims, and load must come before the first
 * configure so restored seats get rechecked.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.CushionBlock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Bounded housing graph for cushion-anchored rooms.
 *
 * <p>It only contains positions discovered within the faction's claimed chunks.
 * Chunk scans and room walks run at fixed per-tick budgets.</p>
 */
public final class SectHousing {
    /**
     * Cap on tracked cushions. discover sets overflow instead of adding beyond it, and load stops
     * reading seats once it is reached.
     */
    private static final int MAX_CANDIDATES = 1024;
    /**
     * Ticks between safety surveys. Each survey rescans resident claimed chunks and rechecks every
     * runnable seat as background work.
     */
    private static final long SAFETY_INTERVAL = 6_000L;
    /**
     * Ticks between polls that requeue deferred seats whose own chunk and awaited chunk are both
     * loaded again.
     */
    private static final long DEFERRED_POLL = 20L;

    /**
     * Per-cushion record. valid is the last walk result, verified is the game time of the last
     * finished walk (-1 until one finishes), fingerprint hashes the states that walk read, and
     * retry stays set until a walk finishes after a nearby change.
     */
    private static final class Seat {
        boolean valid;
        boolean retry = true;
        long verified = -1L;
        long fingerprint;
    }

    /**
     * Known cushions in insertion order. When a seat is dropped, its interiors, deferred and
     * pending entries are removed with it.
     */
    private final Map<BlockPos, Seat> cushions = new LinkedHashMap<>();
    /**
     * Seats waiting for a walk. The value marks a foreground request, and queue's merge keeps true
     * once it is set.
     */
    private final Map<BlockPos, Boolean> pending = new LinkedHashMap<>();
    /**
     * Seats whose walk stopped on an unloaded chunk, mapped to that chunk's key.
     */
    private final Map<BlockPos, Long> deferred = new HashMap<>();
    /**
     * Sorted packed positions of each valid seat's interior air, kept sorted so inRoom can binary
     * search them.
     */
    private final Map<BlockPos, long[]> interiors = new HashMap<>();
    /**
     * Chunks queued for a cushion survey, with a foreground flag.
     */
    private final Map<Long, Boolean> scans = new LinkedHashMap<>();
    /**
     * Claimed chunks whose survey has never reached the last section. acceptArrival requeues them
     * whenever they load, and save persists them.
     */
    private final Set<Long> unsurveyed = new LinkedHashSet<>();
    /**
     * Chunks reported as loaded but not yet acted on; step accepts at most one resident key per
     * tick.
     */
    private final Set<Long> arrivals = new LinkedHashSet<>();
    private Set<Long> claims = Set.of();
    private ServerLevel level;
    /**
     * Chunk currently being surveyed. sectionCursor and cellCursor let the survey resume across
     * ticks.
     */
    private Long scanChunk;
    private int sectionCursor;
    private int cellCursor;
    /**
     * -1 means no survey is scheduled yet; the first configure sets the first one.
     */
    private long nextSurvey = -1L;
    private long nextDeferredPoll;
    private long checks;
    private long invalidations;
    private Room room;
    private boolean scanForeground;
    private boolean roomForeground;
    /**
     * Flips on each tick that has scan work, so scanning and room walks share those ticks.
     */
    private boolean scanTurn;
    private boolean overflow;
    private boolean dirty;
    private boolean restored;
    /**
     * Set for saves without a seat list. While it is set, capacity keeps legacySeats until step
     * finds no surveys or seat work left.
     */
    private boolean migrating;
    private boolean safetyRunning;
    private boolean validityChanged;
    private int legacySeats;
    private String lastInvalidator = "";

    /** Whether the position lies in the verified interior of the cushion's room. */
    public boolean inRoom(BlockPos cushion, BlockPos position) {
        long[] air = interiors.get(cushion);
        // The lookup key must be the same packed long form that finishRoom stores.
        return air != null && Arrays.binarySearch(air, position.m_121878_()) >= 0;
    }

    public boolean validPlace(BlockPos seat) {
        Seat known = cushions.get(seat);
        return known != null && known.valid;
    }

    public List<BlockPos> validPlaces() {
        return cushions.entrySet().stream()
                .filter(entry -> entry.getValue().valid)
                .map(Map.Entry::getKey).toList();
    }

    public int seats() {
        return (int) cushions.values().stream().filter(seat -> seat.valid).count();
    }

    /** Observed positive capacity; migrating restored housing keeps its pre-upgrade value. */
    public int capacity() {
        // For example, with 2 valid seats while migrating with legacySeats 5 the result is 5; with
        // no seats and no migration it is still 1.
        return Math.max(1, Math.max(seats(), migrationSeats()));
    }

    int migrationSeats() {
        return migrating ? legacySeats : 0;
    }

    boolean migrationWithoutBaseline() {
        return migrating && legacySeats == 0;
    }

    public int invalid() {
        return cushions.size() - seats();
    }

    /**
     * Counts only foreground work that could run now: an active non-deferred walk on a loaded
     * seed, a foreground survey, a queued foreground survey or a runnable foreground seat.
     * Safety-survey work alone returns false.
     */
    public boolean pending() {
        if (room != null && roomForeground && !room.deferred && resident(chunkKey(room.seed)))
            return true;
        if (scanChunk != null && scanForeground && resident(scanChunk))
            return true;
        for (var entry : scans.entrySet())
            if (entry.getValue() && resident(entry.getKey()))
                return true;
        for (var entry : pending.entrySet())
            if (entry.getValue() && runnable(entry.getKey()))
                return true;
        return false;
    }

    public int sleeping() {
        // Seats whose chunk is not loaded or whose check is deferred.
        int count = 0;
        for (BlockPos seat : cushions.keySet())
            if (!resident(chunkKey(seat)) || deferred.containsKey(seat)) count++;
        return count;
    }

    public boolean overflow() { return overflow; }

    public int known() { return cushions.size(); }

    public boolean scanning() { return scanChunk != null || scans.keySet().stream().anyMatch(this::resident); }

    public long invalidations() { return invalidations; }

    public long checks() { return checks; }

    int deferredCount() { return deferred.size(); }

    public String lastInvalidator() { return lastInvalidator; }

    boolean takeDirty() {
        // Reports pending persistence changes once and clears the flag, so each change is seen by
        // one caller.
        boolean value = dirty;
        dirty = false;
        return value;
    }

    /** True once after a seat's validity changed or a valid seat was dropped. */
    boolean takeValidityChanged() {
        boolean value = validityChanged;
        validityChanged = false;
        return value;
    }

    boolean migrating() { return migrating; }

    /**
     * Shifting x and z right by 4 gives 16-block chunk coordinates, which are packed into one key
     * shared by all chunk maps and sets.
     */
    private static long chunkKey(BlockPos pos) { return ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /**
     * Asks the chunk source for an already loaded chunk, so this check never loads one. It is
     * false before configure supplies a level.
     */
    private boolean resident(long key) { return level != null && level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)) != null; }
    /**
     * A seat can be walked when its own chunk is loaded and, if it is deferred, the chunk it was
     * waiting for is loaded too.
     */
    private boolean runnable(BlockPos pos) {
        return resident(chunkKey(pos)) && (!deferred.containsKey(pos) || resident(deferred.get(pos)));
    }
    private boolean owns(BlockPos pos) { return claims.contains(chunkKey(pos)); }

    /**
     * The first call always runs fully. Later calls with unchanged claims only refresh the level.
     * Otherwise the method drops seats outside the claims, trims the queues, restarts the active
     * walk and queues new chunks as foreground unsurveyed surveys.
     */
    void configure(ServerLevel level, Set<Long> loadedClaims) {
        boolean first = this.level == null;
        this.level = level;
        if (!first && claims.equals(loadedClaims)) return;
        Set<Long> oldClaims = claims;
        claims = Set.copyOf(loadedClaims);
        if (!oldClaims.equals(claims)) dirty = true;
        var iterator = cushions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Seat> entry = iterator.next();
            BlockPos pos = entry.getKey();
            if (owns(pos)) continue;
            // Dropping a valid seat changes what validPlaces returns, so it counts as a validity
            // change.
            if (entry.getValue().valid) validityChanged = true;
            iterator.remove();
            interiors.remove(pos);
            deferred.remove(pos);
            pending.remove(pos);
            dirty = true;
        }
        scans.keySet().retainAll(claims);
        unsurveyed.retainAll(claims);
        arrivals.retainAll(claims);
        if (scanChunk != null && !claims.contains(scanChunk)) scanChunk = null;
        // The active walk holds the old claim set, so its seed is queued again for a fresh walk.
        if (room != null) {
            if (owns(room.seed)) queue(room.seed, true);
            room = null;
        }
        for (long key : claims) {
            if (!oldClaims.contains(key)) {
                unsurveyed.add(key);
                dirty = true;
            }
            // Also requeues chunks that were already unsurveyed, such as claims restored by load.
            if (unsurveyed.contains(key)) scans.put(key, true);
        }
        // Keeps the symmetric difference: old {A,B} and new {B,C} give changed {A,C}.
        Set<Long> changed = new HashSet<>(oldClaims);
        changed.addAll(claims);
        changed.removeIf(key -> oldClaims.contains(key) == claims.contains(key));
        for (BlockPos seat : cushions.keySet()) {
            // A changed chunk touches a seat when it lies within 14 blocks of the seat in x and z,
            // the same horizontal reach as near. For seat x=20 that is chunk x from 6>>4=0 to
            // 34>>4=2.
            boolean touches = changed.stream().anyMatch(key ->
                    ChunkPos.m_45592_(key) >= ((seat.m_123341_() - 14) >> 4)
                    && ChunkPos.m_45592_(key) <= ((seat.m_123341_() + 14) >> 4)
                    && ChunkPos.m_45602_(key) >= ((seat.m_123343_() - 14) >> 4)
                    && ChunkPos.m_45602_(key) <= ((seat.m_123343_() + 14) >> 4));
            if (touches) deferred.remove(seat);
            // On the first configure after load every restored seat is rechecked; after that only
            // seats next to a changed claim are.
            if (first && restored || touches) queue(seat, true);
        }
        restored = false;
        // Only the first configure schedules a survey; later ones leave the schedule alone.
        if (nextSurvey < 0L) nextSurvey = level.m_46467_() + SAFETY_INTERVAL;
        SectHousingHooks.watch(level, this, claims);
    }

    private void queue(BlockPos seat, boolean foreground) {
        if (!cushions.containsKey(seat)) return;
        // If either request is foreground, the merged entry stays foreground.
        pending.merge(seat, foreground, (oldValue, newValue) -> oldValue || newValue);
    }

    /**
     * For each seat within near range of the change, the deferral is dropped, a foreground walk is
     * queued and retry is set again. Each change that reaches at least one seat counts once.
     */
    void changed(BlockPos position, BlockState state) {
        boolean affected = false;
        for (var entry : cushions.entrySet()) {
            if (!near(entry.getKey(), position)) continue;
            deferred.remove(entry.getKey());
            queue(entry.getKey(), true);
            if (!entry.getValue().retry) {
                entry.getValue().retry = true;
                dirty = true;
            }
            affected = true;
        }
        if (affected) {
            invalidations++;
            // Records the changed block's registry name and the position, joined by '@'.
            lastInvalidator = String.valueOf(BuiltInRegistries.f_256975_
                    .m_7981_(state.m_60734_())) + "@" + position.m_123344_();
        }
        // Restart an in-progress walk that the change may affect.
        if (room != null && near(room.seed, position)) { queue(room.seed, true); room = null; }
        // A cushion placed inside the claims is registered at once rather than waiting for a chunk
        // survey.
        if (state.m_60734_() instanceof CushionBlock && owns(position)) discover(position, true);
    }

    void unloaded(long key) {
        // Defer seats and the active room that depend on the unloaded chunk.
        for (BlockPos seat : cushions.keySet()) {
            // A seat in the unloaded chunk waits on that chunk, and its queued walk is dropped;
            // the deferred poll or the chunk's arrival queues it again.
            if (chunkKey(seat) == key) { deferred.put(seat, key); pending.remove(seat); }
        }
        // The walk is deferred if its seed or any state it has read lies in the unloaded chunk.
        if (room != null && (chunkKey(room.seed) == key || room.states.keySet().stream().anyMatch(pos -> chunkKey(pos) == key))) {
            deferred.put(room.seed, key);
            room = null;
        }
        // The survey is put back in the queue; scanStep resets the cursors when it takes the chunk
        // again, so the chunk is scanned from its first section.
        if (scanChunk != null && scanChunk == key) {
            scans.merge(key, scanForeground, (oldValue, newValue) -> oldValue || newValue);
            scanChunk = null;
        }
    }

    void loaded(long key) {
        // Only record the key; world reads start later in step(ServerLevel).
        arrivals.add(key);
    }

    /**
     * An arriving chunk is queued for a survey if it was never finished, and every seat in it or
     * waiting on it gets a foreground walk.
     */
    private void acceptArrival(long key) {
        if (unsurveyed.contains(key)) scans.put(key, true);
        for (BlockPos seat : cushions.keySet()) {
            if (chunkKey(seat) == key || Objects.equals(deferred.get(seat), key)) queue(seat, true);
        }
    }

    /**
     * The box reaches 14 blocks horizontally, 2 below the seat and 9 above it.
     */
    private static boolean near(BlockPos seat, BlockPos changed) {
        return Math.abs(seat.m_123341_() - changed.m_123341_()) <= 14
                && Math.abs(seat.m_123343_() - changed.m_123343_()) <= 14
                && changed.m_123342_() >= seat.m_123342_() - 2
                && changed.m_123342_() <= seat.m_123342_() + 9;
    }

    private void discover(BlockPos position, boolean foreground) {
        // A position already in the map adds nothing and never sets overflow.
        if (cushions.containsKey(position)) return;
        if (cushions.size() >= MAX_CANDIDATES) { overflow = true; return; }
        // Stores an immutable copy of the position as the map key.
        BlockPos seat = position.m_7949_();
        cushions.put(seat, new Seat());
        dirty = true;
        queue(seat, foreground);
    }

    /**
     * Order per tick: accept one arrival, poll deferred seats, maybe start a safety survey, then
     * spend the tick on either one scan step or one room step of 16 cells.
     */
    void step(ServerLevel level) {
        long now = level.m_46467_();
        // Accept at most one resident arrival per tick; the rest wait for later ticks.
        for (long key : arrivals) {
            if (!resident(key)) continue;
            arrivals.remove(key);
            acceptArrival(key);
            // Leaving the loop right after the removal keeps the iterator from advancing over the
            // changed set.
            break;
        }
        if (!deferred.isEmpty() && now >= nextDeferredPoll) {
            nextDeferredPoll = now + DEFERRED_POLL;
            for (var item : deferred.entrySet())
                if (resident(item.getValue()) && resident(chunkKey(item.getKey()))) queue(item.getKey(), true);
        }
        // A safety survey starts only when nothing else is running: no walk, no survey and no
        // runnable pending seat. putIfAbsent keeps existing foreground surveys foreground.
        // safetyRunning stays true until all work is done, and then the next survey is scheduled.
        if (!safetyRunning && now >= nextSurvey && room == null && !scanning() && pending.keySet().stream().noneMatch(this::runnable)) {
            safetyRunning = true;
            for (long key : claims)
                if (resident(key)) scans.putIfAbsent(key, false);
            for (BlockPos seat : cushions.keySet())
                if (runnable(seat)) queue(seat, false);
        }
        // While surveys exist, every other tick goes to scanStep; the assignment flips scanTurn
        // only when scanning is true.
        if (scanning() && (scanTurn = !scanTurn)) { scanStep(); return; }
        if (room != null) {
            room.step(16);
            if (room.done) finishRoom(now);
            return;
        }
        // The first runnable pending seat in insertion order starts a walk; seats that cannot run
        // yet keep their place.
        var iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            var item = iterator.next();
            BlockPos seat = item.getKey();
            if (!runnable(seat)) continue;
            roomForeground = item.getValue();
            iterator.remove();
            deferred.remove(seat);
            // The walk takes the current claim set, which configure replaces rather than changes,
            // so a claim change restarts the walk.
            room = new Room(level, seat, claims);
            checks++;
            room.step(16);
            if (room.done) finishRoom(now);
            return;
        }
        // When no walk could start, the survey gets this tick as well.
        if (scanning()) { scanStep(); return; }
        if (safetyRunning) { safetyRunning = false; nextSurvey = now + SAFETY_INTERVAL; }
        // Migration ends once every chunk is surveyed and no seat work is queued or deferred; from
        // then on capacity uses only the seats that were seen.
        if (migrating && unsurveyed.isEmpty() && pending.isEmpty() && deferred.isEmpty()) {
            migrating = false;
            legacySeats = 0;
            dirty = true;
        }
    }

    /** Applies a finished room walk to its seat. */
    private void finishRoom(long now) {
        Room result = room;
        room = null;
        // A deferred walk leaves the seat unchanged and only records the missing chunk for the
        // poll and acceptArrival.
        if (result.deferred) {
            deferred.put(result.seed, result.missingChunk);
            return;
        }
        deferred.remove(result.seed);
        // The seed no longer holds a cushion, so the seat and its interior are dropped.
        if (!result.exists) {
            Seat removed = cushions.remove(result.seed);
            if (removed != null) {
                dirty = true;
                if (removed.valid) validityChanged = true;
            }
            interiors.remove(result.seed);
            return;
        }
        Seat seat = cushions.get(result.seed);
        if (seat == null) return;
        long fingerprint = result.fingerprint();
        // dirty is set on the first verification or when validity or the fingerprint changes;
        // verified alone is refreshed without marking dirty.
        if (seat.verified < 0L || seat.valid != result.valid || seat.fingerprint != fingerprint) {
            if (seat.valid != result.valid) validityChanged = true;
            seat.valid = result.valid;
            seat.verified = now;
            seat.fingerprint = fingerprint;
            dirty = true;
        }
        seat.verified = now;
        if (seat.retry) { seat.retry = false; dirty = true; }
        if (result.valid)
            interiors.put(result.seed, result.air.stream().mapToLong(BlockPos::m_121878_).sorted().toArray());
        else
            interiors.remove(result.seed);
    }

    private void scanStep() {
        // Takes the first queued survey whose chunk is loaded and starts it at the first section
        // and cell.
        if (scanChunk == null) {
            var iterator = scans.entrySet().iterator();
            while (iterator.hasNext()) {
                var item = iterator.next();
                if (!resident(item.getKey())) continue;
                scanChunk = item.getKey();
                scanForeground = item.getValue();
                iterator.remove();
                cellCursor = 0;
                sectionCursor = 0;
                break;
            }
            if (scanChunk == null) return;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(scanChunk), ChunkPos.m_45602_(scanChunk));
        // If the chunk is gone, the survey goes back in the queue and will restart from the first
        // section.
        if (chunk == null) { scans.put(scanChunk, scanForeground); scanChunk = null; return; }
        if (sectionCursor >= chunk.m_151559_()) {
            // The chunk counts as surveyed only after all sections were checked.
            if (unsurveyed.remove(scanChunk)) dirty = true;
            scanChunk = null;
            return;
        }
        LevelChunkSection section = chunk.m_183278_(sectionCursor);
        // A whole section is skipped when its states cannot contain a cushion, so empty sections
        // cost one check.
        if (!section.m_63002_(state -> state.m_60734_() instanceof CushionBlock)) {
            sectionCursor++;
            cellCursor = 0;
            return;
        }
        // 128 cells per step of a section that may hold cushions keeps the survey bounded.
        int end = Math.min(16 * 16 * 16, cellCursor + 128);
        while (cellCursor < end) {
            // The cell index holds x in the low 4 bits, z in the next 4 and y above: 300 =
            // 256+32+12 gives x=12, z=2, y=1.
            int x = cellCursor & 15;
            int z = (cellCursor >> 4) & 15;
            int y = cellCursor >> 8;
            if (section.m_62982_(x, y, z).m_60734_() instanceof CushionBlock)
                discover(new BlockPos(ChunkPos.m_45592_(scanChunk) * 16 + x,
                        level.m_151568_(sectionCursor) * 16 + y,
                        ChunkPos.m_45602_(scanChunk) * 16 + z), scanForeground);
            cellCursor++;
        }
        if (cellCursor == 16 * 16 * 16) { cellCursor = 0; sectionCursor++; }
    }

    /**
     * Writes schema 2. Claim and unsurveyed keys are sorted, and seats keep their map order.
     */
    void save(CompoundTag root) {
        root.m_128405_("HousingSchema", 2);
        root.m_128388_("HousingClaims", claims.stream().mapToLong(Long::longValue).sorted().toArray());
        root.m_128388_("HousingUnsurveyed", unsurveyed.stream().mapToLong(Long::longValue).sorted().toArray());
        root.m_128379_("HousingMigration", migrating);
        root.m_128405_("HousingLegacySeats", legacySeats);
        ListTag list = new ListTag();
        for (var entry : cushions.entrySet()) {
            Seat seat = entry.getValue();
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", entry.getKey().m_121878_());
            tag.m_128379_("Valid", seat.valid);
            tag.m_128356_("LastVerifiedGameTime", seat.verified);
            tag.m_128356_("Fingerprint", seat.fingerprint);
            tag.m_128379_("Retry", seat.retry);
            list.add(tag);
        }
        root.m_128365_("HousingSeats", list);
    }

    void load(CompoundTag root) {
        restored = true;
        // A schema below 2 or a missing seat list starts migration with the old seat count and
        // restores nothing else, so the first configure treats every claim as new and surveys it.
        if (root.m_128451_("HousingSchema") < 2 || !root.m_128425_("HousingSeats", Tag.TAG_LIST)) {
            // Older saves carry no seat list; keep their last seat count while migrating.
            migrating = true;
            legacySeats = Math.max(0, root.m_128451_("HousingLastSeats"));
            return;
        }
        // Restoring the claims lets the first configure compare against them, so only chunks
        // claimed since the save become unsurveyed.
        claims = Arrays.stream(root.m_128467_("HousingClaims")).boxed().collect(Collectors.toSet());
        for (long key : root.m_128467_("HousingUnsurveyed")) unsurveyed.add(key);
        migrating = root.m_128471_("HousingMigration");
        legacySeats = Math.max(0, root.m_128451_("HousingLegacySeats"));
        for (Tag raw : root.m_128437_("HousingSeats", Tag.TAG_COMPOUND)) {
            // The persisted list is bounded before it populates RAM.
            if (cushions.size() >= MAX_CANDIDATES) break;
            CompoundTag tag = (CompoundTag) raw;
            Seat seat = new Seat();
            seat.valid = tag.m_128471_("Valid");
            seat.verified = tag.m_128454_("LastVerifiedGameTime");
            seat.fingerprint = tag.m_128454_("Fingerprint");
            seat.retry = tag.m_128471_("Retry");
            cushions.put(BlockPos.m_122022_(tag.m_128454_("Pos")), seat);
        }
    }

    /** Whether two states look the same to a room walk at the given position. */
    static boolean roomEquivalent(BlockGetter level, BlockPos position,
                                  BlockState before,
                                  BlockState after) {
        if (before == after) return true;
        if (before.m_60819_().m_76178_() != after.m_60819_().m_76178_()) return false;
        boolean beforeDoor = before.m_60734_() instanceof DoorBlock;
        boolean afterDoor = after.m_60734_() instanceof DoorBlock;
        if (beforeDoor || afterDoor)
            return beforeDoor && afterDoor && before.m_60734_() == after.m_60734_()
                    && before.m_61143_(DoorBlock.f_52730_) == after.m_61143_(DoorBlock.f_52730_)
                    && before.m_61143_(DoorBlock.f_52726_) == after.m_61143_(DoorBlock.f_52726_);
        if ((before.m_60734_() instanceof CushionBlock) != (after.m_60734_() instanceof CushionBlock)) return false;
        if (before.m_60812_(level, position).m_83281_() != after.m_60812_(level, position).m_83281_()) return false;
        return before.m_60783_(level, position, Direction.UP) == after.m_60783_(level, position, Direction.UP);
    }

    /**
     * Two-phase walk from a cushion. The first phase flood-fills passable cells into air and
     * records complete wooden doors. The second phase walks standable cells of that air from the
     * seed and ends valid when a recorded door can be walked through.
     */
    private static final class Room {
        final ServerLevel level;
        final BlockPos seed;
        final Set<Long> claims;
        final Map<BlockPos, BlockState> states = new HashMap<>();
        final Set<BlockPos> seen = new HashSet<>(), air = new HashSet<>(), doors = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        boolean done, valid, exists = true, walking, deferred;
        long missingChunk;

        Room(ServerLevel level, BlockPos seed, Set<Long> claims) {
            this.level = level; this.seed = seed; this.claims = claims;
            queue.add(seed); seen.add(seed);
        }

        BlockState state(BlockPos position) {
            // Cells below or above the build range or outside the claims end the walk without
            // deferral, so it finishes invalid.
            if (position.m_123342_() < level.m_141937_() || position.m_123342_() >= level.m_151558_()
                    || !claims.contains(ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4))) {
                done = true; // outside the claims or the build height ends the walk as invalid
                return null;
            }
            // A chunk that is not loaded defers the walk instead of loading it.
            BlockState cached = states.get(position);
            if (cached != null) return cached;
            // Reads only already loaded chunks; a missing one ends the walk as deferred on that
            // chunk's key.
            LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
            if (chunk == null) {
                done = true;
                deferred = true;
                missingChunk = chunkKey(position);
                return null;
            }
            var result = chunk.m_8055_(position);
            states.put(position.m_7949_(), result);
            return result;
        }

        /**
         * Mixes each position and its state text into a running value by xor and multiply, sorted
         * by packed position so HashMap order cannot change the result.
         */
        long fingerprint() {
            long value = 0xcbf29ce484222325L;
            for (BlockPos pos : states.keySet().stream().sorted(Comparator.comparingLong(BlockPos::m_121878_)).toList()) {
                value = (value ^ pos.m_121878_()) * 0x100000001b3L;
                value = (value ^ states.get(pos).toString().hashCode()) * 0x100000001b3L;
            }
            return value;
        }

        /**
         * Passable means no fluid and either a cushion or an empty collision shape.
         */
        boolean pass(BlockPos position) {
            var state = state(position);
            return state != null && state.m_60819_().m_76178_()
                    && (state.m_60734_() instanceof CushionBlock || state.m_60812_(level, position).m_83281_());
        }

        /**
         * A cell can be stood in when the block below has a sturdy top face and both it and the
         * cell above are passable.
         */
        boolean stand(BlockPos feet) {
            var floor = state(feet.m_7495_());
            return floor != null && floor.m_60783_(level, feet.m_7495_(), Direction.UP)
                    && pass(feet) && pass(feet.m_7494_());
        }

        void step(int budget) {
            if (done) return;
            // The first call checks the seed: it must be a cushion that can be stood in, or the
            // walk finishes invalid (exists false if it is not a cushion).
            if (states.isEmpty()) {
                var selected = state(seed);
                if (deferred) return;
                exists = selected != null && selected.m_60734_() instanceof CushionBlock;
                if (!exists || !stand(seed)) { done = true; return; }
            }
            for (int n = 0; n < budget && !done; n++) {
                // When the flood fill runs out, the walk phase starts over from the seed with seen
                // cleared. If no door was found, or the walk itself runs out, the result is
                // invalid.
                if (queue.isEmpty()) {
                    if (walking || doors.isEmpty()) { done = true; return; }
                    walking = true;
                    seen.clear();
                    seen.add(seed);
                    queue.add(seed);
                }
                BlockPos position = queue.remove();
                if (walking) {
                    for (Direction side : Direction.Plane.HORIZONTAL) {
                        BlockPos next = position.m_121945_(side);
                        var state = state(next);
                        // Only a horizontal move along the door's facing axis counts as passing
                        // through, and the cell beyond the door must be standable.
                        if (state != null && state.m_204336_(BlockTags.f_13095_)
                                && doors.contains(next)
                                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                            Direction facing = state.m_61143_(DoorBlock.f_52726_);
                            if (side.m_122434_() == facing.m_122434_()
                                    && stand(next.m_121945_(side))) { valid = true; done = true; return; }
                        }
                        // Steps may go up or down one block into cells found by the fill; stepping
                        // up also needs the cell two above the current position to be passable.
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos feet = next.m_7918_(0, dy, 0);
                            if (air.contains(feet) && air.contains(feet.m_7494_())
                                    && !seen.contains(feet) && stand(feet)
                                    && (dy <= 0 || pass(position.m_6630_(2)))) {
                                seen.add(feet);
                                queue.add(feet);
                            }
                        }
                    }
                } else {
                    // The flood fill is limited to a box around the seed and 2048 air cells.
                    if (Math.abs(position.m_123341_() - seed.m_123341_()) > 12
                            || Math.abs(position.m_123343_() - seed.m_123343_()) > 12
                            || position.m_123342_() < seed.m_123342_() - 1
                            || position.m_123342_() > seed.m_123342_() + 8
                            || air.size() >= 2048) { done = true; return; }
                    air.add(position);
                    for (Direction side : Direction.values()) {
                        BlockPos next = position.m_121945_(side);
                        // seen.add returns false for cells already handled, so each neighbor is
                        // read at most once per phase.
                        if (!seen.add(next)) continue;
                        var state = state(next);
                        if (state == null) return; // state() has already ended the walk
                        // Fluid next to the interior ends the walk as invalid.
                        if (!state.m_60819_().m_76178_()) { done = true; return; }
                        if (state.m_60734_() instanceof DoorBlock) {
                            // Only complete wooden doors are recorded as exits; other doors block.
                            if (state.m_204336_(BlockTags.f_13095_)
                                    && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                                var top = state(next.m_7494_());
                                if (top != null && top.m_60713_(state.m_60734_())
                                        && top.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                                        && top.m_61143_(DoorBlock.f_52726_) == state.m_61143_(DoorBlock.f_52726_))
                                    doors.add(next);
                            }
                        } else if (pass(next)) queue.add(next);
                    }
                }
            }
        }
    }
}
