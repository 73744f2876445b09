/*
 * Builds a client level holding one LocalPlayer and installs it as Minecraft's level, then sends
 * TimeStasisPlayerStatePacket messages about that player. A nonzero value shows the player frozen
 * only when the packet's dimension matches the level's key, Level.f_46428_. A value of 0 frees the
 * player. The dist and level are restored in finally, after one more zero update.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class TimeStasisPlayerStatePacketTest {
    @Test
    void aFrozenPlayerIsShownFrozenOnlyInItsOwnDimensionUntilAZeroUpdateFreesIt() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        Dist before = FMLEnvironment.dist;
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer seen = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Seen"));
        level.m_7967_(seen);
        mc.f_91073_ = level;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // The player starts unfrozen, so the later true result comes from the packet.
            assertFalse(TimeStasisClientEffects.isEntityVisuallyFrozen(seen));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new TimeStasisPlayerStatePacket(seen.m_20148_(), new ResourceLocation("minecraft", "the_nether"), 40));
            // Nonzero but for a different dimension, so the client shows no freeze.
            assertFalse(TimeStasisClientEffects.isEntityVisuallyFrozen(seen), "frozen in another dimension");
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new TimeStasisPlayerStatePacket(seen.m_20148_(), Level.f_46428_.m_135782_(), 40));
            assertTrue(TimeStasisClientEffects.isEntityVisuallyFrozen(seen));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new TimeStasisPlayerStatePacket(seen.m_20148_(), Level.f_46428_.m_135782_(), 0));
            // A zero value frees the player even though the dimension still matches.
            assertFalse(TimeStasisClientEffects.isEntityVisuallyFrozen(seen));
        } finally {
            // Repeats the zero update so a failed assertion cannot leave this UUID frozen in
            // TimeStasisClientEffects.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new TimeStasisPlayerStatePacket(seen.m_20148_(), Level.f_46428_.m_135782_(), 0));
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }
}
