/*
 * Records which inner-world cell slot each player owns and keeps that assignment across saves. Two
 * maps hold the same bindings from both sides and are updated together only through bind.
 * getOrAllocate returns an owner's existing slot or asks the allocator for the first free one.
 * load rebuilds the maps from the tag and repairs duplicate or colliding entries, and the save
 * method writes them back in owner order.
 */
package com.teldavo.cultivation.cultivation.trial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Overworld-backed ownership book for inner-world cell slots. All mutations are
 * checked under one monitor so concurrent entry requests cannot bind two
 * players to the same slot.
 */
public final class InnerWorldCellSavedData extends SavedData {
    private static final String DATA_NAME = "teldavo_cultivation_inner_world_cells";
    private static final String NBT_CELLS = "Cells";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_SLOT = "Slot";

    /**
     * Inverse of slotOwners; bind must write both so that allocation sees every taken slot.
     */
    private final Map<UUID, Integer> ownerSlots = new HashMap<>();
    private final Map<Integer, UUID> slotOwners = new HashMap<>();

    private InnerWorldCellSavedData() {
    }

    public static InnerWorldCellSavedData get(final MinecraftServer server) {
        Objects.requireNonNull(server, "Inner-world cells require a server");
        // Hands the tag loader, the empty constructor and DATA_NAME to the server's saved-data
        // storage.
        return server.m_129783_().m_8895_().m_164861_(
                InnerWorldCellSavedData::load,
                InnerWorldCellSavedData::new,
                DATA_NAME);
    }

    public synchronized int getOrAllocate(final UUID ownerId) {
        Objects.requireNonNull(ownerId, "ownerId");
        final Integer existing = ownerSlots.get(ownerId);
        if (existing != null) {
            return existing;
        }
        // Probes with slotOwners::containsKey, so occupancy reflects every slot bound so far.
        final int allocated = InnerWorldCellAllocator.resolveSlot(ownerId, slotOwners::containsKey);
        bind(ownerId, allocated);
        m_77762_();
        return allocated;
    }

    /**
     * Unlike centerOf, this never allocates; an unknown owner yields empty.
     */
    public synchronized OptionalInt slotOf(final UUID ownerId) {
        final Integer slot = ownerSlots.get(ownerId);
        return slot == null ? OptionalInt.empty() : OptionalInt.of(slot);
    }

    /**
     * Allocates a slot as a side effect when the owner has none. The nested synchronized call
     * reenters the same monitor.
     */
    public synchronized InnerWorldCellAllocator.CellCenter centerOf(final UUID ownerId) {
        return InnerWorldCellAllocator.centerOf(getOrAllocate(ownerId));
    }

    private void bind(final UUID ownerId, final int slot) {
        ownerSlots.put(ownerId, slot);
        slotOwners.put(slot, ownerId);
    }

    private static InnerWorldCellSavedData load(final CompoundTag tag) {
        final InnerWorldCellSavedData data = new InnerWorldCellSavedData();
        final List<LoadedCell> loaded = new ArrayList<>();
        // 10 is the compound tag type id.
        final ListTag cells = tag.m_128437_(NBT_CELLS, 10);
        for (int i = 0; i < cells.size(); ++i) {
            final CompoundTag cellTag = cells.m_128728_(i);
            if (!cellTag.m_128403_(NBT_OWNER)) {
                continue;
            }
            final int slot = cellTag.m_128451_(NBT_SLOT);
            // Out-of-range slots are dropped, not repaired.
            if (slot >= 0 && slot < InnerWorldCellAllocator.CELL_COUNT) {
                loaded.add(new LoadedCell(cellTag.m_128342_(NBT_OWNER), slot));
            }
        }
        // Stable owner-id ordering keeps malformed saves deterministic across loads.
        loaded.sort(Comparator.comparing(LoadedCell::ownerId));
        boolean repaired = false;
        for (final LoadedCell cell : loaded) {
            // A repeated owner keeps its first entry, since List.sort is stable and keeps file
            // order among equal ids.
            if (data.ownerSlots.containsKey(cell.ownerId())) {
                repaired = true;
                continue;
            }
            int slot = cell.slot();
            // A slot already taken by a lower owner id moves the later owner to the next free
            // slot. For example, if A and B both claim slot 5 and slot 6 is free, A keeps 5 and B
            // gets 6.
            if (data.slotOwners.containsKey(slot)) {
                slot = probeFrom(slot, data.slotOwners);
                repaired = true;
            }
            data.bind(cell.ownerId(), slot);
        }
        if (repaired) {
            data.m_77762_();
        }
        return data;
    }

    /**
     * Same wrap-around probe as resolveSlot, but it starts from a saved slot instead of the hashed
     * one.
     */
    private static int probeFrom(final int preferredSlot, final Map<Integer, UUID> occupied) {
        for (int offset = 0; offset < InnerWorldCellAllocator.CELL_COUNT; ++offset) {
            final int candidate = (preferredSlot + offset) % InnerWorldCellAllocator.CELL_COUNT;
            if (!occupied.containsKey(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Inner-world cell grid is full while loading");
    }

    @Override
    public synchronized @NotNull CompoundTag m_7176_(final @NotNull CompoundTag tag) {
        final ListTag cells = new ListTag();
        // Sorting by owner id makes the written list order the same on every save.
        ownerSlots.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    final CompoundTag cell = new CompoundTag();
                    cell.m_128362_(NBT_OWNER, entry.getKey());
                    cell.m_128405_(NBT_SLOT, entry.getValue());
                    cells.add(cell);
                });
        tag.m_128365_(NBT_CELLS, cells);
        return tag;
    }

    private record LoadedCell(UUID ownerId, int slot) {
    }
}
