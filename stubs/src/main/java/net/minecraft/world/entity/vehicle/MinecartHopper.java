// Stand-in for Minecraft's MinecartHopper: the minecart that carries a hopper.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartHopper extends Entity implements net.minecraft.world.Container {
    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
    }

    /** The hopper's five slots. */
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.m_122780_(5, net.minecraft.world.item.ItemStack.f_41583_);

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        for (net.minecraft.world.item.ItemStack stack : items) {
            if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : net.minecraft.world.item.ItemStack.f_41583_;
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7407_(int slot, int count) {
        net.minecraft.world.item.ItemStack stack = m_8020_(slot);
        return stack.m_41619_() || count <= 0 ? net.minecraft.world.item.ItemStack.f_41583_ : stack.m_41620_(count);
    }

    @Override
    public net.minecraft.world.item.ItemStack m_8016_(int slot) {
        net.minecraft.world.item.ItemStack stack = m_8020_(slot);
        if (slot >= 0 && slot < items.size()) items.set(slot, net.minecraft.world.item.ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, net.minecraft.world.item.ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(net.minecraft.world.entity.player.Player player) {
        // This stub checks only that the cart has not been removed; Minecraft's minecart
        // containers also require the player to be within 8 blocks of the cart.
        return !m_213877_();
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) items.set(i, net.minecraft.world.item.ItemStack.f_41583_);
    }
}
