/*
 * Stores, for each sect, a permanent slot in a 1024 by 1024 grid of arena cells spaced 1024 blocks
 * apart. Each slot also holds the cell's build state, linked gate addresses, bit-set bookkeeping
 * and the current match pair. Two maps are kept in step, one by sect for lookups and one by slot
 * for coordinate lookups through at. Every mutation calls changed so the owning saved data records
 * the edit. save and load turn the maps into a schema-1 tag and back, rejecting malformed data.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateIndex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Durable sect-to-slot ledger. */
public final class ArenaLedger {
    public static final int SPACING = 1024, COLUMNS = 1024, BASE_Y = 64;

    /**
     * The dirty and replay masks from load are ANDed with this value, so bits outside it are
     * dropped.
     */
    public static final long ALL_TILES = 1125899906842623L;

    public static final class Entry {
        public final String sect; public final int slot;
        /**
         * The state is one of the six strings accepted by load. New entries start as "new".
         */
        public String state = "new";
        public RealmGateIndex.Address gate, back;
        public long dirty, replay, epoch;
        public UUID match, first, second;
        Entry(String sect, int slot) { this.sect = sect; this.slot = slot; }
        /**
         * Slots fill rows of the grid along x. For example, slot 1025 has its origin at x 1024, z
         * 1024.
         */
        public BlockPos origin() { return new BlockPos(slot % COLUMNS * SPACING, BASE_Y, slot / COLUMNS * SPACING); }
        /**
         * The return gate core sits at a fixed offset of (112, 4, 230) from the cell origin.
         */
        public BlockPos returnCore() { return origin().m_7918_(112, 4, 230); }

        public boolean ready() { return state.equals("ready"); }
    }

    private final SectSavedData owner;
    /**
     * Both maps are insertion-ordered, so save writes entries in allocation order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<Integer, Entry> slots = new LinkedHashMap<>();
    /**
     * next only increases. It stays one past the highest slot seen, so a slot is never handed out
     * twice.
     */
    private int next;

    public ArenaLedger(SectSavedData owner) { this.owner = owner; }
    public Collection<Entry> entries() { return List.copyOf(entries.values()); }
    public Entry find(String sect) { return entries.get(sect); }

    public Entry allocate(String sect) {
        if (sect == null || sect.isBlank()) throw new IllegalArgumentException("Empty sect");
        Entry found = entries.get(sect);
        if (found != null) return found;
        // Slots run from 0 up to COLUMNS * COLUMNS - 1. Allocation fails once next reaches COLUMNS
        // * COLUMNS.
        if (next < 0 || next >= COLUMNS * COLUMNS) throw new IllegalStateException("Arena grid exhausted");
        Entry row = new Entry(sect, next++);
        entries.put(sect, row); slots.put(row.slot, row); changed(); return row;
    }

    /** O(1) mapping from an arena coordinate to the sect slot whose cell contains it, or null. */
    public Entry at(BlockPos pos) {
        // Adding 512 centres each cell on its origin, so a cell covers origin - 512 to origin +
        // 511. For example, x 4608 to 5631 maps to column 5. Positions outside the grid return
        // null.
        int x = Math.floorDiv(pos.m_123341_() + 512, SPACING), z = Math.floorDiv(pos.m_123343_() + 512, SPACING);
        return x < 0 || x >= COLUMNS || z < 0 || z >= COLUMNS ? null : slots.get(x + z * COLUMNS);
    }

    public void changed() { owner.m_77762_(); }

    public void dirty(Entry row, int tile) {
        if (tile < 0) return;
        long bit = 1L << tile;
        // changed fires only when the bit was not already set.
        if ((row.dirty & bit) == 0) { row.dirty |= bit; changed(); }
    }

    public boolean beginMatch(Entry row, UUID id, UUID first, UUID second) {
        // A match starts only on a ready cell with no dirty bits and no current match, between two
        // distinct non-null players.
        if (!row.ready() || row.dirty != 0 || row.match != null || id == null
                || first == null || second == null || first.equals(second)) return false;
        row.match = id; row.first = first; row.second = second; changed(); return true;
    }

    public boolean endMatch(Entry row, UUID id) {
        if (id == null || !id.equals(row.match)) return false;
        // Ending a match clears the pair and moves the cell to "cleanup". A stale or null match id
        // leaves everything untouched.
        row.match = null; row.first = null; row.second = null; row.state = "cleanup"; changed(); return true;
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag(); root.m_128405_("Schema", 1); root.m_128405_("Next", next);
        ListTag list = new ListTag();
        for (Entry row : entries.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Sect", row.sect); tag.m_128405_("Slot", row.slot); tag.m_128359_("State", row.state);
            tag.m_128356_("Dirty", row.dirty); tag.m_128356_("Replay", row.replay); tag.m_128356_("Epoch", row.epoch);
            if (row.gate != null) tag.m_128365_("Gate", row.gate.save());
            if (row.back != null) tag.m_128365_("Back", row.back.save());
            if (row.match != null) tag.m_128362_("Match", row.match);
            if (row.first != null) tag.m_128362_("First", row.first);
            if (row.second != null) tag.m_128362_("Second", row.second);
            list.add(tag);
        }
        root.m_128365_("Entries", list); return root;
    }

    public void load(CompoundTag tag) {
        // Both maps are cleared before parsing. A failing load therefore leaves only the entries
        // read so far.
        entries.clear(); slots.clear(); next = Math.max(0, tag.m_128451_("Next"));
        // When m_128456_ is true, loading stops early with an empty ledger and next at 0.
        if (tag.m_128456_()) return;
        if (tag.m_128451_("Schema") != 1) throw new IllegalArgumentException("Unknown Arena274 schema");
        for (Tag element : tag.m_128437_("Entries", 10)) {
            CompoundTag sourceTag = (CompoundTag) element;
            String sect = sourceTag.m_128461_("Sect"); int slot = sourceTag.m_128451_("Slot");
            if (sect.isBlank() || slot < 0 || slot >= COLUMNS * COLUMNS || entries.containsKey(sect)
                    || slots.containsKey(slot)) throw new IllegalArgumentException("Invalid Arena274 slot " + slot);
            Entry row = new Entry(sect, slot);
            row.state = sourceTag.m_128461_("State");
            if (!Set.of("new", "building", "ready", "resetting", "cleanup", "failed").contains(row.state)) {
                throw new IllegalArgumentException("Invalid Arena274 state " + row.state);
            }
            row.gate = RealmGateIndex.Address.read(sourceTag.m_128469_("Gate"));
            row.back = RealmGateIndex.Address.read(sourceTag.m_128469_("Back"));
            row.dirty = sourceTag.m_128454_("Dirty") & ALL_TILES; row.replay = sourceTag.m_128454_("Replay") & ALL_TILES;
            // A negative epoch read from the tag is raised to 0.
            row.epoch = Math.max(0, sourceTag.m_128454_("Epoch"));
            if (sourceTag.m_128403_("Match")) row.match = sourceTag.m_128342_("Match");
            if (sourceTag.m_128403_("First")) row.first = sourceTag.m_128342_("First");
            if (sourceTag.m_128403_("Second")) row.second = sourceTag.m_128342_("Second");
            // next is raised past every loaded slot, whatever value the stored Next field had.
            entries.put(sect, row); slots.put(slot, row); next = Math.max(next, slot + 1);
        }
    }
}
