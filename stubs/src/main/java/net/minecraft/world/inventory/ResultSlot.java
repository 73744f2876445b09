// Stand-in for Minecraft's ResultSlot: the output slot of a crafting grid; nothing can be placed into it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    /**
     * onTake: the craft uses one of each ingredient in the grid; what the recipe leaves behind (a bucket, say) goes back
     * into its slot when that is empty or holds the same, else to the player's inventory, else is dropped.
     */
    @Override
    public void m_142406_(Player player, ItemStack stack) {
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.core.NonNullList<ItemStack> remaining = level.m_7465_().m_44069_(
                net.minecraft.world.item.crafting.RecipeType.f_44107_, craftSlots, level);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack item = craftSlots.m_8020_(i);
            ItemStack left = remaining.get(i);
            if (!item.m_41619_()) {
                craftSlots.m_7407_(i, 1);
                item = craftSlots.m_8020_(i);
            }
            if (!left.m_41619_()) {
                if (item.m_41619_()) {
                    craftSlots.m_6836_(i, left);
                } else if (ItemStack.m_150942_(item, left)) {
                    left.m_41769_(item.m_41613_());
                    craftSlots.m_6836_(i, left);
                } else if (!player.m_150109_().m_36054_(left)) {
                    player.m_36176_(left, false);
                }
            }
        }
        super.m_142406_(player, stack);
    }
}
