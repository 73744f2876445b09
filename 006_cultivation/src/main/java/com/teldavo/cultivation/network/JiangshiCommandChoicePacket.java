/*
 * Sends a bell mode the player chose for jiangshi orders, as one int, which the server acts on
 * only inside an order window it opened earlier.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.item.DaoistBellItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record JiangshiCommandChoicePacket(int mode) {
    public static void encode(JiangshiCommandChoicePacket p, FriendlyByteBuf b) { b.writeInt(p.mode); }
    public static JiangshiCommandChoicePacket decode(FriendlyByteBuf b) { return new JiangshiCommandChoicePacket(b.readInt()); }
    /**
     * On the server thread this requires a sender passing m_6084_, holding a DaoistBellItem, a
     * mode in 0..5, and a window entry whose stored value is at least the level's m_46467_. The
     * entry is then removed, so one window accepts one choice. The mode goes onto the bell in the
     * main hand if it is one, otherwise the offhand stack. Modes 1 and 2 are only stored; every
     * other mode is also passed to JiangshiOrders.issue. The inventory menu broadcast follows.
     */
    public static void handle(JiangshiCommandChoicePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { ServerPlayer player = c.getSender(); if (player != null && player.m_6084_() && DaoistBellItem.holding(player) && p.mode >= 0 && p.mode <= 5 && player.getPersistentData().m_128441_("JiangshiOrderWindow173") && player.getPersistentData().m_128454_("JiangshiOrderWindow173") >= player.m_9236_().m_46467_()) { player.getPersistentData().m_128473_("JiangshiOrderWindow173"); ItemStack stack = player.m_21205_().m_41720_() instanceof DaoistBellItem ? player.m_21205_() : player.m_21206_(); stack.m_41784_().m_128405_("BellMode173", p.mode); if (p.mode != 1 && p.mode != 2) JiangshiOrders.issue(player, p.mode); player.f_36095_.m_38946_(); } }); c.setPacketHandled(true); }
}
