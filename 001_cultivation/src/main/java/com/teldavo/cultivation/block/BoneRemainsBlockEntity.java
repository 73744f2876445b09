/*
 * A 54-slot container holding a copy of a dead player's item list. The list is filled once through
 * acceptCorpseSnapshot and then emptied by players through a six-row chest menu. The single
 * `items` list backs the container accessors, saving and loading. Loading swaps in a fresh empty
 * list before reading, so slots absent from the tag end up empty. Both save and load skip the item
 * list whenever the parent's loot-table handling (m_59634_ / m_59631_) reports true.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * 遗骨方块的容器。54 格存放尸体掉落物快照。
 * UI 复用原版 {@link ChestMenu}（大箱布局）。
 */
public final class BoneRemainsBlockEntity extends RandomizableContainerBlockEntity {

    /**
     * Kept at 54 so every slot maps onto the six-row chest menu built in m_6555_.
     */
    public static final int CONTAINER_SIZE = 54;

    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);

    public BoneRemainsBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.BONE_REMAINS.get(), pos, state);
    }

    /**
     * 接收死者尸体的背包快照。快照须恰为 54 格且容器为空，否则拒收。
     */
    public boolean acceptCorpseSnapshot(List<ItemStack> snapshot) {
        // Rejects null or wrongly sized snapshots, and refuses a container that already holds
        // anything, so existing remains are never overwritten.
        if (snapshot == null || snapshot.size() != CONTAINER_SIZE) return false;
        if (!m_7983_()) return false;
        NonNullList<ItemStack> next = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        for (int i = 0; i < snapshot.size(); i++) {
            ItemStack stack = snapshot.get(i);
            if (stack != null && !stack.m_41619_()) {
                // Copies each stack at its original index so later changes to the caller's list do
                // not reach the container; null and empty entries leave the slot empty.
                next.set(i, stack.m_41777_());
            }
        }
        this.items = next;
        // Marks the entity changed so the new contents are saved.
        this.m_6596_();
        return true;
    }

    /** 遗骨内剩余物品总数。 */
    public int totalItemCount() {
        int total = 0;
        // Adds the stack counts across all 54 slots; slots of 64 and 3 give 67, and empty slots
        // add 0.
        for (ItemStack stack : this.items) total += stack.m_41613_();
        return total;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.teldavo_cultivation.bone_block");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int windowId, Inventory playerInventory) {
        // Binds a six-row chest menu directly to this container, so moves in the UI edit `items`.
        return ChestMenu.m_39246_(windowId, playerInventory, this);
    }

    @Override
    public int m_6643_() {
        return CONTAINER_SIZE;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return this.items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // When the parent has written loot-table data, the item list is not written.
        if (!this.m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, this.items);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Resets to 54 empty slots before reading, so slots the tag lacks become empty.
        this.items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        if (!this.m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, this.items);
        }
    }
}
