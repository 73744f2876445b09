// Stand-in for Minecraft's InventoryChangeTrigger: the advancement trigger fired when a player's inventory changes (the stand-in has no advancements, so it only counts firings).
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryChangeTrigger {
    private int fired;

    /** trigger: the player's inventory changed, with this stack being the one that changed */
    public void m_43149_(ServerPlayer player, Inventory inventory, ItemStack changed) {
        fired++;
    }

    /** Host use: how often the trigger fired. */
    public int firedCount() {
        return fired;
    }
}
