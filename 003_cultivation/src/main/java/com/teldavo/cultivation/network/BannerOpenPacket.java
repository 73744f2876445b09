/*
 * Delivers a banner edit token and the current text from the server, and opens a BannerEditScreen
 * with them on the client main thread. The screen's reply is the BannerEditPacket, which must
 * carry the same token.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.BannerEditScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BannerOpenPacket(UUID token, String text) {

    public static void encode(BannerOpenPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.token);
        // The 32-character limit matches BannerEditPacket so text round-trips in both directions.
        b.m_130072_(p.text, 32);
    }

    public static BannerOpenPacket decode(FriendlyByteBuf b) {
        return new BannerOpenPacket(b.m_130259_(), b.m_130136_(32));
    }

    public static void handle(BannerOpenPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested Client class keeps the Minecraft and screen references behind the
        // DistExecutor CLIENT check.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.open(p)));
        ctx.setPacketHandled(true);
    }

    private static final class Client {
        private static void open(BannerOpenPacket p) {
            Minecraft.m_91087_().m_91152_(
                    new BannerEditScreen(p.token, p.text));
        }
    }
}
