// Stand-in for Minecraft's TransientCraftingContainer: a crafting grid owned by a menu, told of every change.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds width times height stacks and tells its menu through m_6199_ of each set and each removal
 * that moves items.
 */
public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = NonNullList.m_122780_(width * height, ItemStack.f_41583_);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // A negative slot gives EMPTY here, where the game's grid throws.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack current = m_8020_(slot);
        if (current.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        int moved = Math.min(count, current.m_41613_());
        ItemStack taken = current.m_255036_(moved);
        current.m_41774_(moved);
        if (current.m_41619_()) {
            items.set(slot, ItemStack.f_41583_);
        }
        menu.m_6199_(this);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack current = m_8020_(slot);
        items.set(slot, ItemStack.f_41583_);
        return current;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        menu.m_6199_(this);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        items.clear();
    }
}
