package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.JiangshiCommandScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: opens the Daoist bell's jiangshi command screen with the order mode currently
 * stored for the player selected. The
 * server has already opened the order window that the answer must arrive in.
 */
public record JiangshiCommandOpenPacket(int mode) {

    public static void encode(JiangshiCommandOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mode);
    }

    public static JiangshiCommandOpenPacket decode(FriendlyByteBuf buf) {
        return new JiangshiCommandOpenPacket(buf.m_130242_());
    }

    public static void handle(JiangshiCommandOpenPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JiangshiCommandScreen.open(msg.mode)));
        ctx.setPacketHandled(true);
    }
}
