/*
 * Peeks at a chunk at a requested generation status without loading it or changing tickets. A
 * full-status request is answered by the chunk source's non-loading get. Any other status goes
 * through a ChunkMap method handle resolved once at class load, and then reads whatever the
 * holder's future already holds.
 */
package com.teldavo.cultivation.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * ChunkMap 方法句柄只解析一次；读路径先做驻留 fast-get 再调 getNow。
 * <p>只 peek，不加载、不改票；调用失败抛出异常，不会被当成 miss。
 */
public final class ResidentChunkReads {
    /**
     * If access fails, class initialization fails, so later uses of this class error instead of
     * returning null.
     */
    private static final MethodHandle VISIBLE = resolve();

    private ResidentChunkReads() {
    }

    private static MethodHandle resolve() {
        try {
            return MethodHandles.lookup().unreflect(ObfuscationReflectionHelper.findMethod(
                    ChunkMap.class, "m_140327_", long.class));
        } catch (IllegalAccessException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    @Nullable
    public static ChunkAccess peek(ServerChunkCache cache, int x, int z, ChunkStatus status) {
        // A full request is answered by the fast check alone, before ChunkMap is touched.
        LevelChunk full = cache.m_7131_(x, z);
        if (status == ChunkStatus.f_62326_) return full;
        try {
            // The cast makes the call site type exactly (ChunkMap, long) to ChunkHolder, which
            // invokeExact requires; the chunk position is passed packed into a long.
            ChunkHolder holder = (ChunkHolder) VISIBLE.invokeExact(cache.f_8325_, ChunkPos.m_45589_(x, z));
            if (holder == null) return null;
            // getNow does not wait; only a left value already present is returned, and anything
            // else becomes null.
            return holder.m_140080_(status).getNow(ChunkHolder.f_139995_).left().orElse(null);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot peek resident chunk status", failure);
        }
    }
}
