/*
 * Sets up a throwaway server and sect, registers a treasure pavilion so it shows up as a facility
 * site, and joins an elder and an outer disciple. Facility requests are sent through the channel
 * as one player or the other, with level ticks advanced between them, and each result is read from
 * the site's status. After the elder's first pause takes effect, several requests leave the status
 * as it was: a repeat three ticks later, an old revision, a disciple's request and an unknown
 * action. A final valid pause then resumes the site.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectFacilities;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** A sect facility paused and resumed by an elder from the facilities screen. */
class SectFacilitiesActionPacketTest {
    /**
     * Picks the sender through the shared static local player and builds each packet with a new
     * random request id; the last two numbers are always zero here.
     */
    private static void send(ServerPlayer sender, String sect, String key, String action, long revision) {
        SimpleChannel.localPlayer = sender;
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(UUID.randomUUID(), sect, key, action, sender.m_20148_(), revision, 0, 0));
    }

    /**
     * Advances the level clock one tick at a time; the spacing checks below are counted in these
     * ticks.
     */
    private static void pass(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tickTime();
    }

    @Test
    void anElderPausesASiteOnceAndStaleOrLowOrUnknownRequestsChangeNothing() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 380_004L, new BlockPos(38_800, 64, 40), false, 32);
        BlockPos pavilion = new BlockPos(38_805, 64, 45);
        data.registerBuilding(sect.id, "treasure_pavilion", pavilion, 7, 7);
        // The key is the building type, '@', and the pavilion's packed position; it has to match
        // the site that registerBuilding produced, or the lookup below throws.
        String key = "treasure_pavilion@" + pavilion.m_121878_();
        SectFacilities.Site site = data.facilities.sites(overworld, sect.id).stream().filter(s -> s.key().equals(key)).findFirst().orElseThrow();
        ServerPlayer elder = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "elder"));
        ServerPlayer disciple = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "disciple"));
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE);
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            assertNotEquals("paused", data.facilities.status(overworld, sect.id, site));
            // The first pause is sent with revision 0 and accepted; from here on, requests must
            // carry revision 1.
            send(elder, sect.id, key, "pause", 0L);
            assertEquals("paused", data.facilities.status(overworld, sect.id, site), "the elder pauses the pavilion");

            // Three ticks after the accepted pause, the request is dropped although revision 1 is
            // current.
            pass(overworld, 3);
            send(elder, sect.id, key, "pause", 1L);
            assertEquals("paused", data.facilities.status(overworld, sect.id, site), "within 4 ticks the request is dropped");
            pass(overworld, 1);
            // With the fourth tick passed, revision 0 is refused as stale.
            send(elder, sect.id, key, "pause", 0L);
            assertEquals("paused", data.facilities.status(overworld, sect.id, site), "an old revision is stale");
            pass(overworld, 4);
            // Four idle ticks and the current revision leave only the disciple's role to reject
            // this request.
            send(disciple, sect.id, key, "pause", 1L);
            assertEquals("paused", data.facilities.status(overworld, sect.id, site), "a disciple may not");
            pass(overworld, 4);
            // 'demolish' is not an order the site accepts, so the status stays paused.
            send(elder, sect.id, key, "demolish", 1L);
            assertEquals("paused", data.facilities.status(overworld, sect.id, site), "no such order");
            pass(overworld, 4);
            // Pausing a site that is already paused resumes it, so the same action toggles.
            send(elder, sect.id, key, "pause", 1L);
            assertNotEquals("paused", data.facilities.status(overworld, sect.id, site), "a second pause resumes it");
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
