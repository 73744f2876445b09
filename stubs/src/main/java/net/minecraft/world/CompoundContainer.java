// Stand-in for Minecraft's CompoundContainer: two containers read as one (a double chest), the first one's slots first.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's CompoundContainer, which asks the first half for getMaxStackSize and the
 * slot's half for canPlaceItem, this stub keeps the Container defaults of 64 and always true.
 */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    /** Whether the container is one of the two halves. */
    public boolean contains(Container container) {
        return first == container || second == container;
    }

    private Container half(int slot) {
        return slot >= first.m_6643_() ? second : first;
    }

    private int local(int slot) {
        return slot >= first.m_6643_() ? slot - first.m_6643_() : slot;
    }

    @Override
    public int m_6643_() {
        return first.m_6643_() + second.m_6643_();
    }

    @Override
    public boolean m_7983_() {
        return first.m_7983_() && second.m_7983_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return half(slot).m_8020_(local(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        return half(slot).m_7407_(local(slot), count);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return half(slot).m_8016_(local(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        half(slot).m_6836_(local(slot), stack);
    }

    @Override
    public void m_6596_() {
        first.m_6596_();
        second.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return first.m_6542_(player) && second.m_6542_(player);
    }

    @Override
    public void m_6211_() {
        first.m_6211_();
        second.m_6211_();
    }
}
