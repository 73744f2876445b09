/*
 * Uses a standalone CompanionLedger instead of the server one, so no shared state is touched. It
 * checks the binding rules and the clamping of intimacy. It then writes the ledger to a tag, loads
 * a copy, and checks both partner links and separation on that copy.
 */
package com.teldavo.cultivation.cultivation.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The companion save: intimacy per viewer, clamped, and the partner bond that each side may hold once. */
class CompanionLedgerTest {
    @Test
    void partnersBindOnceSeparateByTheirOwnPartnerAndSurviveASave() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity one = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity two = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity third = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            CompanionLedger ledger = new CompanionLedger();
            // A cultivator cannot bind with itself.
            assertFalse(ledger.bind(one, one));
            assertTrue(ledger.bind(one, two));
            // two already has a partner, so binding it to third is refused even though third is
            // free.
            assertFalse(ledger.bind(two, third), "one partner each");
            // Integer.MIN_VALUE as the delta is expected to clamp to the floor of -100 rather than
            // wrap around.
            assertEquals(-100, ledger.change(third, one.m_20148_(), Integer.MIN_VALUE));

            CompanionLedger loaded = CompanionLedger.load(ledger.m_7176_(new CompoundTag()));
            assertEquals(two.m_20148_(), loaded.partner(one.m_20148_()));
            assertEquals(one.m_20148_(), loaded.partner(two.m_20148_()));
            assertEquals(-100, loaded.intimacy(third, one.m_20148_()));
            // separate needs the two ids to be each other's partners. A mismatch returns false and
            // keeps the bond, while the matching call clears both sides.
            assertFalse(loaded.separate(one.m_20148_(), third.m_20148_()), "only the actual partner");
            assertTrue(loaded.separate(one.m_20148_(), two.m_20148_()));
            assertNull(loaded.partner(one.m_20148_()));
            assertNull(loaded.partner(two.m_20148_()));
        } finally {
            one.m_146870_();
            two.m_146870_();
            third.m_146870_();
        }
    }
}
