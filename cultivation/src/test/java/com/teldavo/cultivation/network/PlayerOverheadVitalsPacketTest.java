/*
 * Checks the overhead vitals snapshot in two ways. Sent through the mod's channel, a snapshot
 * reaches the client's overhead renderer only when its dimension matches the installed client
 * level. Built on the server by PlayerOverheadVitalsSyncHandler.snapshot, it clamps qi to the
 * maximum and uses the player's own name when the custom name is blank. The first test installs a
 * fresh client level holding the seen player with the dist set to CLIENT, and the second saves and
 * restores the host player's cultivation data.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.renderer.PlayerOverheadRenderer;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.PlayerOverheadVitalsSyncHandler;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * Two independent tests: the first changes only client state, the second only the server player's
 * cultivation data.
 */
class PlayerOverheadVitalsPacketTest {
    @Test
    void theVitalsOfASeenPlayerReachTheOverheadBoardOnlyForItsOwnDimension() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        Dist before = FMLEnvironment.dist;
        // Built on the same level key whose location the second packet below carries as its
        // matching dimension.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer seen = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Seen"));
        level.m_7967_(seen);
        mc.f_91073_ = level;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // Carries the_nether as its dimension, which does not match the level installed above,
            // so the renderer stores no profile for the seen player.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player), new PlayerOverheadVitalsPacket(
                    seen.m_19879_(), seen.m_20148_(), new ResourceLocation("minecraft", "the_nether"),
                    Component.m_237113_("Seen"), Component.m_237113_("mortal"), Component.m_237113_("farmer"), 3, 5L, 10L));
            assertNull(PlayerOverheadRenderer.profile(seen), "a snapshot from another dimension is dropped");
            // The same fields with the client level's own dimension key plus a trailing true,
            // which the check below reads back as mowu.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player), new PlayerOverheadVitalsPacket(
                    seen.m_19879_(), seen.m_20148_(), Level.f_46428_.m_135782_(),
                    Component.m_237113_("Seen"), Component.m_237113_("mortal"), Component.m_237113_("farmer"), 3, 5L, 10L, true));
            // The renderer hands back a PlayerOverheadVitalsPacket, so its name, qi and mowu
            // fields can be compared with what was sent.
            PlayerOverheadVitalsPacket shown = PlayerOverheadRenderer.profile(seen);
            assertNotNull(shown);
            assertEquals("Seen", shown.name().getString());
            assertEquals(5L, shown.currentQi());
            assertEquals(10L, shown.maxQi());
            assertEquals(true, shown.mowu());
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }

    @Test
    void theSnapshotClampsQiToTheMaximumAndFallsBackToThePlayersName() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // A name of only spaces counts as blank, so the snapshot below uses the player's own
            // name instead.
            data.setCustomName("  ");
            // Qi set 50 above the maximum; the snapshot must report exactly the maximum, for
            // example 100 when the maximum is 100.
            data.setCurrentQi(data.getMaxQi() + 50L);
            PlayerOverheadVitalsPacket snapshot = PlayerOverheadVitalsSyncHandler.snapshot(host.player, false);
            assertEquals(data.getMaxQi(), snapshot.currentQi());
            assertEquals(host.player.m_7755_().getString(), snapshot.name().getString());
            // A non-blank custom name appears in the snapshot as given.
            data.setCustomName("Azure Sage");
            assertEquals("Azure Sage", PlayerOverheadVitalsSyncHandler.snapshot(host.player, false).name().getString());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
