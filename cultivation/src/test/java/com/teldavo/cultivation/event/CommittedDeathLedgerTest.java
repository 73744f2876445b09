/*
 * Exercises CommittedDeathLedger, which holds reward callbacks queued against a LivingDeathEvent
 * and runs them when a server tick ends. Three spawned mobs cover three deaths. The first is left
 * uncancelled, the second is cancelled, and the third is cancelled and then marked with
 * markCommitted. The expected payout shows three things: a cancelled death pays only once it is
 * marked, rewards run in the order they were queued, and a throwing callback does not stop the
 * ones after it.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class CommittedDeathLedgerTest {
    /**
     * Each mob is placed at a fixed point and added to the host level before its death event is
     * built.
     */
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14090.0D, 64.0D, 90.0D);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void deferredDeathRewardsArePaidOnTheTickEndOnlyForDeathsThatStuck() {
        Launcher host = TestHost.get();
        Mob slain = mob(host);
        Mob saved = mob(host);
        Mob forced = mob(host);
        List<String> paid = new ArrayList<>();
        try {
            // Only slain gets m_21153_(0.0F), and its event is left uncancelled, so its reward is
            // expected to pay without any marking.
            slain.m_21153_(0.0F);
            LivingDeathEvent slainDeath = new LivingDeathEvent(slain, new DamageSource(null, null, null));
            CommittedDeathLedger.deferReward(slainDeath, slain, () -> paid.add("slain"));

            LivingDeathEvent savedDeath = new LivingDeathEvent(saved, new DamageSource(null, null, null));
            savedDeath.setCanceled(true);
            CommittedDeathLedger.deferReward(savedDeath, saved, () -> paid.add("saved"));

            LivingDeathEvent forcedDeath = new LivingDeathEvent(forced, new DamageSource(null, null, null));
            forcedDeath.setCanceled(true);
            CommittedDeathLedger.markCommitted(forcedDeath);
            assertTrue(CommittedDeathLedger.isCommitted(forcedDeath, forced));
            // The cancelled, unmarked death must not count as committed, which is why "saved"
            // never appears in the payout.
            assertFalse(CommittedDeathLedger.isCommitted(savedDeath, saved));
            CommittedDeathLedger.deferReward(forcedDeath, forced, () -> paid.add("forced"));
            // Three rewards sit on one death. The middle one throws, so the third still being paid
            // shows each callback's failure is caught on its own.
            CommittedDeathLedger.deferReward(forcedDeath, forced, () -> {
                throw new IllegalStateException("a failing reward does not stop the others");
            });
            CommittedDeathLedger.deferReward(forcedDeath, forced, () -> paid.add("after failure"));
            assertTrue(paid.isEmpty(), "nothing is paid before the tick ends");

            host.tick(1);
            assertEquals(List.of("slain", "forced", "after failure"), paid);
            // A second tick adds nothing, so each deferred reward runs at most once.
            host.tick(1);
            assertEquals(3, paid.size(), "each reward is paid once");
        } finally {
            // Run in finally, so a failed assertion still cleans up all three spawned mobs.
            slain.m_146870_();
            saved.m_146870_();
            forced.m_146870_();
        }
    }
}
