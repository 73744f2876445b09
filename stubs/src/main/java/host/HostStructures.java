// Host part: the structure starts the game's generation makes as it makes chunks: each structure set of the level's
// structure state starts where its placement says, the start is kept in its chunk with a reference in every chunk its
// box covers, and its pieces are placed into each chunk it covers as that chunk is made.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class HostStructures {
    private HostStructures() {
    }

    /** How many chunks from its own chunk a start may reach into others (the game's structure reference reach). */
    private static final int REACH = 8;

    /** Each level's starts made so far, by the packed position of the chunk each starts in (none: an empty list). */
    private static final Map<ServerLevel, Map<Long, List<StructureStart>>> STARTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A chunk just made: the starts of every chunk within reach are made (each chunk's once), and each start whose box
     * covers this chunk gets a reference here and places its pieces into it, with a random from the level's seed and
     * the chunk (chosen).
     */
    public static void chunkMade(ServerLevel level, ChunkPos chunk) {
        Map<Long, List<StructureStart>> made;
        synchronized (STARTS) {
            made = STARTS.computeIfAbsent(level, key -> new java.util.HashMap<>());
        }
        List<StructureStart> covering = new ArrayList<>();
        synchronized (made) {
            ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
            if (state.m_255252_().isEmpty()) {
                return;
            }
            for (int x = chunk.f_45578_ - REACH; x <= chunk.f_45578_ + REACH; x++) {
                for (int z = chunk.f_45579_ - REACH; z <= chunk.f_45579_ + REACH; z++) {
                    long key = ChunkPos.m_45589_(x, z);
                    List<StructureStart> starts = made.get(key);
                    if (starts == null) {
                        starts = startsIn(level, state, new ChunkPos(x, z));
                        made.put(key, starts);
                    }
                    for (StructureStart start : starts) {
                        BoundingBox box = start.m_73601_();
                        if (box.m_162395_() >> 4 <= chunk.f_45578_ && box.m_162399_() >> 4 >= chunk.f_45578_
                                && box.m_162398_() >> 4 <= chunk.f_45579_ && box.m_162401_() >> 4 >= chunk.f_45579_) {
                            level.m_7726_().generatingChunk(chunk.f_45578_, chunk.f_45579_).addReference(start.m_226861_(), key);
                            covering.add(start);
                        }
                    }
                }
            }
        }
        if (covering.isEmpty()) {
            return;
        }
        WorldgenRandom random = new WorldgenRandom(RandomSource.m_216335_(level.m_7328_()));
        random.m_190068_(level.m_7328_(), chunk.f_45578_, chunk.f_45579_);
        for (StructureStart start : covering) {
            HostPlace.placeInChunk(level, start, chunk, random);
        }
    }

    /**
     * The starts the chunk holds, as the game's generation makes them: for each of the state's structure sets whose
     * placement takes the chunk, its one structure, or a weighted pick among several (a pick that finds no valid start
     * is dropped and the pick repeats), each started with its own biomes allowed; a start is kept in the chunk.
     */
    private static List<StructureStart> startsIn(ServerLevel level, ChunkGeneratorStructureState state, ChunkPos pos) {
        List<StructureStart> out = List.of();
        for (Holder<StructureSet> holder : state.m_255252_()) {
            StructureSet set = holder.m_203334_();
            if (!set.f_210004_().m_255071_(state, pos.f_45578_, pos.f_45579_)) {
                continue;
            }
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.f_210003_());
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190068_(state.m_254887_(), pos.f_45578_, pos.f_45579_);
            int weight = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::f_210027_).sum();
            while (!entries.isEmpty()) {
                int pick = 0;
                if (set.f_210003_().size() > 1) {
                    for (int roll = random.m_188503_(weight); pick < entries.size() - 1; pick++) {
                        roll -= entries.get(pick).f_210027_();
                        if (roll < 0) {
                            break;
                        }
                    }
                }
                StructureSet.StructureSelectionEntry entry = entries.remove(pick);
                weight -= entry.f_210027_();
                StructureStart start = start(level, state, entry.f_210026_().m_203334_(), pos);
                if (start.m_73603_()) {
                    if (out.isEmpty()) {
                        out = new ArrayList<>();
                    }
                    out.add(start);
                    level.m_7726_().generatingChunk(pos.f_45578_, pos.f_45579_).m_213792_(start.m_226861_(), start);
                    break;
                }
            }
        }
        return out;
    }

    /** The structure's start in the chunk (the invalid start where it finds no point in its biomes). */
    private static StructureStart start(ServerLevel level, ChunkGeneratorStructureState state, Structure structure, ChunkPos pos) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        return structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), state.m_255046_(), level.m_215082_(),
                state.m_254887_(), pos, 0, level, structure.m_226559_()::m_203333_);
    }
}
