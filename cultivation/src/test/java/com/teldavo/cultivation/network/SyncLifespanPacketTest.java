/*
 * Builds a client level holding one LocalPlayer and installs it as Minecraft's level, so the
 * lifespan handler can find the seen player by entity id. It then sends two SyncLifespanPacket
 * messages over TAOTIE_CHANNEL. The first pairs the right id with a random UUID and must leave the
 * ages untouched. The second matches both and must set the bone age and chronological age exactly.
 * The previous level and dist are restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class SyncLifespanPacketTest {
    @Test
    void theSeenBodysAgesArriveOnlyWhenIdAndUuidBothMatch() {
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
            // Ages are read from the seen player's own capability, not the host player's.
            CultivationData data = CultivationCapability.get(seen).orElseThrow();
            double bone = data.getBoneAge();
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new SyncLifespanPacket(seen.m_19879_(), UUID.randomUUID(), 77.0D, 70.0D, 120));
            // The id alone matches, and the ages stay at their starting value because the UUID
            // differs.
            assertEquals(bone, data.getBoneAge(), 1.0E-9);
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new SyncLifespanPacket(seen.m_19879_(), seen.m_20148_(), 42.5D, 40.25D, 120));
            // Both checks now pass, so 42.5 and 40.25 replace the stored ages. The tolerance only
            // absorbs floating error.
            assertEquals(42.5D, data.getBoneAge(), 1.0E-9);
            assertEquals(40.25D, data.getChronologicalAge(), 1.0E-9);
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }
}
