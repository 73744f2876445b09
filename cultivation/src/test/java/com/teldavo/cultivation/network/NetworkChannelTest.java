/*
 * Builds a separate channel with its own protocol string and five mod messages, then sends those
 * messages through it to test the encode, decode and handle path end to end. Client-bound sends go
 * to the host's server player with the environment dist set to CLIENT, and each test reads the
 * client-side state its handler changes: roar waves, alchemy ghosts, soul state and stasis
 * visuals. Other tests write and read a raw buffer directly, send a client-bound message toward
 * the server, and check the version comparison. Each test restores the dist and any client level
 * it replaced.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.XuantingRoarWaveClientEffects;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import java.util.Optional;
import net.minecraft.core.BlockPos;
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
    /**
     * Both remote checks below compare with String.equals, so only this exact string is accepted;
     * the version test at the end probes near misses.
     */
    private static final String PROTOCOL_VERSION = "280";
    /**
     * Created on first use and then shared by every test in the class.
     */
    private static SimpleChannel channel;

    /**
     * Starts the host before the channel is created and registers the messages only once; later
     * calls return the same channel.
     */
    private static synchronized SimpleChannel channel() {
        if (channel == null) {
            TestHost.get();
            // A name of its own under the mod's namespace; the supplier gives the local version,
            // and each predicate accepts a remote version only if it equals that string exactly.
            channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("teldavo_cultivation", "network_test"),
                    () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
            // The roar wave and ascension messages are fixed to PLAY_TO_CLIENT;
            // aClientBoundMessageArrivingAtTheServerIsDropped sends a roar wave the other way to
            // see it dropped.
            channel.registerMessage(0, XuantingRoarWavePacket.class, XuantingRoarWavePacket::encode,
                    XuantingRoarWavePacket::decode, XuantingRoarWavePacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
            channel.registerMessage(1, AscensionEffectPacket.class, AscensionEffectPacket::encode,
                    AscensionEffectPacket::decode, AscensionEffectPacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
            // Registered without a direction, so the channel itself does not limit which way soul
            // state and stasis messages may travel.
            channel.registerMessage(3, SoulStatePacket.class, SoulStatePacket::encode, SoulStatePacket::decode,
                    SoulStatePacket::handle);
            channel.registerMessage(4, TimeStasisTargetPacket.class, TimeStasisTargetPacket::encode,
                    TimeStasisTargetPacket::decode, TimeStasisTargetPacket::handle);
            // Indices are given as 0, 1, 3, 4 and then 2; each index only has to be unique on this
            // channel.
            channel.registerMessage(2, ToggleAlchemyGhostPacket.class, ToggleAlchemyGhostPacket::encode,
                    ToggleAlchemyGhostPacket::decode, ToggleAlchemyGhostPacket::handle);
        }
        return channel;
    }

    @Test
    void aMessageSentToTheClientIsEncodedDecodedAndHandled() {
        SimpleChannel ch = channel();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // Read first, since waves from earlier tests may still be active.
            int waves = XuantingRoarWaveClientEffects.activeWaveCount();
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player),
                    new XuantingRoarWavePacket(12.5D, 70.25D, -8.0D, 11.0F, 8, 2));
            // One wave more, unless MAX_WAVES caps it: for example, with 3 active waves and a cap
            // above 3 the count becomes 4, while a count already at the cap stays there.
            assertEquals(Math.min(waves + 1, XuantingRoarWaveClientEffects.MAX_WAVES),
                    XuantingRoarWaveClientEffects.activeWaveCount());
        } finally {
            FMLEnvironment.dist = before;
        }
    }

    @Test
    void encodeAndDecodeRoundTripEveryFieldAndReadEveryByte() {
        // A bare buffer with no channel around it, so only the static encode and decode methods
        // run.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        XuantingRoarWavePacket wave = new XuantingRoarWavePacket(12.5D, 70.25D, -8.0D, 11.0F, 8, 2);
        XuantingRoarWavePacket.encode(wave, buf);
        AscensionEffectPacket bloom = new AscensionEffectPacket(1.5D, -64.0D, 3.25D, 7);
        // Both messages are written back to back, so a wave decode that read too few or too many
        // bytes would start the second decode at the wrong place.
        AscensionEffectPacket.encode(bloom, buf);
        assertEquals(wave, XuantingRoarWavePacket.decode(buf));
        assertEquals(bloom, AscensionEffectPacket.decode(buf));
        // Nothing left over means the two decodes together read exactly what the two encodes
        // wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aClientBoundMessageArrivingAtTheServerIsDropped() {
        SimpleChannel ch = channel();
        // Read before the send so the final check can tell whether a wave was added.
        int waves = XuantingRoarWaveClientEffects.activeWaveCount();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // Sent toward the server although registered PLAY_TO_CLIENT; with the dist set to
            // CLIENT, a handler that ran would add a wave.
            ch.sendToServer(new XuantingRoarWavePacket(0.0D, 64.0D, 0.0D, 4.0F, 1, 0));
        } finally {
            FMLEnvironment.dist = before;
        }
        // Checked after the dist is restored: an unchanged count shows that no wave was added.
        assertEquals(waves, XuantingRoarWaveClientEffects.activeWaveCount());
    }

    @Test
    void theSecondGhostToggleForACoreHidesItsGhostAgain() {
        SimpleChannel ch = channel();
        // The ghost flag is kept per position, and a neighbouring position is checked to show that
        // a toggle affects only its own core.
        BlockPos core = new BlockPos(4, 70, -9);
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new ToggleAlchemyGhostPacket(core));
            assertTrue(ToggleAlchemyGhostPacket.isGhostShown(core));
            assertFalse(ToggleAlchemyGhostPacket.isGhostShown(core.m_7494_()));
            // Toggling the same core a second time turns its flag off again.
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new ToggleAlchemyGhostPacket(core));
            assertFalse(ToggleAlchemyGhostPacket.isGhostShown(core));
        } finally {
            FMLEnvironment.dist = before;
        }
    }

    @Test
    void aSoulStateSyncReachesTheSeenPlayersCultivationOnTheClient() {
        SimpleChannel ch = channel();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        Dist before = FMLEnvironment.dist;
        // The handler looks up the seen player by entity id, so that player is added to a fresh
        // level installed on the Minecraft instance.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer seen = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Seen"));
        level.m_7967_(seen);
        mc.f_91073_ = level;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // orElse(true) makes a missing capability fail this check, so it passes only when the
            // capability exists and reports false.
            assertFalse(CultivationCapability.get(seen).map(data -> data.isSoulState()).orElse(true));
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new SoulStatePacket(seen.m_19879_(), true));
            // Here orElse(false) does the same for the true case.
            assertTrue(CultivationCapability.get(seen).map(data -> data.isSoulState()).orElse(false));
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new SoulStatePacket(seen.m_19879_(), false));
            assertFalse(CultivationCapability.get(seen).map(data -> data.isSoulState()).orElse(true));
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }

    @Test
    void aStasisVisualShowsTheBodyFrozenUntilAZeroDurationReleasesIt() {
        SimpleChannel ch = channel();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        Dist before = FMLEnvironment.dist;
        // An empty client level is installed; no entity with id 77 is added, and the stopped flag
        // is still tracked by that id alone.
        mc.f_91073_ = new ClientLevel(Level.f_46428_);
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            assertFalse(TimeStasisTargetPacket.isShownStopped(77));
            // A duration of 40 marks id 77 as stopped, while id 78 stays unaffected.
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new TimeStasisTargetPacket(77, 40));
            assertTrue(TimeStasisTargetPacket.isShownStopped(77));
            assertFalse(TimeStasisTargetPacket.isShownStopped(78));
            // A duration of zero releases id 77 again.
            ch.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new TimeStasisTargetPacket(77, 0));
            assertFalse(TimeStasisTargetPacket.isShownStopped(77));
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }

    @Test
    void theVersionCheckRefusesAnyOtherProtocolString() {
        SimpleChannel ch = channel();
        assertEquals(PROTOCOL_VERSION, ch.version());
        assertTrue(ch.accepts(PROTOCOL_VERSION));
        // Each refused value differs from the exact string: another number, the same number with a
        // trailing space, and null, for which String.equals returns false.
        assertFalse(ch.accepts("279"));
        assertFalse(ch.accepts("280 "));
        assertFalse(ch.accepts(null));
    }
}
