// Stand-in for Forge's ForgeChunkManager: chunks that mods keep loaded, by owner (an entity UUID or a block
// position), kept in each level's ForcedChunksSavedData so they survive a restart; on load each mod's validation
// callback sees its saved tickets and may drop them.
package net.minecraftforge.common.world;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;

public final class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    private ForgeChunkManager() {
    }

    /** A mod's check of its saved tickets when a level loads. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** Who holds a forced chunk: a mod and an owner within it. */
    public record TicketOwner<T extends Comparable<? super T>>(String modId, T owner) {
    }

    /** The forced chunks of one kind of owner: all of them, and the ones that also tick. */
    public static class TicketTracker<T extends Comparable<? super T>> {
        private final Map<TicketOwner<T>, LongSet> chunks = new HashMap<>();
        private final Map<TicketOwner<T>, LongSet> tickingChunks = new HashMap<>();

        /** The non-ticking forced chunks by owner. */
        public Map<TicketOwner<T>, LongSet> getChunks() {
            return chunks;
        }

        /** The ticking forced chunks by owner. */
        public Map<TicketOwner<T>, LongSet> getTickingChunks() {
            return tickingChunks;
        }

        public boolean isEmpty() {
            return chunks.isEmpty() && tickingChunks.isEmpty();
        }

        /** Adds a forced chunk for the owner; true when it was new. */
        public boolean add(TicketOwner<T> owner, long chunk, boolean ticking) {
            return (ticking ? tickingChunks : chunks).computeIfAbsent(owner, o -> new LongOpenHashSet()).add(chunk);
        }

        /** Removes a forced chunk of the owner; true when it was there. */
        public boolean remove(TicketOwner<T> owner, long chunk, boolean ticking) {
            Map<TicketOwner<T>, LongSet> map = ticking ? tickingChunks : chunks;
            LongSet set = map.get(owner);
            if (set == null || !set.remove(chunk)) {
                return false;
            }
            if (set.isEmpty()) {
                map.remove(owner);
            }
            return true;
        }

        /** The owners of one mod with their (non-ticking, ticking) chunk sets. */
        Map<T, Pair<LongSet, LongSet>> forMod(String modId) {
            Map<T, Pair<LongSet, LongSet>> result = new HashMap<>();
            collect(modId, chunks, result, true);
            collect(modId, tickingChunks, result, false);
            return result;
        }

        private void collect(String modId, Map<TicketOwner<T>, LongSet> source, Map<T, Pair<LongSet, LongSet>> into,
                boolean first) {
            source.forEach((owner, set) -> {
                if (!owner.modId().equals(modId)) {
                    return;
                }
                Pair<LongSet, LongSet> row = into.getOrDefault(owner.owner(), Pair.of(new LongOpenHashSet(), new LongOpenHashSet()));
                (first ? row.getFirst() : row.getSecond()).addAll(set);
                into.put(owner.owner(), row);
            });
        }

        void removeAll(String modId, T owner) {
            TicketOwner<T> key = new TicketOwner<>(modId, owner);
            chunks.remove(key);
            tickingChunks.remove(key);
        }
    }

    /** What a validation callback sees: its mod's saved tickets, which it may remove. */
    public static class TicketHelper {
        private final ForcedChunksSavedData data;
        private final String modId;
        private final Map<UUID, Pair<LongSet, LongSet>> entityTickets;
        private final Map<BlockPos, Pair<LongSet, LongSet>> blockTickets;

        TicketHelper(ForcedChunksSavedData data, String modId) {
            this.data = data;
            this.modId = modId;
            this.entityTickets = data.getEntityForcedChunks().forMod(modId);
            this.blockTickets = data.getBlockForcedChunks().forMod(modId);
        }

        /** Entity owners with their (non-ticking, ticking) chunks. */
        public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() {
            return Collections.unmodifiableMap(entityTickets);
        }

        /** Block owners with their (non-ticking, ticking) chunks. */
        public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() {
            return Collections.unmodifiableMap(blockTickets);
        }

        public void removeAllTickets(UUID owner) {
            entityTickets.remove(owner);
            data.getEntityForcedChunks().removeAll(modId, owner);
            data.m_77762_();
        }

        public void removeAllTickets(BlockPos owner) {
            blockTickets.remove(owner);
            data.getBlockForcedChunks().removeAll(modId, owner);
            data.m_77762_();
        }

        public void removeTicket(UUID owner, long chunk, boolean ticking) {
            data.getEntityForcedChunks().remove(new TicketOwner<>(modId, owner), chunk, ticking);
            data.m_77762_();
        }

        public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
            data.getBlockForcedChunks().remove(new TicketOwner<>(modId, owner), chunk, ticking);
            data.m_77762_();
        }
    }

    /** Registers the mod's validation callback, run for each level as it loads. */
    public static void setForcedChunkLoadingValidationCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    private static ForcedChunksSavedData data(ServerLevel level) {
        return level.m_8895_().m_164861_(ForcedChunksSavedData::m_151483_, ForcedChunksSavedData::new, "chunks");
    }

    /** Forces (add) or releases a chunk for an entity owner; true when something changed. */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        return force(level, data(level).getEntityForcedChunks(), new TicketOwner<>(modId, owner), chunkX, chunkZ, add, ticking);
    }

    /** Forces (add) or releases a chunk for an entity owner; true when something changed. */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        return forceChunk(level, modId, owner.m_20148_(), chunkX, chunkZ, add, ticking);
    }

    /** Forces (add) or releases a chunk for a block owner; true when something changed. */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        return force(level, data(level).getBlockForcedChunks(), new TicketOwner<>(modId, owner.m_7949_()), chunkX, chunkZ, add, ticking);
    }

    private static <T extends Comparable<? super T>> boolean force(ServerLevel level, TicketTracker<T> tracker,
            TicketOwner<T> owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        boolean changed = add ? tracker.add(owner, chunk, ticking) : tracker.remove(owner, chunk, ticking);
        if (changed) {
            data(level).m_77762_();
        }
        return changed;
    }

    /**
     * Runs each mod's validation callback over the saved tickets of the level (a mod without a callback keeps
     * its tickets), then makes the remaining tickets the level's forced chunks.
     */
    public static void reinstatePersistentChunks(ServerLevel level, ForcedChunksSavedData saved) {
        List<String> mods = new ArrayList<>();
        saved.getEntityForcedChunks().getChunks().keySet().forEach(o -> addMod(mods, o.modId()));
        saved.getEntityForcedChunks().getTickingChunks().keySet().forEach(o -> addMod(mods, o.modId()));
        saved.getBlockForcedChunks().getChunks().keySet().forEach(o -> addMod(mods, o.modId()));
        saved.getBlockForcedChunks().getTickingChunks().keySet().forEach(o -> addMod(mods, o.modId()));
        for (String modId : mods) {
            LoadingValidationCallback callback = CALLBACKS.get(modId);
            if (callback != null) {
                callback.validateTickets(level, new TicketHelper(saved, modId));
            }
        }
        ForcedChunksSavedData live = data(level);
        if (live != saved) {
            copy(saved.getEntityForcedChunks(), live.getEntityForcedChunks());
            copy(saved.getBlockForcedChunks(), live.getBlockForcedChunks());
        }
    }

    private static void addMod(List<String> mods, String modId) {
        if (!mods.contains(modId)) {
            mods.add(modId);
        }
    }

    private static <T extends Comparable<? super T>> void copy(TicketTracker<T> from, TicketTracker<T> to) {
        from.getChunks().forEach((owner, set) -> set.forEach((long chunk) -> to.add(owner, chunk, false)));
        from.getTickingChunks().forEach((owner, set) -> set.forEach((long chunk) -> to.add(owner, chunk, true)));
    }
}
