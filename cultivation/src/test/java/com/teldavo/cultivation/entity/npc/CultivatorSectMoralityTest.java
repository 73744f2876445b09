/*
 * Checks how assignSectMembership and clearSectMembership change a cultivator's morality. The sect
 * id used has no saved record, so it is read as righteous. A cultivator at -120 must be moved into
 * the RIGHTEOUS range, while one at 90 keeps its value. Clearing membership after setting -120
 * again must leave -120 unchanged.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** Joining a sect recalibrates a cultivator's morality into the sect's alignment; one without a saved record counts as righteous. */
class CultivatorSectMoralityTest {
    @Test
    void joiningASectWithoutARecordMakesAnEvilCultivatorRighteousAndKeepsARighteousOnesMorality() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity evil = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity righteous = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        evil.setMorality(-120);
        righteous.setMorality(90);
        // The id h6_no_such_sect has no saved record, so the test relies on the service reading
        // such a sect as righteous.
        evil.assignSectMembership("h6_no_such_sect", "No Such Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
        righteous.assignSectMembership("h6_no_such_sect", "No Such Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
        // For -120 the check only asks that the new value lie in RIGHTEOUS, not that it be a set
        // number; 90 already lies in the range and must stay 90.
        assertTrue(SectAlignment.RIGHTEOUS.contains(evil.getMorality()), "recalibrated to righteous: " + evil.getMorality());
        assertEquals(90, righteous.getMorality(), "a morality already inside the alignment stays");
        // The morality is set back to -120 before leaving, so an unchanged value after
        // clearSectMembership shows that leaving recalibrates nothing.
        evil.setMorality(-120);
        evil.clearSectMembership();
        assertEquals(-120, evil.getMorality(), "leaving a sect recalibrates nothing");
    }
}
