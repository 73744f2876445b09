// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of the player's actions; with no server connection here, menu button clicks are only recorded.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    private final List<int[]> buttonClicks = new ArrayList<>();

    /** handleInventoryButtonClick(containerId, buttonId) */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    /** useItem(player, hand): uses the held item (the server is not reached here, so it passes) */
    public net.minecraft.world.InteractionResult m_233721_(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** ensureHasSentCarriedItem: tells the server which hotbar slot is held (no server here) */
    public void m_105276_() {
    }

    /** handleInventoryMouseClick: applies a slot click to the player's open menu when it is the named container */
    public void m_171799_(int containerId, int slotIndex, int button, net.minecraft.world.inventory.ClickType type,
            net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && menu.f_38840_ == containerId) {
            menu.m_150399_(slotIndex, button, type, player);
        }
    }
}
