// Stand-in for Minecraft's Slot: one position of a container shown in a menu, at x/y in the screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** container */
    public final Container f_40218_;
    private final int slot;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getItem */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    /** hasItem */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** isActive */
    public boolean m_6659_() {
        return true;
    }

    /** index: the slot's number in its menu. */
    public int f_40219_;

    /** getContainerSlot: the slot's number in its container. */
    public int m_150661_() {
        return slot;
    }

    /** set: puts the stack in the container slot. */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setByPlayer: a player puts the stack here. */
    public void m_269060_(ItemStack stack) {
        m_5852_(stack);
    }

    /** setChanged */
    public void m_6654_() {
        f_40218_.m_6596_();
    }

    /** mayPlace: whether the stack may be put here. */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** mayPickup: whether the player may take from here. */
    public boolean m_8010_(Player player) {
        return true;
    }

    /** getMaxStackSize: the most this slot holds. */
    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    /** getMaxStackSize(stack): the most of this stack the slot holds. */
    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** onTake: the player took the stack out. */
    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** remove: takes up to amount from the slot. */
    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(slot, amount);
    }

    /** safeTake: takes up to count (at most limit) if the player may pick up, calling onTake; EMPTY otherwise. */
    public ItemStack m_150647_(int count, int limit, Player player) {
        if (!m_8010_(player) || !m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = m_6201_(Math.min(Math.min(count, limit), m_7993_().m_41613_()));
        if (!taken.m_41619_()) {
            m_142406_(player, taken);
        }
        return taken;
    }

    /** getNoItemIcon: the (atlas, sprite) drawn in the empty slot; none by default */
    public com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.resources.ResourceLocation> m_7543_() {
        return null;
    }

    /** onQuickCraft: a quick-move took the difference between the two stacks out of this slot. */
    public void m_40234_(ItemStack now, ItemStack before) {
    }

    /** allowModification: whether the player may change this slot. */
    public boolean m_150651_(Player player) {
        return m_8010_(player) && m_5857_(m_7993_());
    }

    /** Forge: the slot's index in its container. */
    public int getSlotIndex() {
        return slot;
    }

    /** isHighlightable: whether the slot lights up under the cursor. */
    public boolean m_280329_() {
        return true;
    }
}
