/*
 * Exercises SummonOwnerLifecycleData's static calls against a private MinecraftServer with one
 * overworld level, so each test starts from an empty owner book. The first test walks claims by
 * generation: a first claim is accepted without displacing anything, a higher generation displaces
 * it, the older summon is then refused, and releaseIfCurrent acts only for the current summon. The
 * second records the owner's death and checks that claims carrying the old death epoch are refused
 * while those carrying the new one pass.
 */
package com.teldavo.cultivation.entity.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The owner book that keeps one summon per owner and retires summons of an owner who died, on a server of its own. */
class SummonOwnerLifecycleDataTest {
    private static MinecraftServer server() {
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        server.addLevel(new ServerLevel(server, Level.f_46428_));
        return server;
    }

    @Test
    void aNewerSummonReplacesTheOldOneAndAStaleOrRepeatedClaimIsRefused() {
        MinecraftServer server = server();
        UUID owner = UUID.randomUUID();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The second flag is false here because nothing is displaced; the claim at generation 11
        // below sets it true when it replaces this summon.
        assertEquals(new SummonOwnerLifecycleData.ClaimResult(true, false), SummonOwnerLifecycleData.claim(server, owner, 0L, first, 10L));
        // With the last claim at generation 10, passing 5 still yields 11, one past the recorded
        // value rather than 6.
        assertEquals(11L, SummonOwnerLifecycleData.nextGeneration(server, owner, 5L));
        assertEquals(new SummonOwnerLifecycleData.ClaimResult(true, true), SummonOwnerLifecycleData.claim(server, owner, 0L, second, 11L));
        assertFalse(SummonOwnerLifecycleData.claim(server, owner, 0L, first, 10L).accepted(), "the old summon cannot come back");
        // first is no longer current, so this release changes nothing, as the accepted re-claim by
        // second shows.
        SummonOwnerLifecycleData.releaseIfCurrent(server, owner, first);
        assertTrue(SummonOwnerLifecycleData.claim(server, owner, 0L, second, 11L).accepted(), "only the current summon frees the slot");
        SummonOwnerLifecycleData.releaseIfCurrent(server, owner, second);
        // Once released, even the same summon at the same generation is refused.
        assertFalse(SummonOwnerLifecycleData.claim(server, owner, 0L, second, 11L).accepted(), "a released claim cannot register again");
    }

    @Test
    void theOwnersDeathRetiresEverySummonCapturedBeforeIt() {
        MinecraftServer server = server();
        UUID owner = UUID.randomUUID();
        assertFalse(SummonOwnerLifecycleData.recordDeathIfTracked(server, owner), "no summon, nothing to retire");
        SummonOwnerLifecycleData.claim(server, owner, 0L, UUID.randomUUID(), 1L);
        assertTrue(SummonOwnerLifecycleData.recordDeathIfTracked(server, owner));
        // One recorded death moves the epoch from 0 to 1; the third argument of claim is the epoch
        // the summon captured.
        assertEquals(1L, SummonOwnerLifecycleData.currentDeathEpoch(server, owner));
        assertTrue(SummonOwnerLifecycleData.isInvalidated(server, owner, 0L));
        // Only the epoch differs between these two claims: 0 predates the death and is refused, 1
        // matches the current epoch and is accepted.
        assertFalse(SummonOwnerLifecycleData.claim(server, owner, 0L, UUID.randomUUID(), 2L).accepted());
        assertTrue(SummonOwnerLifecycleData.claim(server, owner, 1L, UUID.randomUUID(), 2L).accepted());
    }
}
