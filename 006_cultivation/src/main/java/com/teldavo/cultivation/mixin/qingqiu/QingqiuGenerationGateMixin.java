/*
 * Holds back one chunk generation step until the Qingqiu, canyon city and city feature plans for
 * that chunk are prepared. The redirect replaces the async compose that schedules a step. For the
 * single gated status it inspects the dependency result, starts the three prepare futures, and
 * only then hands the result to the original action on the original executor. Other statuses are
 * scheduled exactly as before.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.mojang.datafixers.util.Either;
import com.teldavo.cultivation.city.CanyonCities;
import com.teldavo.cultivation.city.CityFeature;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuChunkMapAccess;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGenerationGate;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ChunkMap.class, remap = false)
public abstract class QingqiuGenerationGateMixin {
    @Redirect(method = {"scheduleChunkGeneration", "m_140360_"}, remap = false, at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;thenComposeAsync(Ljava/util/function/Function;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<?> teldavo$prepare(
            CompletableFuture<Object> dependencies,
            Function<Object, ? extends CompletionStage<Object>> action,
            Executor lane,
            ChunkHolder holder,
            ChunkStatus status
    ) {
        // status is captured from the target method's arguments; every status except f_62315_
        // keeps the vanilla call.
        if (status != ChunkStatus.f_62315_) {
            return dependencies.thenComposeAsync(action, lane);
        }
        ServerLevel level = QingqiuChunkMapAccess.level((ChunkMap) (Object) this);
        ChunkPos pos = holder.m_140092_();
        // thenCompose, not the async form, so this check runs on whichever thread completes the
        // dependencies; run still moves the real work onto lane.
        return dependencies.thenCompose(result -> {
            ChunkStatus at = statusOf(result);
            // A chunk that already passes the m_62427_ check against f_62322_ skips planning
            // entirely.
            if (at != null && at.m_62427_(ChunkStatus.f_62322_)) {
                return run(result, action, lane);
            }
            CompletableFuture<Void> plans = plans(level, pos, status);
            // The plans are started even here, but a chunk that passes the same check against
            // status does not wait for them. A null status fails both checks and waits.
            if (at != null && at.m_62427_(status)) {
                return run(result, action, lane);
            }
            // If any prepare future fails, allOf fails and action never runs, so the step
            // completes exceptionally.
            return plans.thenCompose(ignored -> run(result, action, lane));
        });
    }

    private static CompletableFuture<Void> plans(ServerLevel level, ChunkPos pos, ChunkStatus status) {
        return CompletableFuture.allOf(
                QingqiuGenerationGate.prepare(level, pos, status),
                CanyonCities.prepare(level, pos, status),
                CityFeature.prepare(level, pos, status)
        );
    }

    private static CompletableFuture<Object> run(
            Object result,
            Function<Object, ? extends CompletionStage<Object>> action,
            Executor lane
    ) {
        // Starting from a completed future repeats the vanilla hop: action receives result and
        // still runs on lane.
        return CompletableFuture.completedFuture(result).thenComposeAsync(action, lane);
    }

    // Reads the status of the middle chunk in the dependency list, i.e. the chunk being generated.
    private static ChunkStatus statusOf(Object result) {
        if (!(result instanceof Either<?, ?> either)) {
            return null;
        }
        Optional<?> left = either.left();
        if (left.isEmpty() || !(left.get() instanceof List<?> list) || list.isEmpty()) {
            return null;
        }
        // A list of 9 gives index 4 and a list of 1 gives index 0; an element that is not a
        // ChunkAccess yields null.
        return list.get(list.size() / 2) instanceof ChunkAccess chunk ? chunk.m_6415_() : null;
    }
}
