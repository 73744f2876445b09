/*
 * Builds the container screen for one tech machine and keeps it in step with the server. Slots are
 * added in a fixed order: the machine's item slots, then one read-only filter slot per filter,
 * then the 27 main inventory slots and the 9 hotbar slots, all placed by TechMenuLayout. Server
 * values reach the client through ContainerData and a DataSlot. Every machine syncs progress, the
 * enabled flag and duration. Mechanisms also sync gauge values, and conduits and slabs sync a
 * network-powered flag. Click, button and shift-click handlers each call m_6875_ first, then edit
 * filters, toggle or adjust the machine, or move stacks between machine and player slots.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.SlotItemHandler;

public final class TechMenu extends AbstractContainerMenu {
    public final TechBlockEntity machine;
    /**
     * Client-side copies, written only when the mechanism's sync values arrive; until then the
     * threshold reads 50 and the reading -1.
     */
    private int syncedThreshold = 50, syncedReading = -1;
    /**
     * Written only by the power DataSlot, so it stays false for kinds other than conduit and slab.
     */
    private boolean syncedBelow, gatheringPowered;
    public final TechMenuLayout layout;
    /** [0, realEnd) machine slots, [ghostStart, ghostEnd) ghost filters, then player inventory. */
    public final int realEnd, ghostStart, ghostEnd, inventoryStart;

    public int gaugeThreshold() { return syncedThreshold; }
    public int gaugeReading() { return syncedReading; }
    public boolean gaugeBelow() { return syncedBelow; }
    public boolean gatheringPowered() { return gatheringPowered; }

    /** Client-side menu creation from the block position sent in the buffer. */
    public TechMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the block position from the buffer and looks up the block entity in the player's
        // own level; the cast expects a TechBlockEntity at that position.
        this(id, inv, (TechBlockEntity) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public TechMenu(int id, Inventory inv, TechBlockEntity be) {
        super(TechContent.MENU.get(), id);
        this.machine = be;
        layout = TechMenuLayout.forKind(be.kind());
        for (int i = 0; i < be.items.getSlots(); i++) {
            // Copied into a local so the anonymous slot below can capture the index.
            int slot = i;
            // Both coordinates depend on the filter count, because in the fabricator and default
            // layouts the first slots form a grid with one slot per filter and the rest sit at a
            // fixed point.
            int x = layout.realX(be.kind(), i, be.filters.getSlots()), y = layout.realY(be.kind(), i, be.filters.getSlots());
            m_38897_(new SlotItemHandler(be.items, slot, x, y) {
                // Players can never drop items into output slots by hand; every other slot falls
                // back to the item handler's own rule.
                @Override public boolean m_5857_(ItemStack stack) { return !machine.outputSlot(slot) && super.m_5857_(stack); }
            });
        }
        // The slot list was empty before the loop, so its size is the number of machine slots.
        realEnd = f_38839_.size();
        ghostStart = realEnd;
        for (int i = 0; i < be.filters.getSlots(); i++) {
            // These slots refuse both placing and taking through normal slot logic, so only the
            // click handler below can change a filter.
            m_38897_(new SlotItemHandler(be.filters, i, layout.filterX(be.kind(), i), layout.filterY(be.kind(), i)) {
                @Override public boolean m_5857_(ItemStack stack) { return false; }
                @Override public boolean m_8010_(Player player) { return false; }
            });
        }
        ghostEnd = f_38839_.size();
        inventoryStart = ghostEnd;
        // Main inventory uses player indices 9 to 35 in rows of 18 pixels; the hotbar below takes
        // indices 0 to 8, 58 pixels down, leaving a 4-pixel gap after three rows.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 9; x++)
                m_38897_(new Slot(inv, 9 + y * 9 + x, layout.inventoryX() + x * 18, layout.inventoryY() + y * 18));
        for (int x = 0; x < 9; x++) m_38897_(new Slot(inv, x, layout.inventoryX() + x * 18, layout.inventoryY() + 58));
        // Syncs progress, the enabled flag and the operation duration.
        m_38884_(new ContainerData() {
            public int m_6499_() { return 3; }
            // Index 0 is progress, 1 is the enabled flag as 0 or 1, and any other index is
            // duration; set writes received values straight into the block entity's fields.
            public int m_6413_(int i) { return i == 0 ? be.progress : i == 1 ? (be.enabled ? 1 : 0) : be.duration; }
            public void m_8050_(int i, int v) { if (i == 0) be.progress = v; else if (i == 1) be.enabled = v != 0; else be.duration = v; }
        });
        // Mechanisms sync their gauge threshold, direction and reading.
        if (be.kind() == TechKind.MECHANISM) m_38884_(new ContainerData() {
            public int m_6499_() { return 3; }
            public int m_6413_(int i) { return switch (i) { case 0 -> be.gaugeThreshold(); case 1 -> be.gaugeBelow() ? 1 : 0; default -> be.gaugeReading(); }; }
            // Unlike the block above, received values go into this menu's fields rather than the
            // block entity, and the gauge accessors read them from there.
            public void m_8050_(int i, int v) { switch (i) { case 0 -> syncedThreshold = v; case 1 -> syncedBelow = v != 0; default -> syncedReading = v; } }
        });
        if (be.kind() == TechKind.CONDUIT || be.kind() == TechKind.SLAB)
            m_38895_(new DataSlot() {
                // Power is only computed when the level is a ServerLevel; anywhere else this
                // reports 0.
                public int m_6501_() { return be.m_58904_() instanceof ServerLevel level && TechNetworks.powered(level, be.m_58899_()) ? 1 : 0; }
                public void m_6422_(int value) { gatheringPowered = value != 0; }
            });
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid while the player is alive, the chunk is loaded, the same block entity still stands
        // there, and the player is within 8 blocks of its centre (squared distance 64). Sect
        // territory must also allow it. The network storage access check runs only on the server.
        return player.m_6084_() && player.m_9236_().m_46805_(machine.m_58899_())
                && player.m_9236_().m_7702_(machine.m_58899_()) == machine
                && player.m_20238_(Vec3.m_82512_(machine.m_58899_())) <= 64
                && (player.m_9236_().f_46443_ || TechNetworks.playerStorageAccess((ServerLevel) player.m_9236_(), machine.m_58899_(), player))
                && SectTerritoryProtection.containerAllows(player.m_9236_(), machine.m_58899_(), player);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (!m_6875_(player)) return;
        // Ghost slots sample or clear a filter, only on the server.
        if (slotId >= ghostStart && slotId < ghostEnd) {
            // Only the server edits filters. It accepts just left or right pickup clicks and
            // hotbar number keys 0 to 8.
            if (player.m_9236_().f_46443_ || !((type == ClickType.PICKUP && (button == 0 || button == 1)) || (type == ClickType.SWAP && button >= 0 && button < 9))) return;
            // A number-key press samples that hotbar slot; a mouse click samples the stack on the
            // cursor.
            ItemStack sample = type == ClickType.SWAP ? player.m_150109_().m_8020_(button) : m_142621_();
            int target = slotId - ghostStart;
            // A right click clears the filter; otherwise the filter holds a one-item copy of the
            // sample, so the sample itself is never consumed.
            ItemStack filter = button == 1 && type == ClickType.PICKUP ? ItemStack.f_41583_ : sample.m_255036_(1);
            // target is also the index of the matching machine slot, so a sample for filter 2 must
            // pass machine slot 2's placement rule, the same rule pumping later applies.
            if (!filter.m_41619_() && !m_38853_(target).m_5857_(filter)) {
                player.m_5661_(Component.m_237115_("gui.teldavo_cultivation.tech.invalid_filter"), true);
                // Resends slot contents so the client drops any change it predicted for the
                // rejected click.
                m_38946_();
                return;
            }
            machine.filters.setStackInSlot(target, filter);
            // The clicking player becomes the machine's owner, and pumping later acts on the
            // network as that player.
            machine.owner = player.m_20148_();
            machine.changed();
            m_38946_();
            return;
        }
        super.m_150399_(slotId, button, type, player);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Buttons only take effect on the server after the validity check.
        if (player.m_9236_().f_46443_ || !m_6875_(player)) return false;
        // Mechanisms adjust their gauge; other machines toggle on button 0.
        if (machine.kind() == TechKind.MECHANISM) {
            // A rejected gauge id reports failure so nothing is resent.
            if (!machine.adjustGauge(id)) return false;
            m_38946_();
            return true;
        }
        // For machines other than mechanisms, only button 0 exists, and it flips the enabled flag.
        if (id == 0) {
            machine.enabled = !machine.enabled;
            machine.changed();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indexes and filter slots yield empty, which ends the shift-click.
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size() || (index >= ghostStart && index < ghostEnd)) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        // Machine slots send items to the player slots, trying from the hotbar end first; player
        // slots send items into the machine slots in order.
        if (index < realEnd ? !m_38903_(stack, inventoryStart, f_38839_.size(), true)
                : !m_38903_(stack, 0, realEnd, false)) return ItemStack.f_41583_;
        // The stack was shrunk in place; writing it back through the slot lets the item handler
        // record the change.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_5852_(stack);
        machine.changed();
        slot.m_142406_(player, stack);
        // Returning the original copy tells the caller the move happened, so it may try again
        // while the slot still holds the same item.
        return copy;
    }
}
