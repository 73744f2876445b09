/*
 * Handles the client's request to open a sect shop through an elder entity, on the server thread.
 * The elder must be a live WanderingCultivatorEntity near the sender and registered in
 * SectSavedData as its sect's treasury elder. Otherwise the request is dropped or the player gets
 * the forbidden message. On success a SectShopMenu opens, and the sect id and elder id go to the
 * client as extra data.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.SectShopMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Client request to open a sect's shop through the sect's treasury elder.
 */
public record OpenSectShopPacket(int elderEntityId) {

    public static void encode(OpenSectShopPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.elderEntityId);
    }

    public static OpenSectShopPacket decode(FriendlyByteBuf buffer) {
        return new OpenSectShopPacket(buffer.m_130242_());
    }

    public static void handle(OpenSectShopPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Looks the id up in the sender's own level.
            Entity entity = player.m_284548_().m_6815_(message.elderEntityId);
            // Rejects ids that resolve to another entity type, an elder that fails m_6084_, and
            // any m_20280_ value above 64.0.
            if (!(entity instanceof WanderingCultivatorEntity elder) || !elder.m_6084_()
                    || player.m_20280_(elder) > 64.0) return;

            String sectId = elder.getSectId();
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // Only this check sends a message; every earlier failure returns silently.
            if (!data.isTreasuryElder(sectId, elder.m_20148_())) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sect.shop.forbidden"), true);
                return;
            }

            // Runs before the new screen opens.
            player.m_6915_();
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, playerInventory, ignored) -> new SectShopMenu(
                            id, playerInventory, sectId, elder.m_19879_()),
                    Component.m_237115_("screen.teldavo_cultivation.sect.shop.title")),
                    buffer -> {
                        // Writes the extra data for the client side of the menu: the sect id,
                        // capped at 256, then the elder's entity id.
                        buffer.m_130072_(sectId, 256);
                        buffer.m_130130_(elder.m_19879_());
                    });
        });
        context.setPacketHandled(true);
    }
}
