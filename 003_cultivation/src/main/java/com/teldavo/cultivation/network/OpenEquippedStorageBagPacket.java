/*
 * Handles a client request, which carries no data, to open the storage bag the sender has
 * equipped. The checks run in order on the main thread through enqueueWork, and the first one that
 * fails stops the request. Two of them show a gray status message on failure. If every check
 * passes, the bag goes to StorageBagItem.openBag with the EQUIPMENT source.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record OpenEquippedStorageBagPacket() {
    /**
     * Nothing is written here, so decode reads nothing and builds a fresh empty record.
     */
    public static void encode(OpenEquippedStorageBagPacket msg, FriendlyByteBuf buf) {}

    public static OpenEquippedStorageBagPacket decode(FriendlyByteBuf buf) {
        return new OpenEquippedStorageBagPacket();
    }

    public static void handle(OpenEquippedStorageBagPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Stops silently if there is no sender or if either player state check fails.
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            if (!EquipmentOwnerRules.canUseOrdinaryEquipment(player)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_bag.equipped_unusable")
                        .m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            // Missing cultivation data ends the request with no message, unlike the checks before
            // and after it.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) return;
            ItemStack bag = data.getEquippedStorageBag();
            // Any stack whose item is not a StorageBagItem gets the equipped_empty message
            // instead, and the bag is not opened.
            if (!(bag.m_41720_() instanceof StorageBagItem item)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_bag.equipped_empty")
                        .m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            // If the player's current menu is already a StorageBagMenu for this same bag, nothing
            // is reopened.
            if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) return;
            StorageBagItem.openBag(player, bag, item.tier(), StorageBagMenu.BagSource.EQUIPMENT, 9);
        });
        // This runs right away; the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
