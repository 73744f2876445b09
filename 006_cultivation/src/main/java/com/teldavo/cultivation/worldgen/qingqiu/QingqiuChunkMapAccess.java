package com.teldavo.cultivation.worldgen.qingqiu;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Reflective access to ChunkMap internals. */
public final class QingqiuChunkMapAccess {
    /**
     * If LEVEL cannot be resolved, class initialization fails. A missing HOLDER only degrades
     * status() to a presence check.
     */
    private static final MethodHandle LEVEL = resolveLevel();
    private static final MethodHandle HOLDER = resolveHolder();

    private QingqiuChunkMapAccess() {
    }

    private static MethodHandle resolveLevel() {
        try {
            return MethodHandles.lookup().unreflectGetter(
                    ObfuscationReflectionHelper.findField(ChunkMap.class, "f_140133_"));
        } catch (IllegalAccessException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static MethodHandle resolveHolder() {
        try {
            return MethodHandles.lookup().unreflect(ObfuscationReflectionHelper.findMethod(ChunkMap.class,
                    "m_140327_", long.class));
        } catch (Throwable failure) {
            // Any resolution failure leaves the handle null, which status() tests before use.
            return null;
        }
    }

    /**
     * -1 when no chunk holder exists, -2 on failure, 99 when only presence is known, 0 without a status,
     * otherwise the holder's status index plus one.
     */
    public static int status(ServerLevel level, int chunkX, int chunkZ) {
        if (HOLDER == null) {
            // Without the accessor only the presence of a loaded chunk can be reported.
            return level.m_7726_().m_7131_(chunkX, chunkZ) == null ? -1 : 99;
        }
        try {
            // invokeExact needs the exact call type, so the result cast and the long key must stay. A
            // mismatch throws and is reported as -2.
            ChunkHolder holder = (ChunkHolder) HOLDER.invokeExact(level.m_7726_().f_8325_,
                    ChunkPos.m_45589_(chunkX, chunkZ));
            if (holder == null) {
                return -1;
            }
            ChunkStatus status = holder.m_140088_();
            // The index is shifted by one so that 0 can mean a holder with no status.
            return status == null ? 0 : status.m_62445_() + 1;
        } catch (Throwable failure) {
            return -2;
        }
    }

    public static ServerLevel level(ChunkMap chunks) {
        try {
            // The cast is required for invokeExact; any failure becomes an IllegalStateException.
            return (ServerLevel) LEVEL.invokeExact(chunks);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot resolve ChunkMap level for Qingqiu generation", failure);
        }
    }
}
