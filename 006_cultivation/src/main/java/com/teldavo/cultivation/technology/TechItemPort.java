/*
 * Exposes a block entity's items to automation as one flat IItemHandler. Furnaces and fabricators
 * expose only their own inventory, while every other kind exposes its network's automation
 * storage. Read calls go through a cache that is refreshed when the game tick, the global
 * inventory epoch or the network component changes. Write calls fetch handlers fresh each time.
 * When the entity is removed, not resident, replaced at its position, locked or unpowered, every
 * list is empty, so there are zero slots and nothing moves.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

final class TechItemPort implements IItemHandler {
    private final TechBlockEntity be;
    /**
     * Starting at Long.MIN_VALUE makes the first read always miss the cache and refresh it.
     */
    private long readTick = Long.MIN_VALUE;
    private long readEpoch;
    private TechNetworks.Component readComponent;
    private List<IItemHandler> readHandlers = List.of();

    private List<IItemHandler> readable() {
        if (!live()) { readHandlers = List.of(); readComponent = null; return readHandlers; }
        ServerLevel l = (ServerLevel) be.m_58904_();
        TechNetworks.Component component = TechNetworks.component(l, be.m_58899_());
        // Component identity is compared, so a rebuilt network component forces a refresh even
        // within the same tick.
        if (readTick != l.m_46467_() || readEpoch != TechBlockEntity.INVENTORY_EPOCH.get() || readComponent != component) {
            readHandlers = handlers(); readTick = l.m_46467_(); readEpoch = TechBlockEntity.INVENTORY_EPOCH.get(); readComponent = component;
        }
        return readHandlers;
    }
    /**
     * Resets the cache so the next read rebuilds it.
     */
    void clear() { readHandlers = List.of(); readComponent = null; readTick = Long.MIN_VALUE; }
    TechItemPort(TechBlockEntity be) { this.be = be; }
    private boolean live() { return !be.m_58901_() && be.m_58904_() instanceof ServerLevel l && ChunkResidency.isResident(l, be.m_58899_())
            && l.m_7702_(be.m_58899_()) == be && !be.locked() && TechNetworks.powered(l, be.m_58899_()); }
    private List<IItemHandler> handlers() {
        if (!live()) return List.of();
        ServerLevel l = (ServerLevel) be.m_58904_();
        if (be.kind() == TechKind.FURNACE || be.kind() == TechKind.FABRICATOR) return List.<IItemHandler>of(be.items);
        return TechNetworks.automationStorage(l, be.m_58899_(), null);
    }

    private record Slot(IItemHandler handler, int index) {}
    /**
     * A flat index is walked across the handlers in order. For example, with sizes 10 and 27,
     * index 15 skips the first handler (15 - 10 = 5) and maps to slot 5 of the second. Index 37 or
     * any negative index gives null.
     */
    private Slot slot(int index, boolean write) {
        if (index < 0) return null;
        for (var h : write ? handlers() : readable()) {
            int size = h.getSlots();
            if (index < size) return new Slot(h, index);
            index -= size;
        }
        return null;
    }
    /**
     * The total is summed as a long and clamped, so very large networks report Integer.MAX_VALUE
     * rather than overflowing.
     */
    @Override public int getSlots() { long n = 0; for (var h : readable()) n += h.getSlots(); return (int) Math.min(Integer.MAX_VALUE, n); }
    @Override public ItemStack getStackInSlot(int index) { var s = slot(index, false); if (s == null) return ItemStack.f_41583_;
        var value = s.handler.getStackInSlot(s.index);
        // Network stacks that fail the transfer check show as empty; the machine's own slots are
        // not filtered this way.
        if (s.handler != be.items && !TechNetworks.transferAllowed((ServerLevel) be.m_58904_(), be.m_58899_(), value, false))
            return ItemStack.f_41583_;
        return value.m_41777_(); }
    @Override public int getSlotLimit(int index) { var s = slot(index, false); return s == null ? 0 : s.handler.getSlotLimit(s.index); }
    @Override public boolean isItemValid(int index, ItemStack stack) { var s = slot(index, false); if (s == null) return false;
        // A machine's own slot accepts nothing if it is an output slot, if progress is above zero,
        // or if the stack does not match that slot's filter.
        if (s.handler == be.items && (be.outputSlot(s.index) || be.progress > 0 || !matchesInput(s.index, stack))) return false;
        return s.handler.isItemValid(s.index, stack); }
    private boolean matchesInput(int index, ItemStack stack) { var filter = be.filters.getStackInSlot(index);
        // An empty filter slot accepts any stack.
        return filter.m_41619_() || ItemStack.m_150942_(filter, stack); }
    @Override public ItemStack insertItem(int index, ItemStack stack, boolean simulate) { var s = slot(index, true); if (s == null) return stack;
        if (s.handler == be.items && (be.outputSlot(s.index) || be.progress > 0 || !matchesInput(s.index, stack))) return stack;
        return s.handler.insertItem(s.index, stack, simulate); }
    @Override public ItemStack extractItem(int index, int amount, boolean simulate) { if (!live()) return ItemStack.f_41583_;
        if (be.kind() != TechKind.FURNACE && be.kind() != TechKind.FABRICATOR
                && TechNetworks.controllers((ServerLevel) be.m_58904_(), be.m_58899_()).stream().anyMatch(c -> !c.transferPolicy.output)) return ItemStack.f_41583_;
        if (be.kind() != TechKind.FURNACE && be.kind() != TechKind.FABRICATOR) {
            var observed = slot(index, false);
            // The stack is checked through the cached read view before the fresh write lookup
            // below is used to extract.
            if (observed == null || !TechNetworks.transferAllowed((ServerLevel) be.m_58904_(), be.m_58899_(), observed.handler.getStackInSlot(observed.index), false))
                return ItemStack.f_41583_; }
        var s = slot(index, true);
        // This reads as s == null || (own inventory && not an output slot), so machines only give
        // up items from output slots.
        if (s == null || s.handler == be.items && !be.outputSlot(s.index)) return ItemStack.f_41583_;
        return s.handler.extractItem(s.index, amount, simulate); }
}
