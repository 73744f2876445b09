/*
 * Creates a server and a sect with a joined master, then sends edits to the 'government' field
 * through the channel and reads back the sect's governance value and revision. An accepted edit
 * sets the value and raises the revision by one. The test checks that an edit three ticks later is
 * refused, that the same edit is accepted at the fourth tick, that reusing a consumed revision is
 * stale, and that a player outside the sect is refused. The shared local player is restored at the
 * end.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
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

/** The governance screen's edits, sent by a sect master through the mod's channel: throttled, revision-checked, members only. */
class SectGovernanceActionPacketTest {
    /**
     * Every edit names the 'government' field with a fresh request id and an empty last argument;
     * the sender is picked through the shared static local player.
     */
    private static void send(ServerPlayer sender, String sect, long revision, String value) {
        SimpleChannel.localPlayer = sender;
        ModNetwork.CHANNEL.sendToServer(new SectGovernanceActionPacket(UUID.randomUUID(), sect, revision, "government", value, ""));
    }

    /**
     * Advances the level clock tick by tick; the wait between accepted edits is counted in these
     * ticks.
     */
    private static void pass(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tickTime();
        }
    }

    @Test
    void aMastersEditIsSavedOnceARequestWithinFourTicksIsBusyAndStaleOrForeignEditsAreRefused() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 200_777L, new BlockPos(20_300, 64, 40), false, 32);
        ServerPlayer master = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "master"));
        ServerPlayer stranger = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "stranger"));
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            // The starting revision is read rather than assumed, and every expected revision below
            // is relative to it.
            long revision = data.governance(sect.id).revision;
            send(master, sect.id, revision, "contribution");
            assertEquals("contribution", data.governance(sect.id).government());
            assertEquals(revision + 1, data.governance(sect.id).revision);

            // Three ticks after the first save, an edit carrying the current revision is still
            // refused.
            pass(overworld, 3);
            send(master, sect.id, revision + 1, "reputation");
            assertEquals("contribution", data.governance(sect.id).government(), "within 4 ticks the request is busy");
            // One more tick and the identical edit is saved, so the refused attempt did not
            // restart the four-tick wait; the revision is now revision + 2.
            pass(overworld, 1);
            send(master, sect.id, revision + 1, "reputation");
            assertEquals("reputation", data.governance(sect.id).government(), "4 ticks later it goes through");

            pass(overworld, 4);
            // revision + 1 was consumed by the previous save, so this edit is stale even after
            // four idle ticks.
            send(master, sect.id, revision + 1, "realm");
            assertEquals("reputation", data.governance(sect.id).government(), "an edit of an old revision is stale");

            // The stranger sends the current revision, leaving membership as the only reason to
            // refuse; the last check confirms the revision rose just twice.
            send(stranger, sect.id, revision + 2, "realm");
            assertEquals("reputation", data.governance(sect.id).government(), "a non-member cannot edit");
            assertEquals(revision + 2, data.governance(sect.id).revision);
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
