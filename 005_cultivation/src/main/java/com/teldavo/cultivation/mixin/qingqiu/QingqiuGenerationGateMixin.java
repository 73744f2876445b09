/*
 * Redirects the thenComposeAsync call inside ChunkMap.scheduleChunkGeneration. The handler also
 * receives that method's holder and status arguments. It takes the level from this ChunkMap
 * through QingqiuChunkMapAccess and starts QingqiuGenerationGate.prepare for the holder's
 * m_140092_() and the status.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.worldgen.qingqiu.QingqiuChunkMapAccess;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGenerationGate;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 只有准备任务完成后，原依赖 Future 才接入原版 scheduleChunkGeneration 的
 * thenComposeAsync 链。
 */
@Mixin(value = ChunkMap.class, remap = false)
public abstract class QingqiuGenerationGateMixin {
	@Redirect(method = {"scheduleChunkGeneration", "m_140360_"}, remap = false,
		at = @At(value = "INVOKE",
			target = "Ljava/util/concurrent/CompletableFuture;thenComposeAsync(Ljava/util/function/Function;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
	private CompletableFuture<?> teldavo$prepare(CompletableFuture<Object> dependencies,
			Function<Object, ? extends CompletionStage<Object>> action, Executor lane, ChunkHolder holder,
			ChunkStatus status) {
		// Standard CompletableFuture rules apply here. The vanilla composition on lane is attached
		// only once prepare's future completes, and prepare's own result is discarded. If prepare
		// completes exceptionally, the returned future fails the same way and action never runs.
		return QingqiuGenerationGate.prepare(
			QingqiuChunkMapAccess.level((ChunkMap) (Object) this), holder.m_140092_(), status)
				.thenCompose(ignored -> dependencies.thenComposeAsync(action, lane));
	}
}
