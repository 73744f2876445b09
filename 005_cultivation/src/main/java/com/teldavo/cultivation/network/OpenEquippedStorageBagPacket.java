/*
 * Empty client request to open the storage bag kept in the sender's cultivation data. The server
 * checks the player, then the ordinary-equipment rule, then the capability. It then opens the bag
 * menu, does nothing if that bag's menu is already open, or sends a grey message. The packet
 * carries no bytes, so encode writes nothing and decode just builds a new instance.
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record OpenEquippedStorageBagPacket() {
    public static void encode(OpenEquippedStorageBagPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenEquippedStorageBagPacket decode(FriendlyByteBuf buf) {
        return new OpenEquippedStorageBagPacket();
    }

    public static void handle(OpenEquippedStorageBagPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender();
            // A null sender, or one failing m_6084_ or passing m_5833_, gets no reply at all.
            if (p == null || !p.m_6084_() || p.m_5833_()) return;

            if (!EquipmentOwnerRules.canUseOrdinaryEquipment(p)) {
                p.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_bag.equipped_unusable")
                        .m_130940_(ChatFormatting.GRAY), true);
                return;
            }

            CultivationData d = CultivationCapability.get(p).orElse(null);
            if (d == null) return;

            ItemStack bag = d.getEquippedStorageBag();
            // Any stack whose item is not a StorageBagItem falls through to the equipped_empty
            // message.
            if (bag.m_41720_() instanceof StorageBagItem item) {
                AbstractContainerMenu menu = p.f_36096_;
                // Skipped when the open menu is already this bag's, so that menu is not replaced
                // by a second one.
                if (menu instanceof StorageBagMenu smenu && smenu.isFor(bag)) return;
                // The bag is opened with its own tier and the EQUIPMENT source, so the menu knows
                // where the bag lives.
                StorageBagItem.openBag(p, bag, item.tier(), StorageBagMenu.BagSource.EQUIPMENT, 13);
                return;
            }
            p.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_bag.equipped_empty")
                    .m_130940_(ChatFormatting.GRAY), true);
        });
        ctx.setPacketHandled(true);
    }
}
