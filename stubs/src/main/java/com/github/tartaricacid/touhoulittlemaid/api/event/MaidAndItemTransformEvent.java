// Stand-in for Touhou Little Maid's MaidAndItemTransformEvent: a maid is stored into an item (ToItem) or released from one (ToMaid), with her saved data.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class MaidAndItemTransformEvent extends Event {
    private final EntityMaid maid;
    private final ItemStack item;
    private final CompoundTag data;

    protected MaidAndItemTransformEvent(EntityMaid maid, ItemStack item, CompoundTag data) {
        this.maid = maid;
        this.item = item;
        this.data = data;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The maid's saved data carried by the item; changes to it are kept. */
    public CompoundTag getData() {
        return data;
    }

    /** The maid becomes an item. */
    public static class ToItem extends MaidAndItemTransformEvent {
        public ToItem(EntityMaid maid, ItemStack item, CompoundTag data) {
            super(maid, item, data);
        }
    }

    /** The item becomes a maid again. */
    public static class ToMaid extends MaidAndItemTransformEvent {
        public ToMaid(EntityMaid maid, ItemStack item, CompoundTag data) {
            super(maid, item, data);
        }
    }
}
