/*
 * Builds a client level and local player on the shared Minecraft instance and switches the dist to
 * client. It then sends pill status packets to the server player and reads the pill tooltip lines
 * with their translation prefix stripped. Before any status arrives the tooltip shows five of
 * five. A status of 2 charges with a 1250 timer shows two charges and a 1:00 recovery, while -3
 * charges with a 7000 cooldown show zero and 5:00. A status of 9 charges shows five with no timer
 * line. The previous level, player and dist are restored afterwards.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.LifeCreationPillTooltip;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The pill quota pushed to the client, clamped on arrival and shown in the pill's tooltip. */
class LifeCreationPillStatusPacketTest {
    /**
     * Collects the tooltip lines as text with the key prefix removed, so the assertions compare
     * the rest of the key plus its arguments, for example remaining[2, 5].
     */
    private static List<String> tooltip() {
        List<Component> lines = new ArrayList<>();
        LifeCreationPillTooltip.append(lines);
        List<String> text = new ArrayList<>();
        lines.forEach(line -> text.add(line.getString().replace("tooltip.teldavo_cultivation.pill.life_creation.", "")));
        return text;
    }

    @Test
    void theTooltipShowsTheArrivedChargesAndTheRunningTimerWithinTheirLimits() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        // Saved, along with the level and player above, so the finally block can restore the dist.
        Dist before = FMLEnvironment.dist;
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer local = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Local"));
        level.m_7967_(local);
        mc.f_91073_ = level;
        mc.f_91074_ = local;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            assertEquals(List.of("remaining[5, 5]"), tooltip(), "no quota yet shows all five");
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new LifeCreationPillStatusPacket(2, 0, 1250));
            // Per the test name, timers are shown within their limits: 1250 shows as 1:00 here,
            // and 7000 shows as 5:00 below.
            assertEquals(List.of("remaining[2, 5]", "recovery[1:00]"), tooltip());
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new LifeCreationPillStatusPacket(-3, 7000, 0));
            // Negative charges show as 0. With recovery at 0, only the cooldown line appears.
            assertEquals(List.of("remaining[0, 5]", "cooldown[5:00]"), tooltip());
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new LifeCreationPillStatusPacket(9, 0, 0));
            // Charges above five show as five. With both timers at 0, no timer line appears.
            assertEquals(List.of("remaining[5, 5]"), tooltip());
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
        }
    }
}
