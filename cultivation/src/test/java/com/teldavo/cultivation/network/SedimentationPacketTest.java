/*
 * Tests the sedimentation packets on ModNetwork.TAOTIE_CHANNEL against the shared TestHost player.
 * The first two tests send requests from client to server and read the player's chat back through
 * lastMessage. The third sends a sync from server to client, with FMLEnvironment.dist set to
 * CLIENT and a client level holding a second player whose persistent data is checked. The two
 * request tests snapshot the player's CultivationData as NBT and restore it in finally. This keeps
 * progress, zhenyuan and the auto flag from leaking into other tests that share the host.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmSedimentation;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The sedimentation messages sent by the player's client through the mod's channel. */
class SedimentationPacketTest {
    /**
     * Returns the text of the newest message, or "" when none arrived. An empty chat then fails
     * the contains check, which prints the message, instead of throwing an index error.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.isEmpty() ? "" : received.get(received.size() - 1).getString();
    }

    @Test
    void aSedimentationRequestBuysOneZhenyuanWithProgressOrSaysWhyNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // cost is the progress the next zhenyuan needs. It must be positive so that cost - 1
            // is a smaller, valid amount to test refusal with.
            long cost = RealmSedimentation.nextCost(data);
            assertTrue(cost > 0L);
            // One short of the cost, the request must be refused: it reports insufficient and
            // leaves zhenyuan as it was.
            data.setCultivationProgress(cost - 1L);
            int zhenyuan = data.getUnallocatedZhenyuan();
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new SedimentationPacket());
            assertTrue(lastMessage(host).contains("sedimentation.hotkey.insufficient"), lastMessage(host));
            assertEquals(zhenyuan, data.getUnallocatedZhenyuan());
            // A success spends exactly cost and adds one zhenyuan. For example, with a cost of 100
            // the progress goes from 105 to 5, which is what the last check expects.
            data.setCultivationProgress(cost + 5L);
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new SedimentationPacket());
            assertTrue(lastMessage(host).contains("sedimentation.hotkey.success"), lastMessage(host));
            assertEquals(zhenyuan + 1, data.getUnallocatedZhenyuan());
            assertEquals(5L, data.getCultivationProgress());
        } finally {
            data.deserializeNBT(saved);
        }
    }

    @Test
    void theAutoToggleSetsTheFlagAndTalksOnlyOnARealChange() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // Forcing the flag off first makes the first enable a real change, whatever the
            // restored data held.
            data.setAutoSedimentation(false);
            // The count is taken before toggling. The first enable adds one message, so a repeated
            // enable must keep the count at before + 1.
            int before = host.player.received().size();
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new ToggleAutoSedimentationPacket(true));
            assertTrue(data.isAutoSedimentation());
            assertTrue(lastMessage(host).contains("sedimentation.auto.enabled"));
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new ToggleAutoSedimentationPacket(true));
            assertEquals(before + 1, host.player.received().size());
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new ToggleAutoSedimentationPacket(false));
            assertFalse(data.isAutoSedimentation());
            assertTrue(lastMessage(host).contains("sedimentation.auto.disabled"));
        } finally {
            data.deserializeNBT(saved);
        }
    }

    @Test
    void theNaturalSedimentationSyncReplacesTheSeenBodysTagOnlyWhenIdAndUuidMatch() {
        Launcher host = TestHost.get();
        // The Minecraft instance's level field and the dist are replaced for this test and put
        // back in finally.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        Dist before = FMLEnvironment.dist;
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer seen = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Seen"));
        // The seen player is added to the new client level, and that level is installed, so the
        // sync can find the player by its entity id.
        level.m_7967_(seen);
        mc.f_91073_ = level;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // The "Stale" key marks the stored tag, showing afterwards whether a sync replaced it.
            CompoundTag stale = new CompoundTag();
            stale.m_128359_("Stale", "x");
            seen.getPersistentData().m_128365_("NaturalSedimentation232", stale);
            // This sync has the seen player's entity id but a random UUID, so it must be ignored
            // and the stale marker kept.
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new NaturalSedimentationPacket(seen.m_19879_(), UUID.randomUUID(), 9, new int[] {9, 0, 0, 0, 0}));
            assertTrue(seen.getPersistentData().m_128469_("NaturalSedimentation232").m_128441_("Stale"));
            // With both id and UUID matching, the whole tag is replaced. Stale disappears, and
            // Count and Allocated come from the packet.
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new NaturalSedimentationPacket(seen.m_19879_(), seen.m_20148_(), 7, new int[] {1, 2, 0, 4, 0}));
            CompoundTag tag = seen.getPersistentData().m_128469_("NaturalSedimentation232");
            assertFalse(tag.m_128441_("Stale"));
            assertEquals(7, tag.m_128451_("Count"));
            org.junit.jupiter.api.Assertions.assertArrayEquals(new int[] {1, 2, 0, 4, 0}, tag.m_128465_("Allocated"));
            // An allocation of only two entries is stored as five zeros instead, as the comparison
            // with new int[5] shows.
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player),
                    new NaturalSedimentationPacket(seen.m_19879_(), seen.m_20148_(), 2, new int[] {1, 1}));
            org.junit.jupiter.api.Assertions.assertArrayEquals(new int[5],
                    seen.getPersistentData().m_128469_("NaturalSedimentation232").m_128465_("Allocated"));
        } finally {
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
        }
    }
}
