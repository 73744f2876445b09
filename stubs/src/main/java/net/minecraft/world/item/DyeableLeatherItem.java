// Stand-in for Minecraft's DyeableLeatherItem: an item that can be dyed; its colour is kept in the display tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
    /** The colour of an undyed item (leather brown). */
    int DEFAULT_LEATHER_COLOR = 0xA06540;

    /** getColor: the dye colour in the display tag, or the leather brown. */
    default int m_41121_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return display != null && display.m_128425_("color", 99) ? display.m_128451_("color") : DEFAULT_LEATHER_COLOR;
    }
}
