// Stand-in for Minecraft's CriteriaTriggers: the advancement triggers the game fires.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.InventoryChangeTrigger;

public final class CriteriaTriggers {
    private CriteriaTriggers() {
    }

    /** INVENTORY_CHANGED */
    public static final InventoryChangeTrigger f_10571_ = new InventoryChangeTrigger();
}
