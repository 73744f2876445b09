/*
 * Plans region sites on a pool of four worker threads for each patch near a chunk whose sites are
 * not yet known, and returns a future that a chunk-generation step can wait on. Requests for the
 * same level, catalog and patch share one in-flight future through FLIGHTS. Each task removes its
 * own entry when it finishes, and a server-stop handler drops any entries left for that server.
 * Because the result is built with allOf, a failure in any one patch's planning fails the returned
 * future.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.util.ModThreads;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuGenerationGate {
    private record Key(ServerLevel level, QingqiuRegionIdentity catalog, long patch) {}
    /**
     * An entry exists only while its planning task runs; later requests for the same key join that
     * future instead of starting a second task.
     */
    private static final ConcurrentHashMap<Key, CompletableFuture<Void>> FLIGHTS = new ConcurrentHashMap<>();
    private static final ExecutorService PLANNER = Executors.newFixedThreadPool(4, ModThreads.factory("Teldavo-Qingqiu-Prerequisite"));
    private QingqiuGenerationGate() {}

    public static CompletableFuture<Void> prepare(ServerLevel level, ChunkPos chunk, ChunkStatus status) {
        // Only the f_62315_ status triggers planning; every other status gets an already completed
        // future.
        if (status != ChunkStatus.f_62315_) return CompletableFuture.completedFuture(null);
        ChunkGenerator generator = level.m_7726_().m_8481_();
        if (!(generator.m_62218_() instanceof QingqiuBiomeSource source))
            return CompletableFuture.completedFuture(null);
        Structure.GenerationContext c = new Structure.GenerationContext(level.m_9598_(), generator, source, level.m_7726_().m_214994_(), level.m_215082_(), level.m_7328_(), chunk, level, b -> true);
        return prepare(level, c);
    }

    public static CompletableFuture<Void> prepare(ServerLevel level, Structure.GenerationContext c) {
        if (!(c.f_226623_() instanceof QingqiuBiomeSource source)) return CompletableFuture.completedFuture(null);
        ChunkPos chunk = c.f_226628_();
        int x = chunk.m_151390_(), z = chunk.m_151393_();
        // Patch cells are 1024 wide, so a reach of 796 spans at most two cells per axis; for
        // example, x = 100 scans cells floorDiv(-696,1024) = -1 through floorDiv(896,1024) = 0.
        int reach = 796;
        ArrayList<CompletableFuture<Void>> work = new ArrayList<>();
        // Plan every nearby patch whose sites are not yet known, at most once per patch at a time
        for (int gx = Math.floorDiv(x - reach,1024); gx <= Math.floorDiv(x + reach,1024); gx++)
            for (int gz = Math.floorDiv(z - reach,1024); gz <= Math.floorDiv(z + reach,1024); gz++) {
            QingqiuBiomeSource.Patch patch = source.patchForCell(gx,gz);
            // The reach test is a square, with each axis checked separately against the patch
            // center, not a circle.
            if (patch == null || Math.abs(patch.centerX()-x) > reach || Math.abs(patch.centerZ()-z) > reach) continue;
            Key key = new Key(level, source.regionCatalog(), patch.id());
            if (source.regionCatalog().sitesKnown(patch.id())) continue;
            CompletableFuture<Void> mine = new CompletableFuture<>();
            // putIfAbsent decides the race: only the caller whose future was stored submits a
            // task, and all others wait on the stored one.
            CompletableFuture<Void> prior = FLIGHTS.putIfAbsent(key, mine);
            if (prior != null) work.add(prior);
            else {
                work.add(mine);
                PLANNER.execute(() -> {
                    // Any Throwable completes the future exceptionally, so waiters are not left
                    // blocked forever, and remove(key, mine) only removes this task's own entry.
                    try { QingqiuVillageStructure.prepareRegion(c, source, patch); mine.complete(null); }
                    catch (Throwable t) { mine.completeExceptionally(t); }
                    finally { FLIGHTS.remove(key, mine); }
                });
            }
        }
        // When no patch needs planning, the list is empty and allOf completes at once.
        return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new));
    }

    /**
     * Drops entries whose level's m_7654_() is the stopped server, so futures for levels of that
     * server are not reused.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { FLIGHTS.keySet().removeIf(k -> k.level().m_7654_() == e.getServer()); }
}
