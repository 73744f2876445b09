/*
 * Reads ChunkMap's private level field through a method handle resolved once, when the class
 * loads.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class QingqiuChunkMapAccess {
    private static final MethodHandle LEVEL = resolveLevel();

    private QingqiuChunkMapAccess() {}

    private static MethodHandle resolveLevel() {
        try {
            return MethodHandles.lookup().unreflectGetter(
                    ObfuscationReflectionHelper.findField(ChunkMap.class, "f_140133_"));
        } catch (IllegalAccessException failure) {
            // Makes class initialization fail, so every later use of this class fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(failure);
        }
    }

    public static ServerLevel level(ChunkMap chunks) {
        try {
            // invokeExact needs the call-site type to match the getter exactly, which the ChunkMap
            // argument and the ServerLevel cast supply; any failure is rethrown as
            // IllegalStateException.
            return (ServerLevel) LEVEL.invokeExact(chunks);
        } catch (Throwable failure) {
            throw new IllegalStateException(
                    "Cannot resolve ChunkMap level for Qingqiu generation", failure);
        }
    }
}
