/*
 * Uses the tech block a player is looking at: the client sends only the block position, and the
 * server acts only if its own pick for that player returns the same position.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.technology.HoverPicking;
import com.teldavo.cultivation.technology.TechBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public record HoverUsePacket(BlockPos pos) {
    public static void encode(HoverUsePacket p, FriendlyByteBuf b) { b.m_130064_(p.pos); }
    public static HoverUsePacket decode(FriendlyByteBuf b) { return new HoverUsePacket(b.m_130135_()); }

    public static void handle(HoverUsePacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            // Returns early when the sender is null, fails either of the two player checks, or has
            // a container open other than f_36095_.
            if (player == null || !player.m_6084_() || player.m_5833_() || player.f_36096_ != player.f_36095_) return;
            // The server reruns HoverPicking.pick with 1F and drops the request unless it returns
            // the same position, so only the block the server itself picks is used.
            if (!p.pos.equals(HoverPicking.pick(player, 1F))) return;
            BlockEntity be = player.m_9236_().m_7702_(p.pos);
            // Acts only on a TechBlockEntity whose slot 0 stack is not m_41619_, and always with
            // the main hand.
            if (be instanceof TechBlockEntity b && !b.items.getStackInSlot(0).m_41619_()) b.use(player, InteractionHand.MAIN_HAND);
        });
        c.setPacketHandled(true);
    }
}
