/*
 * Checks MaoyaoRules against a fresh cat entity and against realm lookups. The first test starts
 * from a full life mask and drives one lethal save. It then repeats the blow in the same tick and
 * steps the ledger through the whole regrow period so the spent life comes back. The second test
 * checks how the major realm sets the life count.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.MaoyaoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;

/** The cat demon's nine lives: each lethal blow spends one and leaves a quarter of health; a spent life grows back in 6000 ticks. */
class MaoyaoRulesTest {
    @Test
    void aLethalBlowSpendsALifeOnceATickAndTheLifeGrowsBack() {
        Launcher host = TestHost.get();
        MaoyaoEntity cat = ModEntities.MAOYAO.get().m_20615_(host.level);
        cat.m_6034_(11_950, 80, 200);
        try {
            assertTrue(MaoyaoRules.isCat(cat));
            int lives = MaoyaoRules.lives(cat);
            // A full mask has one set bit per life, the low bits: with 9 lives that is (1 << 9) -
            // 1 = 511.
            assertEquals((1 << lives) - 1, MaoyaoRules.mask(cat));
            DamageSource blow = new DamageSource(null, host.player);
            cat.m_21153_(0.0F);
            assertTrue(MaoyaoRules.trySave(cat, blow));
            // The saved cat is expected at a quarter of its maximum, floored at 1. A maximum of 20
            // gives 5, and a maximum of 2 gives 1 rather than 0.5.
            assertEquals(Math.max(1.0F, cat.m_21233_() * 0.25F), cat.m_21223_(), 1.0E-4F);
            assertEquals(lives - 1, Integer.bitCount(MaoyaoRules.mask(cat)));
            // Same tick and same source, so the ledger must absorb it rather than clear a second
            // bit.
            assertTrue(MaoyaoRules.trySave(cat, blow), "a second blow in the same tick is absorbed");
            assertEquals(lives - 1, Integer.bitCount(MaoyaoRules.mask(cat)), "without spending another life");
            assertEquals(MaoyaoRules.REGROW_TICKS, MaoyaoRules.regrowRemaining(cat));
            // Exactly REGROW_TICKS calls to tickLedger, with no world ticking, are expected to
            // restore the bit, so the countdown moves one step per call.
            for (int i = 0; i < MaoyaoRules.REGROW_TICKS; i++) {
                MaoyaoRules.tickLedger(cat);
            }
            assertEquals(lives, Integer.bitCount(MaoyaoRules.mask(cat)));
        } finally {
            // Runs whether or not an assertion failed, so the shared host does not keep this cat
            // for later tests.
            cat.m_146870_();
        }
    }

    @Test
    void livesFollowTheMajorRealmFromOneToNine() {
        assertEquals(1, MaoyaoRules.lives(Realm.MORTAL, 0L));
        assertEquals(Realm.GOLDEN_CORE.majorRank(), MaoyaoRules.lives(Realm.GOLDEN_CORE, 0L));
        assertEquals(9, MaoyaoRules.lives(Realm.TRUE_IMMORTAL, 0L));
    }
}
