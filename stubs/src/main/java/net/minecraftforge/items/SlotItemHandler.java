// Stand-in for Forge's SlotItemHandler: a menu slot backed by one slot of an item handler instead of a container.
package net.minecraftforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(new SimpleContainer(0), index, x, y);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    /** mayPlace: the handler accepts the stack (a trial insert takes some of it) */
    @Override
    public boolean m_5857_(ItemStack stack) {
        if (stack.m_41619_() || !itemHandler.isItemValid(index, stack)) {
            return false;
        }
        return itemHandler.insertItem(index, stack, true).m_41613_() < stack.m_41613_();
    }

    /** getItem */
    @Override
    public ItemStack m_7993_() {
        return itemHandler.getStackInSlot(index);
    }

    /** set: needs a handler whose slots can be set */
    @Override
    public void m_5852_(ItemStack stack) {
        if (itemHandler instanceof IItemHandlerModifiable modifiable) {
            modifiable.setStackInSlot(index, stack);
        }
        m_6654_();
    }

    /** setChanged: the handler keeps its own change tracking */
    @Override
    public void m_6654_() {
    }

    /** getMaxStackSize */
    @Override
    public int m_6641_() {
        return itemHandler.getSlotLimit(index);
    }

    /** getMaxStackSize(stack) */
    @Override
    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** mayPickup: something can be extracted */
    @Override
    public boolean m_8010_(Player player) {
        return !itemHandler.extractItem(index, 1, true).m_41619_();
    }

    /** remove */
    @Override
    public ItemStack m_6201_(int amount) {
        return itemHandler.extractItem(index, amount, false);
    }
}
