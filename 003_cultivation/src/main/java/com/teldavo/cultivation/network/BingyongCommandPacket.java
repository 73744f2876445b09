/*
 * Lets the client trigger a command-banner order with an empty packet. On the server, a target
 * from `CommandBannerItem.target` gets order 1 aimed at it. With no target, order 0 with no target
 * is issued only when `m_6144_` holds and the `m_19907_` trace at distance 5.0 reports MISS. Both
 * orders pass the player's `m_20182_` position.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.item.CommandBannerItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkEvent;

public record BingyongCommandPacket() {
    public static void encode(BingyongCommandPacket message, FriendlyByteBuf buffer) {}

    public static BingyongCommandPacket decode(FriendlyByteBuf buffer) {
        return new BingyongCommandPacket();
    }

    public static void handle(BingyongCommandPacket message,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sending player are ignored.
            if (player == null) {
                return;
            }
            LivingEntity target = CommandBannerItem.target(player);
            if (target != null) {
                CommandBannerItem.issue(player, 1, target, player.m_20182_());
            } else if (player.m_6144_()
                    && player.m_19907_(5.0, 0.0f, false).m_6662_()
                    == HitResult.Type.MISS) {
                CommandBannerItem.issue(player, 0, null, player.m_20182_());
            }
        });
        context.setPacketHandled(true);
    }
}
