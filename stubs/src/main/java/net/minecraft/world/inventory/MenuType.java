// Stand-in for Minecraft's MenuType: a registered kind of container menu.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x6: the six-row chest menu. */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>();
}
