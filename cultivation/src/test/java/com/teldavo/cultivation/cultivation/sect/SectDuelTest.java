/*
 * Covers two sides of SectDuel. The first test founds a player sect in a fresh server, creates a
 * generated rival, and walks duel.configure through its refusals: an outsider, a stale revision, a
 * sect with no hall, and an accept naming an unknown sect; the revision stays at zero throughout.
 * The second checks that acceptChance is held between 15 and 85 and that passiveRoll gives equal
 * results for equal arguments.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Sect duels: only a sect's manager sends an invitation, on the revision it last saw, from a sect with a hall; AI sects accept by favor and scale. */
class SectDuelTest {
    @Test
    void anInvitationNeedsTheManagerTheCurrentRevisionAndAHall() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        SectSavedData data = SectSavedData.get(level);
        ServerPlayer founder = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("duel-founder".getBytes()), "Founder"));
        ServerPlayer outsider = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("duel-outsider".getBytes()), "Outsider"));
        BlockPos core = new BlockPos(11_300, 70, 300);
        String dimension = level.m_46472_().m_135782_().toString();
        data.editTerritory(founder, core, dimension, "", 0L, "found", 0, 0, "Cloud Sword");
        // The founded sect's id is read from the management snapshot at its core.
        String id = data.managementCoreSnapshot(founder, core).m_128461_("Id");
        SectSavedData.SectRecord rival = data.getOrCreateGeneratedSect(level, 77L, new BlockPos(11_700, 64, 300), false, 32);

        // Each refusal is a word: "denied" for a non-manager, "stale" when the revision passed (5)
        // is not the current one, "hall" when the revision is current but the sect has no hall.
        assertEquals("denied", data.duel.configure(outsider, id, rival.id, "duel_invite", null, 0L));
        assertEquals("stale", data.duel.configure(founder, id, rival.id, "duel_invite", null, 5L));
        assertEquals("hall", data.duel.configure(founder, id, rival.id, "duel_invite", null, data.duel.revision(id)));
        // A random UUID as the other sect is refused with "denied".
        assertEquals("denied", data.duel.configure(founder, id, UUID.randomUUID().toString(), "duel_accept", null, data.duel.revision(id)));
        assertEquals(0L, data.duel.revision(id), "only a saved change moves the revision");
    }

    @Test
    void anAiSectAcceptsByFavorLessScaleWithinFifteenToEightyFive() {
        // Favor 40 with scale 1 gives 52; favor of 1,000 or -1,000 with scale 0 is held at 85 and
        // 15.
        assertEquals(52, SectDuel.acceptChance(40, 1));
        assertEquals(85, SectDuel.acceptChance(1_000, 0));
        assertEquals(15, SectDuel.acceptChance(-1_000, 0));
        // The same seed and names give the same roll on every call.
        assertEquals(SectDuel.passiveRoll(3L, "a", "b"), SectDuel.passiveRoll(3L, "a", "b"));
    }
}
