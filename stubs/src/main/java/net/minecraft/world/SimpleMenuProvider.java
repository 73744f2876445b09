// Stand-in for Minecraft's SimpleMenuProvider: a menu provider made of a menu factory and a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class SimpleMenuProvider implements MenuProvider {
    /** Builds the menu (MenuConstructor). */
    @FunctionalInterface
    public interface Factory {
        AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
    }

    private final Factory factory;
    private final Component title;

    public SimpleMenuProvider(Factory factory, Component title) {
        this.factory = factory;
        this.title = title;
    }

    @Override
    public Component m_5446_() {
        return title;
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return factory.m_7208_(containerId, inventory, player);
    }
}
