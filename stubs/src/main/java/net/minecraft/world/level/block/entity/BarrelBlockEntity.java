// Stand-in for Minecraft's BarrelBlockEntity: a barrel's 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's barrel, this stub keeps no count of players with it open, so the barrel's
 * open state and sounds never change.
 */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    /** The type of these block entities (for the block f_50618_). */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = BlockEntityType.vanilla("barrel", new BlockEntityType<>(BarrelBlockEntity::new, java.util.Set.of(Blocks.f_50618_)));

    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    protected BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.Barrel".toLowerCase(java.util.Locale.ROOT));
    }

    /** createMenu: the stand-in has no vanilla container menus, so none opens */
    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return null;
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (!m_59631_(tag)) net.minecraft.world.ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        if (!m_59634_(tag)) net.minecraft.world.ContainerHelper.m_18973_(tag, items);
    }
}
