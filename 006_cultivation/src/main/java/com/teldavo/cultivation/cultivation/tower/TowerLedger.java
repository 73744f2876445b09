/*
 * Stores tower state for SectSavedData in one NBT root: per-player cell slots, sessions, completed
 * floors, combat records and remembered gate positions. load takes a copy of the tag and, for
 * schema 1 or older, drops cell entries whose key is not a UUID, whose slot is out of range or
 * whose slot is already taken, rebuilding the occupied set as it goes. Writers return early when
 * the stored schema is newer than 1. Every change goes through changed, which stamps schema 1 and
 * marks the owner dirty.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class TowerLedger {
    private final SectSavedData owner;
    private CompoundTag root = new CompoundTag();
    /**
     * Mirrors the slots recorded under Cells and is the collision test handed to the allocator.
     */
    private final Set<Integer> occupied = new HashSet<>();
    public TowerLedger(SectSavedData owner) { this.owner = owner; }
    public void load(CompoundTag tag) {
        root = tag.m_6426_(); occupied.clear();
        // A newer schema is left untouched with occupied empty, and knownSchema then refuses
        // writes.
        if (root.m_128451_("Schema") > 1) return;
        var cells = root.m_128469_("Cells");
        // Iterating a sorted copy allows removal during the loop and makes duplicates resolve the
        // same way every time: the smaller UUID string keeps the slot.
        for (String key : new TreeSet<>(cells.m_128431_())) {
            try { UUID.fromString(key); } catch (IllegalArgumentException bad) { cells.m_128473_(key); continue; }
            int slot = cells.m_128469_(key).m_128451_("Slot");
            if (slot < 0 || slot >= 358_801 || !occupied.add(slot)) cells.m_128473_(key);
        }
        root.m_128365_("Cells", cells); root.m_128405_("Schema", 1);
    }
    /**
     * Returns a copy, so callers cannot mutate the live root.
     */
    public CompoundTag save() { return root.m_6426_(); }
    public boolean knownSchema() { return root.m_128451_("Schema") <= 1; }
    private CompoundTag map(String key) {
        // Type 10 is the NBT compound tag, so any missing or wrongly typed child is replaced with
        // an empty compound.
        if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }
    public int slot(UUID player) {
        if (!knownSchema()) throw new IllegalStateException("Unknown tower ledger schema");
        var cells = map("Cells"); String key = player.toString();
        if (cells.m_128425_(key, 10)) return cells.m_128469_(key).m_128451_("Slot");
        // A new slot comes from the allocator, avoiding occupied slots, and is recorded in both
        // Cells and occupied.
        int slot = InnerWorldCellAllocator.resolveSlot(player, occupied::contains);
        var cell = new CompoundTag(); cell.m_128405_("Slot", slot); cells.m_128365_(key, cell);
        occupied.add(slot); changed(); return slot;
    }
    public BlockPos center(UUID player) {
        var point = InnerWorldCellAllocator.centerOf(slot(player));
        // Example: a cell origin of (1024, 2048) gives a centre of (1032, 80, 2056).
        return new BlockPos(point.x() + 8, 80, point.z() + 8);
    }
    /**
     * Reads never create nodes, so a missing entry yields an empty copy.
     */
    public CompoundTag session(UUID player) { return root.m_128469_("Sessions").m_128469_(player.toString()).m_6426_(); }
    public void session(UUID player, CompoundTag value) {
        if (!knownSchema()) return; map("Sessions").m_128365_(player.toString(), value.m_6426_()); changed();
    }
    public void clearSession(UUID player) {
        if (!knownSchema()) return; map("Sessions").m_128473_(player.toString()); changed();
    }
    public int completed(UUID player) {
        // Clamped to 0..9 on read.
        return Math.max(0, Math.min(9, root.m_128469_("Cells").m_128469_(player.toString()).m_128451_("Completed")));
    }
    public void completed(UUID player, int floor) {
        // slot(player) makes sure the cell compound exists before Completed is written into it.
        if (!knownSchema()) return; slot(player);
        // Progress never decreases: a stored 5 with floor 3 stays 5, and floor 12 stores 9.
        map("Cells").m_128469_(player.toString()).m_128405_("Completed", Math.max(completed(player), Math.min(9, Math.max(0, floor))));
        changed();
    }
    public boolean knownCombatSchema() {
        // Combat386 carries its own schema inside the root one.
        return knownSchema() && root.m_128469_("Combat386").m_128451_("Schema") <= 1;
    }
    public CompoundTag combat(UUID player) {
        return root.m_128469_("Combat386").m_128469_("Players").m_128469_(player.toString()).m_6426_();
    }
    public void combat(UUID player, CompoundTag value) {
        if (!knownCombatSchema()) return;
        var combat = map("Combat386"); combat.m_128405_("Schema", 1);
        if (!combat.m_128425_("Players", 10)) combat.m_128365_("Players", new CompoundTag());
        combat.m_128469_("Players").m_128365_(player.toString(), value.m_6426_()); changed();
    }
    public void remember(BlockPos gate) {
        if (!knownSchema()) return;
        // The key is the gate's packed long written as decimal text, and the entry is written only
        // once.
        String key = Long.toString(gate.m_121878_());
        if (!map("Towers").m_128441_(key)) { map("Towers").m_128356_(key, gate.m_121878_()); changed(); }
    }
    public boolean remembered(BlockPos gate) { return root.m_128469_("Towers").m_128441_(Long.toString(gate.m_121878_())); }
    public void changed() { root.m_128405_("Schema", 1); owner.m_77762_(); }
}
