package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the refining screen's auto-retry checkbox. Only the requested state is sent;
 * the open refining menu stores it and the checkbox redraws from the menu.
 */
public record SetRefiningAutoRetryPacket(boolean enabled) {

    public static void encode(SetRefiningAutoRetryPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static SetRefiningAutoRetryPacket decode(FriendlyByteBuf buf) {
        return new SetRefiningAutoRetryPacket(buf.readBoolean());
    }

    public static void handle(SetRefiningAutoRetryPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null && player.f_36096_ instanceof RefiningMenu menu) menu.setAutoRetryEnabled(msg.enabled);
        });
        ctx.setPacketHandled(true);
    }
}
