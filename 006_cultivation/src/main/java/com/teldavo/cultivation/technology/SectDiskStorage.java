/*
 * Exposes one disk in a cabinet slot as network storage, but only while live() holds. That check
 * requires the cabinet to be present, unlocked, chunk-resident and still the block entity at its
 * position, the same disk object to still sit in its slot, the core to be the sect's current
 * warehouse anchor with complete storage, and the cabinet to share the core's network component.
 * When the check fails, reads show no slots and no contents, and inserts hand back the offered
 * stack untouched. Identity and revision come from the disk's own view whatever the check says.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Current physical disk, exposed to transfers only inside the still-loaded
    cabinet and current sect warehouse. */
final class SectDiskStorage implements VersionedStorage, LocatedStorage {
    private final ServerLevel level; private final BlockPos core;
    private final TechBlockEntity cabinet; private final int diskSlot;
    private final ItemStack disk; private final VersionedStorage delegate;
    private final String sect;

    SectDiskStorage(ServerLevel level, BlockPos core, TechBlockEntity cabinet, int diskSlot,
                           ItemStack disk, String sect) {
        // The core is kept as an immutable position, so the later equality check against the
        // warehouse anchor compares fixed coordinates.
        this.level = level; this.core = core.m_7949_(); this.cabinet = cabinet;
        this.diskSlot = diskSlot; this.disk = disk;
        // Changes made through the disk view call cabinet::changed, and the cast relies on handler
        // returning a VersionedStorage.
        this.delegate = (VersionedStorage) StorageDiskItem.handler(disk, cabinet::changed);
        this.sect = sect;
    }

    /**
     * Runs on every access, so removing the disk, unloading the cabinet or moving the anchor stops
     * transfers at once. The slot check compares by reference, so an equal but different stack in
     * that slot does not count as live.
     */
    private boolean live() {
        return !cabinet.m_58901_() && !cabinet.locked()
                && core.equals(SectSavedData.get(level).warehouseAnchor(sect))
                && ChunkResidency.isResident(level, cabinet.m_58899_())
                && level.m_7702_(cabinet.m_58899_()) == cabinet
                && cabinet.items.getStackInSlot(diskSlot) == disk
                && TechNetworks.completeStorage(level, core)
                && TechNetworks.component(level, core) == TechNetworks.component(level, cabinet.m_58899_());
    }

    @Override public BlockPos storagePosition() { return cabinet.m_58899_(); }
    /**
     * Identity and revision are not gated by live(), so they keep reporting the disk's state while
     * transfers are hidden.
     */
    @Override public Object storageIdentity() { return delegate.storageIdentity(); }
    @Override public long contentRevision() { return delegate.contentRevision(); }
    @Override public List<Integer> occupiedSlots() { return live() ? delegate.occupiedSlots() : List.of(); }
    @Override public int getSlots() { return live() ? delegate.getSlots() : 0; }
    /**
     * The slot limit is likewise returned without the live check.
     */
    @Override public int getSlotLimit(int slot) { return delegate.getSlotLimit(slot); }
    @Override public ItemStack getStackInSlot(int slot) {
        return live() ? delegate.getStackInSlot(slot) : ItemStack.f_41583_;
    }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
        return live() && delegate.isItemValid(slot, stack);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return live() ? delegate.insertItem(slot, stack, simulate) : stack;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return live() ? delegate.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }

    @Override public ItemStack insertMatching(ItemStack stack, boolean mergeOnly, boolean simulate) {
        return live() ? delegate.insertMatching(stack, mergeOnly, simulate) : stack;
    }

    @Override public ItemStack extractMatching(ItemStack stack, int amount, boolean simulate) {
        return live() ? delegate.extractMatching(stack, amount, simulate) : ItemStack.f_41583_;
    }
}
