package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.event.NaturalQiSpawner;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Qi held by the world's blocks. Every solid block in a world that breathes natural Qi holds a
 * small store of it, of the spot's dominant element; drawing on a block lowers its store until it
 * is spent. Queries never load a chunk: a block in a chunk that is not resident reads as 0 and an
 * empty pool, and cannot be drained.
 */
public final class QiEcosystem {
    /** Qi a fresh solid block holds. */
    public static final int BLOCK_QI = 10;

    /** Qi already drawn from blocks, per level and packed block position. */
    private static final Map<ServerLevel, Map<Long, Integer>> DRAINED = new WeakHashMap<>();

    private QiEcosystem() {
    }

    /** The block's remaining Qi without drawing it; 0 for air, unloaded chunks and Qi-less worlds. */
    public static int peekBlock(ServerLevel level, BlockPos pos) {
        if (!resident(level, pos)) return 0;
        if (!NaturalQiSpawner.producesNaturalQi(level.m_46472_())) return 0;
        BlockState state = level.m_8055_(pos);
        if (state == null || state.m_60795_()) return 0;
        int drained = drainedOf(level).getOrDefault(pos.m_121878_(), 0);
        return Math.max(0, BLOCK_QI - drained);
    }

    /** Draws up to {@code amount} Qi from the block; returns what was drawn (0 when nothing was). */
    public static int tryDrainBlock(ServerLevel level, BlockPos pos, int amount) {
        if (amount <= 0) return 0;
        int available = peekBlock(level, pos);
        int taken = Math.min(available, amount);
        if (taken > 0) drainedOf(level).merge(pos.m_121878_(), taken, Integer::sum);
        return taken;
    }

    /** The block's remaining Qi by element; empty when it holds none. */
    public static Map<QiElement, Integer> poolOf(ServerLevel level, BlockPos pos) {
        int qi = peekBlock(level, pos);
        if (qi <= 0) return Collections.emptyMap();
        NaturalQiSpawner.Reading reading = NaturalQiSpawner.localReading(level, pos);
        if (reading.dominantElement() == null) return Collections.emptyMap();
        Map<QiElement, Integer> pool = new EnumMap<>(QiElement.class);
        pool.put(reading.dominantElement(), qi);
        return pool;
    }

    private static boolean resident(ServerLevel level, BlockPos pos) {
        return level != null && pos != null
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    private static Map<Long, Integer> drainedOf(ServerLevel level) {
        synchronized (DRAINED) {
            return DRAINED.computeIfAbsent(level, l -> new HashMap<>());
        }
    }
}
