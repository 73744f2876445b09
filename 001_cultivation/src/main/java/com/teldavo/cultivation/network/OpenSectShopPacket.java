/*
 * Lets a client ask the server to open the sect shop run by a given wandering cultivator NPC. The
 * packet carries only the NPC's entity id, and encode and decode move that one int. On the server
 * thread, handle looks the entity up and checks it. It then asks SectSavedData whether the NPC is
 * the treasury elder of its own sect. Only if so does it open SectShopMenu, sending the sect id
 * and entity id as extra screen data.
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

public record OpenSectShopPacket(int elderEntityId) {
    public static void encode(OpenSectShopPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.elderEntityId);
    }

    public static OpenSectShopPacket decode(FriendlyByteBuf buffer) {
        return new OpenSectShopPacket(buffer.m_130242_());
    }

    public static void handle(OpenSectShopPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_284548_().m_6815_(message.elderEntityId);
            // Any failed check on this line returns with no feedback to the player. The id must
            // resolve to a WanderingCultivatorEntity and also pass the two other tests here.
            if (!(entity instanceof WanderingCultivatorEntity elder) || !elder.m_6084_() || player.m_20280_(elder) > 64.0D) return;
            String sectId = elder.getSectId();
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // 只有宗门的藏宝长老才能开店
            if (!data.isTreasuryElder(sectId, elder.m_20148_())) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.shop.forbidden"), true);
                return;
            }
            player.m_6915_();
            // The menu factory and the extra-data writer use the same sectId and entity id. The
            // writer puts the string first and then the int, so the client side must read them
            // back in that order.
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (containerId, inventory, ignored) -> new SectShopMenu(containerId, inventory, sectId, elder.m_19879_()),
                            Component.m_237115_("screen.teldavo_cultivation.sect.shop.title")),
                    buffer -> {
                        buffer.m_130072_(sectId, 256);
                        buffer.m_130130_(elder.m_19879_());
                    });
        });
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        context.setPacketHandled(true);
    }
}
