// Stand-in for Minecraft's MenuType: a registered kind of container menu.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> implements net.minecraftforge.common.extensions.IForgeMenuType<T> {
    /** GENERIC_9x6: the six-row chest menu. */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>();
    /** GENERIC_9x3: the three-row chest menu. */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>();

    /** Builds this type's menus on the client; null for the vanilla types the stand-in never opens. */
    private final net.minecraftforge.network.IContainerFactory<T> factory;

    public MenuType() {
        this(null);
    }

    public MenuType(net.minecraftforge.network.IContainerFactory<T> factory) {
        this.factory = factory;
    }

    @Override
    public T create(int windowId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.FriendlyByteBuf data) {
        if (factory == null) {
            throw new UnsupportedOperationException("This menu type has no client factory");
        }
        return factory.create(windowId, inventory, data);
    }
}
