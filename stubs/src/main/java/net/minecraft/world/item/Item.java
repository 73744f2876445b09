// Stand-in for Minecraft's Item: one kind of item, built from its properties.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** The properties an item is built with. */
    public static class Properties {
        /** maxStackSize */
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return properties.maxStackSize;
    }
}
