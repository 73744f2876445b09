package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.XuantingRoarWaveClientEffects;

import io.netty.buffer.Unpooled;
import java.util.Optional;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/**
 * The mod's messages on a channel built the way ModNetwork builds its own (an exact protocol
 * string on both sides, messages registered with their encode, decode and handle references).
 */
class NetworkChannelTest {
    private static final String PROTOCOL_VERSION = "280";
    private static SimpleChannel channel;

    private static synchronized SimpleChannel channel() {
        if (channel == null) {
            TestHost.get();
            channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("teldavo_cultivation", "network_test"),
                    () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
            channel.registerMessage(0, XuantingRoarWavePacket.class, XuantingRoarWavePacket::encode,
                    XuantingRoarWavePacket::decode, XuantingRoarWavePacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
            channel.registerMessage(1, AscensionEffectPacket.class, AscensionEffectPacket::encode,
                    AscensionEffectPacket::decode, AscensionEffectPacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        }
        return channel;
    }

    @Test
    void aMessageSentToTheClientIsEncodedDecodedAndHandled() {
        SimpleChannel ch = channel();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            int waves = XuantingRoarWaveClientEffects.activeWaveCount();
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player),
                    new XuantingRoarWavePacket(12.5D, 70.25D, -8.0D, 11.0F, 8, 2));
            assertEquals(Math.min(waves + 1, XuantingRoarWaveClientEffects.MAX_WAVES),
                    XuantingRoarWaveClientEffects.activeWaveCount());
        } finally {
            FMLEnvironment.dist = before;
        }
    }

    @Test
    void encodeAndDecodeRoundTripEveryFieldAndReadEveryByte() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        XuantingRoarWavePacket wave = new XuantingRoarWavePacket(12.5D, 70.25D, -8.0D, 11.0F, 8, 2);
        XuantingRoarWavePacket.encode(wave, buf);
        AscensionEffectPacket bloom = new AscensionEffectPacket(1.5D, -64.0D, 3.25D, 7);
        AscensionEffectPacket.encode(bloom, buf);
        assertEquals(wave, XuantingRoarWavePacket.decode(buf));
        assertEquals(bloom, AscensionEffectPacket.decode(buf));
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aClientBoundMessageArrivingAtTheServerIsDropped() {
        SimpleChannel ch = channel();
        int waves = XuantingRoarWaveClientEffects.activeWaveCount();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            ch.sendToServer(new XuantingRoarWavePacket(0.0D, 64.0D, 0.0D, 4.0F, 1, 0));
        } finally {
            FMLEnvironment.dist = before;
        }
        assertEquals(waves, XuantingRoarWaveClientEffects.activeWaveCount());
    }

    @Test
    void theVersionCheckRefusesAnyOtherProtocolString() {
        SimpleChannel ch = channel();
        assertEquals(PROTOCOL_VERSION, ch.version());
        assertTrue(ch.accepts(PROTOCOL_VERSION));
        assertFalse(ch.accepts("279"));
        assertFalse(ch.accepts("280 "));
        assertFalse(ch.accepts(null));
    }
}
