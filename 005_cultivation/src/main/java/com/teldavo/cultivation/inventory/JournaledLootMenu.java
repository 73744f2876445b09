/*
 * Wraps a chest menu so that, on the server and against a Loot source, each click or quick move
 * runs first on staged copies of the loot and the player's inventory. The real contents change
 * only if the source accepts the old and new lists. Slots are rebuilt over View wrappers that
 * point at either the real container or its copy. transact snapshots both sides, runs the vanilla
 * logic on the copies, and commits or restores the cursor. Otherwise it acts as a plain ChestMenu.
 */
package com.teldavo.cultivation.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Shadow-applies and rolls back complete vanilla transactions against one external source. */
public class JournaledLootMenu extends ChestMenu {
    private final Inventory playerInventory;
    /**
     * Set only when the player is a ServerPlayer and the source is a Loot; null turns every
     * journaling path off.
     */
    private final Loot authority;
    private final View lootView;
    private final View playerView;
    /**
     * True while a transaction body runs; further clicks are ignored then, and quick moves go
     * straight to the superclass.
     */
    private boolean staging;
    /**
     * Stacks that leave the menu as dropped items; they are spawned only after a transaction
     * commits.
     */
    private final List<ItemStack> drops = new ArrayList<>();

    public JournaledLootMenu(int containerId, Inventory inventory, Loot source) {
        // Six rows means the first 54 slots are loot and the rest belong to the player.
        this(MenuType.f_39962_, containerId, inventory, source, 6);
    }

    protected JournaledLootMenu(MenuType<?> menuType, int containerId, Inventory inventory, Container source, int rows) {
        super((MenuType)menuType, containerId, inventory, source, rows);
        playerInventory = inventory;
        authority = inventory.f_35978_ instanceof ServerPlayer && source instanceof Loot loot ? loot : null;
        lootView = authority == null ? null : new View(source);
        playerView = authority == null ? null : new View(inventory);
        if (authority == null) return;
        // Each slot is replaced by one with the same container index and position but backed by a
        // View, so vanilla logic reads and writes whatever the view currently targets; f_40219_ is
        // given the list index i.
        for (int i = 0; i < f_38839_.size(); i++) {
            Slot original = f_38839_.get(i);
            Slot slot = new Slot(i < rows * 9 ? lootView : playerView, original.m_150661_(), original.f_40220_, original.f_40221_);
            slot.f_40219_ = i;
            f_38839_.set(i, slot);
        }
    }

