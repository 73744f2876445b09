/*
 * Holds a sect's claimed chunks as packed chunk longs, the subset of them gained by conquest, a
 * level from 1 to 5 and a revision counter, and saves and loads these as NBT. Level indexes
 * CAPACITY and COST, and a positive revision marks the territory active.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public final class SectTerritory {
    /**
     * CAPACITY[level - 1] is the chunk cap, so level 3 allows 49 chunks; COST covers upgrades from
     * levels 1 to 4, and upgradeCost returns 0 at level 5.
     */
    public static final int[] CAPACITY = {9, 25, 49, 81, 169};
    public static final int[] COST = {16, 32, 64, 128};
    int level = 1;
    long revision;
    final Set<Long> chunks = new LinkedHashSet<>();
    final Set<Long> conquered = new LinkedHashSet<>();
    public int manualSize() { return chunks.size() - conquered.size(); }
    public int capacity() { return CAPACITY[level - 1]; }
    public int upgradeCost() { return level < 5 ? COST[level - 1] : 0; }
    public boolean active() { return revision > 0; }
    CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.m_128405_("Schema", 1); t.m_128405_("Level", level); t.m_128356_("Revision", revision);
        t.m_128388_("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        t.m_128388_("Conquered", conquered.stream().mapToLong(Long::longValue).toArray()); return t;
    }
    static SectTerritory load(CompoundTag t) {
        // Clamping level to 1..5 keeps capacity and upgradeCost inside their arrays, whatever the
        // saved data holds.
        var z = new SectTerritory(); z.level = Math.max(1, Math.min(5, t.m_128451_("Level")));
        z.revision = Math.max(0, t.m_128454_("Revision"));
        for (long c : t.m_128467_("Chunks")) z.chunks.add(c);
        // Conquered entries not also in Chunks are dropped, so after loading, conquered is always
        // a subset of chunks.
        for (long c : t.m_128467_("Conquered")) if (z.chunks.contains(c)) z.conquered.add(c); return z;
    }
    // Breadth-first search from the core over edge-adjacent chunks; true if every chunk is reached.
    public static boolean connected(Set<Long> cs, long core) {
        if (!cs.contains(core)) return false; var s = new HashSet<Long>(); var q = new ArrayDeque<Long>(); q.add(core); s.add(core);
        while (!q.isEmpty()) { long c = q.remove(); int x = ChunkPos.m_45592_(c), z = ChunkPos.m_45602_(c);
            for (long n : new long[]{ChunkPos.m_45589_(x - 1, z), ChunkPos.m_45589_(x + 1, z), ChunkPos.m_45589_(x, z - 1), ChunkPos.m_45589_(x, z + 1)})
                if (cs.contains(n) && s.add(n)) q.add(n); }
        // Equal sizes mean no chunk lies outside the core's connected group.
        return s.size() == cs.size();
    }
}
