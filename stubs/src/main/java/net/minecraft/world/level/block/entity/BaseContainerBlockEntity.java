// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity with item slots that opens a menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    /** The item handler other code reaches the slots through (Forge). */
    private LazyOptional<IItemHandler> itemHandler = LazyOptional.of(this::createUnSidedHandler);

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getDefaultName */
    protected abstract Component m_6820_();

    /** createMenu(id, inventory) */
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);

    /** getDisplayName: the default name (the stand-in has no custom names) */
    @Override
    public Component m_5446_() {
        return m_6820_();
    }

    /** createMenu: the menu when the player may open the container, else none */
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return m_7525_(player) ? m_6555_(containerId, inventory) : null;
    }

    /** canOpen: no lock, so everyone may */
    public boolean m_7525_(Player player) {
        return true;
    }

    /** Forge: the handler over all slots. */
    protected IItemHandler createUnSidedHandler() {
        return new net.minecraftforge.items.wrapper.InvWrapper(this);
    }

    @Override
    public <T> LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        if (cap == net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER && !m_58901_()) {
            return itemHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandler.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemHandler = LazyOptional.of(this::createUnSidedHandler);
    }
}
