/*
 * Keeps the server-wide transport registry: destination records by id, links stored in both
 * directions between pairs of destinations, the destination ids each player has discovered, and
 * ids whose new name is waiting to be taken. Each mutator edits these maps and calls m_77762_.
 * m_7176_ folds each destination's partner and pending flag into that destination's own entry,
 * next to a separate list of per-player discoveries. load rebuilds the maps, dropping one-sided
 * links, links to missing destinations and discoveries of unknown ids. get passes load, the
 * constructor and one fixed key to m_164861_.
 */
package com.teldavo.cultivation.transport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TransportSavedData extends SavedData {
    /**
     * Keyed by each record's own id; remember and load both put under destination.id().
     */
    private final Map<UUID, TransportDestination> destinations = new HashMap<>();
    /**
     * Holds both directions of every pair, so after link or load, links.get(a) == b means
     * links.get(b) == a. unlink relies on this to clear the partner.
     */
    private final Map<UUID, UUID> links = new HashMap<>();
    /**
     * Empty sets are left in place when forget removes an id.
     */
    private final Map<UUID, Set<UUID>> discoveries = new HashMap<>();
    /**
     * Each mark is consumed once by takePendingName.
     */
    private final Set<UUID> pendingNames = new HashSet<>();

    /**
     * The record is stored before the id is marked, so takePendingName can read the new name from
     * destinations.
     */
    public void rename(TransportDestination destination) {
        remember(destination);
        pendingNames.add(destination.id());
        m_77762_();
    }

    /**
     * Returns null if the id carries no mark; otherwise it clears the mark and returns the stored
     * record's name.
     */
    public String takePendingName(UUID id) {
        if (!pendingNames.remove(id)) return null;
        m_77762_();
        return destinations.get(id).name();
    }

    public static TransportSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                TransportSavedData::load,
                TransportSavedData::new,
                "teldavo_cultivation_transport"
        );
    }

    public TransportDestination find(UUID id) {
        return destinations.get(id);
    }

    public UUID linked(UUID id) {
        return links.get(id);
    }

    /**
     * A player with no entry checks against an empty set, so the answer is false.
     */
    public boolean knows(UUID player, UUID id) {
        return discoveries.getOrDefault(player, Set.of()).contains(id);
    }

    public void remember(TransportDestination destination) {
        // put returns the previous record, so m_77762_ runs only when the record is new or not
        // equal to the old one.
        if (!destination.equals(destinations.put(destination.id(), destination))) m_77762_();
    }

    public void discover(UUID player, UUID id) {
        // add returns false for an id already present, so a repeated discovery skips m_77762_.
        if (discoveries.computeIfAbsent(player, ignored -> new HashSet<>()).add(id)) m_77762_();
    }

    /**
     * Ids whose record is gone are skipped. Sorting by the id's string form gives a stable order
     * despite HashSet iteration, and the list is returned as an unmodifiable copy.
     */
    public List<TransportDestination> known(UUID player) {
        List<TransportDestination> result = new ArrayList<>();
        for (UUID id : discoveries.getOrDefault(player, Set.of())) {
            TransportDestination destination = destinations.get(id);
            if (destination != null) result.add(destination);
        }
        result.sort(Comparator.comparing(destination -> destination.id().toString()));
        return List.copyOf(result);
    }

    public void link(UUID first, UUID second) {
        // Linking an id to itself only removes its existing link.
        if (first.equals(second)) {
            unlink(first);
            return;
        }
        // Both ends are unlinked first so their old partners lose their back-links; e.g. with A-B
        // and C-D, link(A, C) leaves B and D unlinked and stores A-C both ways.
        unlink(first);
        unlink(second);
        links.put(first, second);
        links.put(second, first);
        m_77762_();
    }

    public void unlink(UUID id) {
        UUID previous = links.remove(id);
        // The partner's entry is removed only if it points back to id, which leaves any other pair
        // untouched.
        if (previous != null && id.equals(links.get(previous))) links.remove(previous);
        m_77762_();
    }

    /**
     * Removes every trace of the id: the record, its pending mark, both link directions and every
     * player's discovery of it.
     */
    public void forget(UUID id) {
        destinations.remove(id);
        pendingNames.remove(id);
        unlink(id);
        discoveries.values().forEach(set -> set.remove(id));
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        destinations.values().forEach(destination -> {
            CompoundTag entry = destination.save();
            UUID partner = links.get(destination.id());
            if (partner != null) entry.m_128362_("Partner", partner);
            entry.m_128379_("PendingName", pendingNames.contains(destination.id()));
            entries.add(entry);
        });
        tag.m_128365_("Destinations", entries);
        ListTag players = new ListTag();
        discoveries.forEach((player, ids) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            ListTag seen = new ListTag();
            ids.forEach(id -> {
                CompoundTag value = new CompoundTag();
                value.m_128362_("Id", id);
                seen.add(value);
            });
            entry.m_128365_("Seen", seen);
            players.add(entry);
        });
        tag.m_128365_("Players", players);
        return tag;
    }

    public static TransportSavedData load(CompoundTag tag) {
        TransportSavedData data = new TransportSavedData();
        // Type 10 is the compound tag type, so only compound entries are read. Entries that
        // TransportDestination.load rejects with null are skipped.
        for (Tag raw : tag.m_128437_("Destinations", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            TransportDestination destination = TransportDestination.load(entry);
            if (destination == null) continue;
            data.destinations.put(destination.id(), destination);
            if (entry.m_128471_("PendingName")) data.pendingNames.add(destination.id());
            if (entry.m_128403_("Partner")) data.links.put(destination.id(), entry.m_128342_("Partner"));
        }
        // Drop links that are not mutual or that point at a missing destination.
        data.links.entrySet().removeIf(entry -> !entry.getKey().equals(data.links.get(entry.getValue())) || !data.destinations.containsKey(entry.getValue()));
        // Destinations load before discoveries so that ids with no record can be filtered out
        // here.
        for (Tag raw : tag.m_128437_("Players", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.m_128403_("Player")) continue;
            Set<UUID> seen = new HashSet<>();
            for (Tag value : entry.m_128437_("Seen", 10)) {
                CompoundTag row = (CompoundTag) value;
                if (row.m_128403_("Id") && data.destinations.containsKey(row.m_128342_("Id"))) seen.add(row.m_128342_("Id"));
            }
            // A player whose ids were all filtered still gets an empty set.
            data.discoveries.put(entry.m_128342_("Player"), seen);
        }
        return data;
    }
}
