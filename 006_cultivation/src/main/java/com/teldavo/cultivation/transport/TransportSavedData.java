/*
 * Keeps the transport network's persistent state in one SavedData per server: destinations by id,
 * partner links between destinations, each player's set of discovered destination ids, and ids
 * whose renamed name is still waiting to be taken. get loads this object, or creates it, under one
 * shared key. Mutators change the maps and call m_77762_ when something changed, and m_7176_ and
 * load turn the state into NBT and back. Each link is held twice, once from each side, and load
 * drops any link that lost its other half or points at a missing destination.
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
     * Keyed by each destination's own id, so storing a second destination with the same id
     * replaces the first.
     */
    private final Map<UUID, TransportDestination> destinations = new HashMap<>();
    /**
     * Each linked pair is two entries, A to B and B to A, and link and unlink change both sides
     * together.
     */
    private final Map<UUID, UUID> links = new HashMap<>();
    private final Map<UUID, Set<UUID>> discoveries = new HashMap<>();
    /**
     * Every id in this set also has a destination. rename adds an id only after remember, forget
     * removes the id from both, and load adds it only for a loaded destination. That is why
     * takePendingName can look the name up without a null check.
     */
    private final Set<UUID> pendingNames = new HashSet<>();

    /**
     * Stores the destination with its new name and flags its id, so a later takePendingName call
     * hands that name out once.
     */
    public void rename(TransportDestination destination) {
        remember(destination);
        pendingNames.add(destination.id());
        m_77762_();
    }

    /**
     * Hands the name out once per rename: the first call removes the flag and returns the current
     * name, and later calls return null until the next rename.
     */
    public String takePendingName(UUID id) {
        if (!pendingNames.remove(id)) {
            return null;
        }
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
     * A player with no discoveries reads as an empty set instead of null.
     */
    public boolean knows(UUID player, UUID id) {
        return discoveries.getOrDefault(player, Set.of()).contains(id);
    }

    public void remember(TransportDestination destination) {
        // put returns the previous value, so a new id (previous null) or a value that differs by
        // equals triggers m_77762_. Storing an equal destination again does not.
        if (!destination.equals(destinations.put(destination.id(), destination))) {
            m_77762_();
        }
    }

    public void discover(UUID player, UUID id) {
        // Creates the player's set on the first discovery, and m_77762_ runs only when the id was
        // not already in the set.
        if (discoveries.computeIfAbsent(player, ignored -> new HashSet<>()).add(id)) {
            m_77762_();
        }
    }

    public List<TransportDestination> known(UUID player) {
        // Ids whose destination has since been removed are skipped.
        List<TransportDestination> result = new ArrayList<>();
        for (UUID id : discoveries.getOrDefault(player, Set.of())) {
            TransportDestination destination = destinations.get(id);
            if (destination != null) {
                result.add(destination);
            }
        }
        // HashSet order is unspecified, so sorting by the UUID text gives the same order on every
        // call. The copy returned is unmodifiable.
        result.sort(Comparator.comparing(d -> d.id().toString()));
        return List.copyOf(result);
    }

    /**
     * 撤回该玩家对这一目的地的发现记录；只改该玩家的发现集合，
     * 不影响链接，也不删除目的地本身。
     */
    public boolean forgetFor(UUID player, UUID id) {
        Set<UUID> seen = discoveries.get(player);
        if (seen == null || !seen.remove(id)) {
            return false;
        }
        // Dropping the emptied set keeps a player with no discoveries out of the saved Players
        // list.
        if (seen.isEmpty()) {
            discoveries.remove(player);
        }
        m_77762_();
        return true;
    }

    public void link(UUID first, UUID second) {
        // Linking a destination to itself is not stored; it only clears any link the destination
        // had.
        if (first.equals(second)) {
            unlink(first);
            return;
        }

        // Both ends are cleared first so their former partners lose the reverse entry. With A
        // linked to B and C linked to D, link(A, C) leaves A and C paired and B and D unlinked.
        unlink(first);
        unlink(second);
        links.put(first, second);
        links.put(second, first);
        m_77762_();
    }

    public void unlink(UUID id) {
        UUID previous = links.remove(id);
        // The reverse entry is removed only while it still points back at id, so a partner that
        // was already paired elsewhere keeps its own link.
        if (previous != null && id.equals(links.get(previous))) {
            links.remove(previous);
        }
        m_77762_();
    }

    public void forget(UUID id) {
        destinations.remove(id);
        pendingNames.remove(id);
        unlink(id);
        // The id is removed from every player's discovery set, and a set left empty stays in the
        // map.
        discoveries.values().forEach(set -> set.remove(id));
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        destinations.values().forEach(destination -> {
            CompoundTag entry = destination.save();
            // The link is written on each side's entry, so a pair is saved twice and load can
            // check both halves.
            UUID partner = links.get(destination.id());
            if (partner != null) {
                entry.m_128362_("Partner", partner);
            }
            entry.m_128379_("PendingName", pendingNames.contains(destination.id()));
            entries.add(entry);
        });
        tag.m_128365_("Destinations", entries);

        ListTag players = new ListTag();
        // Each player becomes one compound holding the player UUID and a Seen list of compounds
        // with one UUID each.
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
        for (Tag raw : tag.m_128437_("Destinations", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            TransportDestination destination = TransportDestination.load(entry);
            // An entry that TransportDestination.load rejects is skipped together with its name
            // flag and its link.
            if (destination == null) {
                continue;
            }
            data.destinations.put(destination.id(), destination);
            if (entry.m_128471_("PendingName")) {
                data.pendingNames.add(destination.id());
            }
            if (entry.m_128403_("Partner")) {
                // Only this side is recorded here. The symmetry check after the loop drops it
                // unless the partner's entry points back, so if A names B and B names C, A's link
                // is removed.
                data.links.put(destination.id(), entry.m_128342_("Partner"));
            }
        }

        // 链接应当双向对称；清理单侧损坏或指向已不存在目的地的引用。
        data.links.entrySet().removeIf(entry -> !entry.getKey().equals(data.links.get(entry.getValue())) ||
                !data.destinations.containsKey(entry.getValue()));

        for (Tag raw : tag.m_128437_("Players", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            // A player entry without a Player UUID is skipped along with all of its Seen ids.
            if (!entry.m_128403_("Player")) {
                continue;
            }
            Set<UUID> seen = new HashSet<>();
            for (Tag value : entry.m_128437_("Seen", 10)) {
                CompoundTag row = (CompoundTag) value;
                // A Seen id is kept only when its destination was loaded above, so discoveries
                // never refer to dropped destinations.
                if (row.m_128403_("Id") && data.destinations.containsKey(row.m_128342_("Id"))) {
                    seen.add(row.m_128342_("Id"));
                }
            }
            data.discoveries.put(entry.m_128342_("Player"), seen);
        }
        return data;
    }
}
