// Stand-in for Forge's RegisterColorHandlersEvent: client mod-bus events where tint functions are registered.
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    /** Item tints: each registered item gets the colour function. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.m_5456_(), color);
            }
        }

        /** Host use: the tint function of each item. */
        public Map<net.minecraft.world.item.Item, ItemColor> colors() {
            return colors;
        }
    }

    /** Block tints: each registered block gets the colour function. */
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, net.minecraft.client.color.block.BlockColor> colors = new HashMap<>();

        public void register(net.minecraft.client.color.block.BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                colors.put(block, color);
            }
        }

        /** Host use: the tint function of each block. */
        public Map<net.minecraft.world.level.block.Block, net.minecraft.client.color.block.BlockColor> colors() {
            return colors;
        }
    }
}
