/*
 * Lets a client ask to use the coffin it is aiming at. The server drops the request unless the
 * sender is in a usable state, then repicks the targeted coffin itself and uses it only if that
 * coffin sits at the sent position.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.CoffinPicking;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端瞄准只是提示；服务端重新拾取玩家当前瞄准的棺材，并核对其位置与请求一致。
 */
public record CoffinUsePacket(BlockPos pos) {
    public static void encode(CoffinUsePacket message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
    }

    public static CoffinUsePacket decode(FriendlyByteBuf buffer) {
        return new CoffinUsePacket(buffer.m_130135_());
    }

    public static void handle(CoffinUsePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The request is dropped silently if the sender is missing, fails either of the two
            // player state checks, or has its two menu fields pointing at different objects.
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || player.f_36096_ != player.f_36095_) {
                return;
            }
            // 重新取当前目标，不把客户端提交的 BlockPos 本身当作权威对象。
            CoffinPicking.pick(player, 1.0F).filter(hit -> hit.coffin().m_58899_().equals(message.pos))
                    .ifPresent(hit -> hit.coffin().usePicked(player, hit.lid()));
        });
        context.setPacketHandled(true);
    }
}
