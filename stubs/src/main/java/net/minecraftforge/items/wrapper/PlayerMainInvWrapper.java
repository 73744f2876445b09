// Stand-in for Forge's PlayerMainInvWrapper: the main slots (hotbar and backpack) of a player inventory as an item handler.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

public class PlayerMainInvWrapper extends InvWrapper {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inventory) {
        super(inventory);
        this.inventoryPlayer = inventory;
    }

    public Inventory getInventoryPlayer() {
        return inventoryPlayer;
    }

    /** Only the main list (hotbar and backpack), not armor or offhand. */
    @Override
    public int getSlots() {
        return inventoryPlayer.f_35974_.size();
    }
}
