/*
 * Server side of an exact-amount entry in the sect shop. The client sends whether it is buying or
 * selling, a slot index and a count. handle hands these three values unchanged to
 * applyExactQuantity on the SectShopMenu the sender has open.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.SectShopMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the player's open SectShopMenu to apply an exact buy or sell quantity for one slot.
 */
public record SectShopExactQuantityPacket(boolean buy, int slot, int count) {
    public static void encode(SectShopExactQuantityPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.buy);
        buffer.m_130130_(message.slot);
        buffer.m_130130_(message.count);
    }

    public static SectShopExactQuantityPacket decode(FriendlyByteBuf buffer) {
        return new SectShopExactQuantityPacket(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SectShopExactQuantityPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            AbstractContainerMenu openMenu = player.f_36096_;
            // If the open menu is of any other type, the request is dropped without feedback. Slot
            // and count get no checks in this class.
            if (openMenu instanceof SectShopMenu menu) {
                menu.applyExactQuantity(message.buy, message.slot, message.count);
            }
        });
        context.setPacketHandled(true);
    }
}
