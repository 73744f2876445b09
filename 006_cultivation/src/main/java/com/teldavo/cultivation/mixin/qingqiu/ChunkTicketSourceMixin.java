/*
 * Adds two hooks to ServerChunkCache chunk loading. Inside getChunk, just before it calls the
 * main-thread future or the blocking loader, a chunk that ResidentChunkReads can already supply is
 * returned directly. Separately, each creating call to getChunkFutureMainThread is reported to
 * ChunkTicketSourceSampler.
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

/**
 * Priority 1100 is above Mixin's default of 1000, so this mixin applies after default-priority
 * ones.
 */
@Mixin(value = ServerChunkCache.class, priority = 1100, remap = false)
public abstract class ChunkTicketSourceMixin {
    /**
     * Three call sites are listed because getChunk may call the future method under either name,
     * or call getChunkBlocking. require = 1 needs at least one of them to match.
     */
    @Inject(method = { "getChunk", "m_7587_" }, at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;getChunkFutureMainThread(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Ljava/util/concurrent/CompletableFuture;", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;m_8456_(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Ljava/util/concurrent/CompletableFuture;", remap = false),
            @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;getChunkBlocking(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", remap = false)
    }, cancellable = true, require = 1, remap = false)
    private void teldavo$residentRead(int x, int z, ChunkStatus status, boolean create,
                                        CallbackInfoReturnable<ChunkAccess> callback) {
        // Only creating requests are short-cut. Non-creating reads keep vanilla behaviour.
        if (!create) return;
        ChunkAccess resident = ResidentChunkReads.peek((ServerChunkCache) (Object) this, x, z, status);
        // A null peek means no resident chunk at that status, so the load proceeds. Setting a
        // value returns from getChunk before the load call.
        if (resident != null) callback.setReturnValue(resident);
    }

    @Inject(method = { "getChunkFutureMainThread", "m_8456_" }, at = @At("HEAD"), remap = false)
    private void teldavo$sampleUnknown(int x, int z, ChunkStatus status, boolean create,
                                         CallbackInfoReturnable<?> callback) {
        // This only records the request. The injection is not cancellable, so it cannot change the
        // result.
        if (create) ChunkTicketSourceSampler.request((ServerChunkCache) (Object) this, x, z, status);
    }
}
