/*
 * Exercises the entity lock lifecycle on the host player. A lock lasts exactly LOCK_TICKS ticks.
 * Unlocking reports whether a lock existed. An expired entry lingers until a lock query removes
 * it, and a caster cannot lock itself. Each test ends with the player unlocked.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

class SpiritLockHandlerTest {
    @Test
    void aLockedEntityUnlocksWhenTheLockRunsOut() {
        Launcher host = TestHost.get();
        assertTrue(SpiritLockHandler.lockEntity(host.player));
        // One tick short of the duration the lock still holds, and the single further tick below
        // must end it, pinning expiry exactly at LOCK_TICKS.
        host.tick(SpiritLockHandler.LOCK_TICKS - 1);
        assertTrue(SpiritLockHandler.isEntityLocked(host.player));
        host.tick(1);
        assertFalse(SpiritLockHandler.isEntityLocked(host.player));
    }

    @Test
    void unlockingFreesTheEntityAndSaysWhetherItWasLocked() {
        Launcher host = TestHost.get();
        SpiritLockHandler.lockEntity(host.player);
        assertTrue(SpiritLockHandler.unlockEntity(host.player));
        assertFalse(SpiritLockHandler.isEntityLocked(host.player));
        // A second unlock finds nothing and reports false, so the return value tells a real
        // release from a no-op.
        assertFalse(SpiritLockHandler.unlockEntity(host.player));
    }

    @Test
    void anExpiredLockRowStaysUntilAQueryConsumesIt() {
        Launcher host = TestHost.get();
        SpiritLockHandler.stageExpiredEntityLockForGameTest(host.player);
        assertTrue(SpiritLockHandler.hasEntityLockEntryForGameTest(host.player));
        // The query returns false and, as the following check shows, removes the stale entry as a
        // side effect.
        assertFalse(SpiritLockHandler.isEntityLocked(host.player));
        assertFalse(SpiritLockHandler.hasEntityLockEntryForGameTest(host.player));
    }

    @Test
    void aCasterCannotSpiritLockItself() {
        Launcher host = TestHost.get();
        // The two-argument form takes a caster and a target; with both the same player it refuses
        // and creates no lock.
        assertFalse(SpiritLockHandler.lockEntity(host.player, host.player));
        assertFalse(SpiritLockHandler.isEntityLocked(host.player));
    }
}
