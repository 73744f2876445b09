/*
 * Takes DemonSiegeTickets leases with distinct keys until one is refused. It then checks that a
 * new key is over the cap, that a held key renews and may move to another chunk, and that 101
 * unrenewed ticks free room again.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

/** The siege's chunk leases: at most sixteen at once, each lasting only while it is asked for again. */
class DemonSiegeTicketsTest {
    @Test
    void leasesAreCappedRenewableAndExpireWhenNotRenewed() {
        Launcher host = TestHost.get();
        int granted = 0;
        try {
            // The loop stops at the first refusal or after MAX_LEASES + 1 grants; the next
            // assertion requires between 1 and MAX_LEASES grants.
            while (granted <= DemonSiegeTickets.MAX_LEASES
                    && DemonSiegeTickets.request(host.level, new ChunkPos(380 + granted, 10), "h3-lease-" + granted)) {
                granted++;
            }
            assertTrue(granted > 0 && granted <= DemonSiegeTickets.MAX_LEASES);
            assertFalse(DemonSiegeTickets.request(host.level, new ChunkPos(399, 10), "h3-lease-extra"), "over the cap");
            // Renewing h3-lease-0 succeeds even at the cap, both at its own chunk and at a
            // different one.
            assertTrue(DemonSiegeTickets.request(host.level, new ChunkPos(380, 10), "h3-lease-0"), "a held lease renews");
            assertTrue(DemonSiegeTickets.request(host.level, new ChunkPos(381, 11), "h3-lease-0"), "and may move");
            // Only h3-lease-0 was renewed, so after 101 ticks the others have lapsed and the extra
            // key fits.
            host.tick(101);
            assertTrue(DemonSiegeTickets.request(host.level, new ChunkPos(399, 10), "h3-lease-extra"),
                    "unrenewed leases have expired");
        } finally {
            // i runs up to granted inclusive, which also covers the key of the refused attempt;
            // all of these keys and the extra key are released.
            for (int i = 0; i <= granted; i++) {
                DemonSiegeTickets.release(host.server, "h3-lease-" + i);
            }
            DemonSiegeTickets.release(host.server, "h3-lease-extra");
        }
    }
}
