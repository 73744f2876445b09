/*
 * Wraps another item handler so that each insertion and extraction first passes the port's rule
 * from TechNetworks.transferAllowed, which is checked per item and direction at call time. Slot
 * counts, stacks and limits pass straight through to the delegate without any check. The two
 * matching operations reuse the delegate's own IndexedStorage version when it has one. Otherwise
 * they fall back to slot-by-slot loops over the delegate.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.formation.StorageNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Applies the transfer policy of a network port to external item
    automation as one storage view. */
final class PolicyItemHandler implements IndexedStorage {
    private final ServerLevel level; private final BlockPos port; private final IItemHandler delegate;
    PolicyItemHandler(ServerLevel level, BlockPos port, IItemHandler delegate) {
        this.level = level; this.port = port; this.delegate = delegate;
    }

    /**
     * The rule is asked again on each call and no result is stored, so every transfer sees the
     * current policy.
     */
    private boolean allowed(ItemStack item, boolean insertion) {
        return TechNetworks.transferAllowed(level, port, item, insertion);
    }

    @Override public int getSlots() { return delegate.getSlots(); }
    @Override public ItemStack getStackInSlot(int slot) { return delegate.getStackInSlot(slot); }
    @Override public int getSlotLimit(int slot) { return delegate.getSlotLimit(slot); }
    @Override public boolean isItemValid(int slot, ItemStack item) {
        return allowed(item, true) && delegate.isItemValid(slot, item);
    }

    @Override public ItemStack insertItem(int slot, ItemStack item, boolean simulate) {
        return allowed(item, true) ? delegate.insertItem(slot, item, simulate) : item;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Filter by the slot's current contents before the delegate mutates state.
        return allowed(delegate.getStackInSlot(slot), false)
                ? delegate.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }

    @Override public ItemStack insertMatching(ItemStack item, boolean mergeOnly, boolean simulate) {
        // A refused stack is handed back whole, which tells the caller that nothing was inserted.
        if (!allowed(item, true)) return item;
        if (delegate instanceof IndexedStorage indexed) return indexed.insertMatching(item, mergeOnly, simulate);
        ItemStack remaining = item;
        // Stops as soon as nothing remains. With mergeOnly set, empty slots are skipped, so only
        // stacks already present grow.
        for (int slot = 0; slot < delegate.getSlots() && !remaining.m_41619_(); slot++) {
            if (mergeOnly && delegate.getStackInSlot(slot).m_41619_()) continue;
            remaining = delegate.insertItem(slot, remaining, simulate);
        }
        return remaining;
    }

    @Override public ItemStack extractMatching(ItemStack item, int amount, boolean simulate) {
        // This checks the requested sample, whereas extractItem checks what the slot actually
        // holds.
        if (!allowed(item, false)) return ItemStack.f_41583_;
        if (delegate instanceof IndexedStorage indexed) return indexed.extractMatching(item, amount, simulate);
        // Real extraction is handed to StorageNetwork.extract, and only the simulated path is
        // computed here.
        if (!simulate) return StorageNetwork.extract(List.of(delegate), item, amount);
        int planned = 0;
        // Asks each matching slot only for the shortfall. For example, amount 10 with slots able
        // to give 4 and 8 plans 4 and then 6, which stops the loop at 10.
        for (int slot = 0; slot < delegate.getSlots() && planned < amount; slot++) {
            if (ItemStack.m_150942_(delegate.getStackInSlot(slot), item)) {
                planned += delegate.extractItem(slot, amount - planned, true).m_41613_();
            }
        }
        // A planned count of zero gives an empty stack.
        return item.m_255036_(planned);
    }
}
