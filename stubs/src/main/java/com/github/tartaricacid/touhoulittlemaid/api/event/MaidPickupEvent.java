// Stand-in for Touhou Little Maid's MaidPickupEvent: a maid picks up a dropped item (Pre may take it over; Post reports what was taken).
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class MaidPickupEvent extends Event {
    private final EntityMaid maid;

    protected MaidPickupEvent(EntityMaid maid) {
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    /** Before the maid takes the drop; canceling skips the default pickup. */
    @Cancelable
    public static class ItemResultPre extends MaidPickupEvent {
        private final ItemEntity entityItem;
        private final boolean simulate;
        private boolean canPickup;

        public ItemResultPre(EntityMaid maid, ItemEntity entityItem, boolean simulate) {
            super(maid);
            this.entityItem = entityItem;
            this.simulate = simulate;
        }

        public ItemEntity getEntityItem() {
            return entityItem;
        }

        /** A simulated pickup only asks whether the maid could take the drop. */
        public boolean isSimulate() {
            return simulate;
        }

        public boolean isCanPickup() {
            return canPickup;
        }

        public void setCanPickup(boolean canPickup) {
            this.canPickup = canPickup;
        }
    }

    /** After the maid took items: the stack she got. */
    public static class ItemResultPost extends MaidPickupEvent {
        private final ItemStack result;

        public ItemResultPost(EntityMaid maid, ItemStack result) {
            super(maid);
            this.result = result;
        }

        public ItemStack getResultItem() {
            return result;
        }
    }
}
