/*
 * Short-circuits chunk lookups in ServerChunkCache. When getChunk is about to build a main-thread
 * chunk future for a lookup that may create the chunk, it first asks ResidentChunkReads for a
 * chunk that is already resident at the requested status. If one is found, that chunk is returned
 * and the future is never requested. Every creating request that does reach
 * getChunkFutureMainThread is reported to ChunkTicketSourceSampler. Each method and call site is
 * listed under both its named and its SRG form.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.diagnostics.ChunkTicketSourceSampler;
import com.teldavo.cultivation.util.ResidentChunkReads;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerChunkCache.class, remap = false)
public abstract class ChunkTicketSourceMixin {
	/**
	 * require = 1 makes mixin application fail unless at least one of the two call-site targets is
	 * matched.
	 */
	@Inject(method = {"getChunk", "m_7587_"},
		at = {
			@At(value = "INVOKE",
				target = "Lnet/minecraft/server/level/ServerChunkCache;getChunkFutureMainThread(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Ljava/util/concurrent/CompletableFuture;",
				remap = false),
			@At(value = "INVOKE",
				target = "Lnet/minecraft/server/level/ServerChunkCache;m_8456_(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Ljava/util/concurrent/CompletableFuture;",
				remap = false)
		},
		cancellable = true,
		require = 1,
		remap = false)
	private void teldavo$residentRead(int x, int z, ChunkStatus status, boolean create,
			CallbackInfoReturnable<ChunkAccess> callback) {
		// Lookups with create false skip the peek and run unchanged.
		if (!create) {
			return;
		}
		ChunkAccess resident = ResidentChunkReads.peek((ServerChunkCache) (Object) this, x, z, status);
		// A null peek falls through, so vanilla goes on to build the future as usual.
		if (resident != null) {
			callback.setReturnValue(resident);
		}
	}

	@Inject(method = {"getChunkFutureMainThread", "m_8456_"},
		at = @At("HEAD"), remap = false)
	private void teldavo$sampleUnknown(int x, int z, ChunkStatus status, boolean create,
			CallbackInfoReturnable<?> callback) {
		if (create) {
			ChunkTicketSourceSampler.request((ServerChunkCache) (Object) this, x, z, status);
		}
	}
}
