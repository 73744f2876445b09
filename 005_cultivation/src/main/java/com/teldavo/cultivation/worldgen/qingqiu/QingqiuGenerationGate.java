/*
 * Holds chunk generation at the structure-start status until site planning for every nearby
 * Qingqiu patch has finished. Planning runs on a two-thread daemon pool. A shared map of in-flight
 * futures keyed by level, region catalog and patch id lets concurrent callers join one task
 * instead of starting duplicates. The returned future completes when all joined tasks do, and a
 * server-stopping handler cancels and drops that server's flights.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuGenerationGate {

    /**
     * Record equality makes two requests for the same patch, level and catalog share one flight.
     */
    private record Key(ServerLevel level, QingqiuRegionIdentity catalog, long patch) {}

    private static final ConcurrentHashMap<Key, CompletableFuture<Void>> FLIGHTS =
            new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    /**
     * Daemon threads, numbered from 1 in their names, never keep the JVM alive on their own.
     */
    private static final ExecutorService PLANNER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Teldavo-Qingqiu-Prerequisite-"
                + IDS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private QingqiuGenerationGate() {}

    /**
     * At the structure-start status with a Qingqiu biome source, plans the nearby
     * patches before structure placement; otherwise completes immediately.
     */
    public static CompletableFuture<Void> prepare(
            ServerLevel level, ChunkPos chunk, ChunkStatus status) {
        if (status != ChunkStatus.f_62315_) {
            return CompletableFuture.completedFuture(null);
        }
        ChunkGenerator generator = level.m_7726_().m_8481_();
        if (generator.m_62218_() instanceof QingqiuBiomeSource source) {
            // Builds a generation context for this chunk from the level's own generator state and
            // seed; the biome predicate accepts every biome.
            Structure.GenerationContext context = new Structure.GenerationContext(
                    level.m_9598_(), generator, source,
                    level.m_7726_().m_214994_(), level.m_215082_(), level.m_7328_(),
                    chunk, level, biome -> true);
            return prepare(level, context);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Plans every nearby patch whose sites are not yet known, sharing one
     * in-flight planning task per patch between callers.
     */
    public static CompletableFuture<Void> prepare(ServerLevel level,
                                                  Structure.GenerationContext context) {
        if (context.f_226623_() instanceof QingqiuBiomeSource source) {
            ChunkPos chunk = context.f_226628_();
            int x = chunk.m_151390_();
            int z = chunk.m_151393_();
            // Patches whose centre is more than 796 blocks from the chunk on either axis are
            // skipped; for a chunk at block x 0, cells -1 and 0 are scanned on that axis.
            int reach = 796;
            ArrayList<CompletableFuture<Void>> work = new ArrayList<>();
            for (int gx = Math.floorDiv(x - reach, QingqiuBiomeSource.PATCH_CELL);
                    gx <= Math.floorDiv(x + reach, QingqiuBiomeSource.PATCH_CELL); gx++) {
                for (int gz = Math.floorDiv(z - reach, QingqiuBiomeSource.PATCH_CELL);
                        gz <= Math.floorDiv(z + reach, QingqiuBiomeSource.PATCH_CELL); gz++) {
                    QingqiuBiomeSource.Patch patch = source.patchForCell(gx, gz);
                    if (patch == null || Math.abs(patch.centerX() - x) > reach
                            || Math.abs(patch.centerZ() - z) > reach) continue;
                    Key key = new Key(level, source.regionCatalog(), patch.id());
                    // Patches whose sites are already known need no task, so no flight is created
                    // for them.
                    if (source.regionCatalog().sitesKnown(patch.id())) continue;
                    CompletableFuture<Void> mine = new CompletableFuture<>();
                    // putIfAbsent is atomic, so only one caller per key installs its future and
                    // submits the task; the others join the existing future.
                    CompletableFuture<Void> prior = FLIGHTS.putIfAbsent(key, mine);
                    if (prior != null) {
                        work.add(prior);
                    } else {
                        work.add(mine);
                        PLANNER.execute(() -> {
                            try {
                                QingqiuVillageStructure.prepareRegion(context, source, patch);
                                mine.complete(null);
                            } catch (Throwable t) {
                                // A failure completes the shared future exceptionally, so every
                                // joined caller and every combined future built on it fail too.
                                mine.completeExceptionally(t);
                            } finally {
                                // Removes only this future, never a newer one under the same key;
                                // afterwards a caller that still finds the sites unknown starts a
                                // fresh flight.
                                FLIGHTS.remove(key, mine);
                            }
                        });
                    }
                }
            }
            // With no work, allOf returns an already completed future.
            return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new));
        }
        return CompletableFuture.completedFuture(null);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        FLIGHTS.forEach((key, flight) -> {
            // Cancelling releases waiting callers with a CancellationException; a planner task
            // already running is not interrupted, and its later complete call has no effect.
            if (key.level().m_7654_() == event.getServer()) flight.cancel(false);
        });
        // Only this server's entries are removed; flights of other servers stay.
        FLIGHTS.keySet().removeIf(key -> key.level().m_7654_() == event.getServer());
    }
}
