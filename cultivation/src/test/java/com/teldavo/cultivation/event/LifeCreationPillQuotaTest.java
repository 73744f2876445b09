/*
 * Exercises LifeCreationPillQuota, a per-player charge counter stored under
 * LifeCreationPillQuota.KEY inside the player's PlayerPersisted compound. The first test spends
 * all five charges through tryConsume, whose boolean supplier stands for the payment. The second
 * test writes the stored compound by hand to drive recovery. Both tests remove the key before and
 * after, so each one starts from the default Snapshot(5, 0, 0).
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class LifeCreationPillQuotaTest {
    /**
     * With the key removed, snapshot reads five charges, no cooldown and no recovery.
     */
    private static void clear(Launcher host) {
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128473_(LifeCreationPillQuota.KEY);
    }

    @Test
    void fiveChargesRecoverOneAtATimeAndTheLastOneLocksTheQuota() {
        Launcher host = TestHost.get();
        clear(host);
        // Counts how many times a payment was asked for, and each successful consume below adds
        // one.
        AtomicInteger paid = new AtomicInteger();
        try {
            assertEquals(new LifeCreationPillQuota.Snapshot(5, 0, 0), LifeCreationPillQuota.snapshot(host.player));
            // A supplier that returns false stands for a refused payment, and the charge count
            // must stay at five.
            assertFalse(LifeCreationPillQuota.tryConsume(host.player, () -> false), "a refused payment spends no charge");
            assertEquals(5, LifeCreationPillQuota.snapshot(host.player).charges());

            assertTrue(LifeCreationPillQuota.tryConsume(host.player, () -> paid.incrementAndGet() > 0));
            // Spending from a full quota starts recovery at RECOVERY ticks with no cooldown.
            assertEquals(new LifeCreationPillQuota.Snapshot(4, 0, LifeCreationPillQuota.RECOVERY),
                    LifeCreationPillQuota.snapshot(host.player));
            // After twenty host ticks the remaining recovery is RECOVERY - 20, so the timer falls
            // by one per tick.
            host.tick(20);
            assertEquals(LifeCreationPillQuota.RECOVERY - 20, LifeCreationPillQuota.snapshot(host.player).recoveryTicks());
            // Four more spends take the count from 4 to 0, and twenty ticks were not enough for a
            // charge to return.
            for (int i = 0; i < 4; i++) {
                assertTrue(LifeCreationPillQuota.tryConsume(host.player, () -> paid.incrementAndGet() > 0));
            }
            // Spending the last charge sets COOLDOWN and clears recovery, so a locked quota shows
            // no pending charge.
            assertEquals(new LifeCreationPillQuota.Snapshot(0, LifeCreationPillQuota.COOLDOWN, 0),
                    LifeCreationPillQuota.snapshot(host.player));
            // While the quota is locked, tryConsume fails, and the paid count staying at 5 shows
            // the supplier was not called.
            assertFalse(LifeCreationPillQuota.tryConsume(host.player, () -> paid.incrementAndGet() > 0));
            assertEquals(5, paid.get(), "no payment is asked while the quota is locked");
        } finally {
            clear(host);
        }
    }

    @Test
    void aChargeComesBackWhenItsRecoveryIsDueAndTheNextOneIsScheduled() {
        Launcher host = TestHost.get();
        clear(host);
        try {
            // The host is ticked once before now is read, and Next is set to that same value so
            // that one recovery is already due.
            host.tick(1);
            long now = LifeCreationPillQuota.now(host.player);
            // Charges, Ready and Next are the stored fields, and Ready is 0 so that no cooldown
            // applies.
            net.minecraft.nbt.CompoundTag stored = new net.minecraft.nbt.CompoundTag();
            stored.m_128405_("Charges", 1);
            stored.m_128356_("Ready", 0L);
            stored.m_128356_("Next", now);
            net.minecraft.nbt.CompoundTag persisted = host.player.getPersistentData().m_128469_("PlayerPersisted");
            // The test relies on later edits to stored being seen by snapshot without putting the
            // tag in again.
            persisted.m_128365_(LifeCreationPillQuota.KEY, stored);
            host.player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // One stored charge plus the due recovery reads as two, and the next recovery is
            // scheduled a full RECOVERY away.
            assertEquals(new LifeCreationPillQuota.Snapshot(2, 0, LifeCreationPillQuota.RECOVERY),
                    LifeCreationPillQuota.snapshot(host.player));
            // With Charges at 4 the snapshot reads a full five and reports no recovery, so
            // reaching the cap ends the timer instead of scheduling another.
            stored.m_128405_("Charges", 4);
            assertEquals(new LifeCreationPillQuota.Snapshot(5, 0, 0), LifeCreationPillQuota.snapshot(host.player),
                    "the fifth charge ends recovery");
            // Nine with Next at 0 would go over the cap however it is counted, and the snapshot
            // clamps it to five.
            stored.m_128405_("Charges", 9);
            stored.m_128356_("Next", 0L);
            assertEquals(5, LifeCreationPillQuota.snapshot(host.player).charges(), "a stored count is held to five");
        } finally {
            clear(host);
        }
    }
}
