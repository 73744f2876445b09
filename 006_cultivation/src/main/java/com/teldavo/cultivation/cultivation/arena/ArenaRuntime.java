/*
 * Runs one arena ledger row at a time through a small state machine driven by tick. A row is
 * chosen only every 20 ticks, and then only if it is unmatched and unoccupied and either new or
 * building with a live source, or it has dirty or replay tiles, or it sits in cleanup or
 * resetting. Template tiles load once in the background. A batch placer job then rewrites the
 * tiles in the mask, building rows get an exterior platform, and a cleanup pass removes stale
 * non-player entities before the row turns ready. All state is static and reset when the server
 * changes. Pauses drop in-memory progress but keep the row state, so the row can be picked again
 * later.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.registry.ModDimensions;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/// Serialized preparation of the finite arena, one ledger row at a time.
public final class ArenaRuntime {
    /**
     * The arena is 225 wide on x and z and 72 tall, cut into 48-block tiles: 5 by 5 by 2, which
     * makes 50 tiles.
     */
    public static final int WIDTH = 225;
    public static final int HEIGHT = 72;
    public static final int TILE = 48;
    private static MinecraftServer server;
    private static CompletableFuture<List<TemplateBatchPlacer.Tile>> loading;
    private static TemplateBatchPlacer.Job job;
    private static ArenaPlatform platform;
    private static ArenaLedger.Entry working;
    /**
     * Nesting depth of the placer's own writes; while it is nonzero, changed ignores block updates
     * so a rebuild does not mark its own tiles dirty.
     */
    private static int writing;
    /**
     * -1 means no cleanup phase; otherwise it is how many queue entries the current cleanup may
     * still examine.
     */
    private static int cleanupRemaining = -1;
    /**
     * Insertion-ordered by entity id; cleanupOne takes from the head and re-adds survivors at the
     * tail, so the queue works as a rotating scan.
     */
    private static final java.util.LinkedHashMap<java.util.UUID, Entity> cleanupQueue = new java.util.LinkedHashMap<>();
    /**
     * Game tick of the last observed progress, used to pause a row that has stalled for more than
     * 12000 ticks.
     */
    private static long lastProgressTick;
    public static int lastVisited;
    public static int lastWrites;
    public static long lastNanos;

    private ArenaRuntime() {
    }

    public static boolean isArena(Level level) {
        return level.m_46472_().equals(ModDimensions.SECT_ARENA);
    }

    public static ArenaLedger ledger(MinecraftServer server) {
        return com.teldavo.cultivation.cultivation.sect.SectSavedData.get(server).arenaLedger;
    }

    public static void beforeWrite() {
        writing++;
    }

    public static void afterWrite() {
        writing--;
    }

    public static List<TemplateBatchPlacer.Source> sources() {
        var out = new ArrayList<TemplateBatchPlacer.Source>();
        // Loops y, then z, then x, so list index equals tileAt's index and bit i of a dirty or
        // replay mask names source i.
        for (int y = 0; y < HEIGHT; y += TILE) for (int z = 0; z < WIDTH; z += TILE) for (int x = 0; x < WIDTH;
                x += TILE) {
            out.add(new TemplateBatchPlacer.Source(
                    new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "structures/arena/bafang/tile_"
                            + x + "_" + y + "_" + z + ".nbt"), new BlockPos(x, y, z)));
        }
        return List.copyOf(out);
    }

    /**
     * Returns the tile index or -1 outside the volume. Example: offset (100, 50, 200) gives
     * 50/48*25 + 200/48*5 + 100/48 = 25 + 20 + 2 = 47.
     */
    public static int tileAt(ArenaLedger.Entry row, BlockPos pos) {
        BlockPos p = pos.m_121996_(row.origin());
        if (p.m_123341_() < 0 || p.m_123343_() < 0 || p.m_123342_() < 0 || p.m_123341_() >= WIDTH
                || p.m_123343_() >= WIDTH || p.m_123342_() >= HEIGHT) return -1;
        return p.m_123342_() / TILE * 25 + p.m_123343_() / TILE * 5 + p.m_123341_() / TILE;
    }

    /**
     * Marks a row tile dirty for a block change made outside the placer, so the next reset
     * rebuilds only the touched tiles.
     */
    public static void changed(Level level, BlockPos pos) {
        if (writing != 0 || !(level instanceof ServerLevel server) || !isArena(level)
                || !server.m_7654_().m_18695_()) return;
        ArenaLedger l = ledger(server.m_7654_());
        var row = l.at(pos);
        if (row != null) l.dirty(row, tileAt(row, pos));
    }

    /**
     * Matches by identity, so a player counts only while their position resolves to this exact
     * ledger row.
     */
    public static boolean occupied(ServerLevel level, ArenaLedger.Entry row) {
        return level.m_6907_().stream().anyMatch(
                p -> ledger(level.m_7654_()).at(p.m_20183_()) == row);
    }

    /**
     * Returns null until the background read finishes, so callers retry on later ticks; a failed
     * read surfaces from join as an unchecked exception.
     */
    public static List<TemplateBatchPlacer.Tile> templates(MinecraftServer current) {
        if (server != current) {
            clear();
            server = current;
        }
        if (loading == null) {
            var resources = current.m_177941_();
            loading = CompletableFuture.supplyAsync(() -> {
                try {
                    return TemplateBatchPlacer.read(resources, sources());
                } catch (java.io.IOException ex) {
                    throw new java.util.concurrent.CompletionException(ex);
                }
            }, com.teldavo.cultivation.util.ModThreads.BACKGROUND);
        }
        // The future is kept after completion, so later calls return the cached tiles without
        // reading again.
        return loading.isDone() ? loading.join() : null;
    }

    /**
     * The last* statistics are zeroed first, so a tick that does no work reports zeros.
     */
    public static void tick(MinecraftServer current) {
        lastWrites = 0;
        lastVisited = 0;
        lastNanos = 0;
        var level = current.m_129880_(ModDimensions.SECT_ARENA);
        if (level == null) return;
        if (server != current) {
            clear();
            server = current;
        }
        var ledger = ledger(current);
        if (working == null) {
            // Row selection runs only on ticks divisible by 20; a row already chosen is worked on
            // every tick.
            if ((current.m_129921_() % 20) != 0) return;
            for (var row : ledger.entries()) {
                if (row.match != null || occupied(level, row) || row.state.equals("failed")) continue;
                // New or building rows wait for a live source gate or a team spar in preparation;
                // other rows need pending tiles or an unfinished cleanup or reset.
                if (row.state.equals("new") || row.state.equals("building")) {
                    if (!ArenaGates.liveSource(current, row)
                            && !TeamSparRuntime.preparing(current, row.sect)) continue;
                    working = row;
                } else if (row.dirty != 0 || row.replay != 0 || row.state.equals("cleanup")
                        || row.state.equals("resetting")) working = row;
                else continue;
                break;
            }
            if (working == null) return;
            lastProgressTick = current.m_129921_();
        }
        // A player entering or a match starting drops the in-memory job; the row keeps its state
        // and replay mask, so it can be resumed later.
        if (occupied(level, working) || working.match != null) {
            pause();
            return;
        }
        if ((working.state.equals("new") || working.state.equals("building"))
                && !ArenaGates.liveSource(current, working)
                && !TeamSparRuntime.preparing(current, working.sect)) {
            pause();
            return;
        }
        try {
            var tiles = templates(current);
            if (tiles == null) return;
            // A phase starts only when none is active, so each row gets one job, then at most one
            // platform, then one cleanup.
            if (job == null && platform == null && cleanupRemaining < 0) start(level, ledger, tiles);
            var budget = new TemplateBatchPlacer.Budget();
            // The job and the platform share one budget, so a platform created in this tick uses
            // whatever budget the job left.
            if (job != null && job.step(budget)) {
                job = null;
                working.replay = 0;
                // Only building rows get a platform; resets go straight to cleanup.
                if (working.state.equals("building")) platform = new ArenaPlatform(level, working);
                else finish(ledger);
            }
            if (platform != null && platform.step(budget)) {
                platform.close();
                platform = null;
                finish(ledger);
            }
            if (cleanupRemaining >= 0) {
                int scanned = 0;
                while (cleanupRemaining > 0 && !cleanupQueue.isEmpty() && scanned < 2048
                        && System.nanoTime() < budget.deadline) {
                    cleanupOne(level);
                    cleanupRemaining--;
                    scanned++;
                }
                if (scanned > 0) lastProgressTick = current.m_129921_();
                // Cleanup ends when its quota is used or the queue is empty; entities that are not
                // cleanable stay queued.
                if (cleanupRemaining == 0 || cleanupQueue.isEmpty()) {
                    working.state = "ready";
                    ledger.changed();
                    working = null;
                    cleanupRemaining = -1;
                }
            }
            lastVisited = budget.visited;
            lastWrites = budget.writes;
            lastNanos = System.nanoTime() - budget.start;
            if (budget.visited > 0) lastProgressTick = current.m_129921_();
            // A stalled row is only paused, not failed, so it competes again at the next
            // selection.
            if (working != null && current.m_129921_() - lastProgressTick > 12000L) {
                pause();
            }
        } catch (RuntimeException ex) {
            com.mojang.logging.LogUtils.getLogger()
                    .error("Arena274 preparation failed for " + working.sect, ex);
            working.state = "failed";
            ledger.changed();
            pause();
        }
    }

    private static void start(ServerLevel level, ArenaLedger ledger,
                              List<TemplateBatchPlacer.Tile> tiles) {
        boolean build = working.state.equals("new") || working.state.equals("building");
        // A fresh build covers all 50 tiles (5 x 5 x 2).
        long mask = build ? 0x3_FFFF_FFFF_FFFFL : working.dirty | working.replay;
        working.state = build ? "building" : "resetting";
        // Replay keeps the mask until the job completes, so a pause followed by a restart writes
        // the same tiles again.
        working.replay = mask;
        working.dirty = 0;
        // The new epoch makes entities tagged under the old one stale; incrementExact throws on
        // overflow, which the tick catch turns into a failed row.
        working.epoch = Math.incrementExact(working.epoch);
        ledger.changed();
        job = new TemplateBatchPlacer.Job(level, working.origin(), tiles,
                BitSet.valueOf(new long[]{mask}), ArenaRuntime::beforeWrite, ArenaRuntime::afterWrite);
    }

    private static void finish(ArenaLedger ledger) {
        working.state = "cleanup";
        // The quota is the queue size at this moment, so one cleanup examines about one full
        // rotation and cannot loop forever on survivors.
        cleanupRemaining = cleanupQueue.size();
        ledger.changed();
    }

    /**
     * Non-players in a row are removable when stale, or when the row has no match or player and
     * has been built or changed since it was new.
     */
    public static boolean cleanable(Entity entity) {
        if (entity instanceof Player || !isArena(entity.m_9236_())) return false;
        var row = ledger(entity.m_20194_()).at(entity.m_20183_());
        return row != null && (stale(entity, false)
                || row.match == null && !occupied((ServerLevel) entity.m_9236_(), row)
                && (!row.state.equals("new") || row.dirty != 0));
    }

    /**
     * loadedFromDisk widens the test: an untagged or foreign-tagged entity is stale only if it was
     * loaded from disk and the row has been prepared at least once.
     */
    public static boolean stale(Entity entity, boolean loadedFromDisk) {
        if (entity instanceof Player || !(entity.m_9236_() instanceof ServerLevel level) || !isArena(level)) return false;
        var row = ledger(level.m_7654_()).at(entity.m_20183_());
        if (row == null) return false;
        // Both duelists and spar participants of an active match are never stale.
        if (row.match != null && (entity.m_20148_().equals(row.first) || entity.m_20148_().equals(row.second)
                || SparRuntime.participating(entity))) return false;
        var data = entity.getPersistentData();
        if (!data.m_128461_("ArenaSect274").equals(row.sect) || !data.m_128441_("ArenaEpoch274")) {
            return loadedFromDisk && row.epoch > 0;
        }
        return data.m_128454_("ArenaEpoch274") != row.epoch;
    }

    /**
     * Tags the entity with the row's sect and current epoch and queues every observed arena
     * non-player, even one outside any row.
     */
    public static void observe(Entity entity) {
        if (entity instanceof Player || !(entity.m_9236_() instanceof ServerLevel level) || !isArena(level)) return;
        var row = ledger(level.m_7654_()).at(entity.m_20183_());
        if (row != null) {
            var data = entity.getPersistentData();
            data.m_128359_("ArenaSect274", row.sect);
            data.m_128356_("ArenaEpoch274", row.epoch);
        }
        cleanupQueue.put(entity.m_20148_(), entity);
    }

    public static void forget(Entity entity) {
        cleanupQueue.remove(entity.m_20148_());
    }

    public static void cleanup(ServerLevel level) {
        int count = Math.min(2048, cleanupQueue.size());
        long deadline = System.nanoTime() + 3_000_000L;
        for (int i = 0; i < count && !cleanupQueue.isEmpty() && System.nanoTime() < deadline; i++) {
            cleanupOne(level);
        }
    }

    /**
     * Entities that are already removed or in another level are dropped from the queue rather than
     * re-queued.
     */
    private static void cleanupOne(ServerLevel level) {
        var it = cleanupQueue.entrySet().iterator();
        var entity = it.next().getValue();
        it.remove();
        if (entity.m_213877_() || entity.m_9236_() != level) return;
        if (cleanable(entity)) {
            entity.m_146870_();
        } else {
            cleanupQueue.put(entity.m_20148_(), entity);
        }
    }

    /**
     * Closes the job and platform so their chunk tickets are released; the row's saved state is
     * left as it is.
     */
    private static void pause() {
        if (job != null) job.close();
        if (platform != null) platform.close();
        job = null;
        platform = null;
        working = null;
        cleanupRemaining = -1;
    }

    /**
     * Also cancels the template load, so the next templates call reads them again for the new
     * server.
     */
    public static void clear() {
        pause();
        if (loading != null) loading.cancel(false);
        loading = null;
        server = null;
        writing = 0;
        cleanupQueue.clear();
        lastWrites = 0;
        lastVisited = 0;
        lastNanos = 0;
        com.teldavo.cultivation.cultivation.arena.ArenaTravel.clear();
    }
}
