/*
 * Tells the client whether a Kunlun root strike is ready by sending one boolean, which handle
 * stores in ClientKunlunRootStrikeState on the client side only. A false value also clears
 * ClientKunlunRootTargetMarkerHandler, so a not-ready update removes target markers as well.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientKunlunRootStrikeState;
import com.teldavo.cultivation.client.ClientKunlunRootTargetMarkerHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncKunlunRootStrikeReadyPacket {

    private final boolean ready;

    public SyncKunlunRootStrikeReadyPacket(boolean ready) {
        this.ready = ready;
    }

    public static void encode(SyncKunlunRootStrikeReadyPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.ready);
    }

    public static SyncKunlunRootStrikeReadyPacket decode(FriendlyByteBuf buf) {
        return new SyncKunlunRootStrikeReadyPacket(buf.readBoolean());
    }

    /** 双层 lambda 仅在客户端执行，避免在服务端加载客户端类 */
    public static void handle(SyncKunlunRootStrikeReadyPacket msg,
                               Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientKunlunRootStrikeState.setReady(msg.ready);
            // Clearing happens only on false; a true packet leaves existing markers untouched.
            if (!msg.ready) {
                ClientKunlunRootTargetMarkerHandler.clear();
            }
        }));
        ctx.setPacketHandled(true);
    }
}