    @Override public void m_150399_(int slotIndex, int button, ClickType type, Player player) {
        if (authority == null) { super.m_150399_(slotIndex, button, type, player); return; }
        // Clicks made while staging, from another player, or failing m_6875_ are dropped silently.
        if (staging || player != playerInventory.f_35978_ || !m_6875_(player)) return;
        transact(player, () -> {
            // Swaps are handled here against the staged inventory instead of going to the
            // superclass.
            if (type == ClickType.SWAP) swap(slotIndex, button, player);
            else if (type == ClickType.THROW && m_142621_().m_41619_() && validSlot(slotIndex)) {
                Slot slot = f_38839_.get(slotIndex);
                // Button 0 takes one item, any other button the whole stack; the taken stack is
                // queued instead of dropped at once.
                drops.add(slot.m_150647_(button == 0 ? 1 : slot.m_7993_().m_41613_(), Integer.MAX_VALUE, player));
            } else if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && slotIndex == -999
                    && (button == 0 || button == 1)) {
                // -999 is a click outside the window: drop the carried stack
                drops.add(m_142621_().m_41620_(button == 0 ? m_142621_().m_41613_() : 1));
            } else {
                super.m_150399_(slotIndex, button, type, player);
            }
            // Clicks have no result, so the body returns an empty stack.
            return ItemStack.f_41583_;
        });
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (!validSlot(index)) return ItemStack.f_41583_;
        // Inside a transaction the views already point at the copies, so no nested transaction is
        // opened.
        if (authority == null || staging) return super.m_7648_(player, index);
        if (player != playerInventory.f_35978_ || !m_6875_(player)) return ItemStack.f_41583_;
        return transact(player, () -> super.m_7648_(player, index));
    }

    private boolean validSlot(int index) { return index >= 0 && index < f_38839_.size(); }

    private ItemStack transact(Player player, Supplier<ItemStack> body) {
        // Snapshots taken before staging are the baseline for both the commit and the change
        // check.
        List<ItemStack> oldSource = snapshot(authority), oldPlayer = snapshot(playerInventory);
        ItemStack oldCursor = m_142621_().m_41777_();
        ItemStack result = ItemStack.f_41583_;
        boolean completed = false;
        lootView.staged = detached(oldSource);
        Inventory shadow = new Inventory(player);
        apply(shadow, oldPlayer);
        shadow.f_35977_ = playerInventory.f_35977_;
        playerView.staged = shadow;
        // The cursor gets a copy, so changes during the body leave oldCursor intact for rollback.
        m_142503_(oldCursor.m_41777_());
        drops.clear();
        staging = true;
        try {
            result = body.get().m_41777_();
            List<ItemStack> newSource = snapshot(lootView), newPlayer = snapshot(playerView);
            // Aborts if the real inventory changed since the snapshot or the source refuses; the
            // return still runs the finally block with completed false.
            if (!same(oldPlayer, snapshot(playerInventory)) || !authority.commitMenuContents(oldSource, newSource)) return ItemStack.f_41583_;
            // Only slots that differ are written back to the real inventory.
            apply(playerInventory, newPlayer);
            playerInventory.m_6596_();
            completed = true;
        } finally {
            staging = false;
            lootView.staged = null;
            playerView.staged = null;
            // On failure the cursor is restored, drops are discarded and m_38951_ and m_182423_
            // are called.
            if (!completed) {
                m_142503_(oldCursor);
                m_38951_();
                drops.clear();
                m_182423_();
            }
        }
        // Runs only after a commit, because the failure path has already returned; empty stacks
        // are skipped.
        for (ItemStack stack : List.copyOf(drops))
            if (!stack.m_41619_()) player.m_36176_(stack, true);
        drops.clear();
        return result;
    }

    private void swap(int slotIndex, int hotbar, Player player) {
        // Only hotbar indexes 0 to 8 and 40 are accepted; anything else does nothing.
        if (!validSlot(slotIndex) || (hotbar < 0 || hotbar >= 9) && hotbar != 40) return;
        Slot slot = f_38839_.get(slotIndex);
        Inventory inventory = (Inventory)playerView.staged;
        ItemStack hotbarStack = inventory.m_8020_(hotbar), slotStack = slot.m_7993_();
        if (hotbarStack.m_41619_()) {
            if (!slotStack.m_41619_() && slot.m_8010_(player)) {
                inventory.m_6836_(hotbar, slotStack);
                slot.m_269060_(ItemStack.f_41583_);
                slot.m_142406_(player, slotStack);
            }
        } else if (slotStack.m_41619_()) {
            if (slot.m_5857_(hotbarStack)) {
                int limit = slot.m_5866_(hotbarStack);
                // Example: 64 items on the hotbar with a limit of 16 puts 16 into the slot and
                // leaves 48 on the hotbar.
                if (hotbarStack.m_41613_() > limit) slot.m_269060_(hotbarStack.m_41620_(limit));
                else { inventory.m_6836_(hotbar, ItemStack.f_41583_); slot.m_269060_(hotbarStack); }
            }
        } else if (slot.m_8010_(player) && slot.m_5857_(hotbarStack)) {
            int limit = slot.m_5866_(hotbarStack);
            // Both sides are occupied and the hotbar stack is too large, so only the limit moves
            // in; the old slot stack goes into the inventory, or into drops if it does not fit.
            if (hotbarStack.m_41613_() > limit) {
                slot.m_269060_(hotbarStack.m_41620_(limit));
                slot.m_142406_(player, slotStack);
                if (!inventory.m_36054_(slotStack)) drops.add(slotStack);
            } else {
                inventory.m_6836_(hotbar, slotStack);
                slot.m_269060_(hotbarStack);
                slot.m_142406_(player, slotStack);
            }
        }
    }

    /**
     * Returning false aborts the whole transaction, so neither side changes.
     */
    public interface Loot extends Container { boolean commitMenuContents(List<ItemStack> oldContents, List<ItemStack> newContents); }
    public static boolean same(List<ItemStack> left, List<ItemStack> right) {
        if (left.size() != right.size()) return false;
        // Lists match only with equal size and m_41728_ true at every index.
        for (int i = 0; i < left.size(); i++) if (!ItemStack.m_41728_(left.get(i), right.get(i))) return false;
        return true;
    }
    public static List<ItemStack> snapshot(Container container) {
        List<ItemStack> copy = new ArrayList<>(container.m_6643_());
        // Each stack is copied, so later changes to the container leave the snapshot unchanged.
        for (int i = 0; i < container.m_6643_(); i++) copy.add(container.m_8020_(i).m_41777_());
        return copy;
    }
    private static SimpleContainer detached(List<ItemStack> items) { SimpleContainer result = new SimpleContainer(items.size()); apply(result, items); return result; }
    /**
     * Loops over items.size(), so the container needs at least that many slots; matching slots are
     * left untouched.
     */
    private static void apply(Container container, List<ItemStack> items) { for (int i = 0; i < items.size(); i++) if (!ItemStack.m_41728_(container.m_8020_(i), items.get(i))) container.m_6836_(i, items.get(i).m_41777_()); }
    /**
     * Item reads and writes go to staged when set, otherwise to source; size, m_6542_, m_6893_ and
     * m_7013_ always ask source.
     */
    private static final class View implements Container {
        private final Container source; private Container staged;
        View(Container source) { this.source = source; }
        private Container current() { return staged == null ? source : staged; }
        @Override public int m_6643_() { return source.m_6643_(); }
        @Override public boolean m_7983_() { return current().m_7983_(); }
        @Override public ItemStack m_8020_(int i) { return current().m_8020_(i); }
        @Override public ItemStack m_7407_(int i, int a) { return current().m_7407_(i, a); }
        @Override public ItemStack m_8016_(int i) { return current().m_8016_(i); }
        @Override public void m_6836_(int i, ItemStack s) { current().m_6836_(i, s); }
        @Override public void m_6596_() { current().m_6596_(); }
        @Override public boolean m_6542_(Player p) { return source.m_6542_(p); }
        @Override public void m_6211_() { current().m_6211_(); }
        @Override public int m_6893_() { return source.m_6893_(); }
        @Override public boolean m_7013_(int i, ItemStack s) { return source.m_7013_(i, s); }
    }
}
