// Stand-in for Minecraft's DistanceManager: the chunk tickets of a level by chunk (levels are not spread to
// neighbours; a chunk's level is its lowest ticket's).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.util.SortedArraySet;

public class DistanceManager {
    /** tickets (private, as mods read it by reflection) */
    private final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> f_140761_ = new Long2ObjectOpenHashMap<>();
    /** ticketTickCounter (private, as mods read it by reflection) */
    private long f_140771_;

    <T> void addTicket(long chunk, TicketType<T> type, int level, T key, boolean forceTicks) {
        f_140761_.computeIfAbsent(chunk, c -> SortedArraySet.create(4)).add(new Ticket<>(type, level, key, forceTicks, f_140771_));
    }

    <T> void removeTicket(long chunk, TicketType<T> type, int level, T key) {
        SortedArraySet<Ticket<?>> set = f_140761_.get(chunk);
        if (set == null) {
            return;
        }
        set.removeIf(t -> t.m_9428_() == type && t.m_9433_() == level && Objects.equals(t.key(), key));
        if (set.isEmpty()) {
            f_140761_.remove(chunk);
        }
    }

    /** The lowest ticket level held at the chunk, or the given default. */
    int levelAt(long chunk, int otherwise) {
        SortedArraySet<Ticket<?>> set = f_140761_.get(chunk);
        return set == null || set.isEmpty() ? otherwise : set.first().m_9433_();
    }

    /** Every ticket held now, with its chunk. */
    List<java.util.Map.Entry<Long, Ticket<?>>> allTickets() {
        List<java.util.Map.Entry<Long, Ticket<?>>> all = new ArrayList<>();
        f_140761_.forEach((chunk, set) -> set.forEach(t -> all.add(java.util.Map.entry(chunk, t))));
        return all;
    }

    /** Host use: one tick passes for ticket ages. */
    public void tick() {
        f_140771_++;
    }
}
