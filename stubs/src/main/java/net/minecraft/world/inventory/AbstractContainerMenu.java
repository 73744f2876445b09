// Stand-in for Minecraft's AbstractContainerMenu: a container screen's server-side state (its type and id).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    /** containerId */
    public final int f_38840_;
    /** containerId (readable name of f_38840_) */
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
        this.containerId = containerId;
    }

    /** quickMoveStack: shift-click transfer out of a slot. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid: whether the player may keep the menu open. */
    public abstract boolean m_6875_(Player player);

    /** clickMenuButton: a menu button with the id was pressed; a plain menu has none. */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** slotsChanged: a container of this menu changed. */
    public void m_6199_(Container container) {
    }

    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private ItemStack carried = ItemStack.f_41583_;

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getCarried: the stack on the cursor */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    private final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();

    /** addDataSlot */
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** broadcastChanges: sends the slots, cursor stack and data slots that differ from what the client is known to show to the synchronizer, if any. */
    public void m_38946_() {
        if (synchronizer == null) return;
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(remoteSlot(i), stack)) {
                m_150404_(i, stack);
                synchronizer.m_142074_(this, i, stack.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            synchronizer.m_142529_(this, carried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).m_6501_();
            if (i >= remoteData.size() || remoteData.get(i) != value) {
                while (remoteData.size() <= i) remoteData.add(0);
                remoteData.set(i, value);
                synchronizer.m_142145_(this, i, value);
            }
        }
    }

    /** Re-sends the whole menu to the client (there is no client here). */
    public void m_38951_() {
    }

    /** Sends the whole menu state to the client (there is no client here). */
    public void m_182423_() {
    }

    /** removed: the menu closes; what the cursor holds goes back to the player (or is dropped). */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /**
     * moveItemStackTo: moves the stack into slots start..end-1 (backwards when reverse), first onto matching
     * stacks, then into empty slots; the stack shrinks by what moved. True when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int room = Math.min(slot.m_5866_(stack), stack.m_41741_()) - there.m_41613_();
                    int amount = Math.min(room, stack.m_41613_());
                    if (amount > 0) {
                        there.m_41769_(amount);
                        stack.m_41774_(amount);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int amount = Math.min(slot.m_5866_(stack), stack.m_41613_());
                slot.m_5852_(stack.m_41620_(amount));
                moved = true;
            }
        }
        return moved;
    }

    /**
     * clicked: what a click on a slot does. PICKUP takes, places, merges or swaps with the cursor (right button:
     * half / one); QUICK_MOVE runs quickMoveStack; SWAP trades with hotbar slot `button` (40 = offhand);
     * THROW drops one (button 0) or the whole stack; PICKUP_ALL gathers matching stacks onto the cursor. A click
     * outside (-999) drops the cursor. CLONE (creative) and QUICK_CRAFT (dragging) do nothing here.
     */
    public void m_150399_(int slotIndex, int button, ClickType type, Player player) {
        if (slotIndex == -999 && (type == ClickType.PICKUP || type == ClickType.THROW)) {
            if (!carried.m_41619_()) {
                player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                if (button == 0) {
                    carried = ItemStack.f_41583_;
                }
            }
            return;
        }
        if (slotIndex < 0 || slotIndex >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotIndex);
        ItemStack inSlot = slot.m_7993_();
        switch (type) {
            case PICKUP -> {
                if (carried.m_41619_()) {
                    if (!inSlot.m_41619_() && slot.m_8010_(player)) {
                        int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                        carried = slot.m_150647_(take, Integer.MAX_VALUE, player);
                    }
                } else if (inSlot.m_41619_()) {
                    if (slot.m_5857_(carried)) {
                        int put = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
                        slot.m_269060_(carried.m_41620_(put));
                    }
                } else if (ItemStack.m_150942_(inSlot, carried)) {
                    if (slot.m_5857_(carried)) {
                        int room = slot.m_5866_(carried) - inSlot.m_41613_();
                        int put = Math.min(button == 0 ? carried.m_41613_() : 1, room);
                        if (put > 0) {
                            inSlot.m_41769_(put);
                            carried.m_41774_(put);
                            slot.m_6654_();
                        }
                    }
                } else if (slot.m_5857_(carried) && slot.m_8010_(player) && carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack old = inSlot;
                    slot.m_269060_(carried);
                    carried = old;
                    slot.m_142406_(player, old);
                }
                if (carried.m_41619_()) {
                    carried = ItemStack.f_41583_;
                }
            }
            case QUICK_MOVE -> m_7648_(player, slotIndex);
            case SWAP -> {
                Inventory inventory = player.m_150109_();
                ItemStack other = inventory.m_8020_(button);
                if (other.m_41619_() && inSlot.m_41619_()) {
                    return;
                }
                if (other.m_41619_()) {
                    if (slot.m_8010_(player)) {
                        inventory.m_6836_(button, inSlot);
                        slot.m_269060_(ItemStack.f_41583_);
                        slot.m_142406_(player, inSlot);
                    }
                } else if (inSlot.m_41619_()) {
                    if (slot.m_5857_(other)) {
                        int limit = slot.m_5866_(other);
                        if (other.m_41613_() > limit) {
                            slot.m_269060_(other.m_41620_(limit));
                        } else {
                            inventory.m_6836_(button, ItemStack.f_41583_);
                            slot.m_269060_(other);
                        }
                    }
                } else if (slot.m_8010_(player) && slot.m_5857_(other) && other.m_41613_() <= slot.m_5866_(other)) {
                    inventory.m_6836_(button, inSlot);
                    slot.m_269060_(other);
                    slot.m_142406_(player, inSlot);
                }
            }
            case THROW -> {
                if (carried.m_41619_() && !inSlot.m_41619_()) {
                    ItemStack thrown = slot.m_150647_(button == 0 ? 1 : inSlot.m_41613_(), Integer.MAX_VALUE, player);
                    player.m_36176_(thrown, true);
                }
            }
            case PICKUP_ALL -> {
                if (!carried.m_41619_()) {
                    for (Slot other : f_38839_) {
                        if (carried.m_41613_() >= carried.m_41741_()) {
                            break;
                        }
                        ItemStack there = other.m_7993_();
                        if (other != slot && !there.m_41619_() && ItemStack.m_150942_(there, carried) && other.m_8010_(player)) {
                            int take = Math.min(there.m_41613_(), carried.m_41741_() - carried.m_41613_());
                            carried.m_41769_(other.m_150647_(take, Integer.MAX_VALUE, player).m_41613_());
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /** getType: the menu type this menu was made with */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** canDragTo: whether a drag may spread items over the slot. */
    public boolean m_5622_(Slot slot) {
        return true;
    }

    /** canTakeItemForPickAll: whether a double-click gathering stacks may take from the slot. */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    private ContainerSynchronizer synchronizer;

    /** setSynchronizer: who sends this menu's changes to its client. */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    private int stateId;

    /** sendAllDataToRemote: every slot, the cursor stack and the data slots go to the synchronizer, if any. */
    public void m_150429_() {
        if (synchronizer == null) return;
        net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.m_122779_();
        for (Slot slot : f_38839_) items.add(slot.m_7993_().m_41777_());
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) data[i] = dataSlots.get(i).m_6501_();
        for (int i = 0; i < items.size(); i++) m_150404_(i, items.get(i));
        remoteCarried = carried.m_41777_();
        remoteData.clear();
        for (int value : data) remoteData.add(value);
        synchronizer.m_142589_(this, items, carried.m_41777_(), data);
    }

    /** setItem: the client's copy of a slot takes the stack the server sent, with the server's state id. */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    /** getStateId: the menu's state id (the client echoes it to detect stale clicks). */
    public int m_182424_() {
        return stateId;
    }

    /** clearContainer: gives the container's items back to the player (or drops them) and empties it. */
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_()) {
                player.m_150109_().m_150079_(stack);
            }
        }
    }

    /** broadcastChanges (readable name) */
    public void broadcastChanges() {
        m_38946_();
    }

    /** clicked (readable name) */
    public void clicked(int slotIndex, int button, ClickType type, Player player) {
        m_150399_(slotIndex, button, type, player);
    }

    /** stillValid (readable name) */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return m_6875_(player);
    }

    /** setData: a data slot's value changed (from the client side); the menu's data slots take it. */
    public void m_7511_(int id, int value) {
        if (id >= 0 && id < dataSlots.size()) {
            dataSlots.get(id).m_6422_(value);
        }
    }

    /** What the client is known to show: per slot, the cursor stack, per data slot. */
    private final java.util.List<ItemStack> remoteSlots = new java.util.ArrayList<>();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private final java.util.List<Integer> remoteData = new java.util.ArrayList<>();

    private ItemStack remoteSlot(int slot) {
        return slot < remoteSlots.size() ? remoteSlots.get(slot) : ItemStack.f_41583_;
    }

    /** setRemoteSlot: what the client is known to show in the slot. */
    public void m_150404_(int slot, ItemStack stack) {
        while (remoteSlots.size() <= slot) remoteSlots.add(ItemStack.f_41583_);
        remoteSlots.set(slot, stack.m_41777_());
    }

    /** addDataSlots: one data slot per number of the container data, each reading and writing through it */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            final int index = i;
            m_38895_(new DataSlot() {
                @Override
                public int m_6501_() {
                    return data.m_6413_(index);
                }

                @Override
                public void m_6422_(int value) {
                    data.m_8050_(index, value);
                }
            });
        }
    }

    /** getQuickcraftMask: packs a drag's stage (0 start, 1 add slot, 2 end) and its kind into one click button. */
    public static int m_38930_(int stage, int kind) {
        return (stage & 3) | (kind & 3) << 2;
    }
}
