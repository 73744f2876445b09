// Stand-in for Minecraft's RandomizableContainerBlockEntity: a chest-like block entity with item slots and an
// optional loot table (with its seed) that fills it when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    // The loot table still to roll into the slots (null once rolled), and its seed.
    private ResourceLocation lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getItems */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setItems */
    protected abstract void m_6520_(NonNullList<ItemStack> items);

    /** getDefaultName */
    protected abstract Component m_6820_();

    /** createMenu */
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);

    /** setLootTable: the table (and seed) rolled into the slots when first opened; null clears it. */
    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    /** unpackLootTable: rolls the pending loot table (the stand-in has no loot tables, so it only clears it). */
    public void m_59640_(Player player) {
        if (lootTable != null) {
            lootTable = null;
            m_6596_();
        }
    }

    @Override
    public boolean m_7983_() {
        m_59640_(null);
        for (ItemStack stack : m_7086_()) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        m_59640_(null);
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        m_59640_(null);
        ItemStack stack = m_7086_().get(slot);
        m_7086_().set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return !m_58901_();
    }

    @Override
    public void m_6211_() {
        m_7086_().clear();
    }
}
