// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of the player's actions; a menu button click goes to
// the server's player's connection (single-player); a slot click goes to the client's menu and on to the server's player's menu of the same id (single-player).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    private final List<int[]> buttonClicks = new ArrayList<>();
    /** The server's player that the client's packets reach (the host's single-player server), or null with none. */
    public static net.minecraft.world.entity.player.Player serverPlayer;

    /** handleInventoryButtonClick(containerId, buttonId): sent to the server, whose open menu of that id runs it */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
        if (serverPlayer instanceof net.minecraft.server.level.ServerPlayer server && server.f_8906_ != null) {
            server.f_8906_.m_6557_(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(containerId, buttonId));
        }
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
        // The game sends the click on (ServerboundContainerClickPacket): the server's open menu of the same id takes the
        // same click and sends its changes back.
        net.minecraft.world.inventory.AbstractContainerMenu server = serverPlayer == null ? null : serverPlayer.f_36096_;
        if (server != null && server.f_38840_ == containerId) {
            server.m_150399_(slotIndex, button, type, serverPlayer);
            server.m_38946_();
        }
    }
}
